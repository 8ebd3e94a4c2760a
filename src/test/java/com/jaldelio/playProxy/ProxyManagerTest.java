/*
 * Tests the local play proxy over real HTTP on its loopback port. It covers a local file served in
 * byte ranges, an HLS playlist rewritten so its segments point at the proxy, an encrypted stream
 * whose segments are decrypted or whose key and IV are handed on, and a ProxyMediaPlayer that
 * reports prepared. The get helper reads the body of any answer, and stopProxy releases the proxy
 * after each test.
 */
package com.jaldelio.playProxy;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.playback.AbiType;
import app.playback.QualityLevel;
import standin.StandInRule;
import standin.StandInServer;

/** The local play proxy on its loopback port, with the native stand-ins loaded. */
@RunWith(RobolectricTestRunner.class)
public class ProxyManagerTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    /**
     * Gives each test its own files, deleted afterwards.
     */
    @Rule
    public final TemporaryFolder dir = new TemporaryFolder();

    /** Status and body of an answer. */
    static final class Answer {
        int status;
        byte[] body;

        String text() {
            // ISO-8859-1 maps every byte to one char, so any body decodes without error and its
            // length equals its byte count.
            return new String(body, StandardCharsets.ISO_8859_1);
        }
    }

    /** A GET, with a Range header when range is not null. */
    static Answer get(String url, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A stalled proxy fails the test after 20 seconds instead of hanging it.
        c.setReadTimeout(20000);
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        Answer a = new Answer();
        a.status = c.getResponseCode();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getInputStream throws for status 400 and above, so the error stream is read there
        // instead. The error stream can be null when there is no body, hence the check.
        try (InputStream in = a.status < 400 ? c.getInputStream() : c.getErrorStream()) {
            if (in != null) {
                byte[] buf = new byte[8192];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
        }
        a.body = out.toByteArray();
        return a;
    }

    @After
    public void stopProxy() {
        PlayProxyManager.release();
    }

    @Test
    public void rangeOfALocalFileIsAnsweredWith206AndThoseBytes() throws Exception {
        byte[] data = new byte[400];
        for (int i = 0; i < data.length; i++) {
            // Byte i holds i mod 256, so each position is recognisable: 0 to 255, then 0 to 143.
            data[i] = (byte) i;
        }
        File file = dir.newFile("a.ts");
        Files.write(file.toPath(), data);
        ProxyManager proxy = ProxyManager.getInstance();
        proxy.initLibraries(RuntimeEnvironment.getApplication(), AbiType.automatic, true);
        String url = proxy.buildFixedUrl("file://" + file.getPath(), "127.0.0.1", "video/mp2t");

        // Range bounds are inclusive: bytes=10-19 is ten bytes, matching copyOfRange(10, 20),
        // whose end is exclusive.
        Answer part = get(url, "bytes=10-19");
        assertEquals(206, part.status);
        assertArrayEquals(Arrays.copyOfRange(data, 10, 20), part.body);
        // An open-ended range runs to the end of the file: here the last ten bytes, 390 to 399.
        Answer rest = get(url, "bytes=390-");
        assertEquals(206, rest.status);
        assertArrayEquals(Arrays.copyOfRange(data, 390, 400), rest.body);

        String port = url.replaceAll("^http://[^:]+:(\\d+)/.*$", "$1");
        // A session id one past the counter belongs to no player, so the proxy answers 500 with an
        // empty body.
        Answer stale = get("http://127.0.0.1:" + port + "/?playerSessionId=" + (ProxyMediaPlayer.playerSessionCounter + 1), null);
        assertEquals(500, stale.status);
        assertEquals(0, stale.body.length);
    }

    @Test
    public void hlsPlaylistIsRewrittenAndItsSegmentsServed() throws Exception {
        String upstream = StandInServer.getBaseUrl() + "hls/vod/vod-1002/index.m3u8";
        String url = PlayProxyManager.getPlayUrl(upstream, QualityLevel.RAWithLow);
        // The upstream address travels in the m3u8Url query of a proxy.m3u8 address on loopback.
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.contains("/proxy.m3u8?m3u8Url="));

        Answer playlist = get(url, null);
        assertEquals(200, playlist.status);
        String text = playlist.text();
        assertTrue(text, text.startsWith("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:7\n"));
        assertTrue(text, text.endsWith("#EXT-X-ENDLIST\n"));
        // Each segment becomes an EXTINF line followed by a proxy address that carries the segment
        // number as its path and as seqId.
        Matcher segment = Pattern.compile("#EXTINF:6.000,\n(http://127.0.0.1:\\d+/1\\.ts\\?seqId=1)\n").matcher(text);
        assertTrue(text, segment.find());

        Answer ts = get(segment.group(1), null);
        assertEquals(200, ts.status);
        // The segment served through the proxy must equal seg-1.ts fetched from the server
        // directly.
        assertArrayEquals(get(StandInServer.getBaseUrl() + "hls/vod/vod-1002/seg-1.ts", null).body, ts.body);
    }

    @Test
    public void encryptedSegmentsGetTheirOwnKeyAndIv() throws Exception {
        String upstream = StandInServer.getBaseUrl() + "hls/vod/vod-1004/index.m3u8?enc=1";
        // The key is asked for with the user token, as the player sets it.
        PlayProxyManager.setToken("standin-token");
        String url = PlayProxyManager.getPlayUrl(upstream, QualityLevel.RAWithLow);

        // The proxy decrypts: the segment it serves is the clear one.
        Matcher segment = Pattern.compile("(http://127.0.0.1:\\d+/2\\.ts\\?seqId=2)").matcher(get(url, null).text());
        assertTrue(segment.find());
        assertArrayEquals(get(StandInServer.getBaseUrl() + "hls/vod/vod-1004/seg-2.ts", null).body,
                get(segment.group(1), null).body);

        // tsProxyType 0 hands key and IV on to the player: the IV of the first segment (sequence 0)
        // and the key behind its key address.
        String keyed = get(url + "&tsProxyType=0", null).text();
        Matcher key = Pattern.compile("#EXT-X-KEY:METHOD=AES-128,IV=0X(\\w+),URI=\"(http://127.0.0.1:\\d+/keyUrl\\?seqId=0)\"").matcher(keyed);
        assertTrue(keyed, key.find());
        // Sequence number 0 as a 128-bit IV is written as 32 hex zeros.
        assertEquals("00000000000000000000000000000000", key.group(1));
        // The key behind the proxy's keyUrl must equal key.bin fetched from the server directly.
        assertArrayEquals(get(StandInServer.getBaseUrl() + "hls/vod/vod-1004/key.bin", null).body,
                get(key.group(2), null).body);
        // a key for a sequence that is not buffered is answered empty
        Answer none = get(key.group(2).replace("seqId=0", "seqId=100000"), null);
        assertEquals(200, none.status);
        assertEquals(0, none.body.length);
    }

    @Test
    public void aPlayerBuiltWithoutAContextTellsTheAppWhenPrepared() throws Exception {
        // Robolectric's media player prepares only sources it has info for; this gives every
        // source a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // the libraries are loaded once, by the first player given a context
        ProxyManager.getInstance().initLibraries(RuntimeEnvironment.getApplication(), AbiType.automatic, false);
        ProxyMediaPlayer player = new ProxyMediaPlayer();
        boolean[] told = new boolean[1];
        player.setOnPreparedListener(mp -> told[0] = true);
        // An empty file is enough, since the media info above makes any source preparable.
        player.setDataSourceWithType(dir.newFile("clip.mp4").getPath(), QualityLevel.Unavailable);
        player.prepare();
        // Runs the main looper so a prepared callback posted there reaches the listener before the
        // check.
        shadowOf(getMainLooper()).idle();
        assertTrue(told[0] && player.prepared);
        player.release();
    }
}
