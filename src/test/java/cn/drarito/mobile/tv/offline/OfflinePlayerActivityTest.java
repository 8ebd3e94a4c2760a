/*
 * Checks that a downloaded episode plays from local files. Before each test
 * DownloadListActivityTest.download() provides the task; the test then stops StandInServer, opens
 * OfflinePlayerActivity by GUID, creates its surface by hand and checks that the player was given
 * the play proxy's m3u8offline URL. It reads that playlist over HTTP, compares the first segment
 * the proxy serves with the local seg-0 file byte for byte, and taps the 10-second seek buttons.
 * Teardown releases the static proxy and clears the DownloadReporter queue.
 */
package cn.drarito.mobile.tv.offline;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.DownloadListActivityTest;
import com.jaldelio.playProxy.PlayProxyManager;
import com.jaldelio.playProxy.ProxyManager;
import com.jaldelio.playProxy.ProxyMediaPlayer;
import download.DownloadReporter;
import download.DownloadTaskInfo;
import standin.StandInRule;
import standin.StandInServer;

/**
 * A downloaded programme plays with the stand-in server gone, from its local segments through
 * the play proxy's offline playlist (taskid://).
 */
@RunWith(RobolectricTestRunner.class)
public class OfflinePlayerActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private DownloadTaskInfo task;
    private ActivityController<OfflinePlayerActivity> controller;

    @Before
    public void downloadEpisode() throws InterruptedException {
        task = DownloadListActivityTest.download();
    }

    @After
    public void closePlayer() {
        if (controller != null) {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        // PlayProxyManager and DownloadReporter.INSTANCE are static, so without this their state
        // would carry into the next test in the same JVM.
        PlayProxyManager.release();
        DownloadReporter.INSTANCE.queue.clear();
    }

    /**
     * Reads a whole HTTP response body into memory; it is used on the proxy's local port for both
     * the playlist and a segment.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void finishedTaskPlaysFromItsLocalSegmentsThroughTheProxy() throws Exception {
        // The task directory is resolved before the server stops, and its seg-0 file is the
        // reference for the bytes the proxy serves; once the server is down, anything the player
        // gets must come from local files.
        File dir = new File(com.jaldelio.playProxy.OfflineTaskManager.getTaskDir(task.getTask()));
        StandInServer.stop();
        // The device's media player reads whatever it is given; the proxy's answers are read below.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1200000, 0));

        controller = Robolectric.buildActivity(OfflinePlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OfflinePlayerActivity.class).putExtra("GUID", "ep-2002-01")).setup();
        OfflinePlayerActivity activity = controller.get();
        assertEquals("Morning Relay 1", ((TextView) activity.findViewById(R.id.pc_title_txt)).getText().toString());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        SurfaceView surface = activity.findViewById(R.id.surface);
        // Robolectric's SurfaceView never creates a surface itself, so calling surfaceCreated on
        // each registered callback is what lets the activity go on to playback.
        SurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Runs the work the activity posted to the main looper after the surface appeared, before
        // isPlaying is checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.player.isPlaying());

        // The player was given the proxy's offline playlist; its segments are the downloaded files.
        String source = "http://127.0.0.1:" + ProxyManager.getInstance().getHttpServer().getListeningPort()
                + "/m3u8offline?playerSessionId=" + ProxyMediaPlayer.playerSessionCounter;
        // playerSessionCounter is read after playback started, so it is the id of the session the
        // player was opened with; toDataSource wraps the URL the way the shadow stores it.
        assertEquals(DataSource.toDataSource(source), shadowOf(activity.player).getDataSource());
        String playlist = "";
        // The playlist may come back without segments at first, so this polls up to 200 times, 25
        // ms apart (about 5 s), until an #EXTINF line appears.
        for (int i = 0; i < 200 && !playlist.contains("#EXTINF"); i++) {
            Thread.sleep(25);
            playlist = new String(fetch(source));
        }
        // Group 1 is the first non-blank token on the line after an #EXTINF tag, which is the URI
        // of the first segment.
        Matcher segment = Pattern.compile("#EXTINF:[^\\n]*\\n(\\S+)\\n").matcher(playlist);
        assertTrue(playlist, segment.find());
        String first = segment.group(1);
        assertArrayEquals(Files.readAllBytes(new File(dir, "seg-0").toPath()),
                fetch(first.startsWith("http") ? first : "http://127.0.0.1:" + source.replaceAll("^.*127\\.0\\.0\\.1:(\\d+)/.*$", "$1") + first));

        // +10 s seeks; a -10 s tap within the same second is ignored.
        activity.findViewById(R.id.next_10_seconds_btn).performClick();
        shadowOf(getMainLooper()).idle();
        // The +10 s tap must land at 10000 ms or later; the MediaInfo set above gives a 1200000 ms
        // duration to seek in.
        int position = activity.player.getCurrentPosition();
        assertTrue(String.valueOf(position), position >= 10000);
        activity.findViewById(R.id.last_10_seconds_btn).performClick();
        shadowOf(getMainLooper()).idle();
        assertNotEquals(0, activity.player.getCurrentPosition());
    }
}
