/*
 * Robolectric tests of the older login screen. setUp resets the preferences singleton and builds
 * the activity; tearDown removes the static callback from StbLogin so it cannot reach later tests.
 * The first test fills in the form, clicks login and waits for the static callback. It then checks
 * that every entry in the login's JSON log succeeded and that the steps ran UserCenter, Auth and
 * EPG, each start before end, and that the user id was saved as default_name. The second test
 * checks that an empty user name is refused.
 */
package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLoginTest;
import cn.drarito.framework.vedio.api.v3.request.aaa.StbLogin;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.utils.AppPreferences;
import standin.StandInRule;

/** The older login screen: its form runs the sign-in chain against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private LoginActivity activity;

    @Before
    public void setUp() {
        AppPreferences.instance = null;
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        StbLogin.setStaticCallback(null);
    }

    @Test
    public void theRightUserLogsInThroughUserCenterAuthenticateAndEpgConfigInOrder() throws Exception {
        // the chain's own static notification hands over the login and its log
        MobileLoginTest.Outcome chain = new MobileLoginTest.Outcome();
        StbLogin.setStaticCallback(chain);
        activity.usernameEdit.setText("standin-stb");
        activity.passwordEdit.setText("standin-pass");
        activity.loginButton.performClick();
        // The callback sets ok once the whole chain has finished, so the log read below is
        // complete.
        StandInRule.await(() -> chain.ok != null);

        assertEquals(Boolean.TRUE, chain.ok);
        assertTrue(ItvContext.isLogin());
        JSONArray log = ((StbLogin) chain.request).getLog();
        StringBuilder steps = new StringBuilder();
        // Every entry must report ok 1, and the task and step names are joined as "task step;",
        // for example "UserCenter start;".
        for (int i = 0; i < log.length(); i++) {
            JSONObject entry = log.getJSONObject(i);
            assertEquals(1, entry.getInt("ok"));
            steps.append(entry.getString("task")).append(' ').append(entry.getString("step")).append(';');
        }
        assertEquals("UserCenter start;UserCenter end;Auth start;Auth end;EPG start;EPG end;", steps.toString());
        // After the login, the user id param and the saved default_name must be the same value.
        assertEquals(ItvContext.getParm("cn.drarito.api.config.auth.USER_ID"),
                AppPreferences.getInstance(activity).getString("default_name", ""));
    }

    @Test
    public void anEmptyUserNameToastsErrorLoginPassword() {
        activity.usernameEdit.setText("");
        activity.passwordEdit.setText("standin-pass");
        activity.loginButton.performClick();

        assertEquals(activity.getString(R.string.error_login_password), ShadowToast.getTextOfLatestToast());
        // The empty name is refused before any login starts, so no login is in progress.
        assertFalse(StbLogin.isLoging());
    }
}
