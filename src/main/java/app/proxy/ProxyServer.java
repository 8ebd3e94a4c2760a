/*
 * Runs the play proxy's local HTTP server on NanoHTTPD and builds the bodies it answers with. Each
 * connection's handler thread keeps its client socket in a ThreadLocal, so serve(IHTTPSession) can
 * wrap the session and socket in a HandshakeRequest for the subclass's serve. Response turns text,
 * streams, byte ranges, downloaded segments and live data into NanoHTTPD responses. UdpStream
 * reads the static NativeSocket ring buffers, and SegmentStream pulls segments from the queue in
 * PlayerConfig.currentPlayer. Both streams add to ProxyManager's shared counters, and fetchSegment
 * feeds ProxyManager the download speeds that SegmentStream reads back when it picks the next
 * segment.
 */
package app.proxy;

import app.playback.QualityLevel;
import app.playback.TsSegment;
import app.playback.TsSegmentQueue;
import util.StringUtils;

import com.jaldelio.playProxy.PlayerConfig;
import com.jaldelio.playProxy.ProxyManager;
import com.jaldelio.playProxy.utils.NativeSocket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Local HTTP server of the play proxy. Hands on to NanoHTTPD: each request reaches
 * serve(HandshakeRequest) together with its client socket, and the answers are NanoHTTPD
 * responses (text, streams, byte ranges, proxied TS segments and the UDP stream).
 */
public abstract class ProxyServer extends NanoHTTPD {
    /**
     * Holds one socket per handler thread, so serve sees the socket of the connection it is
     * answering; it is null on any thread that createClientHandler's run did not set.
     */
    private final ThreadLocal<Socket> clientSocket = new ThreadLocal<Socket>();

    public ProxyServer(int port) {
        super(port);
    }

    public abstract Response serve(HandshakeRequest request);

    @Override
    public NanoHTTPD.Response serve(IHTTPSession session) {
        // The socket comes from the calling thread, so this must run on the handler thread that
        // set it.
        return serve(new HandshakeRequest(session, clientSocket.get()));
    }

    /**
     * Keeps the client socket of the connection for the thread that serves it.
     */
    @Override
    protected ClientHandler createClientHandler(final Socket socket, InputStream inputStream) {
        return new ClientHandler(inputStream, socket) {
            @Override
            public void run() {
                // The socket is set before super.run, so every request read on this connection
                // sees it; the finally block clears it even when run throws.
                clientSocket.set(socket);
                try {
                    super.run();
                } finally {
                    clientSocket.remove();
                }
            }
        };
    }

    /**
     * One HTTP request: headers with lower-case keys, the uri, the decoded query parameters and
     * the client socket.
     */
    public static class HandshakeRequest {
        private final IHTTPSession session;
        private final Socket socket;
        private int sessionId;

        public HandshakeRequest(IHTTPSession session, Socket socket) {
            this.session = session;
            this.socket = socket;
        }

        public IHTTPSession getSession() {
            return session;
        }

        public void setSessionId(int sessionId) {
            this.sessionId = sessionId;
        }

        public Map<String, String> getHeaders() {
            return session.getHeaders();
        }

        public String getUri() {
            return session.getUri();
        }

        public Map<String, String> getParams() {
            return session.getParms();
        }

        public Socket getSocket() {
            return socket;
        }
    }

    public static class Response extends NanoHTTPD.Response {
        /**
         * getRequestStatus gives the numeric code, and getDescription puts the code before the
         * reason text, e.g. "206 Partial Content".
         */
        public enum Status implements NanoHTTPD.Response.IStatus {
            OK(200, "OK"),
            PARTIAL_CONTENT(206, "Partial Content"),
            NOT_FOUND(404, "Not Found"),
            INTERNAL_ERROR(500, "Internal Server Error");

            private final int code;
            private final String description;

            Status(int code, String description) {
                this.code = code;
                this.description = description;
            }

            public int getCode() {
                return code;
            }

            @Override
            public int getRequestStatus() {
                return code;
            }

            @Override
            public String getDescription() {
                return code + " " + description;
            }
        }

        /**
         * A text body: one byte per char when every char fits (so a key body made by
         * StringUtils.encode passes unchanged), UTF-8 otherwise.
         */
        public Response(Status status, String mimeType, String text) {
            // A null text becomes an empty body of length 0.
            this(status, mimeType, textBytes(text == null ? "" : text));
        }

        /**
         * A stream body; its length is what the stream has available, chunked when unknown.
         */
        public Response(Status status, String mimeType, InputStream data) {
            // available returns -1 when the stream throws, which marks the length as unknown.
            super(status, mimeType, data, data == null ? 0 : available(data));
        }

        /**
         * Bytes rangeStart..rangeEnd (inclusive) of the stream, with a Content-Range header.
         */
        public Response(Status status, String mimeType, InputStream data, int rangeStart, int rangeEnd) {
            // The total is read before any bytes are skipped, so Content-Range gives the full
            // size. For a 1000-byte stream and range 100-199, the response holds 100 bytes and
            // says "bytes 100-199/1000".
            this(status, mimeType, data, rangeStart, rangeEnd, data == null ? 0 : available(data));
        }

        private Response(Status status, String mimeType, InputStream data, int rangeStart, int rangeEnd, long total) {
            // skip runs before the stream is handed to the superclass, so the body begins at
            // rangeStart; the declared length comes from the range alone.
            super(status, mimeType, skip(data, rangeStart), data == null ? 0 : rangeEnd - rangeStart + 1);
            if (data != null) {
                addHeader("Accept-Ranges", "bytes");
                addHeader("Content-Range", String.format(Locale.US, "bytes %d-%d/%d", rangeStart, rangeEnd, total));
            }
        }

        /**
         * A TS segment fetched from url and, when key and iv are given, decrypted (AES-128).
         * 500 when the download or the decryption fails.
         */
        public Response(Status status, String mimeType, String url, byte[] key, byte[] iv, Socket socket) {
            this(status, mimeType, fetchSegment(url, key, iv));
        }

        /**
         * The UDP/multicast stream of the running native session, read from NativeSocket's
         * buffers until the session ends or the client goes away.
         */
        public Response(Status status, String mimeType, String ip, int port, int sessionId, Socket socket) {
            super(status, mimeType, new UdpStream(socket), -1);
            Logger2.logDebug("m3u8", String.format(Locale.US, "udp stream: %s:%d, sessionId: %d", ip, port, sessionId));
        }

        /**
         * One TS stream made of the queued segments, each picked by rate adaption; it ends when a
         * newer stream starts or the queue is gone.
         */
        public Response(Status status, String mimeType, QualityLevel level, int sessionId, int requestId) {
            super(status, mimeType, new SegmentStream(requestId), -1);
            Logger2.logDebug("m3u8", String.format(Locale.US, "ts ra stream: %d, sessionId: %d, requestId: %d", level.getCode(), sessionId, requestId));
        }

        private Response(Status status, String mimeType, byte[] body) {
            // A null body turns any requested status into 500 with an empty body, which is how a
            // failed fetch reaches the client.
            super(body != null ? status : Status.INTERNAL_ERROR, mimeType,
                    body != null ? new ByteArrayInputStream(body) : null, body != null ? body.length : 0);
        }

        private static byte[] textBytes(String text) {
            // canEncode checks the whole string, so one character outside ISO-8859-1 switches the
            // entire body to UTF-8.
            if (StandardCharsets.ISO_8859_1.newEncoder().canEncode(text)) {
                return text.getBytes(StandardCharsets.ISO_8859_1);
            }
            return text.getBytes(StandardCharsets.UTF_8);
        }

        private static long available(InputStream data) {
            try {
                // available counts only bytes readable without blocking; for a
                // ByteArrayInputStream that is the whole remainder.
                return data.available();
            } catch (IOException e) {
                return -1;
            }
        }

        private static InputStream skip(InputStream data, long count) {
            try {
                if (data != null && count > 0) {
                    long skipped = 0;
                    // The loop is needed because skip may move fewer bytes than asked. It stops at
                    // end of stream, so a stream shorter than rangeStart leaves fewer bytes than
                    // the declared length.
                    while (skipped < count) {
                        long n = data.skip(count - skipped);
                        if (n <= 0) break;
                        skipped += n;
                    }
                }
            } catch (IOException e) {
                // If skipping fails, the error is logged and the stream is returned wherever it
                // stopped.
                Logger2.logError("m3u8", "skip failed: " + e.toString());
            }
            return data;
        }

        /**
         * Downloads a segment; the measured speed goes to ProxyManager.recordBitrate (bytes per
         * second), which the rate adaption reads back.
         */
        static byte[] fetchSegment(String url, byte[] key, byte[] iv) {
            try {
                long start = Clock.now();
                byte[] data = HttpFetcher.getBytes(url, PlayerConfig.tsTimeout, PlayerConfig.tsRetryTimes);
                // Elapsed time is at least 1 ms to avoid dividing by zero. For example, 500000
                // bytes in 250 ms records 2000000 bytes per second. The speed comes from the
                // downloaded size, before decryption.
                long elapsed = Math.max(1, Clock.now() - start);
                ProxyManager manager = ProxyManager.getInstance();
                manager.recordBitrate((int) (data.length * 1000L / elapsed));
                // tsDownloaded counts a download even when the decryption after it fails.
                manager.tsDownloaded++;
                if (key != null && iv != null) {
                    data = CryptoUtils.decryptAes(iv, key, data);
                }
                if (data != null) {
                    manager.pushedBytes += data.length;
                }
                return data;
            } catch (Exception e) {
                Logger2.logError("m3u8", "ts request failed: " + e.toString() + ", url: " + url);
                return null;
            }
        }
    }

    /**
     * Reads the filled NativeSocket buffers in order and moves bytesSent on.
     */
    static class UdpStream extends InputStream {
        /**
         * The cursor is taken when the stream is created; once NativeSocket.bufferCursor changes,
         * this stream ends.
         */
        private final int cursor = NativeSocket.bufferCursor;
        private final Socket socket;
        private byte[] current;
        private int offset;

        UdpStream(Socket socket) {
            this.socket = socket;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Loops until a buffer with unread bytes is at hand or an end condition holds.
            while (current == null || offset >= current.length) {
                if (NativeSocket.bufferCursor != cursor || !NativeSocket.running || (socket != null && socket.isClosed())) {
                    return -1;
                }
                // bytesSent and bytesReceived count whole buffers, and the slot is found modulo
                // bufferCount. For example, with 8 buffers, bytesSent 10 reads slot 2.
                if (NativeSocket.bytesSent < NativeSocket.bytesReceived) {
                    // The clone keeps the bytes being sent unchanged if the native side later
                    // refills this slot.
                    current = NativeSocket.buffers.get((int) (NativeSocket.bytesSent % NativeSocket.bufferCount)).clone();
                    offset = 0;
                    NativeSocket.bytesSent++;
                } else {
                    try {
                        // Polls every 10 ms while no new buffer has arrived; an interrupt ends the
                        // stream.
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return -1;
                    }
                }
            }
            int n = Math.min(len, current.length - offset);
            System.arraycopy(current, offset, b, off, n);
            offset += n;
            // pushedBytes grows by the bytes handed to the reader, not by whole buffers.
            ProxyManager.getInstance().pushedBytes += n;
            return n;
        }
    }

    /**
     * Feeds the queued segments one after another, each chosen for the average download speed.
     */
    static class SegmentStream extends InputStream {
        /**
         * Static and volatile, so creating a new stream makes every older one end the next time it
         * needs a segment.
         */
        private static volatile int latestRequestId;
        private final int requestId;
        private byte[] current;
        private int offset;

        SegmentStream(int requestId) {
            this.requestId = requestId;
            latestRequestId = requestId;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            while (current == null || offset >= current.length) {
                TsSegmentQueue queue = PlayerConfig.currentPlayer;
                // The stream ends when the queue is gone or a newer request has started; both
                // checks run only between segments.
                if (queue == null || latestRequestId != requestId) {
                    return -1;
                }
                // Asks for a segment suited to the average measured speed; a null means none is
                // ready yet, so the loop waits 100 ms and asks again.
                TsSegment segment = queue.takeNextSegment(0, ProxyManager.getInstance().getAverageBitrate(), 0);
                if (segment == null) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return -1;
                    }
                    continue;
                }
                String url = segment.uri;
                if (!url.toLowerCase().startsWith("http") && !StringUtils.isEmpty(PlayerConfig.lastIndexUrl)) {
                    url = PlayerConfig.lastIndexUrl.substring(0, PlayerConfig.lastIndexUrl.lastIndexOf("/") + 1) + url;
                }
                current = Response.fetchSegment(url, segment.key, segment.iv);
                offset = 0;
                // A failed download ends the whole stream instead of skipping to the next segment.
                if (current == null) {
                    return -1;
                }
            }
            // Copies no more than len and no more than what is left of the current segment, so one
            // read never spans two segments.
            int n = Math.min(len, current.length - offset);
            System.arraycopy(current, offset, b, off, n);
            offset += n;
            return n;
        }
    }
}
