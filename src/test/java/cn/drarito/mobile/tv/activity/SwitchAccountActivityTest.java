/*
 * LoginActivity saves two accounts and points the login URL at StandInServer's login page.
 * onLoginRequired then starts SwitchAccountActivity once 800 ms of main-looper time have passed.
 * Picking the second account logs in, makes it the current account and opens MainActivity.
 */
package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.utils.AppPreferences;
import lib.common.mobile.app.account.Account;
import lib.common.mobile.app.account.AccountStore;
import standin.StandInRule;
import standin.StandInServer;

/** Account switching, opened as BaseActivity opens it when a login is needed and accounts are saved. */
@RunWith(RobolectricTestRunner.class)
public class SwitchAccountActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void aSavedAccountIsPickedLoggedInAndMadeCurrent() throws Exception {
        AppPreferences.instance = null;
        LoginActivity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AccountStore.saveAccount(host, new Account("someone-else", "x", "", "", 1));
        AccountStore.saveAccount(host, new Account("standin-stb", "standin-pass", "", "", 1));
        // The login page is served by StandInServer, so the login after the pick goes to it.
        ItvContext.setParam("cn.drarito.api.config.param.LOGIN_URL", StandInServer.getBaseUrl() + "login.html");
        host.onLoginRequired(null, true);
        // Advances the main looper 800 ms so the work posted by onLoginRequired runs and starts
        // the switch screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Intent start = shadowOf(host).getNextStartedActivity();
        assertEquals(SwitchAccountActivity.class.getName(), start.getComponent().getClassName());

        SwitchAccountActivity activity = Robolectric.buildActivity(SwitchAccountActivity.class, start).setup().get();
        // Both saved accounts are listed.
        assertEquals(2, activity.accountList.getAdapter().getCount());
        // Position 1 holds standin-stb, as the current-account check below shows.
        shadowOf(activity.accountList).performItemClick(1);
        // The screen finishes once the login has completed.
        StandInRule.await(activity::isFinishing);

        assertTrue(ItvContext.isLogin());
        assertEquals("standin-stb", AccountStore.getAccountName(activity));
        // A successful switch goes on to MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
