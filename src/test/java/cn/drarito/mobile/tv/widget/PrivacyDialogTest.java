/*
 * Checks the privacy consent flow of WebEntryActivity under Robolectric. On a first launch a
 * dialog loads the policy page into a WebView and keeps its accept button disabled until the
 * page's JavaScript bridge reports that the end was reached. Accepting stores 1 under
 * private_policy_key, so a later launch shows no dialog.
 */
package cn.drarito.mobile.tv.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.WebEntryActivity;
import cn.drarito.mobile.tv.utils.AppPreferences;

/** The privacy-policy consent the portal asks for until it is given. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyDialogTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Dropping the cached singleton makes getInstance build a new one for this test instead of
        // reusing the instance an earlier test left in the static field.
        AppPreferences.instance = null;
    }

    @Test
    public void thePolicyIsShownUntilReadToTheEndAndAccepted() {
        Robolectric.buildActivity(WebEntryActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        WebView policy = dialog.findViewById(R.id.webviewPrivacy);
        assertEquals("file:///android_asset/default/index.html#/term", shadowOf(policy).getLastLoadedUrl());
        Button accept = dialog.findViewById(R.id.buttonAccept);
        assertFalse(accept.isEnabled());

        // the page's script calls the bridge once the policy is scrolled to its end
        ((PrivacyDialog) shadowOf(policy).getJavascriptInterface("webview_privacy")).scroll_bottom();
        // Runs whatever the bridge call posted to the main thread before the button's enabled
        // state is read.
        shadowOf(getMainLooper()).idle();
        assertTrue(accept.isEnabled());
        accept.performClick();
        assertFalse(dialog.isShowing());
        // The default 0 passed here is what the key reads as when nothing was stored, so the
        // assertion only passes if accepting wrote 1.
        assertEquals(1, AppPreferences.getInstance(app).getInt("private_policy_key", 0));
    }

    @Test
    public void anAcceptedPolicyIsNotShownAgain() {
        AppPreferences.getInstance(app).putInt("private_policy_key", 1);
        Robolectric.buildActivity(WebEntryActivity.class).setup();
        // With the flag already 1, setup opens no alert dialog at all, so there is no latest
        // dialog to find.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
