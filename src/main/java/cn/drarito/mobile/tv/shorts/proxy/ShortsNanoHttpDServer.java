package cn.drarito.mobile.tv.shorts.proxy;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import cn.drarito.framework.base.util.Logger;
import fi.iki.elonen.NanoHTTPD;

/**
 * Local HTTP proxy for encrypted short videos. A request {@code http://localhost:<port>?originalUrl=<url>}
 * (with an optional {@code Range: bytes=N-}) is answered with the plain bytes of the AES-128-CBC
 * (PKCS5 padding) encrypted file at url, fileSize being the size of the plain file. It listens on
 * the loopback address only.
 */
public class ShortsNanoHttpDServer extends NanoHTTPD {

    private static final String TAG = "ShortsNanoHttpDServer";
    private static final int BLOCK_SIZE = 16;
    private static final int TIMEOUT_MILLIS = 15000;

    private final byte[] key;
    private final byte[] iv;
    private final long fileSize;

    public ShortsNanoHttpDServer(int port, byte[] key, byte[] iv, long fileSize) {
        super("127.0.0.1", port);
        this.key = key;
        this.iv = iv;
        this.fileSize = fileSize;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String originalUrl = session.getParms().get("originalUrl");
        if (originalUrl == null || originalUrl.isEmpty()) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "originalUrl missing");
        }
        long start = rangeStart(session.getHeaders().get("range"));
        if (start >= fileSize && fileSize > 0) {
            Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
            response.addHeader("Content-Range", "bytes */" + fileSize);
            return response;
        }
        try {
            InputStream plain = openDecrypted(originalUrl, key, iv, start);
            Response response = newFixedLengthResponse(start > 0 ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                    "video/mp4", plain, fileSize - start);
            response.addHeader("Accept-Ranges", "bytes");
            if (start > 0) {
                response.addHeader("Content-Range", "bytes " + start + "-" + (fileSize - 1) + "/" + fileSize);
            }
            Logger.debugOnly(TAG, "serve from " + start + " of " + fileSize);
            return response;
        } catch (IOException | GeneralSecurityException e) {
            Logger.e(TAG, "serve failed: " + e.getMessage());
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
        }
    }

    /** The first byte of a "bytes=N-" range, or 0 without one. */
    private static long rangeStart(String range) {
        if (range == null || !range.startsWith("bytes=")) {
            return 0;
        }
        String spec = range.substring("bytes=".length());
        int dash = spec.indexOf('-');
        try {
            return Long.parseLong((dash >= 0 ? spec.substring(0, dash) : spec).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Opens the plain bytes of the AES-128-CBC (PKCS5 padding) encrypted file at url, from plain
     * offset position to the end. Past the first block, the download starts one cipher block before
     * the block holding position, since that block is the IV of the next one.
     */
    public static InputStream openDecrypted(String url, byte[] key, byte[] iv, long position)
            throws IOException, GeneralSecurityException {
        long block = position / BLOCK_SIZE;
        long cipherStart = block == 0 ? 0 : (block - 1) * BLOCK_SIZE;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        if (cipherStart > 0) {
            connection.setRequestProperty("Range", "bytes=" + cipherStart + "-");
        }
        int code = connection.getResponseCode();
        if (code / 100 != 2) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " from " + url);
        }
        InputStream in = new BufferedInputStream(connection.getInputStream());
        try {
            if (cipherStart > 0 && code != HttpURLConnection.HTTP_PARTIAL) {
                // The server sent the whole file instead of the range.
                skipFully(in, cipherStart);
            }
            byte[] blockIv = iv;
            if (block > 0) {
                blockIv = new byte[BLOCK_SIZE];
                readFully(in, blockIv);
            }
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(blockIv));
            InputStream plain = new CipherInputStream(in, cipher);
            skipFully(plain, position - block * BLOCK_SIZE);
            return plain;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            try {
                in.close();
            } catch (IOException ignored) {
            }
            connection.disconnect();
            throw e;
        }
    }

    private static void readFully(InputStream in, byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            int read = in.read(buffer, offset, buffer.length - offset);
            if (read < 0) {
                throw new EOFException();
            }
            offset += read;
        }
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        byte[] buffer = new byte[BLOCK_SIZE * 64];
        while (count > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
            if (read < 0) {
                throw new EOFException();
            }
            count -= read;
        }
    }
}
