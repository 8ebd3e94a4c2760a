/*
 * Runs AdvertsActivity under Robolectric and steps the main looper a second at a time to read its
 * countdown. AdvertLoader.instance is a shared static: each test clears or fills it, and tearDown
 * clears it again. The third test fills it with a picture advert whose file was never cached.
 */
package cn.drarito.mobile.tv.activity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import adverts.AdInfo;
import cn.drarito.mobile.tv.utils.AdvertLoader;

/** The advert screen counts down over the splash picture, then opens SplashActivity. */
@RunWith(RobolectricTestRunner.class)
public class AdvertsActivityTest {

    @After
    public void tearDown() {
        // Clears the loader singleton so an advert set by one test does not reach the next.
        AdvertLoader.instance = null;
    }

    @Test
    public void withoutAnAdvertItCountsDownFromFiveThenOpensTheSplash() {
        AdvertLoader.instance = null;
        AdvertsActivity adverts = Robolectric.buildActivity(AdvertsActivity.class).setup().get();
        List<String> shown = new ArrayList<>();
        shown.add(adverts.binding.tvTime.getText().toString());
        // Each pass checks that nothing has started yet, advances one second and records the
        // label. The cap of ten samples stops a countdown that never ends from hanging the test.
        while (!adverts.isFinishing() && shown.size() < 10) {
            assertNull(shadowOf(adverts).peekNextStartedActivity());
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            shown.add(adverts.binding.tvTime.getText().toString());
        }
        // Five one-second ticks from 5 down to 0 give six samples, the first one read before any
        // tick.
        assertEquals(List.of("5", "4", "3", "2", "1", "0"), shown);
        assertEquals(SplashActivity.class.getName(),
                shadowOf(adverts).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingDuringTheCountdownOpensNothingLater() {
        AdvertLoader.instance = null;
        ActivityController<AdvertsActivity> controller = Robolectric.buildActivity(AdvertsActivity.class).setup();
        // Destroying the activity before the countdown ends must cancel it: ten simulated seconds,
        // well past the five, still start nothing.
        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void aPictureAdvertWithoutItsCachedFileOpensTheSplashAtOnce() {
        AdInfo advert = new AdInfo();
        // Type 12 with a material path on loopback port 9 and no cached file. After a single idle
        // the activity is finishing and has opened the splash, with no countdown.
        advert.setAdType(12);
        advert.setMaterialPath("http://127.0.0.1:9/not-downloaded.png");
        AdvertLoader.getInstance().advert = advert;
        AdvertsActivity adverts = Robolectric.buildActivity(AdvertsActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertTrue(adverts.isFinishing());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(adverts).getNextStartedActivity().getComponent().getClassName());
    }
}
