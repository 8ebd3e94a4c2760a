/*
 * Starts HeartBeatComponent with ONLINE_HEARTINTERVAL set to "1" and waits for two onlineStatus
 * reports on StandInServer. The first is expected at once, the second at least 1000 ms after
 * start, and both must carry the same non-empty pid. @After stops the singleton so it does not
 * keep reporting into later tests.
 */
package cn.drarito.mobile.tv.bi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import standin.StandInRule;
import standin.StandInServer;

/** The online-status heartbeat started when the page's sync_config succeeds. */
@RunWith(RobolectricTestRunner.class)
public class HeartBeatComponentTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @After
    public void stop() {
        HeartBeatComponent.INSTANCE.stop();
    }

    private static List<StandInServer.Report> awaitReports(int n) throws InterruptedException {
        // The wait succeeds at n or more, so the returned list can hold more reports than asked
        // for.
        StandInRule.await(() -> StandInServer.getReports("onlineStatus").size() >= n);
        return StandInServer.getReports("onlineStatus");
    }

    @Test
    public void reportsAtOnceThenEachIntervalWithOnePid() throws Exception {
        ItvContext.setParam("cn.drarito.api.config.parm.ONLINE_HEARTINTERVAL", "1");
        // Reports are cleared before starting; otherwise earlier reports could satisfy the wait.
        StandInServer.clearReports();
        // The time is taken before start so the measured gap covers the first interval.
        long started = System.currentTimeMillis();
        HeartBeatComponent.INSTANCE.start();
        List<StandInServer.Report> reports = awaitReports(2);
        assertEquals(2, reports.size());
        String pid = reports.get(0).params.get("pid");
        assertTrue(pid.length() > 0);
        assertEquals(pid, reports.get(1).params.get("pid"));
        // Interval "1" is read as seconds: the second report arrives no sooner than 1000 ms after
        // start.
        assertTrue(reports.get(1).time - started >= 1000);
    }
}
