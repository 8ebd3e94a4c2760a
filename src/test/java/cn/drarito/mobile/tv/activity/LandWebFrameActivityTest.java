/*
 * Robolectric tests of the community web page and the object it registers for scripts under the
 * name client. setUp resets the preferences singleton, puts the community URL, user token and user
 * id into ItvContext, builds the activity and takes the bridge from the shadow WebView. js() calls
 * a bridge method by name through reflection, as the page's script would, and fails if that method
 * lacks @JavascriptInterface. The tests check the loaded URL with its query, then sharing, closing
 * and signing in from the page.
 */
package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.utils.AppPreferences;
import config.AppConfig;
import config2.ConfigKeys;
import standin.StandInRule;

/** The community page and its `client` bridge. */
@RunWith(RobolectricTestRunner.class)
public class LandWebFrameActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private LandWebFrameActivity activity;
    private Object client;

    @Before
    public void setUp() {
        // Cleared so the preferences are rebuilt for this test's application.
        AppPreferences.instance = null;
        ItvContext.setParam(ConfigKeys.ParamKeys.COMMUNITY, "http://c.example/");
        ItvContext.setParam(ConfigKeys.AuthKeys.USER_TOKEN, "tok1");
        ItvContext.setParam(ConfigKeys.AuthKeys.USER_ID, "u1");
        activity = Robolectric.buildActivity(LandWebFrameActivity.class).setup().get();
        client = shadowOf(activity.webView).getJavascriptInterface("client");
    }

    /** Calls a bridge method as the page's script does: only methods marked @JavascriptInterface are reachable. */
    private static void js(Object bridge, String name, Object... args) throws Exception {
        // getMethods returns only public methods, inherited ones included; the first with a
        // matching name is called, so overloads are not told apart.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                assertTrue(name + " is not callable from the page", m.isAnnotationPresent(JavascriptInterface.class));
                // Needed when the bridge's class is not public, since reflection cannot otherwise
                // invoke its methods from this package.
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        fail("no " + name);
    }

    @Test
    public void communityPageLoadsWithTheUserAndClosesFromThePage() throws Exception {
        WebView web = activity.findViewById(R.id.content);
        assertEquals("http://c.example?lg=" + AppConfig.language + "&dt=" + AppConfig.getDeviceType()
                + "&pt=" + AppConfig.getPlatform() + "&u=tok1&uname=u1&ec=" + (AppConfig.isEcEnabled() ? "1" : "0")
                + "&version=" + AppConfig.getVersion(), shadowOf(web).getLastLoadedUrl());

        js(client, "n_share", "", "t", "c");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through the system chooser, and its inner intent names no package, so any
        // app may take it.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertNull(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());

        js(client, "n_close");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginFromThePageSignsInAndFinishesOrShowsTheError() throws Exception {
        // A wrong password must toast error_login_password and leave the page open.
        js(client, "n_login", "standin-stb", "guess", true);
        StandInRule.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_login_password), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        js(client, "n_login", "standin-stb", "standin-pass", true);
        StandInRule.await(activity::isFinishing);
        assertTrue(ItvContext.getToken().startsWith("st_standin_"));
        assertEquals("standin-stb", BaseActivity.accountTag);
    }
}
