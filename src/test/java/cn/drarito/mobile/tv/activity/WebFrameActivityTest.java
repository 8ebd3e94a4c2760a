/*
 * Tests how WebFrameActivity picks and builds the URL its WebView loads for each action constant,
 * reading addresses from ItvContext parameters and Intent extras. It also covers the licence
 * page's bars and agree button, font requests served from the assets, and the toast for a link no
 * app can open. Before each test, setUp clears the AppPreferences singleton and sets user id "u1"
 * and token "tok1", which then appear in the built URLs. The open helper builds and sets up the
 * activity with an action and optional extras, and loaded reads the last URL the WebView's shadow
 * recorded.
 */
package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.utils.AppPreferences;
import config.AppConfig;
import config2.ConfigKeys;
import crypto.CryptoUtil;
import standin.StandInRule;

/** The account and service pages, each URL built from the ItvContext parameters. */
@RunWith(RobolectricTestRunner.class)
public class WebFrameActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Before
    public void setUp() {
        // Clearing the static instance makes getInstance build a new one, so a preference written
        // in one test, such as declare_show, does not leak into the next.
        AppPreferences.instance = null;
        ItvContext.setParam(ConfigKeys.AuthKeys.USER_ID, "u1");
        ItvContext.setParam(ConfigKeys.AuthKeys.USER_TOKEN, "tok1");
    }

    /**
     * Any extras are merged in after ACTION is set, and a null Intent means only the action is
     * passed.
     */
    private static WebFrameActivity open(int action, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebFrameActivity.class)
                .putExtra(WebFrameActivity.ACTION, action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(WebFrameActivity.class, intent).setup().get();
    }

    private static String loaded(WebFrameActivity activity) {
        // The shadow reports the last URL given to the WebView: an empty string means a load with
        // an empty address, unlike null in WebOrderActivityTest where nothing was loaded.
        return shadowOf((WebView) activity.findViewById(R.id.content)).getLastLoadedUrl();
    }

    @Test
    public void aboutPageCarriesTheUserParametersAndTheUkeyData() {
        ItvContext.setParam(ConfigKeys.DomainKeys.SELF, "http://s.example");
        String url = loaded(open(WebFrameActivity.ACTION_ABOUT, null));

        // The prefix fixes the query order as lg, dt, pt, u (the user token) and nat, followed by
        // the rest of the query, including data.
        assertTrue(url, url.startsWith("http://s.example/about?lg=" + AppConfig.getLanguageName()
                + "&dt=" + AppConfig.getDeviceId() + "&pt=" + AppConfig.getClientType() + "&u=tok1&nat="));
        Uri uri = Uri.parse(url);
        // data is Base64 over a query string, so prefixing "x:/?" turns the decoded text into a
        // URI whose parameters Uri can read.
        String data = new String(Base64.decode(uri.getQueryParameter("data"), 0), StandardCharsets.UTF_8);
        Uri inner = Uri.parse("x:/?" + data);
        // The decrypted ukey joins account name, user id "u1", an empty field and "null" with "|".
        assertEquals(AppConfig.getAccountName() + "|u1||null", CryptoUtil.decrypt(inner.getQueryParameter("ukey")));
        assertEquals(AppConfig.getClientType(), inner.getQueryParameter("pt"));
    }

    @Test
    public void profileAndAboutWithoutASelfDomainLoadNoAddress() {
        // With the SELF domain unset, both profile and about load an empty address instead of
        // building a path.
        ItvContext.setParam(ConfigKeys.DomainKeys.SELF, null);
        assertEquals("", loaded(open(WebFrameActivity.ACTION_MYPROFILE, null)));
        assertEquals("", loaded(open(WebFrameActivity.ACTION_ABOUT, null)));
    }

    @Test
    public void eachActionTakesItsOwnAddress() {
        ItvContext.setParam(ConfigKeys.DomainKeys.PACKAGE_ORDER_URL, "http://o.example/order/");
        ItvContext.setParam(ConfigKeys.ParamKeys.LICENSE_URL, "http://l.example/lic?a=1");
        ItvContext.setParam(ConfigKeys.ParamKeys.HELP_URL, "http://h.example/help/");
        // The same PLAY_KIND extra goes to two actions: ACTION_ORDER appends it as pk=3, and
        // ACTION_ACCOUNT leaves it out.
        Intent order = new Intent().putExtra(WebFrameActivity.PLAY_KIND, "3");
        Intent service = new Intent().putExtra(WebFrameActivity.SERVICE_URL, "http://v.example/svc?x=1");

        String orderUrl = loaded(open(WebFrameActivity.ACTION_ORDER, order));
        assertTrue(orderUrl, orderUrl.startsWith("http://o.example/order?lg=") && orderUrl.endsWith("&pk=3"));
        String renewUrl = loaded(open(WebFrameActivity.ACTION_ACCOUNT, order));
        assertTrue(renewUrl, renewUrl.startsWith("http://o.example/order?lg=") && !renewUrl.contains("pk="));
        assertTrue(loaded(open(WebFrameActivity.ACTION_SMART_SERVICE, service)).startsWith("http://v.example/svc?x=1&lg="));
        // Help is loaded exactly as configured, trailing slash included and no parameters added.
        assertEquals("http://h.example/help/", loaded(open(WebFrameActivity.ACTION_HELP, null)));
    }

    @Test
    public void licenceLoadsAsIsWithItsBarAndAgreeOpensHome() {
        ItvContext.setParam(ConfigKeys.ParamKeys.LICENSE_URL, "http://l.example/lic?a=1");
        WebFrameActivity activity = open(WebFrameActivity.ACTION_LICENSE, null);
        WebView web = activity.findViewById(R.id.content);
        // The licence URL is also loaded unchanged, keeping its own "a=1" query.
        assertEquals("http://l.example/lic?a=1", shadowOf(web).getLastLoadedUrl());

        // the page starts loading, as the WebView reports it
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://l.example/lic?a=1", null);
        // Once the licence page starts loading, the title bar is hidden and the bottom bar holding
        // the agree button is shown.
        assertEquals(View.GONE, activity.findViewById(R.id.title_bar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.license_bottom_layout).getVisibility());

        activity.findViewById(R.id.agree).performClick();
        // The read defaults to true, so a false result proves that agree wrote declare_show as
        // false.
        assertFalse(AppPreferences.getInstance(activity).getBoolean("declare_show", true));
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePageFontComesFromTheAssets() throws Exception {
        WebFrameActivity activity = open(WebFrameActivity.ACTION_HELP, null);
        WebView web = activity.findViewById(R.id.content);
        WebResourceResponse font = shadowOf(web).getWebViewClient()
                .shouldInterceptRequest(web, "http://s.example/fonts/pyidaungsu_2_5_regular.ttf");
        // The font request is answered from the assets with a TrueType MIME type, and reading a
        // byte of zero or more shows the stream has data.
        assertEquals("application/x-font-ttf", font.getMimeType());
        assertTrue(font.getData().read() >= 0);
    }

    @Test
    public void aLinkNoAppOpensShowsInstallHint() {
        // With checkActivities on, starting an intent that no activity resolves throws, which is
        // how the unknown scheme reaches the install hint.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        WebFrameActivity activity = open(WebFrameActivity.ACTION_HELP, null);
        WebView web = activity.findViewById(R.id.content);

        // Returning true means the WebView does not try to load the link itself.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "nosuchapp://pay?x=1"));
        assertEquals(activity.getString(R.string.share_please_install), ShadowToast.getTextOfLatestToast());
    }
}
