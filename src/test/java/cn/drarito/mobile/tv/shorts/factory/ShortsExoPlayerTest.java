/*
 * Plays feed clips through ShortsExoPlayer and ShortsMedia3Player in Robolectric, reading feed
 * items and clips from StandInServer. Loopback probes (listening, firstFree) find which ports are
 * in use. The keyed test holds the first free port from 51000 open so the player's proxy must take
 * the next one, then reads the clip back through that proxy. The keyless test checks that no proxy
 * appears. playUntilReady and awaitAdvancingTime are the shared waits: one waits for ExoPlayer's
 * ready state, the other moves the main looper's clock until a listener event arrives. The player
 * field is released after each test.
 */
package cn.drarito.mobile.tv.shorts.factory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.exoplayer2.Player;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.drarito.video.shorts.model.Feed;
import cn.drarito.video.shorts.model.Item;
import standin.StandInRule;
import standin.StandInServer;
import unnamed.ShortsMedia3Player;

/**
 * A play address that carries keys is played through the local decrypting proxy on the first
 * free port from 51000; one without keys is played directly.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortsExoPlayerTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private ShortsExoPlayer player;

    @After
    public void release() {
        // Only the ShortsExoPlayer tests assign the player; the Media3 test releases its own
        // player in its finally block.
        if (player != null) {
            player.stop();
            player.release();
        }
    }

    /** The video as the feed gives it (address, keys and plain size). */
    private static Item feedItem(long wid) throws IOException {
        // The wid chooses which feed entry the server returns; only the first item of its list is
        // used.
        String feed = StandInServer.getShortsDomain() + "wow/v1/feed?uid=1&tid=t&type=1&wid=" + wid + "&iptv=&_code=c";
        try (InputStream in = new URL(feed).openStream()) {
            return new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feed.class).getItem_list().get(0);
        }
    }

    /**
     * Reports a port as listening when a loopback connect succeeds. A refused or failed connect
     * counts as free.
     */
    private static boolean listening(int port) {
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Counts up from `from` until a connect fails. For example, if 51000 and 51001 accept
     * connections, it returns 51002. There is no upper bound.
     */
    private static int firstFree(int from) {
        int port = from;
        while (listening(port)) {
            port++;
        }
        return port;
    }

    private void playUntilReady() throws InterruptedException {
        player.prepare();
        player.start();
        // Prepare and start are called from the test thread, and readiness comes from ExoPlayer's
        // own state, so the wait polls it.
        StandInRule.await(() -> player.getExoPlayer().getPlaybackState() == Player.STATE_READY);
        // prepared and started (buffering or ready, to play when ready)
        assertTrue(player.isPlaying());
    }

    @Test
    public void aKeyedSourcePlaysThroughTheProxyOnTheNextFreePortDecrypted() throws Exception {
        Item item = feedItem(5002);
        String url = item.getVideo().getPlay_urls().get(0).getUrl();
        String keys = item.getVideo().getPlay_urls().get(0).getKeys();
        // A ServerSocket holds the first free port, so the proxy has to skip it. The expected
        // proxy port is then the next free one after it.
        int taken = firstFree(51000);
        try (ServerSocket busy = new ServerSocket(taken, 1, InetAddress.getLoopbackAddress())) {
            int port = firstFree(taken + 1);
            player = (ShortsExoPlayer) ShortsPlayerFactory.INSTANCE.createShortsPlayer(RuntimeEnvironment.getApplication());
            player.setDataSource(url, keys, item.getVideo().getFilesize());
            // The proxy is already listening after setDataSource, before prepare is called.
            assertTrue(listening(port));

            playUntilReady();
            // the player has read the decrypted clip through the proxy
            assertTrue(player.getTotalBytesTransferred() > 0);
            // the proxy gives the plain clip (MPEG-TS, sync byte 0x47) of the feed's size
            byte[] plain;
            // The proxy is asked directly, with the encrypted address passed URL-encoded in the
            // originalUrl parameter.
            try (InputStream in = new URL("http://localhost:" + port + "?originalUrl="
                    + URLEncoder.encode(url, "UTF-8")).openStream()) {
                plain = in.readAllBytes();
            }
            // The decrypted length equals the plain size the feed reported and the player was
            // given.
            assertEquals(item.getVideo().getFilesize(), plain.length);
            assertArrayEquals(new byte[] {0x47}, new byte[] {plain[0]});
        }
    }

    @Test
    public void aSourceWithoutKeysPlaysItsAddressDirectly() throws Exception {
        Item item = feedItem(5001);
        String url = item.getVideo().getPlay_urls().get(0).getUrl();
        // The port is probed before the player exists, so the later check that it is still free
        // shows that no proxy was opened for a source without keys.
        int port = firstFree(51000);
        player = (ShortsExoPlayer) ShortsPlayerFactory.INSTANCE.createShortsPlayer(RuntimeEnvironment.getApplication());
        player.setDataSource(url);
        List<String> heard = new ArrayList<>();
        player.setOnPreparedListener(p -> heard.add("prepared"));

        playUntilReady();
        assertEquals(url, player.getDataSource());
        assertFalse(listening(port));
        // The list has exactly one entry, so the prepared listener fires once.
        assertEquals(Collections.singletonList("prepared"), heard);
    }

    /** The player plays (and retries) by the clock, which the main looper moves on. */
    private static void awaitAdvancingTime(List<String> heard, String event) throws InterruptedException {
        // Makes at most 600 rounds of 100 ms of looper time (60 s simulated). The 10 ms real sleep
        // lets the player's background threads progress. A timeout returns quietly, which leaves
        // the caller's assertion to fail.
        for (int i = 0; i < 600 && !heard.contains(event); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    @Test
    public void theMedia3PlayerTellsItsListenersWhenReadyAtTheEndAndOnAnError() throws Exception {
        ShortsMedia3Player media3 = new ShortsMedia3Player(RuntimeEnvironment.getApplication());
        List<String> heard = new ArrayList<>();
        media3.setOnPreparedListener(p -> heard.add("prepared"));
        media3.setOnCompleteListener(p -> heard.add("complete"));
        media3.setOnErrorListener((p, what, extra) -> heard.add("error"));
        try {
            media3.setDataSource(StandInServer.getShortsDomain() + "cdn/sample.mp4");
            media3.prepare();
            media3.start();
            StandInRule.await(() -> heard.contains("prepared"));
            // Seeking to the duration puts playback at the end, which should raise the complete
            // event without playing the whole clip.
            media3.seekTo(media3.getDuration());
            awaitAdvancingTime(heard, "complete");
            // nothing listens on that port
            media3.setDataSource("http://127.0.0.1:" + firstFree(52000) + "/none.mp4");
            media3.prepare();
            awaitAdvancingTime(heard, "error");
            // Each event is heard exactly once, and in this order.
            assertEquals(Arrays.asList("prepared", "complete", "error"), heard);
        } finally {
            media3.release();
        }
    }

    @Test
    public void withSubtitlesAnAddressWithoutAnUnderscorePlaysWithoutThem() throws Exception {
        // the CDN's speed-test sample: a plain clip whose address has no "_"
        String url = StandInServer.getShortsDomain() + "cdn/sample.mp4";
        player = (ShortsExoPlayer) ShortsPlayerFactory.INSTANCE.createShortsPlayer(RuntimeEnvironment.getApplication());
        player.setDataSource(url);
        // The callback discards subtitles. The check is that playback still reaches ready and the
        // address is kept unchanged.
        player.addSubtitleCallBack(subtitle -> { }, ShortsExoPlayer.LANGUAGE_EN, null, null, false);

        playUntilReady();
        assertEquals(url, player.getDataSource());
    }
}
