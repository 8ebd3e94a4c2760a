package cn.drarito.mobile.tv.shorts.episode;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowView;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.shorts.ShortsNavActivity;
import cn.drarito.mobile.tv.fragment.shorts.ShortsMainFragment;
import cn.drarito.mobile.tv.manager.LoginManager;
import cn.drarito.mobile.tv.shorts.web.ShortsJsInterface;
import cn.drarito.mobile.tv.utils.ClickFilter;
import cn.drarito.mobile.tv.utils.AppPreferences;
import cn.drarito.video.shorts.ShortsApi;
import cn.drarito.video.shorts.cdn.CdnApi;
import cn.drarito.video.shorts.cdn.model.Cdn;
import cn.drarito.video.shorts.model.Item;
import config2.ConfigKeys;
import standin.StandInRule;
import standin.StandInServer;

/**
 * The buy tip of a pay episode opens the order page for the item and the user; an unpaid
 * answer unlocks nothing, a paid one unlocks the episode, and only with the CRC that matches.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodesBuyPopupTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ShortsNavActivity> hub;
    private ShortsMainFragment main;

    /** A signed-in IPTV user (the shorts login answers ia 1) and the settled start-up CDN check. */
    @Before
    public void settings() throws InterruptedException {
        ShadowView.setUseRealViewAnimations(true);
        AppPreferences.getInstance(app).putString("shorts_user_tid", "tid-j56");
        AppPreferences.getInstance(app).putBoolean("guide_showed", true);
        ItvContext.setParam(ConfigKeys.AuthKeys.USER_TOKEN, "token-j56");
        ShortsApi.INSTANCE.setShortsRootDomain(StandInServer.getShortsDomain());
        // Waits until changeHitCdn rewrites a probe URL's host, so the start-up check has settled
        // before the hit CDN is set on the next line.
        StandInRule.await(() -> !"x.invalid".equals(Uri.parse(CdnApi.INSTANCE.changeHitCdn("http://x.invalid/")).getHost()));
        CdnApi.INSTANCE.setHitCdn(new Cdn("127.0.0.1", 1));
    }

    @After
    public void close() {
        if (hub != null) {
            hub.pause().stop().destroy();
        }
    }

    /** Taps the buy tip of the first item; returns the order page's WebView. */
    private WebView buy() throws InterruptedException {
        // the feed drops taps within a second (of real time) of the last one it took
        long wait = ClickFilter.DEFAULT_INTERVAL - (System.currentTimeMillis() - ClickFilter.lastTime);
        // Example: with a 1000 ms interval and a last tap 300 ms ago, wait is 700 and the test
        // sleeps 710 ms. A last tap older than the interval gives a wait of 0 or less, and no
        // sleep.
        if (wait > 0) {
            Thread.sleep(wait + 10);
        }
        // Clears Robolectric's record of dialogs, so the await below passes only on the popup this
        // tap opens, not on an earlier dialog.
        ShadowDialog.reset();
        main.videoAdapter.getViewByPosition(0, R.id.shorts_series_buy_tip_layout).performClick();
        StandInRule.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.shorts_ep_buy_pop_webview);
    }

    /** What the order page hands to the app (its "result" script). */
    private static String answer(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Trace: for <script id="result">X</script>, the first indexOf finds the id, the next
            // '>' closes that tag, and the substring up to </script> is X.
            int at = page.indexOf('>', page.indexOf("id=\"result\"")) + 1;
            return page.substring(at, page.indexOf("</script>", at));
        }
    }

    @Test
    public void ordersUnlockEpisodesOnlyWhenPaidWithTheMatchingCrc() throws Exception {
        hub = Robolectric.buildActivity(ShortsNavActivity.class, new Intent(app, ShortsNavActivity.class).putExtra("wid", "6012")).setup();
        main = (ShortsMainFragment) hub.get().getFragments().get(0);
        // Waits for at least one item, since only item 0 is used.
        StandInRule.await(() -> main.isAdded() && main.videoAdapter != null && main.videoAdapter.getItemCount() > 0);
        assertTrue(LoginManager.INSTANCE.isLogin());
        // The dialog shown on opening must be confirmed before the item's buy tip is tapped.
        StandInRule.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm_btn).performClick();
        Item item = main.videoAdapter.getItem(0);
        assertEquals(1, item.getPpv());

        // unpaid: nothing ordered, the page closes
        WebView web = buy();
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // Scheme, authority and path must equal the login result's order domain plus "sub"; the
        // query then carries the item and the user.
        assertEquals(ShortsApi.INSTANCE.getLoginResult().getDomain().getOrder() + "sub", url.getScheme() + "://" + url.getAuthority() + url.getPath());
        assertEquals("6012", url.getQueryParameter("wid"));
        assertEquals("s-rain", url.getQueryParameter("series"));
        assertEquals("12", url.getQueryParameter("episodes"));
        assertEquals(String.valueOf(LoginManager.INSTANCE.getUid()), url.getQueryParameter("uid"));
        assertFalse(url.getQueryParameter("sid").isEmpty());
        // The page's bridge is registered as shorts_client, so calling sCallClient directly hands
        // over what the page itself would.
        ShortsJsInterface bridge = (ShortsJsInterface) shadowOf(web).getJavascriptInterface("shorts_client");
        bridge.sCallClient(answer(url.toString()));
        shadowOf(getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, item.getOrdered());

        // paid: a forged list (another episode added under the same CRC) unlocks none, the real one unlocks it
        setPaid();
        web = buy();
        bridge = (ShortsJsInterface) shadowOf(web).getJavascriptInterface("shorts_client");
        String paid = answer(shadowOf(web).getLastLoadedUrl());
        // The paid answer lists episode 12 as ordered. The next call changes that list but keeps
        // the rest of the answer, CRC included.
        assertTrue(paid, paid.contains("\"ordered\":[12]"));
        bridge.sCallClient(paid.replace("\"ordered\":[12]", "\"ordered\":[11,12]"));
        shadowOf(getMainLooper()).idle();
        assertEquals(0, item.getOrdered());
        // A rejected answer leaves the popup open, unlike the unpaid answer.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        bridge.sCallClient(paid);
        shadowOf(getMainLooper()).idle();
        // Only the unchanged answer sets ordered to 1, clears ppv and closes the popup.
        assertEquals(1, item.getOrdered());
        assertEquals(0, item.getPpv());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** The billing stand-in answers unpaid; this test alone sets it to paid. */
    private static void setPaid() throws Exception {
        // running is static, so it is read with get(null); its shorts field holds the billing
        // object whose boolean paid is set to true.
        Field running = StandInServer.class.getDeclaredField("running");
        running.setAccessible(true);
        Field shorts = StandInServer.class.getDeclaredField("shorts");
        shorts.setAccessible(true);
        Object billing = shorts.get(running.get(null));
        Field paid = billing.getClass().getDeclaredField("paid");
        paid.setAccessible(true);
        paid.setBoolean(billing, true);
    }
}
