/*
 * Checks the portal's hidden back door. Ten tap pairs open a dialog listing addresses, and picking
 * an entry stores res_domain and relaunches SplashActivity. tap() counts as a switcher only the
 * latest dialog that holds the address list. The tap count carries over between calls, so nine
 * taps and then one open the dialog. OK pressed with the address field left as the dialog opens it
 * changes nothing.
 */
package cn.drarito.mobile.tv.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.SplashActivity;
import cn.drarito.mobile.tv.activity.WebEntryActivity;
import cn.drarito.mobile.tv.utils.AppPreferences;

/** The hidden switcher of the portal's address behind ten taps on the back door. */
@RunWith(RobolectricTestRunner.class)
public class BackDoorViewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private WebEntryActivity portal;

    @Before
    public void setUp() {
        AppPreferences.instance = null;
        // Stored before the portal is built, so the activity reads it during setup.
        AppPreferences.getInstance(app).putInt("private_policy_key", 1);
        portal = Robolectric.buildActivity(WebEntryActivity.class).setup().get();
    }

    /** Taps the back door n times and returns the back-door dialog, if one shows. */
    private Dialog tap(int n) {
        View door = portal.findViewById(R.id.back_door);
        // Each tap is a down followed by an up, dispatched straight to the view.
        for (int i = 0; i < n; i++) {
            door.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            door.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        shadowOf(getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog without the address list, or no dialog at all, returns null.
        return dialog != null && dialog.findViewById(R.id.bd_recycleView) != null ? dialog : null;
    }

    @Test
    public void theTenthTapOpensTheSwitcherAndAnEntryRelaunchesOnIt() {
        assertNull(tap(9));
        Dialog dialog = tap(1);
        assertTrue(dialog.isShowing());

        RecyclerView entries = dialog.findViewById(R.id.bd_recycleView);
        // Measuring and laying out the list creates its view holders, which the click needs.
        entries.measure(0, 0);
        entries.layout(0, 0, 1000, 1000);
        entries.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertFalse(dialog.isShowing());
        assertEquals("http://epg.test.example/wap/index.html#/",
                AppPreferences.getInstance(app).getString("res_domain", null));
        Intent relaunch = shadowOf(portal).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), relaunch.getComponent().getClassName());
        // Only the clear-top bit is required; other flags may also be set.
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(portal.isFinishing());
    }

    @Test
    public void okWithAnEmptyAddressDoesNothing() {
        // Nothing fills the address field before OK is pressed, so the dialog stays open, nothing
        // is stored and nothing is launched.
        Dialog dialog = tap(10);
        dialog.findViewById(R.id.bd_ok_btn).performClick();
        assertTrue(dialog.isShowing());
        assertNull(AppPreferences.getInstance(app).getString("res_domain", null));
        assertNull(shadowOf(portal).getNextStartedActivity());
    }
}
