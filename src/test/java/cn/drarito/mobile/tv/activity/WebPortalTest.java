/*
 * Tests WebEntryActivity's start page and its handling of the sync_config action sent through the
 * page's shorts_client bridge. A successful Config answer from the EPG server sets ItvContext
 * parameters, starts the STB search and sends an online heartbeat. A failing ResultCode or an
 * unknown action leaves the parameters, search, heartbeat and loaded page untouched. setUp and
 * tearDown reset shared singletons so background work from one test does not carry into the next.
 */
package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.bi.HeartBeatComponent;
import cn.drarito.mobile.tv.shorts.web.ShortsJsInterface;
import cn.drarito.mobile.tv.utils.AppPreferences;
import cn.drarito.mobile.tv.utils.SmartManager;
import config.AppConfig;
import download.DownloadReporter;
import standin.StandInRule;
import standin.StandInServer;
import telvirix.TelviRix;

/** The portal home loads its page, and the page's sync_config sets up the service. */
@RunWith(RobolectricTestRunner.class)
public class WebPortalTest {

    @Rule
    public final StandInRule standIn = new StandInRule();

    @Before
    public void setUp() {
        // Clearing the static instance gives each test fresh preferences.
        AppPreferences.instance = null;
        // the network area the stand-in answers for this machine, so that the start sends the page no change
        AppConfig.netAreaType = 1;
    }

    @After
    public void tearDown() {
        // Stops the search, heartbeat and reporter that sync_config may start, which would
        // otherwise keep running after the test.
        SmartManager.getInstance().stopSearch();
        HeartBeatComponent.INSTANCE.stop();
        DownloadReporter.stop();
    }

    /** The EPG server's Config answer, as the page fetches it. */
    private static String config() throws Exception {
        // Fetches the same Config JSON the page would get, so the bridge receives a real server
        // answer as its content.
        try (InputStream in = new URL(StandInServer.getEpgDomain() + "api/Config").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Starts the portal, on a phone whose network, as the STB search reads it, is this machine (127.0.0.1/32). */
    private static WebEntryActivity startPortal() {
        WebEntryActivity portal = Robolectric.buildActivity(WebEntryActivity.class).setup().get();
        // The DHCP info is set after the activity is built but before any sync_config call, which
        // is where these tests expect the search to start.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f;
        dhcp.netmask = 0xffffffff;
        shadowOf((WifiManager) portal.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        return portal;
    }

    @Test
    public void thePageLoadsAndItsSyncConfigSetsUpTheService() throws Exception {
        WebEntryActivity portal = startPortal();
        ShadowWebView page = shadowOf(portal.getWebView());
        // The start page is the bundled asset page, with client type and device id passed in the
        // URL fragment.
        assertEquals("file:///android_asset/default/index.html#/?pt=" + AppConfig.getClientType() + "&dt="
                + AppConfig.getDeviceId(), page.getLastLoadedUrl());

        ShortsJsInterface bridge = (ShortsJsInterface) page.getJavascriptInterface("shorts_client");
        // The Config answer is wrapped unchanged as the content of a sync_config action.
        bridge.sCallClient("{\"action\":\"sync_config\",\"content\":" + config() + "}");

        assertEquals("200", ItvContext.getParam("cn.drarito.api.config.parm.ROOT_VOD_ID"));
        assertEquals("400", ItvContext.getParam("cn.drarito.api.config.parm.STARTPLAYBUFFER"));
        assertEquals("1800", ItvContext.getParam("cn.drarito.api.config.parm.ONLINE_HEARTINTERVAL"));
        // The MQTT host parameter is set, and set to an empty string.
        assertEquals("", ItvContext.getParam("cn.drarito.api.config.parm.MQTT_HOST_URL"));
        // the STB search, on this machine's network
        assertNotNull(TelviRix.pusher);
        // the heartbeat
        StandInRule.await(() -> !StandInServer.getReports("onlineStatus").isEmpty());
        // Exactly one onlineStatus report is expected within the test.
        assertEquals(1, StandInServer.getReports("onlineStatus").size());
    }

    @Test
    public void aFailedConfigOrAnUnknownActionChangesNothing() throws Exception {
        WebEntryActivity portal = startPortal();
        ShadowWebView page = shadowOf(portal.getWebView());
        String loaded = page.getLastLoadedUrl();
        ShortsJsInterface bridge = (ShortsJsInterface) page.getJavascriptInterface("shorts_client");

        bridge.sCallClient("{\"action\":\"sync_config\",\"content\":"
                + config().replace("\"ResultCode\":0", "\"ResultCode\":1") + "}");
        // An unrecognised action, even one with ResultCode 0, is expected to be ignored.
        bridge.sCallClient("{\"action\":\"sync_everything\",\"content\":{\"ResultCode\":0}}");

        // Idling first lets any posted work run, so the checks below see the final state.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(ItvContext.getParam("cn.drarito.api.config.parm.ROOT_VOD_ID"));
        // A null pusher shows the STB search was never started.
        assertNull(TelviRix.pusher);
        assertTrue(StandInServer.getReports("onlineStatus").isEmpty());
        assertEquals(loaded, page.getLastLoadedUrl());
    }
}
