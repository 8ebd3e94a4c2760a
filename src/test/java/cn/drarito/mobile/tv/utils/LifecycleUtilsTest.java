/*
 * Checks the Application's lifecycle tracker, which restarts the portal after it has stayed in the
 * background too long. The class is instrumented so its System.currentTimeMillis reads
 * Robolectric's clock, and awayFor moves that clock with the main looper between stop and restart.
 * Away 31 minutes brings a restart; away 29 minutes brings none.
 */
package cn.drarito.mobile.tv.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import cn.drarito.mobile.tv.activity.WebEntryActivity;

/** The restart after a long stay in the background, by the Application's lifecycle tracker. */
@RunWith(RobolectricTestRunner.class)
// instrumented, so that its System.currentTimeMillis() reads Robolectric's clock, which idleFor moves on
@Config(instrumentedPackages = "cn.drarito.mobile.tv.utils.LifecycleUtils")
public class LifecycleUtilsTest {

    private ActivityController<WebEntryActivity> portal;

    @Before
    public void setUp() {
        AppPreferences.instance = null;
        portal = Robolectric.buildActivity(WebEntryActivity.class).setup();
        // Clears anything started during setup, so that only activities launched on the return are
        // seen.
        shadowOf(portal.get()).clearNextStartedActivities();
    }

    /** Sends the portal to the background for a while and brings it back. */
    private Intent awayFor(Duration time) {
        portal.pause().stop();
        shadowOf(getMainLooper()).idleFor(time);
        portal.restart().resume();
        return shadowOf(portal.get()).getNextStartedActivity();
    }

    @Test
    public void aResumeAfterMoreThanHalfAnHourRestartsThePortal() {
        Intent restart = awayFor(Duration.ofMinutes(31));
        assertEquals(WebEntryActivity.class.getName(), restart.getComponent().getClassName());
        // The flags must equal new-task plus clear-task exactly, with no other bits set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertTrue(portal.get().isFinishing());
    }

    @Test
    public void aResumeWithinTheLimitRestartsNothing() {
        assertNull(awayFor(Duration.ofMinutes(29)));
        assertFalse(portal.get().isFinishing());
    }
}
