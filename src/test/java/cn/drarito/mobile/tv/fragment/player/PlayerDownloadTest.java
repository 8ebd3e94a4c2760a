/*
 * Plays a VOD episode in WebEntryActivity's floating player by sending open_player through the
 * page's shorts_client JavaScript bridge. It creates the surface by hand and waits until the app's
 * OfflineTaskManager knows the episode. A tap on the player shows the controller, and the download
 * button opens a quality popup whose medium button adds an SD task. The test checks the task's
 * bitrate index, that all 200 segments finish in a folder under the manager's data directory with
 * the server's bytes, and that a second add is refused with one task left. The proxy's
 * OfflineTaskManager and the app's class of the same name are both used, the app's fully
 * qualified.
 */
package cn.drarito.mobile.tv.fragment.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.View;
import android.widget.PopupWindow;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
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
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.WebEntryActivity;
import cn.drarito.mobile.tv.base.BaseWebActivity;
import cn.drarito.mobile.tv.shorts.web.ShortsJsInterface;
import com.jaldelio.playProxy.OfflineProxy;
import com.jaldelio.playProxy.OfflineTask;
import com.jaldelio.playProxy.OfflineTaskManager;
import com.jaldelio.playProxy.OfflineTaskStatus;
import config2.ConfigKeys;
import download.DownloadReporter;
import player2.AbsPlayer;
import standin.StandInRule;
import standin.StandInServer;

/**
 * A signed-in viewer plays a VOD from the portal, opens the controller's download popup and
 * picks SD; the programme is downloaded segment by segment into its task folder.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerDownloadTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private ActivityController<WebEntryActivity> controller;
    private WebEntryActivity activity;

    @Before
    public void openPortal() {
        // Tasks of earlier tests in this process are forgotten, as on a fresh install.
        OfflineTaskManager.tasks = null;
        cn.drarito.mobile.tv.utils.OfflineTaskManager.instance = null;
        ItvContext.setParam(ConfigKeys.AuthKeys.USER_ID, "standin");
        app.player.PlayerManager.instance = BaseWebActivity.Companion.getVM();
        controller = Robolectric.buildActivity(WebEntryActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void closePlayer() throws InterruptedException {
        // Closing through the bridge releases the HLS player later, so the test waits for its
        // mediaPlayer to be null before destroying the activity, keeping teardown from racing that
        // release.
        send("close_player", "{}");
        AbsPlayer hls = (AbsPlayer) player.PlayerManager.getInstance().getHlsPlayer();
        await(() -> hls.mediaPlayer == null);
        controller.pause().stop().destroy();
        // The reporter is a single shared instance, so its queue would otherwise carry this test's
        // reports into the next one.
        DownloadReporter.INSTANCE.queue.clear();
    }

    private void send(String action, String content) {
        ShortsJsInterface page = (ShortsJsInterface) shadowOf(activity.getWebView()).getJavascriptInterface("shorts_client");
        page.sCallClient("{\"action\":\"" + action + "\",\"content\":" + content + "}");
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Polls up to 1200 rounds. Each round advances the main looper 50 ms and sleeps 25 ms of real
     * time so that background threads progress too, giving at most 60 s of looper time and about
     * 30 s of wall time. It returns silently when the limit is reached, so each caller asserts
     * afterwards.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
    }

    /** The download button, then a quality in the popup it opens. */
    private void download(int quality) {
        activity.findViewById(R.id.bt_download).performClick();
        shadowOf(getMainLooper()).idle();
        // The popup is taken from the application shadow as the latest one shown; the quality id
        // then picks which of its buttons is clicked.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(quality).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private static String toast() {
        // Returns "" when no toast has been shown yet, so the equals checks passed to await never
        // call a method on null.
        return ShadowToast.getTextOfLatestToast() == null ? "" : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void sdDownloadFetchesEverySegmentAndASecondAddSaysItExists() throws Exception {
        send("open_player", "{\"x\":0,\"y\":0,\"width\":360,\"height\":200,\"fullscreen\":false,\"cid\":\"ep-2002-01\","
                + "\"title\":\"Morning Relay 1\",\"playurl\":\"\",\"controltype\":0,\"bookmark\":0,\"sid\":\"\",\"starttime\":0,"
                + "\"endtime\":0,\"sessionid\":\"s-1\",\"banlist\":false}");
        // Robolectric's fake holder creates no surface by itself, so every callback registered on
        // it is sent surfaceCreated by hand.
        SurfaceHolder holder = ((ShadowSurfaceView) shadowOf(activity.getSurfaceView())).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        cn.drarito.mobile.tv.utils.OfflineTaskManager manager = cn.drarito.mobile.tv.utils.OfflineTaskManager.getInstance(activity);
        await(() -> manager.getTask("ep-2002-01") != null);
        // A tap on the player brings up the VOD controller with its download button.
        View container = activity.findViewById(R.id.float_player_container);
        long now = android.os.SystemClock.uptimeMillis();
        container.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(getMainLooper()).idle();

        // The medium button is the SD choice; the bitrate index of 1 checked below is what this
        // choice records.
        download(R.id.bt_download_bitrate_medium);
        await(() -> toast().equals(activity.getString(R.string.add_download_success)));
        assertEquals(activity.getString(R.string.add_download_success), toast());

        List<OfflineTask> tasks = OfflineProxy.listTasks(activity);
        assertEquals(1, tasks.size());
        OfflineTask task = tasks.get(0);
        assertEquals(1, task.getBitrateIndex());
        await(() -> task.getStatus() == OfflineTaskStatus.finished);
        assertEquals(OfflineTaskStatus.finished, task.getStatus());
        // 200 is the segment count of the server's playlist for this episode; the size loop and
        // the byte comparison below both depend on it.
        assertEquals(200, task.getTsTotalNum());
        // Every segment lies in the task's folder under its file name, as the server sent it.
        File dir = new File(OfflineTaskManager.getTaskDir(task));
        assertTrue(dir.getPath(), dir.getPath().startsWith(manager.dataDir));
        // The size of SD that the played master playlist gave is that of the downloaded segments.
        long bytes = 0;
        // Segment files are stored as seg-0 to seg-199, without the .ts the server URLs carry.
        for (int n = 0; n < 200; n++) {
            bytes += new File(dir, "seg-" + n).length();
        }
        // The app task's getLastTime must equal the summed lengths of all 200 files, which ties
        // the SD size from the master playlist to what was actually stored.
        assertEquals(bytes, manager.getTask("ep-2002-01").getLastTime());
        // Only the first and last segments are compared byte for byte with a fresh fetch from the
        // server, covering both ends of the list.
        for (int n : new int[] {0, 199}) {
            try (InputStream in = new URL(StandInServer.getBaseUrl() + "hls/vod/ep-2002-01/seg-" + n + ".ts").openStream()) {
                assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(dir, "seg-" + n).toPath()));
            }
        }

        // A second SD add for the same episode must show download_exists and leave the task count
        // at one.
        download(R.id.bt_download_bitrate_medium);
        await(() -> toast().equals(activity.getString(R.string.download_exists)));
        assertEquals(activity.getString(R.string.download_exists), toast());
        assertEquals(1, OfflineProxy.listTasks(activity).size());
    }
}
