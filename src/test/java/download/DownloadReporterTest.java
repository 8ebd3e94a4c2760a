/*
 * Checks that a download-start report queued by DownloadReporter.buildReport waits while the
 * report domain is empty and is sent by a later start once the domain is set, carrying the task's
 * values. StandInRule sets up the framework, server and domains before each test.
 */
package download;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.player.PlayQualityReport;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import config2.ConfigKeys;
import com.jaldelio.playProxy.OfflineTask;
import standin.StandInRule;
import standin.StandInServer;

/** Download action reports, queued by the task manager and sent by the started reporter. */
@RunWith(RobolectricTestRunner.class)
public class DownloadReporterTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @After
    public void stop() {
        // The reporter and INSTANCE.queue are static and outlive a test, so both are reset here.
        DownloadReporter.stop();
        DownloadReporter.INSTANCE.queue.clear();
    }

    @Test
    public void queuedReportIsSentOnTheNextRunAndLeavesTheQueue() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DownloadTaskInfo task = new DownloadTaskInfo();
        task.title = "T";
        task.path = "http://127.0.0.1/hls/vod/abc.ts";
        task.setTask(new OfflineTask());
        DownloadReporter.buildReport(context, task, PlayQualityReport.PlayAction.downloadStart);
        // buildReport only queues the report; nothing is sent until start runs the reporter.
        assertEquals(1, DownloadReporter.INSTANCE.queue.size());

        // A run before the report domain is known ends the loop; a later start begins it again.
        ItvContext.setParam(ConfigKeys.DomainKeys.REPORT, "");
        DownloadReporter.start(context);
        // idleFor advances the main looper's clock by 300 s and runs whatever falls due, so
        // delayed runs happen without real waiting.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(300));
        ItvContext.setParam(ConfigKeys.DomainKeys.REPORT, StandInServer.getReportDomain());
        DownloadReporter.start(context);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(300));
        // await gives up silently after 10 s, so the assertions below are what fail if the send
        // never happens.
        StandInRule.await(() -> DownloadReporter.INSTANCE.queue.isEmpty());
        List<StandInServer.Report> sent = StandInServer.getReports("playaction");
        // One entry shows the report went out once across both starts.
        assertEquals(1, sent.size());
        assertEquals("9", sent.get(0).params.get("at"));
        assertEquals("T", sent.get(0).params.get("id"));
        // dp is expected as "abc", the path's file name abc.ts without its extension.
        assertEquals("abc", sent.get(0).params.get("dp"));
        assertTrue(DownloadReporter.INSTANCE.queue.isEmpty());
    }
}
