/*
 * Follows an order round trip between two screens. The portal's shorts_client bridge receives
 * open_url and starts WebOrderActivity for a result. The order page's order_client bridge receives
 * close_webview_with_params and finishes with the URL, and that result is handed back so the
 * portal loads it. The second test shows that without an order URL the order WebView loads
 * nothing.
 */
package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.shorts.web.OrderJsInterface;
import cn.drarito.mobile.tv.shorts.web.ShortsJsInterface;
import standin.StandInRule;

/** The portal opens the order page, whose order_client hands the page to load back. */
@RunWith(RobolectricTestRunner.class)
public class WebOrderActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void orderPageClosesWithAUrlThatThePortalLoads() {
        WebEntryActivity portal = Robolectric.buildActivity(WebEntryActivity.class).setup().get();
        String orderUrl = "http://o.example/order?pk=1";
        ShortsJsInterface client = (ShortsJsInterface) shadowOf(portal.getWebView()).getJavascriptInterface("shorts_client");
        // The open_url content carries type 1 and the order URL, and this payload is what makes
        // the portal start the order page.
        client.sCallClient("{\"action\":\"open_url\",\"content\":{\"type\":1,\"url\":\"" + orderUrl + "\"}}");
        // Idling the main looper runs any work the bridge posted, so the start is recorded before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The start is read as one made for a result, which is what lets the order page's result
        // come back to the portal.
        Intent toOrder = shadowOf(portal).getNextStartedActivityForResult().intent;

        WebOrderActivity order = Robolectric.buildActivity(WebOrderActivity.class, toOrder).setup().get();
        WebView page = order.findViewById(R.id.order_webview);
        // The order page loads the URL from the portal's intent unchanged.
        assertEquals(orderUrl, shadowOf(page).getLastLoadedUrl());
        OrderJsInterface orderClient = (OrderJsInterface) shadowOf(page).getJavascriptInterface("order_client");
        orderClient.sCallClient("{\"action\":\"close_webview_with_params\",\"content\":{\"url\":\"http://p.example/vod?id=7\"}}");

        // Closing with params finishes the page, sets RESULT_OK and puts the page's url in the
        // "url" extra.
        assertTrue(order.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(order).getResultCode());
        Intent result = shadowOf(order).getResultIntent();
        assertEquals("http://p.example/vod?id=7", result.getStringExtra("url"));

        // The result is delivered for the same intent the portal started, so it reaches the
        // portal's result handling, which loads the returned URL.
        shadowOf(portal).receiveResult(toOrder, Activity.RESULT_OK, result);
        assertEquals("http://p.example/vod?id=7", shadowOf(portal.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void withoutAnOrderUrlNothingIsLoaded() {
        WebOrderActivity order = Robolectric.buildActivity(WebOrderActivity.class).setup().get();
        // Null means loadUrl was never called.
        assertNull(shadowOf((WebView) order.findViewById(R.id.order_webview)).getLastLoadedUrl());
    }
}
