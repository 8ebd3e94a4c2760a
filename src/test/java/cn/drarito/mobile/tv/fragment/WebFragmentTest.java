package cn.drarito.mobile.tv.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.aaa.MobileLoginTest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.MainActivity;
import standin.StandInRule;

/** The community tab loads the community page with the user's parameters and routes app links. */
@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    @Test
    public void communityTabLoadsThePageWithTheUserAndRoutesAppLinks() throws Exception {
        MobileLoginTest.signIn("standin-stb", "standin-pass");
        ItvContext.setParam("cn.drarito.api.config.domain.COMMUNITY", "http://h/c/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("ID", R.id.radio_community)).setup().get();
        StandInRule.await(() -> activity.currentFragment instanceof WebFragment
                && ((WebFragment) activity.currentFragment).webView != null);
        WebFragment web = (WebFragment) activity.currentFragment;
        assertEquals(WebFragment.ACTION_COMMUNITY, web.action);
        String url = shadowOf(web.webView).getLastLoadedUrl();
        // The configured domain ends in "/c/" but the URL must begin "/c?lg=", so the trailing
        // slash is dropped before the query is added.
        assertTrue(url, url.startsWith("http://h/c?lg="));
        // The & on both sides pins u and uname as neighbouring whole parameters rather than
        // fragments of other values.
        assertTrue(url, url.contains("&u=" + ItvContext.getToken() + "&uname="
                + ItvContext.getParm("cn.drarito.api.config.auth.USER_ID") + "&"));
        assertTrue(url, url.contains("&ukey="));

        WebView view = web.webView;
        assertTrue(shadowOf(view).getWebViewClient()
                .shouldOverrideUrlLoading(view, "http://h/p?linglongapp&type=Url&value=http://h/x"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://h/x", opened.getDataString());
    }
}
