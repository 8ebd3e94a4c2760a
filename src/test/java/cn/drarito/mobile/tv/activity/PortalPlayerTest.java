/*
 * Drives the web entry activity under Robolectric the way the portal page would. Each test sends
 * JSON actions through the page's JavaScript interface and idles the main looper so the app
 * handles them. It then checks the player, the controller fragments, the dialogs and the
 * javascript: URL the app sends back. Streams and EPG answers come from StandInServer, and the
 * player fetches them through the local play proxy, which works off the main looper. Playback
 * checks therefore use await, which advances both the looper clock and real time.
 */
package cn.drarito.mobile.tv.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.base.BaseWebActivity;
import cn.drarito.mobile.tv.fragment.player.PCLinkVodFragment;
import cn.drarito.mobile.tv.fragment.player.PCLiveFragment;
import cn.drarito.mobile.tv.fragment.player.PCScheduleFragment;
import cn.drarito.mobile.tv.fragment.player.PCVodFragment;
import cn.drarito.mobile.tv.fragment.player.PLockFragment;
import cn.drarito.mobile.tv.fragment.player.PlaybackEndFragment;
import cn.drarito.mobile.tv.shorts.web.ShortsJsInterface;
import cn.drarito.mobile.tv.utils.AppPreferences;
import cn.drarito.mobile.tv.widget.ItvSeekBar;
import cn.drarito.mobile.tv.widget.OnlyConfirmBtnDialog;
import cn.drarito.mobile.tv.widget.ParentControlDialog;
import com.jaldelio.playProxy.ExoPlayerWrapper;
import com.jaldelio.playProxy.PlayerConfig;
import com.jaldelio.playProxy.ProxyManager;
import com.jaldelio.playProxy.utils.NativeSocket;
import media.PlayState;
import player2.AbsPlayer;
import standin.StandInRule;
import standin.StandInServer;

/**
 * The portal page opens the player with open_player; the player plays the stand-in's
 * stream through the play proxy, and a tap on it brings up the controller of the content.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalPlayerTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Drives the activity's lifecycle: setup() in openPortal, configurationChange() in
     * turnToLandscape, and pause, stop and destroy in closePlayer.
     */
    private ActivityController<WebEntryActivity> controller;
    private WebEntryActivity activity;
    /**
     * The object the activity registered on its WebView under the name shorts_client; calling
     * sCallClient on it is how every test speaks as the page.
     */
    private ShortsJsInterface page;

    @Before
    public void openPortal() {
        // The app has one player manager for its whole run; BaseWebActivity holds the first one made.
        app.player.PlayerManager.instance = BaseWebActivity.Companion.getVM();
        controller = Robolectric.buildActivity(WebEntryActivity.class).setup();
        activity = controller.get();
        // If nothing was registered under that name, page is null and the first send throws a
        // NullPointerException.
        page = (ShortsJsInterface) shadowOf(activity.getWebView()).getJavascriptInterface("shorts_client");
    }

    /** The page closes the player; the engine then lets the media player go. */
    @After
    public void closePlayer() throws InterruptedException {
        // Sent even when a test left nothing playing, so every test ends through the same close
        // path.
        send("close_player", "{}");
        // Read once before waiting, so the lambda keeps checking this same player object.
        AbsPlayer hls = (AbsPlayer) player.PlayerManager.getInstance().getHlsPlayer();
        // await gives up silently after its rounds run out and nothing asserts here, so teardown
        // goes on whether or not the media player was let go.
        await(() -> hls.mediaPlayer == null);
        // Destroyed only after the wait, so the activity is still alive while the engine lets the
        // media player go.
        controller.pause().stop().destroy();
    }

    private void send(String action, String content) {
        // Content is pasted in raw and nothing is escaped, so callers pass JSON object text. For
        // example, send("close_player", "{}") sends {"action":"close_player","content":{}}.
        page.sCallClient("{\"action\":\"" + action + "\",\"content\":" + content + "}");
        // idle() runs only tasks already due on the main looper; delayed tasks need idleFor, as in
        // await and the lock and seek steps.
        shadowOf(getMainLooper()).idle();
    }

    /** What the app last sent to the page. */
    private String toPage() {
        // The app reaches the page by loading javascript:itv_app_handler(...) URLs, so only the
        // most recent message is visible; each new one replaces the last.
        return shadowOf(activity.getWebView()).getLastLoadedUrl();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds, each advancing the looper clock by 50 ms and sleeping 25 ms. That
        // gives about 10 s of real time and 20 s of looper time, or less as soon as done is true.
        // A timeout is not a failure here; the caller's next assertion reports it.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep lets threads outside the main looper, such as the proxy's downloads,
            // make progress; the looper clock does not drive them.
            Thread.sleep(25);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** An EPG answer, as the page fetches it before handing it to the app. */
    private static String epg(String query) throws Exception {
        // The domain is joined directly to "api/", so it must end with a slash; the query
        // "AllChannelList" fetches <domain>api/AllChannelList. The whole body is returned as UTF-8
        // text for send to pass on raw.
        try (InputStream in = new URL(StandInServer.getEpgDomain() + "api/" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static AbsPlayer engine() {
        // Returns null when no player is current, since casting null succeeds.
        return (AbsPlayer) player.PlayerManager.getInstance().getCurrentPlayer();
    }

    /** The address the media player was given, once it has one. */
    private static String playerUrl() {
        AbsPlayer played = engine();
        // Returns "" rather than null while there is no engine or no ExoPlayerWrapper, so the
        // contains and startsWith checks simply stay false.
        return played != null && played.mediaPlayer instanceof ExoPlayerWrapper ? ((ExoPlayerWrapper) played.mediaPlayer).url : "";
    }

    /** The page's open_player for a small player at the top of the page. */
    private void openPlayer(String cid, String playUrl, int controlType, String sid, long start, long end) {
        // Fixed at 360×200 at the origin and not fullscreen, with a bookmark of 0, the title
        // copied from cid and the sessionid set to "s-" plus cid. The tests pass controlType 0 for
        // VOD, 1 for a live channel and 2 for catch-up; string fields are inserted unescaped.
        send("open_player", "{\"x\":0,\"y\":0,\"width\":360,\"height\":200,\"fullscreen\":false,\"cid\":\"" + cid
                + "\",\"title\":\"" + cid + "\",\"playurl\":\"" + playUrl + "\",\"controltype\":" + controlType
                + ",\"bookmark\":0,\"sid\":\"" + sid + "\",\"starttime\":" + start + ",\"endtime\":" + end
                + ",\"sessionid\":\"s-" + cid + "\",\"banlist\":false}");
    }

    /**
     * The player's surface is made (the system does it once the view is shown); the stream is then
     * played from the proxy's address, and its playlist and segments are read through the proxy.
     */
    private void assertPlaysThroughProxy(String upstream) throws InterruptedException {
        // The fake holder's registered callbacks are each called with that same holder, in the
        // order they were registered.
        SurfaceHolder holder = ((ShadowSurfaceView) shadowOf(activity.getSurfaceView())).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertPlays(upstream);
    }

    private static void assertPlays(String upstream) throws InterruptedException {
        ProxyManager proxy = ProxyManager.getInstance();
        // The segment count is taken before waiting, so only a download made after this call
        // counts; segments from an earlier stream would otherwise satisfy the wait.
        int segments = proxy.getTsDownloaded();
        // Matched against the encoded upstream, because the player's URL carries it as an encoded
        // query parameter.
        await(() -> playerUrl().contains(enc(upstream)) && proxy.getTsDownloaded() > segments);
        String proxied = "http://127.0.0.1:" + proxy.getHttpServer().getListeningPort() + "/proxy.m3u8?m3u8Url=" + enc(upstream);
        // The actual URL is the failure message, so a mismatch shows what the player was given.
        assertTrue(playerUrl(), playerUrl().startsWith(proxied));
        // lastM3u8 is the last playlist the proxy served; an #EXTINF line shows it listed at least
        // one segment.
        assertTrue(proxy.getHttpServer().lastM3u8.contains("#EXTINF"));
        assertEquals(PlayState.PLAYING, engine().getState());
    }

    /** A tap on the player shows its controller. */
    private void tapPlayer() {
        View container = activity.findViewById(R.id.float_player_container);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with no ACTION_UP, at (10, 10), which is inside the 360×200
        // player; the tests rely on this alone to bring up the controller.
        container.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(getMainLooper()).idle();
    }

    /** The phone is turned: the player goes full screen. */
    private void turnToLandscape() {
        // "+land" adds landscape to the current qualifiers, and configurationChange then hands the
        // new configuration to the activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        shadowOf(getMainLooper()).idle();
    }

    private void click(int id) {
        // findViewById returns null for an id that is not in the current layout, so clicking a
        // view that is not shown throws a NullPointerException.
        activity.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** The user moves the seek bar's thumb to progress with the arrow keys, one unit a press. */
    private static void moveThumb(ItvSeekBar bar, int progress) {
        bar.setKeyProgressIncrement(1);
        // The thumb is placed one unit past the target so that a single LEFT press lands on it
        // through the key path. For example, moveThumb(bar, 1500) sets 1501, and LEFT moves it to
        // 1500.
        bar.setProgress(progress + 1);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
    }

    @Test
    public void vodOpensThroughTheProxyAndLocksAndUnlocks() throws Exception {
        // An empty playurl with zero start and end times makes the app find the stream from the
        // cid alone.
        openPlayer("vod-1002", "", 0, "", 0, 0);
        assertPlaysThroughProxy(StandInServer.getBaseUrl() + "hls/vod/vod-1002/index.m3u8");
        tapPlayer();
        assertTrue(activity.getCurrentFragment() instanceof PCVodFragment);

        turnToLandscape();
        // Looked up only after the turn to landscape, where the lock button is expected to be in
        // the layout.
        click(R.id.pc_mid_menu_lock_btn);
        assertTrue(activity.getCurrentFragment() instanceof PLockFragment);
        View unlock = activity.findViewById(R.id.showLockBtn);
        // Three seconds of looper time pass with no touch, and the unlock icon is then expected to
        // be hidden.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, unlock.getVisibility());

        // A tap on the locked screen shows the unlock icon; the icon brings the controller back.
        click(R.id.frag_play_lock);
        assertEquals(View.VISIBLE, unlock.getVisibility());
        unlock.performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof PCVodFragment);
    }

    @Test
    public void liveChannelSeeksBackInTimeAndSwitchesChannel() throws Exception {
        // The channel list goes to the app exactly as the EPG API returns it; it includes ch-102,
        // which the channel row below switches to.
        send("sync_allchannel", epg("AllChannelList"));
        // The page's schedule of the channel: a programme that started 30 minutes ago.
        long now = System.currentTimeMillis() / 1000;
        // Timestamps are in seconds from currentTimeMillis/1000, so the programme spans 3600 s
        // centred on now.
        send("sync_schedule", "{\"Channel\":{\"ContentID\":\"ch-101\",\"Name\":\"Stand-in News\",\"ChannelType\":2,"
                + "\"LiveChannelType\":1},\"ScheduleList\":[{\"ScheduleID\":\"on-air\",\"Name\":\"Midday News\","
                + "\"StartTimestamp\":" + (now - 1800) + ",\"EndTimestamp\":" + (now + 1800)
                + ",\"DispFlag\":1,\"Status\":1,\"ScheduleType\":2}]}");
        String live = StandInServer.getBaseUrl() + "hls/live/ch-101/index.m3u8";
        // The sid matches the schedule's ScheduleID, and the start and end match its timestamps.
        openPlayer("ch-101", live, 1, "on-air", now - 1800, now + 1800);
        assertPlaysThroughProxy(live);
        tapPlayer();
        assertTrue(activity.getCurrentFragment() instanceof PCLiveFragment);
        turnToLandscape();

        // Dragged to 1500 s into the programme, 1800 s after its start: played 300 s behind live.
        moveThumb(activity.findViewById(R.id.pc_live_seek), 1500);
        // One second of looper time lets any delayed handling of the seek run before the stream is
        // checked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The delay is 1800 s since the start minus the 1500 s position, which gives 300.
        assertPlays(live + "?delay=300");

        // Paused, then played again: the channel goes on.
        click(R.id.pc_pause_resume_btn);
        // Pausing is checked at once, but resuming is awaited because the player takes real time
        // to play again.
        assertEquals(PlayState.PAUSE, engine().getState());
        click(R.id.pc_pause_resume_btn);
        await(() -> engine().getState() == PlayState.PLAYING);
        assertEquals(PlayState.PLAYING, engine().getState());

        // A tap on another channel's row asks the page to switch to it.
        RecyclerView channels = activity.findViewById(R.id.channel_recycle_view);
        // Position 1 is the second row; findViewHolderForAdapterPosition returns null if that row
        // has not been laid out.
        channels.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(getMainLooper()).idle();
        // The app does not switch by itself; it only sends player_switch with the chosen
        // channelid.
        assertEquals("javascript:itv_app_handler(\"player_switch\",{\"channelid\":\"ch-102\"})", toPage());
    }

    @Test
    public void catchUpDraggedToItsEndOffersTheNextProgramme() throws Exception {
        // The schedule of two days ago, as the page got it from the EPG: every programme has ended.
        String day = java.time.LocalDate.now().minusDays(2).format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        send("sync_schedule", epg("Schedule?id=ch-101&date=" + day));
        // 06:00 local time two days ago, in epoch seconds; adding 3 × 3600 puts the end at 09:00.
        long start = java.time.LocalDate.now().minusDays(2).atTime(6, 0).atZone(java.time.ZoneId.systemDefault()).toEpochSecond();
        String morning = "ch-101-" + day + "0600";
        openPlayer("ch-101", "", 2, morning, start, start + 3 * 3600);
        assertPlaysThroughProxy(StandInServer.getBaseUrl() + "hls/playback/" + morning + "/index.m3u8");
        tapPlayer();
        assertTrue(activity.getCurrentFragment() instanceof PCScheduleFragment);

        // Dragged to the end of the three-hour programme: played from 5 s before the end.
        ItvSeekBar bar = activity.findViewById(R.id.pc_live_seek);
        // The bar's range is the programme's length in seconds: 3 × 3600 = 10800.
        assertEquals(3 * 3600, bar.getMax());
        bar.setKeyProgressIncrement(1);
        // 10799, then one RIGHT press by 1, puts the thumb at the maximum, 10800.
        bar.setProgress(bar.getMax() - 1);
        bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // seekPosition is in milliseconds: (10800 − 5) × 1000 = 10,795,000.
        assertEquals((3 * 3600 - 5) * 1000, engine().seekPosition);

        // +10 s reaches the end: the end choice offers the next programme, which the page is asked for.
        click(R.id.next_10_seconds_btn);
        // Found by the tag of its simple class name; if it is not shown, end is null and the next
        // line throws.
        PlaybackEndFragment end = (PlaybackEndFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(PlaybackEndFragment.class.getSimpleName());
        View next = end.requireDialog().findViewById(R.id.ep_next_playback_btn);
        assertTrue(next.isEnabled());
        next.performClick();
        shadowOf(getMainLooper()).idle();
        // The next schedule id is the channel, the day and 0900, which is the time the morning
        // programme ends.
        assertEquals("javascript:itv_app_handler(\"player_switch\",{\"scheduleid\":\"ch-101-" + day
                + "0900\",\"channelid\":\"ch-101\"})", toPage());
    }

    @Test
    public void episodeGridPlaysTheTappedEpisodeAndBackStopsAtTheStart() throws Exception {
        send("sync_contentdetail", "{\"SeriesDetail\":{\"ContentID\":\"ser-2002\",\"Name\":\"Morning Relay\","
                + "\"SeriesCount\":4,\"IsFree\":1}}");
        StringBuilder episodes = new StringBuilder();
        // Builds ep-2002-01 to ep-2002-04, named Morning Relay 1 to 4, with a comma before every
        // entry but the first; the fixed "0" pads only single-digit numbers.
        for (int n = 1; n <= 4; n++) {
            episodes.append(n > 1 ? "," : "").append("{\"ContentID\":\"ep-2002-0").append(n)
                    .append("\",\"Name\":\"Morning Relay ").append(n).append("\"}");
        }
        send("sync_subseriesdetail", "{\"ContentId\":\"ser-2002\",\"TotalCount\":4,\"SubSeriesDetails\":[" + episodes + "]}");
        // The sid is the series id, which ties the first episode to the series synced above.
        openPlayer("ep-2002-01", "", 0, "ser-2002", 0, 0);
        assertPlaysThroughProxy(StandInServer.getBaseUrl() + "hls/vod/ep-2002-01/index.m3u8");
        tapPlayer();
        assertTrue(activity.getCurrentFragment() instanceof PCLinkVodFragment);

        click(R.id.pc_mid_menu_linkvod_btn);
        GridView grid = activity.findViewById(R.id.pc_mid_linkvod_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // getChildAt counts laid-out children, so index 2 is adapter position 2 only while the
        // grid shows its first item at the top.
        View third = grid.getChildAt(2);
        // Assumes the grid's item view is itself a TextView.
        assertEquals("Morning Relay 3", ((TextView) third).getText().toString());
        // Passes the same position and item id the adapter reports, as a real tap on the third
        // cell would.
        grid.performItemClick(third, 2, grid.getItemIdAtPosition(2));
        assertPlays(StandInServer.getBaseUrl() + "hls/vod/ep-2002-03/index.m3u8");

        // At 4 s into the episode, -10 s goes back to the start (the engine starts any seek under 10 s at 10 s).
        BaseWebActivity.Companion.getVMListener().notifyProgress(1200, 4, 1200);
        click(R.id.last_10_seconds_btn);
        assertEquals(10_000, engine().seekPosition);
    }

    @Test
    public void parentalLockAsksForThePasswordBeforePlaying() throws Exception {
        // This password is what the dialog later compares the typed text against.
        send("sync_user", "{\"username\":\"viewer\",\"password\":\"1234\"}");
        // Parental control is switched on before the detail arrives, so opening content marked
        // IsParentalControl shows the dialog.
        AppPreferences.getInstance(activity).setPublicParentalEnabled(true);
        send("sync_contentdetail", "{\"VideoDetail\":{\"ContentID\":\"vod-1002\",\"Name\":\"Quiet Harbour\","
                + "\"VideoType\":0,\"IsFree\":1,\"IsParentalControl\":1}}");

        // Cancelled: the page hears that the parental check failed; nothing plays.
        openPlayer("vod-1002", "", 0, "", 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ParentControlDialog);
        dialog.findViewById(R.id.dialog_cancel_btn).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals("javascript:itv_app_handler(\"player_status\",{\"status\":\"parentalcontrol_error\"})", toPage());
        // No player view was created, which is what "nothing plays" means here.
        assertEquals(null, activity.getPlayerView());

        openPlayer("vod-1002", "", 0, "", 0, 0);
        dialog = ShadowDialog.getLatestDialog();
        EditText password = dialog.findViewById(R.id.dialog_edit);
        View confirm = dialog.findViewById(R.id.dialog_confirm_btn);
        // An empty field only shows a toast; the dialog stays open.
        confirm.performClick();
        assertEquals(activity.getString(R.string.password_not_null), ShadowToast.getTextOfLatestToast());
        password.setText("4321");
        confirm.performClick();
        assertEquals(activity.getString(R.string.password_check_error), ShadowToast.getTextOfLatestToast());
        // A wrong password clears the field and leaves the dialog open for another try.
        assertEquals("", password.getText().toString());
        assertTrue(dialog.isShowing());

        password.setText("1234");
        confirm.performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertPlaysThroughProxy(StandInServer.getBaseUrl() + "hls/vod/vod-1002/index.m3u8");
    }

    @Test
    public void contentNotOrderedShowsTheErrorWithOneButton() throws Exception {
        // The phone is on a Wi-Fi network with internet access.
        ConnectivityManager network = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), wifi);

        // Unlike vod-1002, this content is expected to end in the error dialog rather than in
        // playback.
        openPlayer("vod-1003", "", 0, "", 0, 0);
        SurfaceHolder holder = ((ShadowSurfaceView) shadowOf(activity.getSurfaceView())).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The dialog appears only after the player's surface exists, so it is awaited rather than
        // read at once.
        await(() -> ShadowDialog.getLatestDialog() instanceof OnlyConfirmBtnDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof OnlyConfirmBtnDialog);
        TextView message = dialog.findViewById(R.id.dialog_message);
        // The message is the string resource, then a newline, then a code in parentheses.
        assertEquals(activity.getString(R.string.error_519999) + "\n(202034)", message.getText().toString());
        // The cancel button is hidden, leaving confirm as the only one.
        assertEquals(View.GONE, dialog.findViewById(R.id.dialog_cancel_btn).getVisibility());
        dialog.findViewById(R.id.dialog_confirm_btn).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void multicastChannelEndsItsReceiverWhenThePageOpensAVod() throws Exception {
        // A head end sends the channel's TS packets to a loopback port until the device leaves it.
        ByteArrayOutputStream ts = new ByteArrayOutputStream();
        for (int n = 0; n < 4; n++) {
            try (InputStream in = new URL(StandInServer.getBaseUrl() + "hls/live/ch-105/seg-" + n + ".ts").openStream()) {
                ts.write(in.readAllBytes());
            }
        }
        // The four segments are joined into one buffer, which the sender repeats in a loop.
        byte[] stream = ts.toByteArray();
        try (DatagramSocket sender = new DatagramSocket()) {
            int port;
            // Binding port 0 on loopback lets the system pick a free port; the probe is closed at
            // once so the player can take it.
            try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
                port = probe.getLocalPort();
            }
            Thread send = new Thread(() -> {
                try {
                    // Each packet is 1316 bytes from off. Before the next packet would run past
                    // the end, off wraps to 0: for a 5000-byte buffer the offsets are 0, 1316 and
                    // 2632, then 0 again, since 2632 + 2632 > 5000.
                    for (int i = 0, off = 0; !Thread.interrupted(); i++) {
                        sender.send(new DatagramPacket(stream, off, 1316, InetAddress.getLoopbackAddress(), port));
                        off = off + 2 * 1316 > stream.length ? 0 : off + 1316;
                        // Sleeps 5 ms after every tenth packet to pace the stream.
                        if (i % 10 == 9) {
                            Thread.sleep(5);
                        }
                    }
                } catch (Exception e) {
                    // interrupted, or the socket was closed at the end of the test
                }
            });
            // A daemon thread does not keep the JVM running if the loop never sees the interrupt.
            send.setDaemon(true);
            send.start();
            String udp = "udp://@127.0.0.1:" + port;
            openPlayer("ch-105", udp, 1, "", 0, 0);
            SurfaceHolder holder = ((ShadowSurfaceView) shadowOf(activity.getSurfaceView())).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
                callback.surfaceCreated(holder);
            }
            // Pushed bytes above zero show that the proxy passed data received on that port to the
            // player.
            await(() -> playerUrl().contains(enc(udp)) && ProxyManager.getInstance().getPushedBytes() > 0);
            assertEquals(PlayState.PLAYING, engine().getState());

            // The page opens a VOD: the channel's receiver ends, and the VOD plays on past the
            // multicast no-data timeout without the channel's errors (2101, 2105).
            openPlayer("vod-1002", "", 0, "", 0, 0);
            // Sending stops only after the VOD is opened, so the channel is still receiving data
            // while the switch happens.
            send.interrupt();
            assertPlays(StandInServer.getBaseUrl() + "hls/vod/vod-1002/index.m3u8");
            assertFalse(NativeSocket.running);
            // udpTimeout is added to milliseconds, and 1.5 s more is allowed, so the wait ends
            // when the engine leaves PLAYING or that time has passed.
            long end = System.currentTimeMillis() + PlayerConfig.udpTimeout + 1500;
            await(() -> engine().getState() != PlayState.PLAYING || System.currentTimeMillis() > end);
            assertEquals(PlayState.PLAYING, engine().getState());
        }
    }
}
