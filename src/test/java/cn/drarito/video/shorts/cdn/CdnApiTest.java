package cn.drarito.video.shorts.cdn;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.drarito.mobile.tv.Application;
import cn.drarito.mobile.tv.utils.AppPreferences;
import standin.StandInRule;
import standin.StandInServer;

/**
 * The CDN check at app start loads the strategy, speed-tests the sample on each CDN and
 * keeps the fastest, or falls back to the CDN stored last time.
 */
@RunWith(RobolectricTestRunner.class)
public class CdnApiTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Application app = (Application) RuntimeEnvironment.getApplication();
    private AppPreferences prefs;

    /** This test's own preferences (the shared instance may hold an earlier test's). */
    @Before
    public void freshPreferences() {
        AppPreferences.instance = null;
        prefs = AppPreferences.getInstance(app);
    }

    /** The host a feed address of the first node gets from the hit CDN. */
    private static String hitHost() {
        return Uri.parse(CdnApi.INSTANCE.changeHitCdn("http://localhost:8080/shorts/v/5001_720.mp4")).getHost();
    }

    /**
     * Starts the app again, as a later launch does with the settings stored: first waits for the
     * check of this test's own start, which had no strategy server and took the embedded default.
     */
    private void relaunch() throws InterruptedException {
        StandInRule.await(() -> "nix02".equals(hitHost()));
        app.onCreate();
    }

    @Test
    public void theFasterOfTwoCdnsBecomesTheHitAndIsStored() throws Exception {
        // the shorts login's cdnPolicy setting names the strategy server
        prefs.putString("shorts_cdn_policy", StandInServer.getBaseUrl());
        relaunch();
        StandInRule.await(() -> prefs.getString("shorts_last_cdn", null) != null);

        // of "localhost" (300 KiB/s, Low) and "127.0.0.1" (3000 KiB/s, Main) the second wins
        assertEquals("127.0.0.1", hitHost());
        assertEquals("{\"name\":\"127.0.0.1\",\"weight\":1}", prefs.getString("shorts_last_cdn", null));
    }

    @Test
    public void aFailedStrategyLoadReusesTheStoredCdn() throws Exception {
        prefs.putString("shorts_cdn_policy", StandInServer.getBaseUrl());
        prefs.putString("shorts_last_cdn", "{\"name\":\"localhost\",\"weight\":1}");
        StandInServer.stop();
        relaunch();
        StandInRule.await(() -> "localhost".equals(hitHost()));

        assertEquals("localhost", hitHost());
        assertEquals("{\"name\":\"localhost\",\"weight\":1}", prefs.getString("shorts_last_cdn", null));
    }
}
