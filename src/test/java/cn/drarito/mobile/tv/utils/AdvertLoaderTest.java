/*
 * Checks how AdvertLoader and AdvertsManager fetch and cache the splash advert, using requests to
 * StandInServer's adm path. In the first test, a sync_config message through the portal's
 * JavaScript bridge triggers the fetch, and then a new SplashActivity reads the cached advert. The
 * second test calls loadAdvert directly to check reuse, expiry and the empty-domain case, and the
 * third feeds AdvertsManager a picture that cannot be downloaded. setUp clears the static
 * singletons so no test sees another's cache.
 */
package cn.drarito.mobile.tv.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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

import adverts.AdInfo;
import adverts.AdvertsManager;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.SplashActivity;
import cn.drarito.mobile.tv.activity.WebEntryActivity;
import cn.drarito.mobile.tv.bi.HeartBeatComponent;
import cn.drarito.mobile.tv.shorts.web.ShortsJsInterface;
import cn.drarito.mobile.tv.viewmodel.SplashViewModel;
import config2.ConfigKeys;
import download.DownloadReporter;
import standin.StandInRule;
import standin.StandInServer;

/** The portal fetches the splash advert after sync_config and caches it; the next splash shows it. */
@RunWith(RobolectricTestRunner.class)
public class AdvertLoaderTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // These singletons are static and outlive a test, so they are nulled to give each test
        // empty preferences, advert caches and download cache.
        AppPreferences.instance = null;
        AdvertLoader.instance = null;
        AdvertsManager.instance = null;
        DownloadCache.sInstance = new DownloadCache();
        // the ADM domain, as the user-centre reply sets it
        ItvContext.setParam(ConfigKeys.DomainKeys.ADM, StandInServer.getBaseUrl() + "adm/");
    }

    /**
     * Stops work the activities start, so it does not run on into the next test.
     */
    @After
    public void tearDown() {
        SmartManager.getInstance().stopSearch();
        HeartBeatComponent.INSTANCE.stop();
        DownloadReporter.stop();
    }

    private static String epgConfig() throws Exception {
        try (InputStream in = new URL(StandInServer.getEpgDomain() + "api/Config").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void theAdvertIsCachedAndTheNextSplashShowsIt() throws Exception {
        WebEntryActivity portal = Robolectric.buildActivity(WebEntryActivity.class).setup().get();
        ShortsJsInterface bridge = (ShortsJsInterface) shadowOf(portal.getWebView()).getJavascriptInterface("shorts_client");
        // The EPG config fetched from the server goes in as the message content, as the portal
        // page would send it.
        bridge.sCallClient("{\"action\":\"sync_config\",\"content\":" + epgConfig() + "}");
        // The stored advert info shows that the background fetch and save have finished.
        StandInRule.await(() -> !AppPreferences.getInstance(app).getString(AdvertLoader.KEY_ADVERT_INFO, "").isEmpty());

        assertEquals("36", StandInServer.getReports("Advert").get(0).params.get("mid"));
        String picture = StandInServer.getBaseUrl() + "adm/img/advert-36.png";
        assertNotNull(DownloadCache.getInstance().getExistingFile(app, picture, null));

        // the next start: the splash shows the cached picture and counts down from its 3 s
        AdvertLoader.instance = null;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        AdInfo shown = new ViewModelProvider(splash).get(SplashViewModel.class).getAdLiveData().getValue();
        assertEquals(12, shown.getAdType());
        assertEquals(picture, shown.getMaterialPath());
        assertEquals("2", ((TextView) splash.findViewById(R.id.splash_tv_time)).getText().toString());
    }

    @Test
    public void aFreshAnswerIsReusedAnExpiredOneIsFetchedAgainAndNoAdmDomainSendsNothing() throws Exception {
        WebEntryActivity portal = Robolectric.buildActivity(WebEntryActivity.class).setup().get();
        AdvertLoader.getInstance().loadAdvert(portal, portal);
        StandInRule.await(() -> AdvertsManager.getInstance().advertsCache.containsKey("36"));
        // A second call while the first answer is fresh must not send another request, which the
        // count of one confirms after idling.
        AdvertLoader.getInstance().loadAdvert(portal, portal);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, StandInServer.getReports("Advert").size());

        // Moving the load time back 61 minutes makes the cached answer stale, so the next call
        // requests it again.
        AdvertsManager.getInstance().advertsCache.get("36").get(0).setLoadTime(System.currentTimeMillis() - 61 * 60 * 1000L);
        AdvertLoader.getInstance().loadAdvert(portal, portal);
        StandInRule.await(() -> StandInServer.getReports("Advert").size() == 2);
        assertEquals(2, StandInServer.getReports("Advert").size());

        ItvContext.setParam(ConfigKeys.DomainKeys.ADM, "");
        AdvertLoader.getInstance().loadAdvert(portal, portal);
        // The real sleep and the idle give any request time to be sent. The count stays at two
        // because an empty ADM domain sends nothing.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, StandInServer.getReports("Advert").size());
    }

    @Test
    public void anAdvertWhosePictureFailsToDownloadIsNotHandedOn() throws Exception {
        AdInfo advert = new AdInfo();
        advert.setRequestUrl(StandInServer.getBaseUrl() + "adm/");
        // Port 1 on loopback refuses the connection, so the download fails and the callback
        // receives an empty list.
        advert.setMaterialPath("http://127.0.0.1:1/advert.png");
        List<List<AdInfo>> told = new ArrayList<>();
        AdvertsManager.getInstance().loadAdvertImage(app, advert, told::add);
        StandInRule.await(() -> !told.isEmpty());
        assertEquals(0, told.get(0).size());
    }
}
