package cn.drarito.mobile.tv.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.exception.VideoException;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.offline.OfflinePlayerActivity;
import cn.drarito.mobile.tv.utils.OfflineTaskManager;
import com.jaldelio.playProxy.OfflineProxy;
import com.jaldelio.playProxy.OfflineTaskStatus;
import content.ContentType;
import download.DownloadReporter;
import download.DownloadTaskInfo;
import standin.StandInRule;
import standin.StandInServer;

/**
 * The download list shows the downloaded programme; a tap plays it, or shows the expiry error
 * once its rights have ended; edit mode deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadListActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Rebuilt before every test; one test deletes the task and changes its start time, so nothing
     * here is meant to outlive a test.
     */
    private OfflineTaskManager manager;
    private DownloadTaskInfo task;

    @Before
    public void downloadEpisode() throws InterruptedException {
        // The download comes first because download() nulls and rebuilds the singleton, so
        // fetching the manager afterwards gives the instance the task was added to.
        task = download();
        manager = OfflineTaskManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** An episode downloaded in eco quality, as the player's download popup adds it; waits until it is finished. */
    public static DownloadTaskInfo download() throws InterruptedException {
        // Clearing both static holders makes each test start with no tasks left from an earlier
        // test run in the same process.
        com.jaldelio.playProxy.OfflineTaskManager.tasks = null;
        OfflineTaskManager.instance = null;
        OfflineTaskManager manager = OfflineTaskManager.getInstance(RuntimeEnvironment.getApplication());
        VideoDetailInfo episode = new VideoDetailInfo();
        episode.setId("ep-2002-01");
        episode.setName("Morning Relay 1");
        episode.setType(ContentType.VOD);
        PlayUrl.UrlInfo url = new PlayUrl.UrlInfo();
        url.setMainDomain(StandInServer.getBaseUrl());
        url.setUrl("hls/vod/ep-2002-01/index.m3u8");
        // The URL is registered before the task is added; the first test clears the manager's URL
        // map afterwards so the saved list no longer matches the proxy's task.
        manager.addUrlInfo("standin", episode, url);
        // A one-element array lets the anonymous callback hand the task back, because a local
        // captured by an inner class must be effectively final.
        DownloadTaskInfo[] added = {null};
        manager.addTaskAsync(episode, 0, new OfflineTaskManager.OfflineTaskCallback() {
            @Override
            public void exists(DownloadTaskInfo data) {
            }

            @Override
            public void success(DownloadTaskInfo data) {
                added[0] = data;
            }

            @Override
            public void fail(VideoException e) {
                // A failed add is turned into an assertion error on whatever thread runs the
                // callback.
                throw new AssertionError(e);
            }
        });
        StandInRule.await(() -> added[0] != null);
        DownloadTaskInfo task = added[0];
        // The status is polled at most 3000 times, 10 ms apart, so for about 30 s; if the download
        // is still unfinished, the assert below fails.
        for (int i = 0; i < 3000 && task.getTask().getStatus() != OfflineTaskStatus.finished; i++) {
            Thread.sleep(10);
        }
        assertEquals(OfflineTaskStatus.finished, task.getTask().getStatus());
        return task;
    }

    @After
    public void clearReports() {
        // The reporter's queue is a static singleton, so reports queued by one test's download
        // would otherwise still be there in the next test.
        DownloadReporter.INSTANCE.queue.clear();
    }

    /** The list's row of a task, as the list draws it. */
    private static View row(DownloadListActivity list, int position) {
        ListView view = list.findViewById(R.id.myfavorite_content_viewpager_list);
        // A null convert view makes the adapter build a fresh row on each call, which is why the
        // tests fetch the row again after every change of state.
        return view.getAdapter().getView(position, null, view);
    }

    @Test
    public void aProxyTaskTheSavedListLacksIsRemovedAndTheListLoads() {
        manager.urlMap.clear();
        DownloadListActivity list = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        assertEquals(0, list.adapter.getCount());
        assertTrue(OfflineProxy.listTasks(list).isEmpty());
    }

    @Test
    public void finishedTaskPlaysUntilExpiredAndEditModeDeletesIt() {
        // With the task left in the URL map, the list shows exactly one row and offers the edit
        // button.
        DownloadListActivity list = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        assertEquals(1, list.adapter.getCount());
        View row = row(list, 0);
        assertEquals("Morning Relay 1", ((TextView) row.findViewById(R.id.vod_name)).getText().toString());
        assertEquals(View.VISIBLE, list.findViewById(R.id.download_edit).getVisibility());

        row.performClick();
        // getNextStartedActivity consumes the intent, so the null check after the expiry tap sees
        // only what that later tap started.
        Intent play = shadowOf(list).getNextStartedActivity();
        assertEquals(OfflinePlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("ep-2002-01", play.getStringExtra("GUID"));

        // The rights end: the programme no longer opens.
        task.setStartTime(System.currentTimeMillis() - 1000);
        row(list, 0).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        String message = ((TextView) error.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith(list.getString(R.string.copyright_expired)));
        // Dismissed so that the next dialog found as the latest one is the delete confirmation.
        error.dismiss();

        // Edit mode: select the row and delete it.
        String taskDir = com.jaldelio.playProxy.OfflineTaskManager.getTaskDir(task.getTask());
        list.findViewById(R.id.download_edit).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.editBar).getVisibility());
        // In edit mode a tap selects the row instead of playing it.
        row(list, 0).performClick();
        list.findViewById(R.id.btn_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the confirmation posts, before the results are
        // checked.
        shadowOf(getMainLooper()).idle();

        // The delete must reach every layer: the proxy's task list, the files on disk, the
        // manager's record and the adapter; the empty-list view then replaces the edit button.
        assertTrue(OfflineProxy.listTasks(list).isEmpty());
        assertFalse(new File(taskDir).exists());
        assertNull(manager.getTask("ep-2002-01"));
        assertEquals(0, list.adapter.getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.download_nodata).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.download_edit).getVisibility());
    }
}
