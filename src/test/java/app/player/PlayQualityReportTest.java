/*
 * Checks which play-action reports PlayQualityReport sends and with which parameters. Each test
 * drives the report singleton directly and then polls the "playaction" reports collected by
 * StandInServer. The "at" parameter tells the kinds apart in these tests: 0 for start, 2 for stop,
 * 3 and 4 for the two buffer reports, and 1 for the periodic one. ItvContext parameters switch the
 * buffer reports on and set the periodic interval.
 */
package app.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import content.ContentType;
import standin.StandInRule;
import standin.StandInServer;

/** Play action reports as the player controllers send them through getPlaybackController(). */
@RunWith(RobolectricTestRunner.class)
public class PlayQualityReportTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    /**
     * Waits until at least n reports have arrived, then returns them all, which may be more than
     * n.
     */
    private static List<StandInServer.Report> awaitReports(int n) throws InterruptedException {
        StandInRule.await(() -> StandInServer.getReports("playaction").size() >= n);
        return StandInServer.getReports("playaction");
    }

    private static VideoDetailInfo video() {
        VideoDetailInfo v = new VideoDetailInfo();
        v.setId("vod-1002");
        v.setType(ContentType.VOD);
        return v;
    }

    @Test
    public void startAndStopAreReportedUnderOnePlayId() throws Exception {
        PlayQualityReport report = PlayQualityReport.getInstance();
        VideoDetailInfo v = video();
        report.startPlay(v, PlayQualityReport.PlaySource.ACTIVE);
        report.stopPlay(v, 0);
        List<StandInServer.Report> sent = awaitReports(2);
        assertEquals("0", sent.get(0).params.get("at"));
        assertEquals("vod-1002", sent.get(0).params.get("id"));
        assertEquals("11", sent.get(0).params.get("et"));
        assertEquals("2", sent.get(1).params.get("at"));
        // Start and stop of one play share the same "pid" value.
        assertEquals(sent.get(0).params.get("pid"), sent.get(1).params.get("pid"));
    }

    @Test
    public void bufferReportsOnlyWhenTheUserHasThemOn() throws Exception {
        PlayQualityReport report = PlayQualityReport.getInstance();
        VideoDetailInfo v = video();
        report.startPlay(v, PlayQualityReport.PlaySource.ACTIVE);
        awaitReports(1);
        // Before OPEN_BUFFERREPORT is set, the 40 then 100 progress pair sends nothing; after it
        // is set, the same pair sends two reports, with "at" 3 and then 4.
        report.onProgress(40);
        report.onProgress(100);
        ItvContext.setParam("cn.drarito.api.config.auth.OPEN_BUFFERREPORT", "true");
        report.onProgress(40);
        report.onProgress(100);
        List<StandInServer.Report> sent = awaitReports(3);
        report.stopPlay(v, 0);
        // Three reports in all: one start and the two buffer reports, so the first progress pair
        // added none.
        assertEquals(3, sent.size());
        assertEquals("3", sent.get(1).params.get("at"));
        assertEquals("4", sent.get(2).params.get("at"));
    }

    @Test
    public void aSecondStartKeepsOnePeriodicPlayReport() throws Exception {
        // A 60 s interval, so advancing the looper by 60 s below should make one periodic report
        // due.
        ItvContext.setParam("cn.drarito.api.config.parm.PLAYTALKINTERVAL", "60");
        PlayQualityReport report = PlayQualityReport.getInstance();
        VideoDetailInfo v = video();
        report.startPlay(v, PlayQualityReport.PlaySource.ACTIVE);
        // Starting twice gives two start reports, which awaitReports(2) waits for.
        report.startPlay(v, PlayQualityReport.PlaySource.ACTIVE);
        awaitReports(2);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        // waits out the 10 s limit when only one periodic report comes
        List<StandInServer.Report> sent = awaitReports(4);
        // Two starts plus one periodic report with "at" 1; a periodic report for each start would
        // make four.
        assertEquals(3, sent.size());
        assertEquals("1", sent.get(2).params.get("at"));
        report.stopPlay(v, 0);
    }
}
