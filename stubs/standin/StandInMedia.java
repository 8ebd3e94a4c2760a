/*
 * Stand-in for the IPTV service's stream and picture servers: HLS playlists, MPEG-TS segments and
 * AES-128 keys of the play addresses the EPG stand-in hands out, plus the posters, logos and
 * subtitle files its lists name. Part of StandInServer.
 */
package standin;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import fi.iki.elonen.NanoHTTPD;

import standin.StandInData.Programme;
import standin.StandInServer.Call;
import standin.StandInServer.Reply;

import static standin.StandInData.num;
import static standin.StandInData.str;

/**
 * Streams under "hls/<kind>/<id>/": index.m3u8 (master playlist), media.m3u8, seg-<n>.ts and
 * key.bin. Kinds: "live" (a sliding window on the wall clock, shifted back by the "delay"
 * parameter in seconds), "vod" (a movie or an episode), "trailer" and "playback" (an ended
 * programme). "enc=1" in the query asks for AES-128 encrypted segments: each is preceded by a key
 * line naming its IV and the key's address (answered to GET and to the player's key POST alike).
 */
final class StandInMedia {

    private static final DateTimeFormatter PROGRAM_DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ENGLISH);

    private final StandInData data;
    private final int segmentSeconds;
    private final int window;
    private final int fps;
    private final int widthMbs;
    private final int heightMbs;

    StandInMedia(StandInServer server) {
        this.data = server.data;
        JsonObject hls = data.section("hls");
        segmentSeconds = Math.max(1, num(hls, "segmentSeconds", 6));
        window = Math.max(1, num(hls, "liveWindowSegments", 5));
        fps = Math.max(1, num(hls, "fps", 5));
        widthMbs = Math.max(1, num(hls, "widthMbs", 10));
        heightMbs = Math.max(1, num(hls, "heightMbs", 6));
    }

    /** The play path (relative to the server's base) of a stream. */
    static String path(String kind, String id, boolean encrypted) {
        return "hls/" + kind + "/" + id + "/index.m3u8" + (encrypted ? "?enc=1" : "");
    }

    /**
     * Length in seconds of a stream that has one, 0 for live, -1 for an unknown stream.
     */
    private int length(String kind, String id) {
        switch (kind) {
            case "live":
                return data.channel(id) == null ? -1 : 0;
            case "vod":
                JsonObject v = data.episode(id) != null ? data.episode(id) : data.video(id);
                return v == null ? -1 : Math.max(1, num(v, "Length", 0));
            case "trailer":
                JsonObject t = data.video(id);
                return t == null ? -1 : Math.max(1, num(t, "TrailerLength", 0));
            case "playback":
                Programme p = data.programme(id);
                return p == null ? -1 : (int) (p.end - p.start);
            default:
                return -1;
        }
    }

    Reply hls(Call call, String rest) {
        String[] parts = rest.split("/");
        if (parts.length != 3) {
            return Reply.notFound();
        }
        String kind = parts[0];
        String id = parts[1];
        String file = parts[2];
        int length = length(kind, id);
        if (length < 0) {
            return Reply.notFound();
        }
        boolean encrypted = "1".equals(call.param("enc"));
        if ("index.m3u8".equals(file)) {
            return playlist(master(call, length, encrypted));
        }
        if ("media.m3u8".equals(file)) {
            return playlist(length == 0 ? live(call, kind, id, encrypted) : vod(call, kind, id, length, encrypted));
        }
        if ("key.bin".equals(file)) {
            return new Reply(NanoHTTPD.Response.Status.OK, "application/octet-stream", key(id));
        }
        if (file.startsWith("seg-") && file.endsWith(".ts")) {
            long n;
            try {
                n = Long.parseLong(file.substring(4, file.length() - 3));
            } catch (NumberFormatException e) {
                return Reply.notFound();
            }
            double duration = length == 0 ? segmentSeconds : Math.min(segmentSeconds, length - n * (double) segmentSeconds);
            if (n < 0 || duration <= 0) {
                return Reply.notFound();
            }
            byte[] ts = StandInTs.segment(n, n * (double) segmentSeconds, duration, fps, widthMbs, heightMbs);
            if (encrypted) {
                ts = encrypt(ts, key(id), n);
            }
            return new Reply(NanoHTTPD.Response.Status.OK, "video/mp2t", ts);
        }
        return Reply.notFound();
    }

    private static Reply playlist(String text) {
        return Reply.text("application/vnd.apple.mpegurl", text);
    }

    /** The query passed on to the media playlist: enc and delay. */
    private static String carry(Call call, boolean withDelay) {
        StringBuilder sb = new StringBuilder();
        if ("1".equals(call.param("enc"))) {
            sb.append("enc=1");
        }
        if (withDelay && !call.param("delay").isEmpty()) {
            sb.append(sb.length() == 0 ? "" : "&").append("delay=").append(call.param("delay"));
        }
        return sb.length() == 0 ? "" : "?" + sb;
    }

    private String master(Call call, int length, boolean encrypted) {
        // The bandwidth is that of a full segment as written.
        int bytes = StandInTs.segment(0, 0, segmentSeconds, fps, widthMbs, heightMbs).length;
        long bandwidth = (bytes * 8L + segmentSeconds - 1) / segmentSeconds;
        // A stream with a length also gives its size: the bytes of all its segments as served
        // (an encrypted one padded to whole AES blocks).
        String totalSize = "";
        if (length > 0) {
            int full = length / segmentSeconds;
            int rest = length % segmentSeconds;
            int last = rest == 0 ? 0 : StandInTs.segment(full, full * (double) segmentSeconds, rest, fps, widthMbs, heightMbs).length;
            long total = (long) full * (encrypted ? (bytes / 16 + 1) * 16 : bytes) + (rest == 0 ? 0 : encrypted ? (last / 16 + 1) * 16 : last);
            totalSize = ",TOTALSIZE=" + total;
        }
        // Three renditions (eco, SD, HD; the offline downloader picks one by index), each named by
        // its bit rate and given by its absolute address, as the downloader reads it.
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n");
        String carried = carry(call, true);
        for (int level = 1; level <= 3; level++) {
            sb.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(bandwidth * level).append(totalSize).append(",RESOLUTION=")
                    .append(widthMbs * 16).append('x').append(heightMbs * 16).append(",CODECS=\"avc1.42c00a\"\n")
                    .append(call.base).append(streamDir(call)).append("media.m3u8").append(carried.isEmpty() ? "?" : carried + "&")
                    .append("bitrate=").append(bandwidth * level).append('\n');
        }
        return sb.toString();
    }

    /** "hls/<kind>/<id>/" of the stream asked for. */
    private static String streamDir(Call call) {
        String rest = call.path.substring(call.path.indexOf("/hls/") + 1);
        return rest.substring(0, rest.lastIndexOf('/') + 1);
    }

    private String header(long sequence) {
        return "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + segmentSeconds + "\n"
                + "#EXT-X-MEDIA-SEQUENCE:" + sequence + "\n";
    }

    /**
     * The key line of segment n of an encrypted stream, as the play proxy reads it: the IV (the
     * segment's media sequence number) before the absolute key address, which carries the content
     * id as the key's "version" (the proxy caches keys by it). Empty for a clear stream.
     */
    private static String keyLine(Call call, String kind, String id, long n, boolean encrypted) {
        if (!encrypted) {
            return "";
        }
        return String.format(Locale.ENGLISH, "#EXT-X-KEY:METHOD=AES-128,IV=0x%032x,URI=\"%shls/%s/%s/key.bin?enc=1&version=%s\"\n",
                n, call.base, kind, id, id);
    }

    private String vod(Call call, String kind, String id, int length, boolean encrypted) {
        StringBuilder sb = new StringBuilder(header(0)).append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        String query = encrypted ? "?enc=1" : "";
        for (long n = 0; n * segmentSeconds < length; n++) {
            double duration = Math.min(segmentSeconds, length - n * (double) segmentSeconds);
            sb.append(keyLine(call, kind, id, n, encrypted));
            sb.append(String.format(Locale.ENGLISH, "#EXTINF:%.3f,\n%s%sseg-%d.ts%s\n", duration, call.base, streamDir(call), n, query));
        }
        return sb.append("#EXT-X-ENDLIST\n").toString();
    }

    /**
     * The last segments completed before now minus the delay; segment n covers the wall-clock
     * seconds [n * segmentSeconds, (n + 1) * segmentSeconds).
     */
    private String live(Call call, String kind, String id, boolean encrypted) {
        long delay = Math.max(0, call.intParam("delay", 0));
        long last = (System.currentTimeMillis() / 1000L - delay) / segmentSeconds - 1;
        long first = Math.max(0, last - window + 1);
        StringBuilder sb = new StringBuilder(header(first));
        sb.append("#EXT-X-PROGRAM-DATE-TIME:")
                .append(PROGRAM_DATE.format(Instant.ofEpochSecond(first * segmentSeconds).atZone(data.zone)))
                .append('\n');
        String query = encrypted ? "?enc=1" : "";
        for (long n = first; n <= last; n++) {
            sb.append(keyLine(call, kind, id, n, encrypted));
            sb.append(String.format(Locale.ENGLISH, "#EXTINF:%d.000,\nseg-%d.ts%s\n", segmentSeconds, n, query));
        }
        return sb.toString();
    }

    /** The AES-128 key of a stream: made up here, from a fixed text and the content id. */
    private static byte[] key(String id) {
        try {
            return MessageDigest.getInstance("MD5").digest(("standin-hls-key/" + id).getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES-128-CBC with PKCS7 padding; the IV is the segment's media sequence number (HLS default). */
    private static byte[] encrypt(byte[] plain, byte[] key, long sequence) {
        try {
            byte[] iv = ByteBuffer.allocate(16).putLong(8, sequence).array();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(plain);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- pictures and subtitles ----

    /** A 320x180 PNG in one colour taken from the name. */
    Reply image(String file) {
        if (!file.endsWith(".png")) {
            return Reply.notFound();
        }
        int hash = file.hashCode();
        byte[] rgb = {(byte) (64 + (hash & 0x7F)), (byte) (64 + ((hash >> 8) & 0x7F)), (byte) (64 + ((hash >> 16) & 0x7F))};
        int width = 320;
        int height = 180;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                byte[] row = new byte[1 + width * 3];
                for (int x = 0; x < width; x++) {
                    System.arraycopy(rgb, 0, row, 1 + x * 3, 3);
                }
                for (int y = 0; y < height; y++) {
                    z.write(row);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height)
                    .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return new Reply(NanoHTTPD.Response.Status.OK, "image/png", png.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] body) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        png.write(ByteBuffer.allocate(4).putInt(body.length).array());
        png.write(name);
        png.write(body);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(body);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /**
     * "subtitle/<content id>/<language>.srt": one cue a minute over the content's length, naming
     * the content, the language and the minute.
     */
    Reply subtitle(String rest) {
        String[] parts = rest.split("/");
        if (parts.length != 2 || !parts[1].endsWith(".srt")) {
            return Reply.notFound();
        }
        JsonObject v = data.episode(parts[0]) != null ? data.episode(parts[0]) : data.video(parts[0]);
        if (v == null) {
            return Reply.notFound();
        }
        String language = parts[1].substring(0, parts[1].length() - 4);
        int minutes = Math.max(1, num(v, "Length", 60) / 60);
        StringBuilder sb = new StringBuilder();
        for (int m = 0; m < minutes; m++) {
            sb.append(m + 1).append('\n')
                    .append(String.format(Locale.ENGLISH, "%02d:%02d:00,000 --> %02d:%02d:05,000\n", m / 60, m % 60, m / 60, m % 60))
                    .append(str(v, "Name")).append(" [").append(language).append("] ")
                    .append(String.format(Locale.ENGLISH, "%d:00", m)).append("\n\n");
        }
        return Reply.text("application/x-subrip; charset=utf-8", sb.toString());
    }
}
