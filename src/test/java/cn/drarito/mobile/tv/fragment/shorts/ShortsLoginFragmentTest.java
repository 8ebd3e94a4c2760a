/*
 * Sets a uid on LoginManager, opens ShortsMyActivity and listens on LocalBroadcastManager for the
 * w2c sign-in action. An open_url call through the my page's shorts_client bridge must bring up a
 * resumed ShortsLoginFragment with userId ANONYMOUS, which loads the given URL in its own WebView.
 * A user_signin call on that WebView's bridge must store the user id, phone, token and encrypted
 * password in ItvContext, pass the phone to ShortsApi, and broadcast one intent with both login
 * flags set. A second call without phone and token must also broadcast and leave the token empty.
 */
package cn.drarito.mobile.tv.fragment.shorts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.shorts.ShortsMyActivity;
import cn.drarito.mobile.tv.manager.LoginManager;
import cn.drarito.mobile.tv.shorts.web.ShortsJsInterface;
import cn.drarito.video.shorts.ShortsApi;
import crypto.CryptoUtil;
import standin.StandInRule;
import standin.StandInServer;

/**
 * The my page's sign-in link opens the login page for an anonymous user; the page's
 * user_signin stores the account and tells the portal.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortsLoginFragmentTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ShortsMyActivity> page;

    /**
     * The activity is torn down only if the test got far enough to build it, so an early failure
     * does not throw a second time here.
     */
    @After
    public void close() {
        if (page != null) {
            page.pause().stop().destroy();
        }
    }

    private static ShortsJsInterface bridge(WebView web) {
        return (ShortsJsInterface) shadowOf(web).getJavascriptInterface("shorts_client");
    }

    @Test
    public void signInStoresTheAccountAndTellsThePortal() throws Exception {
        // The uid is set before the activity is built; no IPTV user id is set at any point, and
        // the fragment below is expected to see ANONYMOUS.
        LoginManager.INSTANCE.setUid(70001L);
        page = Robolectric.buildActivity(ShortsMyActivity.class, new Intent(app, ShortsMyActivity.class)).setup();
        List<Intent> sent = new ArrayList<>();
        // The receiver is registered before any sign-in call so the broadcast cannot be missed;
        // sent collects every intent in order, and its size counts the completed sign-ins.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("cn.drarito.action.w2c_user_sign_in_iptv"));

        // the user page's "Sign in" (no IPTV user yet)
        String loginUrl = StandInServer.getBaseUrl() + "mobile/login";
        bridge(page.get().findViewById(R.id.shorts_my_webview))
                .sCallClient("{\"action\":\"open_url\",\"content\":{\"type\":0,\"url\":\"" + loginUrl + "\"}}");
        // The fragment is added asynchronously, so the test waits until it is both present and
        // resumed, which means its view and WebView exist.
        StandInRule.await(() -> login() != null && login().isResumed());
        ShortsLoginFragment login = login();
        assertEquals("ANONYMOUS", login.getArguments().getString("userId"));
        WebView web = login.getView().findViewById(R.id.shorts_login_webview);
        assertEquals(loginUrl, shadowOf(web).getLastLoadedUrl());

        // Unlike open_url, user_signin carries its fields at the top level of the message rather
        // than under content.
        bridge(web).sCallClient("{\"action\":\"user_signin\",\"username\":\"u\",\"password\":\"p\",\"mobilephone\":\"138\",\"token\":\"t\"}");
        StandInRule.await(() -> !sent.isEmpty());

        assertEquals("u", ItvContext.getParam("cn.drarito.api.config.auth.USER_ID"));
        assertEquals("138", ItvContext.getParam("cn.drarito.api.config.auth.MOBILE_PHONE"));
        assertEquals("t", ItvContext.getParam("cn.drarito.api.config.auth.USER_TOKEN"));
        // The password is stored encrypted, so it is decrypted with CryptoUtil before the
        // comparison.
        assertEquals("p", CryptoUtil.decrypt("YOUR_PASSWORD_KEY", ItvContext.getParam("cn.drarito.api.config.auth.USER_PWD")));
        assertEquals("138", ShortsApi.INSTANCE.getMp());
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).getBooleanExtra("anonymous2NormalLogin", false));
        assertTrue(sent.get(0).getBooleanExtra("needSendLoginSuccessBroadcast", false));

        // a sign-in without phone and token (both optional) completes too
        bridge(web).sCallClient("{\"action\":\"user_signin\",\"username\":\"u2\",\"password\":\"p\"}");
        // Waiting for a second broadcast means the second sign-in has run before its stored values
        // are read.
        StandInRule.await(() -> sent.size() == 2);
        assertEquals("u2", ItvContext.getParam("cn.drarito.api.config.auth.USER_ID"));
        // A missing token is stored as an empty string; the earlier "t" is not kept.
        assertEquals("", ItvContext.getParam("cn.drarito.api.config.auth.USER_TOKEN"));
    }

    /**
     * Returns the first ShortsLoginFragment held by the activity's fragment manager, or null while
     * none is added; await calls it repeatedly until it appears.
     */
    private ShortsLoginFragment login() {
        for (Fragment f : page.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof ShortsLoginFragment) {
                return (ShortsLoginFragment) f;
            }
        }
        return null;
    }
}
