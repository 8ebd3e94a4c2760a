/*
 * Robolectric tests of the main tab screen. launch builds and sets up MainActivity with the given
 * intent, which may be null. The tests check that a LOGIN broadcast carrying a user id and
 * password signs in. They check that a contentID extra starts VODDetailActivity with a vodInfo
 * extra, while an empty one starts nothing. The last test checks that two back presses within the
 * window exit: a temporary SecurityManager turns System.exit into an exception the test can catch,
 * and the original manager is restored afterwards.
 */
package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;

import androidx.lifecycle.ViewModelProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLoginTest;
import cn.drarito.mobile.tv.R;
import standin.StandInRule;

/** The native tab home, its LOGIN receiver, its detail extra and back-twice-to-exit. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void loginBroadcastSignsInWithItsExtras() throws Exception {
        // The activity is launched first so that its LOGIN receiver exists when the broadcast is
        // sent.
        launch(null);
        assertFalse(ItvContext.isLogin());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cn.drarito.action.LOGIN")
                .putExtra("cn.drarito.api.config.auth.USER_ID", "standin-stb")
                .putExtra("cn.drarito.api.config.auth.USER_PWD", "standin-pass"));
        StandInRule.await(ItvContext::isLogin);
        assertTrue(ItvContext.getToken().startsWith("st_standin_"));
    }

    @Test
    public void contentIdExtraOpensItsDetailAndAnEmptyOneNothing() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        // The view model's factory is a process-wide singleton that keeps the first Application it
        // saw; each Robolectric test has a new one, so it is forgotten for the detail to start here.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        launch(new Intent().putExtra("contentID", "vod-1001"));
        // The detail is started from the application, so the application's shadow is watched; peek
        // does not consume the intent, so the next call still returns it.
        StandInRule.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(VODDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.hasExtra("vodInfo"));

        launch(new Intent().putExtra("contentID", ""));
        // A second of simulated time gives any delayed start the chance to happen before the check
        // that nothing started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity activity = launch(null);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Kept so the finally block can restore it.
        SecurityManager before = System.getSecurityManager();
        // checkPermission allows everything else, while checkExit throws with the status, so
        // System.exit(0) becomes a catchable exception and the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The first press is consumed and only shows the exit hint.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
            assertEquals(activity.getString(R.string.exit_txt), ShadowToast.getTextOfLatestToast());
            // a second press 2.5 s after the first only shows the toast again
            activity.lastBackPressTime = System.currentTimeMillis() - 2500;
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            assertFalse(activity.isFinishing());
            try {
                // This press comes right after the previous one, inside the window, so it exits.
                activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
                throw new AssertionError("no exit");
            } catch (SecurityException expected) {
                assertEquals("exit 0", expected.getMessage());
            }
        } finally {
            System.setSecurityManager(before);
        }
        // isFinishing is true even though exit threw, so finish ran before System.exit was called.
        assertTrue(activity.isFinishing());
    }
}
