package cn.drarito.mobile.tv.activity.shorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.fragment.shorts.ShortsLoginFragment;
import cn.drarito.mobile.tv.fragment.shorts.ShortsMainFragment;
import cn.drarito.mobile.tv.fragment.shorts.ShortsMyFragment;
import cn.drarito.mobile.tv.manager.LoginManager;
import cn.drarito.mobile.tv.utils.AppPreferences;
import cn.drarito.video.shorts.ShortsApi;
import config2.ConfigKeys;
import standin.StandInRule;
import standin.StandInServer;

/**
 * The short-video hub logs in to the stand-in shorts API and opens the feed.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortsNavActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * As after the splash (device tid) and the portal's settings: no IPTV user signed in (an empty
     * token) and the shortvideoapi domain.
     */
    @Before
    public void settings() {
        // the feed's loading line animates for ever: run view animations as the device does (on drawing)
        ShadowView.setUseRealViewAnimations(true);
        AppPreferences.getInstance(app).putString("shorts_user_tid", "tid-j48");
        ItvContext.setParam(ConfigKeys.AuthKeys.USER_TOKEN, "");
        ShortsApi.INSTANCE.setShortsRootDomain(StandInServer.getShortsDomain());
        LoginManager.INSTANCE.setLogin(false);
    }

    @Test
    public void logsInAnonymouslyAndOpensTheFeedOnTheDeepLinkedVideo() throws Exception {
        Intent intent = new Intent(app, ShortsNavActivity.class).putExtra("wid", "5003");
        ShortsNavActivity hub = Robolectric.buildActivity(ShortsNavActivity.class, intent).setup().get();
        ShortsMainFragment main = (ShortsMainFragment) hub.getFragments().get(0);
        StandInRule.await(() -> main.isAdded() && main.videoAdapter != null && main.videoAdapter.getItemCount() > 0);

        long uid = AppPreferences.getInstance(app).getLong("shorts_user_id", 0);
        assertTrue(uid > 0);
        assertEquals(uid, LoginManager.INSTANCE.getUid());
        assertFalse(LoginManager.INSTANCE.isLogin());
        assertEquals(StandInServer.getBaseUrl(), AppPreferences.getInstance(app).getString("shorts_cdn_policy", null));
        Bundle args = main.getArguments();
        assertEquals("5003", args.getString("wid"));
        assertEquals(0, args.getInt("openType", -1));
        assertEquals(5003L, main.videoAdapter.getItem(0).getWow_id());

        // "my" while logged out opens the sign-in page for an anonymous user
        hub.findViewById(cn.drarito.mobile.tv.R.id.menu_shorts_my).performClick();
        Fragment login = hub.getFragments().get(3);
        StandInRule.await(login::isVisible);
        assertTrue(login instanceof ShortsLoginFragment);
        assertTrue(login.getArguments().getString("loginUrl"), login.getArguments().getString("loginUrl").contains("id=ANONYMOUS"));

        // signed in there: the portal has an IPTV token and tells the hub, which logs in again and opens "my"
        ItvContext.setParam(ConfigKeys.AuthKeys.USER_TOKEN, "token-j48");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("cn.drarito.action.w2c_user_sign_in_shorts"));
        Fragment my = hub.getFragments().get(2);
        StandInRule.await(my::isVisible);
        assertTrue(LoginManager.INSTANCE.isLogin());
        assertTrue("the my page opens", my instanceof ShortsMyFragment && my.isVisible());
    }
}
