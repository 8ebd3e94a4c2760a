/*
 * Tests SplashActivity started from the launcher intent or from a uitv link. With no advert it
 * shows a countdown from 4 to 0, one second a step, then starts WebEntryActivity. An advert with a
 * show time of 0 reaches the portal within three seconds. A link carrying wid and uid finishes the
 * splash at once and passes both to the portal, and the portal passes them on to ShortsNavActivity
 * once the page has synced its settings. A link without uid does nothing, and a splash that is not
 * the task root finishes without a layout and starts nothing.
 */
package cn.drarito.mobile.tv.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import adverts.AdInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.shorts.ShortsNavActivity;
import cn.drarito.mobile.tv.shorts.web.ShortsJsInterface;
import cn.drarito.mobile.tv.utils.AdvertLoader;
import cn.drarito.mobile.tv.utils.AppPreferences;

/** The launcher's splash, its countdown and the uitv deep link. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Clears both singletons so each test builds them again. Otherwise the advert set in one
        // test would still be in the loader for the next.
        AppPreferences.instance = null;
        AdvertLoader.instance = null;
    }

    /** The intent the package manager hands out for an intent, as Android resolves it. */
    private Intent resolved(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        return new Intent(intent).setComponent(new ComponentName(app, info.activityInfo.name));
    }

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void theLauncherCountsDownToZeroThenOpensThePortal() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        TextView time = splash.findViewById(R.id.splash_tv_time);
        List<String> shown = new ArrayList<>();
        shown.add(time.getText().toString());
        // Advances one second at a time and records the label until the splash finishes. The cap
        // of 10 samples ends the loop if it never finishes. No activity may start before the
        // countdown ends.
        while (!splash.isFinishing() && shown.size() < 10) {
            assertNull(shadowOf(splash).peekNextStartedActivity());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            shown.add(time.getText().toString());
        }
        // Five values: the "4" shown at setup, then one per second down to "0", after which the
        // portal opens.
        assertEquals(List.of("4", "3", "2", "1", "0"), shown);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebEntryActivity.class.getName(), next.getComponent().getClassName());
        // A plain launch gives the portal no wid.
        assertNull(next.getStringExtra("wid"));
    }

    @Test
    public void anAdvertWithNoShowTimeOpensThePortalAtTheFirstTick() {
        AdInfo advert = new AdInfo();
        advert.setMaterialTime(0);
        AdvertLoader.getInstance().advert = advert;
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Three seconds of main-looper time is enough to reach the first tick.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(splash.isFinishing());
        assertEquals(WebEntryActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aUitvLinkOpensThePortalWithItsVideoAndUser() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                resolved(link("uitv://open.mobile?wid=7&uid=9"))).setup().get();
        // The splash finishes during setup, with no looper time passing, so the link is handled at
        // creation.
        assertTrue(splash.isFinishing());
        Intent portal = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebEntryActivity.class.getName(), portal.getComponent().getClassName());
        assertEquals("7", portal.getStringExtra("wid"));
        assertEquals("9", portal.getStringExtra("uid"));

        // Once the page has synced its settings, the portal opens the linked short video.
        WebEntryActivity entry = Robolectric.buildActivity(WebEntryActivity.class, portal).setup().get();
        // Gets the JavaScript interface registered as shorts_client and calls it as the page
        // would, with a sync_setting action.
        ShortsJsInterface bridge = (ShortsJsInterface) shadowOf(entry.getWebView()).getJavascriptInterface("shorts_client");
        bridge.sCallClient("{\"action\":\"sync_setting\",\"content\":{\"language\":\"en\",\"usertoken\":\"\","
                + "\"password\":\"\",\"username\":\"\",\"operatorid\":1,\"resourceversion\":\"1\","
                + "\"epgdomain\":\"\",\"bilogdomain\":\"\",\"admdomain\":\"\",\"updatedomain\":\"\","
                + "\"parentalcontrol\":\"false\",\"nat\":0}}");
        shadowOf(getMainLooper()).idle();
        Intent shorts = shadowOf(entry).getNextStartedActivity();
        assertEquals(ShortsNavActivity.class.getName(), shorts.getComponent().getClassName());
        assertEquals("7", shorts.getStringExtra("wid"));
        assertEquals("9", shorts.getStringExtra("uid"));
    }

    @Test
    public void aUitvLinkWithoutUserIsIgnored() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class,
                resolved(link("uitv://open.mobile?wid=7"))).setup().get();
        // Without uid, the splash neither finishes nor starts anything at setup.
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aSecondLaunchInsideATaskFinishesAtOnce() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, launcher);
        // Marked as not the task root before setup, because the check happens while the activity
        // is being created.
        shadowOf(controller.get()).setIsTaskRoot(false);
        SplashActivity splash = controller.setup().get();
        assertTrue(splash.isFinishing());
        assertNull(splash.findViewById(R.id.splash_tv_time));
        // Six seconds is longer than the four-second countdown, yet nothing is started.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
