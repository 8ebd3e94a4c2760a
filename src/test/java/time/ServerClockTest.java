/*
 * setOffset is given a server time one hour behind local, and getServerSeconds is expected to stay
 * one hour behind.
 */
package time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerClockTest {
    @After
    public void reset() {
        ServerClock.resetOffset();
    }

    @Test
    public void serverTimeFollowsTheOffsetOfTheLastReading() {
        long local = ServerClock.getLocalSeconds();
        ServerClock.setOffset(local - 3600);
        long server = ServerClock.getServerSeconds();
        // Allows 1 s because a second may tick between the two getLocalSeconds calls.
        assertTrue(Math.abs(server - (ServerClock.getLocalSeconds() - 3600)) <= 1);
        // The server date carries whole seconds: its milliseconds part is 0.
        assertEquals(0, ServerClock.getServerDate().getTime() % 1000);
    }
}
