package cn.drarito.mobile.tv.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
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

import callback.PlayContinueCallback;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLoginTest;
import cn.drarito.framework.vedio.exception.VideoException;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.fragment.player.AbsPControllerFragment;
import cn.drarito.mobile.tv.fragment.player.PLockFragment;
import cn.drarito.mobile.tv.fragment.player.PRestartFragment;
import cn.drarito.mobile.tv.fragment.player.ShareFragment;
import cn.drarito.mobile.tv.fragment.player.SpeedTestFragment;
import com.jaldelio.playProxy.ExoPlayerWrapper;
import config.AppConfig;
import content.ContentType;
import model.ChannelType;
import player2.AbsPlayer;
import standin.StandInRule;

/**
 * The older full-screen player plays what it is given, asks the parental password and before
 * mobile data, shows the lock and the speed test, handles error codes, the end of a catch-up
 * programme and the offline and restart broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Set by start(); it stays null in a test that never starts the page, which release() checks.
     */
    private ActivityController<PlayerActivity> controller;

    @After
    public void release() throws InterruptedException {
        if (controller != null) {
            // pause, stop and destroy are called in lifecycle order so the page lets go of its
            // player before the managers are released.
            controller.pause().stop().destroy();
        }
        // One test turns Exo off; turning it back on keeps later tests on the engine whose URL
        // playerUrl can read.
        AppConfig.exoPlayerEnabled = true;
        app.player.PlayerManager.getInstance().release();
        player.PlayerManager engine = player.PlayerManager.getInstance();
        await(() -> ((AbsPlayer) engine.getHlsPlayer()).mediaPlayer == null);
    }

    /**
     * Up to 400 rounds, each advancing the main looper 50 ms and sleeping 25 ms for background
     * threads: at most 20 s of looper time and about 10 s of real time. It returns quietly on
     * timeout, so callers assert the condition again afterwards.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    private static Object mediaPlayer() {
        AbsPlayer played = (AbsPlayer) player.PlayerManager.getInstance().getCurrentPlayer();
        // null when no player is current; the media object is only compared by identity or type.
        return played == null ? null : played.mediaPlayer;
    }

    private static String playerUrl() {
        Object media = mediaPlayer();
        // Empty when nothing plays or the media is not an ExoPlayerWrapper, so a contains check
        // simply returns false.
        return media instanceof ExoPlayerWrapper ? ((ExoPlayerWrapper) media).url : "";
    }

    /** The active network: Wi-Fi or mobile data, with or without internet access. */
    private static void network(int transport, boolean internet) {
        // The capabilities are attached to the current active network; the validated capability is
        // what marks the network as having internet in these tests.
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        if (internet) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), caps);
    }

    private static VideoDetailInfo content(String id, ContentType type, String name) {
        // The name is added because error and prompt texts begin with it.
        VideoDetailInfo info = FavoriteActivityTest.content(id, type);
        info.setName(name);
        return info;
    }

    private static Intent play(VideoBaseInfo video) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("PARM_VEDIO", video)
                .putExtra("continueTag", PlayContinueCallback.ContinueTag.SHOWCONFIMCONTINUE);
    }

    /** Starts the page as the older screens do and hands the player its surface. */
    private PlayerActivity start(VideoBaseInfo video) {
        controller = Robolectric.buildActivity(PlayerActivity.class, play(video)).setup();
        PlayerActivity activity = controller.get();
        // Robolectric never creates a real surface, so every callback the page registered is told
        // by hand that one was created.
        SurfaceHolder holder = ((ShadowSurfaceView) shadowOf(activity.surfaceView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return activity;
    }

    private static void broadcast(PlayerActivity activity, Intent intent) {
        // Limiting the broadcast to this app's package delivers it to the page's receivers; the
        // idle runs them before the test checks anything.
        activity.sendBroadcast(intent.setPackage(activity.getPackageName()));
        shadowOf(getMainLooper()).idle();
    }

    private static Fragment shown(PlayerActivity activity) {
        // Idling first commits pending fragment transactions, so the tag lookup sees the latest
        // overlay.
        shadowOf(getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag(PlayerActivity.CONTAINER_TAG);
    }

    private static AlertDialog dialog() {
        // The latest dialog shown anywhere in the test, cast to the AppCompat type the page uses.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void playsTheVodAndStopsWithAToastWhenItGoesOffline() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        // Wi-Fi with internet, so no mobile-data prompt holds playback back.
        network(NetworkCapabilities.TRANSPORT_WIFI, true);
        PlayerActivity activity = start(content("vod-1002", ContentType.VOD, "Quiet Harbour"));
        await(() -> playerUrl().contains("vod-1002"));
        assertTrue(playerUrl(), playerUrl().contains("vod-1002"));
        assertTrue(shown(activity) instanceof AbsPControllerFragment);

        // without a ProgramId the broadcast is ignored
        broadcast(activity, new Intent("cn.drarito.Program.Offline").putExtra("Msg", "x"));
        assertFalse(activity.isFinishing());

        // With a matching ProgramId, the Msg text is toasted and the page closes.
        broadcast(activity, new Intent("cn.drarito.Program.Offline").putExtra("ProgramId", "vod-1002").putExtra("Msg", "Taken offline"));
        assertEquals("Taken offline", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aParentalLockedVodPlaysOnlyAfterTheAccountPassword() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        network(NetworkCapabilities.TRANSPORT_WIFI, true);
        VideoDetailInfo vod = content("vod-1002", ContentType.VOD, "Quiet Harbour");
        // Both the video's flag and the app-wide parental switch are set, so the password is asked
        // before anything plays.
        vod.setPassAuth(true);
        AppConfig.parentalControlEnabled = true;
        PlayerActivity activity = start(vod);
        AlertDialog ask = dialog();
        assertTrue(ask.isShowing());
        assertEquals(activity.getString(R.string.parental_check_tips), message(ask));
        assertEquals("", playerUrl());

        View ok = ask.getButton(DialogInterface.BUTTON_POSITIVE);
        // An empty password only toasts password_not_null; a wrong one toasts parental_check_fail
        // and the dialog stays open.
        ok.performClick();
        assertEquals(activity.getString(R.string.password_not_null), ShadowToast.getTextOfLatestToast());
        EditText password = ask.findViewById(R.id.edit_input);
        password.setText("guess");
        ok.performClick();
        assertEquals(activity.getString(R.string.parental_check_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(ask.isShowing());

        // The sign-in password is accepted: the dialog closes and the VOD starts.
        password.setText("standin-pass");
        ok.performClick();
        assertFalse(ask.isShowing());
        await(() -> playerUrl().contains("vod-1002"));
        assertTrue(playerUrl(), playerUrl().contains("vod-1002"));
    }

    @Test
    public void onMobileDataThePlayerAsksFirstAndShowsTheRestartPrompt() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        // Mobile data with internet makes the page ask before playing.
        network(NetworkCapabilities.TRANSPORT_CELLULAR, true);
        PlayerActivity activity = start(content("vod-1002", ContentType.VOD, "Quiet Harbour"));
        AlertDialog ask = dialog();
        assertEquals(activity.getString(R.string.is_use_3g), message(ask));
        assertEquals("", playerUrl());

        // a restart request on mobile data swaps in the "use 3G?" prompt instead of replaying
        broadcast(activity, new Intent("cn.drarito.RESTART_PLAY"));
        assertTrue(shown(activity) instanceof PRestartFragment);

        // Accepting mobile data starts the VOD, and the controller fragment replaces the restart
        // prompt.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> playerUrl().contains("vod-1002"));
        assertTrue(playerUrl(), playerUrl().contains("vod-1002"));
        assertTrue(shown(activity) instanceof AbsPControllerFragment);
    }

    @Test
    public void theLockTheSpeedTestAndShareTakeTheControllerPlaceAndRestartReplays() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        network(NetworkCapabilities.TRANSPORT_WIFI, true);
        // A LINK_VOD is played, and the test waits for any media object instead of a URL.
        PlayerActivity activity = start(content("ser-2001", ContentType.LINK_VOD, "Signal Street"));
        await(() -> mediaPlayer() != null);
        // Kept so a restart can be told apart by identity.
        Object first = mediaPlayer();
        assertTrue(first != null);

        // Each overlay takes the container slot; cancelling the speed test puts the controller
        // back.
        activity.showSpeedTestFragment();
        Fragment speed = shown(activity);
        assertTrue(speed instanceof SpeedTestFragment);
        speed.getView().findViewById(R.id.speed_test_cancel).performClick();
        assertTrue(shown(activity) instanceof AbsPControllerFragment);
        activity.showShareFragment();
        assertTrue(shown(activity) instanceof ShareFragment);

        // a restart request for the playing programme starts the player again
        broadcast(activity, new Intent("cn.drarito.RESTART_PLAY").putExtra("ProgramId", activity.playerManager.getCurrentVideo().getId()));
        // A different media object shows the player was started again and not merely resumed.
        await(() -> mediaPlayer() != null && mediaPlayer() != first);
        assertTrue(mediaPlayer() != null && mediaPlayer() != first);

        // with the lock on, coming back to the page replays under the lock, which eats the keys
        activity.setLockEnabled(true);
        // Pausing releases the media player, so resuming must start a new one.
        controller.pause();
        await(() -> mediaPlayer() == null);
        assertNull(mediaPlayer());
        controller.resume();
        assertTrue(shown(activity) instanceof PLockFragment);
        await(() -> mediaPlayer() != null);
        // The center key is consumed under the lock and reveals the lock button without closing
        // the page.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.showLockBtn).getVisibility());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void playErrorsRetryOrExplainByTheirCode() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        network(NetworkCapabilities.TRANSPORT_WIFI, true);
        PlayerActivity activity = start(content("vod-1002", ContentType.VOD, "Quiet Harbour"));
        await(() -> playerUrl().contains("vod-1002"));

        // the Exo engine failing on a phone: the page turns Exo off and tries again after 3 s
        activity.onError(new VideoException(653, 519999));
        // Code 653 with 519999 switches Exo off and shows no dialog; the retry is scheduled
        // without one.
        assertFalse(AppConfig.exoPlayerEnabled);
        assertNull(activity.errorDialog);
        await(() -> mediaPlayer() == null);
        // Exo is turned back on before the retry fires, so the replay runs on Exo and playerUrl
        // can read it.
        AppConfig.exoPlayerEnabled = true;
        await(() -> playerUrl().contains("vod-1002"));
        assertTrue(playerUrl(), playerUrl().contains("vod-1002"));

        // a server error: name, message and code, and Retry plays again
        activity.onError(new VideoException(651, 200000));
        AlertDialog error = activity.errorDialog;
        assertTrue(error.isShowing());
        // The message starts with the programme name and ends with the code in parentheses, here
        // (200000).
        assertTrue(message(error), message(error).startsWith("Quiet Harbour") && message(error).endsWith("(200000)"));
        await(() -> mediaPlayer() == null);
        // The negative button is the Retry; the page clears errorDialog and plays again.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(activity.errorDialog);
        await(() -> playerUrl().contains("vod-1002"));
        assertTrue(playerUrl(), playerUrl().contains("vod-1002"));

        // an error of the play-error dialog: its Retry asks for a restart, which plays again
        activity.onError(new VideoException(651, 202022));
        AlertDialog playError = dialog();
        assertTrue(message(playError), playError.isShowing() && message(playError).endsWith("(202022)"));
        await(() -> mediaPlayer() == null);
        playError.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> playerUrl().contains("vod-1002"));
        assertTrue(playerUrl(), playerUrl().contains("vod-1002"));

        // a multicast channel is refused with its code, and no multicast lock is taken
        VideoDetailInfo multicast = content("ch-101", ContentType.LIVE, "Stand-in News");
        multicast.setNumber("101");
        multicast.setLiveChannelType(ChannelType.TYPE_MULTI);
        // newIntent hands a new video to the running page instead of building a new one.
        controller.newIntent(play(multicast));
        AlertDialog refused = dialog();
        assertTrue(refused.isShowing());
        assertTrue(message(refused), message(refused).startsWith("Stand-in News(101)") && message(refused).endsWith("(200651)"));
        assertNull(activity.multicastLock);
        await(() -> mediaPlayer() == null);
        refused.dismiss();

        // without internet any error is shown as the no-network code, and Cancel closes the page
        network(NetworkCapabilities.TRANSPORT_WIFI, false);
        activity.onError(new VideoException(651, 200000));
        // The same 651 and 200000 error now ends with (101651), because the network has no
        // internet.
        assertTrue(message(activity.errorDialog), message(activity.errorDialog).endsWith("(101651)"));
        // The positive button is Cancel; the idle runs its close before isFinishing is checked.
        activity.errorDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theEndOfACatchUpOffersTheNextProgrammeOrTheLiveChannel() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        network(NetworkCapabilities.TRANSPORT_WIFI, true);
        VideoDetailInfo channel = content("ch-101", ContentType.LIVE, "Stand-in News");
        Object[] loaded = new Object[1];
        // 86,400,000 ms is 24 hours, so the schedule of the day before today is loaded.
        ScheduleDAO.load(channel, new Date(System.currentTimeMillis() - 86_400_000L), new ICallback.AbsCallback() {
            @Override
            public void success(Object result) {
                loaded[0] = result;
            }
        });
        StandInRule.await(() -> loaded[0] != null);
        @SuppressWarnings("unchecked")
        List<VideoScheduleInfo> day = (List<VideoScheduleInfo>) loaded[0];
        // The day is put into the schedule cache before the page starts, and the test then expects
        // the programme after first to be offered.
        ScheduleDAO.webPutCache(day);
        VideoScheduleInfo first = day.get(0);
        VideoScheduleInfo second = day.get(1);
        // A schedule entry is passed directly as the video, so the page plays it as catch-up.
        PlayerActivity activity = start(first);
        await(() -> playerUrl().contains(first.getId()));
        assertTrue(playerUrl(), playerUrl().contains(first.getId()));

        // The end of a catch-up shows dialog_back_over and stops the player; its negative button
        // plays the next programme.
        activity.onComplete(first);
        AlertDialog end = dialog();
        assertEquals(activity.getString(R.string.dialog_back_over), message(end));
        await(() -> mediaPlayer() == null);
        assertNull(mediaPlayer());
        end.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        await(() -> playerUrl().contains(second.getId()));
        assertTrue(playerUrl(), playerUrl().contains(second.getId()));

        activity.onComplete(second);
        // At the end of the second programme, the positive button switches to the live channel.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> playerUrl().contains("ch-101"));
        assertTrue(playerUrl(), playerUrl().contains("ch-101"));

        // a finished VOD closes the page
        activity.onComplete(content("vod-1002", ContentType.VOD, "Quiet Harbour"));
        assertTrue(activity.isFinishing());
    }
}
