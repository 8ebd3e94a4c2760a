/*
 * Builds WebEntryActivity and calls its shorts_client JavaScript interface directly, as the page
 * would, with sync_user and sync_setting JSON actions. The results are read back from ItvContext
 * params, AppPreferences, ShortsApi and the default LocaleList. setUp resets the AppPreferences
 * singleton before building the activity, so values stored by another test are not reused.
 * tearDown restores the default locales that sync_setting changes. syncSetting idles the main
 * looper after each call, so work the action posts there, such as the local broadcast, has run
 * before the assertions.
 */
package cn.drarito.mobile.tv.base;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.LocaleList;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.activity.WebEntryActivity;
import cn.drarito.mobile.tv.shorts.web.ShortsJsInterface;
import cn.drarito.mobile.tv.utils.AppPreferences;
import cn.drarito.video.shorts.ShortsApi;
import standin.StandInRule;
import standin.StandInServer;

/** The portal page's sign-in and account sync (sync_user, sync_setting). */
@RunWith(RobolectricTestRunner.class)
public class PortalSignInTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test object is built, before any sync_setting, so tearDown can put back
     * the locales the test started with.
     */
    private final LocaleList locales = LocaleList.getDefault();
    private WebEntryActivity portal;
    private ShortsJsInterface bridge;

    @Before
    public void setUp() {
        // Nulling the static instance makes the next getInstance build a fresh one instead of
        // returning one left by an earlier test.
        AppPreferences.instance = null;
        portal = Robolectric.buildActivity(WebEntryActivity.class).setup().get();
        // The bridge is the object the WebView registered as shorts_client, so calls reach the
        // same code the page would call.
        bridge = (ShortsJsInterface) shadowOf(portal.getWebView()).getJavascriptInterface("shorts_client");
    }

    @After
    public void tearDown() {
        LocaleList.setDefault(locales);
    }

    /** The page's sync_setting, with the stand-in's domains as the login centre hands them out. */
    private void syncSetting(String username, String language) {
        // Username and language are spliced into the JSON unescaped, so they must not contain
        // quotes. The token becomes tk- plus the username, operatorid is 1, and shortvideoapi is
        // the base URL followed by shorts/.
        bridge.sCallClient("{\"action\":\"sync_setting\",\"content\":{\"language\":\"" + language + "\","
                + "\"usertoken\":\"tk-" + username + "\",\"password\":\"\",\"username\":\"" + username + "\","
                + "\"operatorid\":1,\"resourceversion\":\"2\",\"epgdomain\":\"" + StandInServer.getEpgDomain() + "\","
                + "\"bilogdomain\":\"" + StandInServer.getReportDomain() + "\",\"admdomain\":\"\","
                + "\"updatedomain\":\"" + StandInServer.getBaseUrl() + "\",\"parentalcontrol\":\"true\","
                + "\"shortvideoapi\":\"" + StandInServer.getBaseUrl() + "shorts/\",\"mobilephone\":null,\"nat\":2}}");
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void syncUserAndSettingSignTheUserInAndSwitchTheLanguage() {
        // sync_user takes effect without idling the looper, so its params are checked right away.
        bridge.sCallClient("{\"action\":\"sync_user\",\"content\":{\"username\":\"u1\",\"password\":\"p1\"}}");
        assertEquals("u1", ItvContext.getParam("cn.drarito.api.config.auth.USER_ID"));
        assertEquals("p1", ItvContext.getParam("cn.drarito.api.config.auth.USER_PWD"));

        syncSetting("u1", "th");
        assertEquals("tk-u1", ItvContext.getParam("cn.drarito.api.config.auth.USER_TOKEN"));
        // The JSON's numeric operatorid 1 is stored as the string NODE_ID "1".
        assertEquals("1", ItvContext.getParam("cn.drarito.api.config.parm.NODE_ID"));
        assertEquals(StandInServer.getEpgDomain(), ItvContext.getParam("cn.drarito.api.config.domain.EPG"));
        assertEquals(StandInServer.getReportDomain(), ItvContext.getParam("cn.drarito.api.config.domain.REPORT"));
        // shortvideoapi was sent as the base URL plus shorts/, yet the root domain held by
        // ShortsApi is the bare base URL, so that suffix is dropped on the way.
        assertEquals(StandInServer.getBaseUrl(), ShortsApi.INSTANCE.getShortsRootDomain());
        AppPreferences prefs = AppPreferences.getInstance(app);
        assertEquals("u1", prefs.getString("cn.drarito.api.config.auth.USER_ID", null));
        assertEquals("th", prefs.getString("language", null));
        // Language th is applied to the default LocaleList as well as stored in preferences.
        assertEquals("th", LocaleList.getDefault().get(0).getLanguage());
    }

    @Test
    public void anAnonymousSettingAfterASignInClosesTheShortsScreens() {
        List<Intent> heard = new ArrayList<>();
        // Registered before any sync so every anonymous_or_2011 broadcast is counted from the
        // start.
        LocalBroadcastManager.getInstance(portal).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, new IntentFilter("cn.drarito.action.anonymous_or_2011"));
        syncSetting("u1", "en");
        // A shorts user id is stored after the signed-in sync so that the later reset to 0 can be
        // observed.
        AppPreferences.getInstance(app).putLong("shorts_user_id", 70001L);
        // A sync_setting with a username sends no broadcast.
        assertEquals(0, heard.size());

        // An empty username is the anonymous case that should trigger the broadcast.
        syncSetting("", "en");
        assertEquals(1, heard.size());
        // The stored id reads 0, not the -1 default, so shorts_user_id is overwritten with 0
        // rather than removed.
        assertEquals(0L, AppPreferences.getInstance(app).getLong("shorts_user_id", -1L));
        assertEquals("", ItvContext.getParam("cn.drarito.api.config.auth.USER_ID"));
    }
}
