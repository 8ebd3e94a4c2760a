/*
 * Exercises MyTvFragment's menu in MainActivity, opened on the My ITV tab after a sign-in, with
 * ShadowXml installed. openMyTv builds the activity and waits for the fragment's view. tap finds a
 * menu row by its title resource and clicks it. change walks the two password dialogs in order,
 * entering the stored password in the verify dialog and the new one twice in the change dialog.
 * The tests cover the wifi-only preference under MptMainActivity, a new password the app refuses
 * locally, and a change the server refuses followed by one that later sign-ins honour.
 */
package cn.drarito.mobile.tv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLoginTest;
import cn.drarito.framework.vedio.api.v3.request.aaa.ShadowXml;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import cn.drarito.mobile.tv.utils.AppPreferences;
import common.app.core.mobile.adapter.model.MenuItem;
import standin.StandInRule;

/** The My ITV tab's wifi-only switch and its password change. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class MyTvFragmentTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    /** The home as the multi-account package (com.iptv.mpt.mm) runs it. */
    public static class MptMainActivity extends MainActivity {
        @Override
        public String getPackageName() {
            return "com.iptv.mpt.mm";
        }
    }

    /**
     * Takes any MainActivity subclass so one setup serves both the plain home and MptMainActivity.
     */
    private static MainActivity openMyTv(Class<? extends MainActivity> home) throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        MainActivity activity = Robolectric.buildActivity(home,
                new Intent().putExtra("ID", R.id.radio_myitv)).setup().get();
        // The fragment loads asynchronously, so the test waits until it is current and has a view
        // before tap looks up its list.
        StandInRule.await(() -> activity.currentFragment instanceof MyTvFragment
                && activity.currentFragment.getView() != null);
        return activity;
    }

    private static void tap(MainActivity activity, int titleRes) {
        ListView menu = activity.currentFragment.getView().findViewById(R.id.library_list);
        ListAdapter items = menu.getAdapter();
        int pos = 0;
        // The search has no upper bound, so the menu must contain a row with the given title.
        while (((MenuItem) items.getItem(pos)).titleRes != titleRes) {
            pos++;
        }
        // getView builds a real row view so the item-click listener receives one, with the
        // position as both position and id.
        menu.performItemClick(items.getView(pos, null, menu), pos, pos);
    }

    @Test
    public void wifiOnlySwitchIsStoredAndToasted() throws Exception {
        MainActivity activity = openMyTv(MptMainActivity.class);
        // Read before the tap so the switch is seen moving from false to true.
        assertEquals(false, AppPreferences.getInstance(activity).getBoolean("wifi_only_key", false));
        tap(activity, R.string.wifi_only_text);
        assertTrue(AppPreferences.getInstance(activity).getBoolean("wifi_only_key", false));
        assertEquals(activity.getString(R.string.wifi_only_on), ShadowToast.getTextOfLatestToast());
    }

    /** Verifies the stored password and types the new one twice in the change dialog. */
    private static AlertDialog change(MainActivity activity, String newPassword) {
        tap(activity, R.string.mytv_change_password);
        // Each dialog is taken as the latest one shown, and the change dialog appears only after
        // the verify button is pressed, so these lookups must stay in this order.
        AlertDialog verify = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) verify.findViewById(R.id.edit_input))
                .setText(ItvContext.getParm("cn.drarito.api.config.auth.USER_PWD"));
        // The old password typed above comes from ItvContext's USER_PWD, so whatever a test stores
        // there is what gets verified.
        verify.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        AlertDialog change = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.new_password)).setText(newPassword);
        ((EditText) change.findViewById(R.id.confirm_password)).setText(newPassword);
        change.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The change dialog is returned so callers can check whether it stayed open.
        return change;
    }

    @Test
    public void weakNewPasswordIsRefused() throws Exception {
        MainActivity activity = openMyTv(MainActivity.class);
        // abc12 is five characters, and the app rejects it with new_password_error while keeping
        // the dialog showing.
        AlertDialog change = change(activity, "abc12");
        assertEquals(activity.getString(R.string.new_password_error), ShadowToast.getTextOfLatestToast());
        assertTrue(change.isShowing());
    }

    @Test
    public void theServerRefusesAWrongOldPasswordAndTheNewOneServesTheNextSignIn() throws Exception {
        MainActivity activity = openMyTv(MainActivity.class);
        String failed = activity.getString(R.string.change_password_failed);
        String changed = activity.getString(R.string.change_password_success);
        // The verify dialog is filled from this same param, so the app accepts it as the old
        // password and the refusal has to come from the server.
        ItvContext.setParm("cn.drarito.api.config.auth.USER_PWD", "not-the-pass");
        change(activity, "newpass1");
        // The server answers asynchronously, so the test polls until the failure toast appears.
        StandInRule.await(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());

        // The real password is restored so the second attempt passes the server's check.
        ItvContext.setParm("cn.drarito.api.config.auth.USER_PWD", "standin-pass");
        change(activity, "newpass1");
        StandInRule.await(() -> changed.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(changed, ShadowToast.getTextOfLatestToast());
        // After the change the old password no longer signs in, and the new one does.
        assertEquals(Boolean.FALSE, MobileLoginTest.signIn("standin-stb", "standin-pass").ok);
        assertEquals(Boolean.TRUE, MobileLoginTest.signIn("standin-stb", "newpass1").ok);
    }
}
