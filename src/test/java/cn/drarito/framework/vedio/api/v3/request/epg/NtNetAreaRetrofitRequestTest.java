package cn.drarito.framework.vedio.api.v3.request.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInRule;
import standin.StandInServer;

/** The net-area request the page's network tracking sends (NetAreaCallback, LifecycleUtils). */
@RunWith(RobolectricTestRunner.class)
public class NtNetAreaRetrofitRequestTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void loopbackClientIsInTheInnerAreaAndAFailureKeepsNone() throws Exception {
        NtNetAreaRetrofitRequest request = new NtNetAreaRetrofitRequest();
        assertEquals(null, EpgRequestsTest.send(request));
        assertEquals(1, request.getNetAreaType());

        // With the server stopped the second request fails, and the new request object keeps its
        // initial type of 0.
        StandInServer.stop();
        NtNetAreaRetrofitRequest failed = new NtNetAreaRetrofitRequest();
        assertNotNull(EpgRequestsTest.send(failed));
        assertEquals(0, failed.getNetAreaType());
    }
}
