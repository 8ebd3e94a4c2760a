package app.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.player.PlayQualityReport.PlaySource;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.mobile.tv.web.WOpenPlayerInfo;
import cn.drarito.mobile.tv.web.helper.VideoInfoHelper;
import com.jaldelio.playProxy.ExoPlayerWrapper;
import com.jaldelio.playProxy.ProxyManager;
import config.AppConfig;
import controller.LiveController;
import media.PlayState;
import player.Player2;
import player.PlayerFactory;
import player2.AbsPlayer;
import player2.HlsPlayer;
import player2.MultiPlayer;
import standin.StandInRule;
import standin.StandInServer;

/**
 * The engine: what the portal's open_player hands to the player manager
 * reaches the player as the play proxy's address, and the player reads the stand-in's stream
 * through the proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerManagerTest {
    /** The engine as Application.initVideoFramework sets it up, then the stand-in servers. */
    @Rule
    public final RuleChain rules = RuleChain.outerRule(new ExternalResource() {
        @Override
        protected void before() {
            // The outer rule's before() runs ahead of StandInRule, so the engine is configured
            // before each test. The factory hands it a new HlsPlayer and a new MultiPlayer, the
            // two players later compared with getHlsPlayer and getMultiPlayer.
            AppConfig.init(RuntimeEnvironment.getApplication(), Build.MODEL, "3", "2", null, new PlayerFactory() {
                @Override
                public Player2 createHLSPlayer() {
                    return new HlsPlayer();
                }

                @Override
                public Player2 createMultiPlayer() {
                    return new MultiPlayer();
                }
            });
        }
    }).around(new StandInRule());

    /** Ends the play as the page's close_player does, and waits until the media player is released. */
    @After
    public void release() throws InterruptedException {
        // Ends playback at the app level, then waits for the engine to set mediaPlayer to null on
        // both AbsPlayers, so the next test starts with nothing open.
        PlayerManager.getInstance().release();
        player.PlayerManager engine = player.PlayerManager.getInstance();
        await(() -> ((AbsPlayer) engine.getHlsPlayer()).mediaPlayer == null
                && ((AbsPlayer) engine.getMultiPlayer()).mediaPlayer == null);
    }

    /**
     * Up to 600 rounds, each moving the main looper 50 ms of virtual time and sleeping 25 ms of
     * real time so the proxy and player threads can progress: at most 30 s of looper time and
     * about 15 s of real time. It returns without failing when the condition never holds, leaving
     * the assertions after it to report.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    private static AbsPlayer current() {
        return (AbsPlayer) player.PlayerManager.getInstance().getCurrentPlayer();
    }

    /** The address of the upstream stream at the play proxy, as the player is given it. */
    private static String proxied(String upstream) {
        return "http://127.0.0.1:" + ProxyManager.getInstance().getHttpServer().getListeningPort()
                + "/proxy.m3u8?m3u8Url=" + enc(upstream) + "&";
    }

    /** The player's address, once it has one. */
    private static String playerUrl() {
        AbsPlayer played = current();
        // Gives "" until the current player has an ExoPlayerWrapper, so contains and startsWith
        // checks fail instead of throwing.
        return played != null && played.mediaPlayer instanceof ExoPlayerWrapper ? ((ExoPlayerWrapper) played.mediaPlayer).url : "";
    }

    /**
     * Opens the player as open_player does for a page message, and checks that it plays the proxy's
     * address of the upstream stream, reading the playlist and segments through the proxy.
     */
    private static void assertOpensThroughProxy(int controlType, String cid, String sid, int start, int end,
            String playUrl, String upstream) throws Exception {
        // The helper's arguments fill the id, play URL, control type, sid and start/end time
        // slots; the other slots keep fixed values in every test.
        WOpenPlayerInfo page = new WOpenPlayerInfo(0, 0, 0, 0, false, cid, "t", playUrl, controlType, 0, sid, start, end,
                "s", false, true);
        VideoBaseInfo info = VideoInfoHelper.INSTANCE.setupVideoInfoFromWOpenPlayerInfo(page);
        Bundle params = VideoInfoHelper.INSTANCE.setupParamsFromWOpenPlayerInfo(page, null, 0);
        PlayerManager.getInstance().startPlay(params, info, PlaySource.NOT_EXPLICITLY);
        ProxyManager proxy = ProxyManager.getInstance();
        // Waits until the player's URL holds the encoded upstream address and the proxy has
        // fetched at least one TS segment.
        await(() -> playerUrl().contains(enc(upstream)) && proxy.getTsDownloaded() > 0);

        assertSame(player.PlayerManager.getInstance().getHlsPlayer(), current());
        assertEquals(PlayState.PLAYING, current().getState());
        assertTrue(playerUrl(), playerUrl().startsWith(proxied(upstream)));
        // "#EXTINF" marks HLS segment entries, so the last playlist the proxy served was a media
        // playlist with segments.
        assertTrue(proxy.getHttpServer().lastM3u8.contains("#EXTINF"));
        assertTrue(proxy.getTsDownloaded() > 0);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Test
    public void vodFromTheEpgPlaysThroughTheProxy() throws Exception {
        // Control type 0 with no play URL: the expected upstream VOD playlist is derived from the
        // id alone.
        assertOpensThroughProxy(0, "vod-1002", "", 0, 0, "", StandInServer.getBaseUrl() + "hls/vod/vod-1002/index.m3u8");
    }

    @Test
    public void liveChannelPlaysThroughTheProxy() throws Exception {
        String live = StandInServer.getBaseUrl() + "hls/live/ch-101/index.m3u8";
        // For a live channel the page's play URL is itself the expected upstream address.
        assertOpensThroughProxy(1, "ch-101", "", 0, 0, live, live);
    }

    @Test
    public void catchUpProgrammePlaysThroughTheProxy() throws Exception {
        // The morning programme of two days ago, 06:00 to 09:00, as the page passes it.
        LocalDate day = LocalDate.now().minusDays(2);
        // BASIC_ISO_DATE writes the date as yyyyMMdd, so the sid is "ch-101-", then that date,
        // then "0600".
        String sid = "ch-101-" + day.format(DateTimeFormatter.BASIC_ISO_DATE) + "0600";
        // Epoch seconds of 06:00 local time that day; the end is 3 × 3600 = 10800 s later, at
        // 09:00.
        int start = (int) day.atTime(6, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
        assertOpensThroughProxy(2, "ch-101", sid, start, start + 3 * 3600, "", StandInServer.getBaseUrl() + "hls/playback/" + sid + "/index.m3u8");
    }

    @Test
    public void multicastAddressPlaysOnTheMulticastPlayerThroughTheNativeReceiver() throws Exception {
        // The sender loops the stand-in's live segments to a loopback port, as a multicast head end would.
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        // Four consecutive live segments, seg-0 to seg-3, joined into one byte stream for the
        // sender to loop over.
        for (int n = 0; n < 4; n++) {
            ts.write(fetch(StandInServer.getBaseUrl() + "hls/live/ch-105/seg-" + n + ".ts"));
        }
        byte[] stream = ts.toByteArray();
        try (DatagramSocket sender = new DatagramSocket()) {
            int port;
            // Binding port 0 lets the system pick a free loopback port; the probe is closed right
            // away so the receiver can use that port.
            try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                port = probe.getLocalPort();
            }
            Thread send = new Thread(() -> {
                try {
                    long end = System.currentTimeMillis() + 30000;
                    for (int i = 0, off = 0; System.currentTimeMillis() < end; i++) {
                        sender.send(new DatagramPacket(stream, off, 1316, InetAddress.getLoopbackAddress(), port));
                        // Moves on by one packet, or restarts at 0 when the next packet would run
                        // past the end: with a 5000-byte stream the offsets go 0, 1316, 2632, then
                        // 2632 + 2632 = 5264 > 5000, so 0.
                        off = off + 1316 + 1316 > stream.length ? 0 : off + 1316;
                        // A 5 ms pause after every tenth packet paces the sender; the loop stops
                        // after 30 s or at the first exception.
                        if (i % 10 == 9) {
                            Thread.sleep(5);
                        }
                    }
                } catch (Exception e) {
                    // interrupted, or the socket was closed at the end of the test
                }
            });
            // A daemon thread, so it cannot keep the JVM alive if the test ends early.
            send.setDaemon(true);
            send.start();

            PlayUrl.UrlInfo multicast = new PlayUrl.UrlInfo();
            multicast.setOutsiteURI("udp://@127.0.0.1:" + port);
            Bundle data = new Bundle();
            data.putSerializable("urlInfo", multicast);
            // Loads the engine directly with a LiveController and the multicast address, without
            // going through the app-level manager.
            player.PlayerManager.getInstance().load(data, new LiveController(), 0);
            try {
                // Waits for a udpUrl address on the player, bytes pushed by the proxy, and the
                // PLAYING state.
                await(() -> playerUrl().contains("udpUrl") && ProxyManager.getInstance().getPushedBytes() > 0
                        && current().getState() == PlayState.PLAYING);

                AbsPlayer played = current();
                assertSame(player.PlayerManager.getInstance().getMultiPlayer(), played);
                assertEquals(PlayState.PLAYING, played.getState());
                String url = playerUrl();
                assertTrue(url, url.startsWith("http://127.0.0.1:" + ProxyManager.getInstance().getHttpServer().getListeningPort()
                        + "/?udpUrl=" + enc("udp://@127.0.0.1:" + port) + "&ism=0"));
                assertTrue(ProxyManager.getInstance().getPushedBytes() > 0);
            } finally {
                // Interrupting ends the sender's sleep; closing the sender socket when the try
                // block exits makes its next send throw, which also ends the loop.
                send.interrupt();
            }
        }
    }
}
