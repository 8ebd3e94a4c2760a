/*
 * Tests that ShortsMyActivity loads the bundled shorts page from the assets. The page URL's
 * fragment carries LoginManager's uid and the intent's author id, the WebView exposes the
 * shorts_client bridge, and a new intent reloads the page with the new author id. The controller
 * is kept in a field so close can tear the activity down after the test.
 */
package cn.drarito.mobile.tv.activity.shorts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.manager.LoginManager;
import standin.StandInRule;

/**
 * The author page loads the bundled user page for the user and the author, and a new author
 * reloads it.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortsMyActivityTest {
    @Rule
    public final StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<ShortsMyActivity> page;

    @After
    public void close() {
        if (page != null) {
            page.pause().stop().destroy();
        }
    }

    @Test
    public void loadsTheUserPageForTheAuthorAndReloadsForANewOne() throws Exception {
        // no user page named by a login: the bundled one
        LoginManager.INSTANCE.setUid(70001L);
        Intent intent = new Intent(app, ShortsMyActivity.class).putExtra("authorId", 801L);
        page = Robolectric.buildActivity(ShortsMyActivity.class, intent).setup();
        WebView web = page.get().findViewById(R.id.shorts_my_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        // A random query parameter sits before the fragment, and its value changes, so only the
        // prefix is checked.
        assertTrue(url, url.startsWith("file:///android_asset/shorts/index.html?random="));
        // uid comes from LoginManager and author_id from the "authorId" extra; the trailing "&"
        // shows more parameters follow.
        assertTrue(url, url.contains("#/?uid=70001&author_id=801&"));
        assertTrue(shadowOf(web).getJavascriptInterface("shorts_client") != null);
        // Reads the bundled asset directly to confirm the page defines the function
        // itv_app_handler.
        try (InputStream in = app.getAssets().open("shorts/index.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("function itv_app_handler"));
        }

        // newIntent delivers the new extra to the running activity, and the same WebView is read
        // again, so the page reloads in place.
        page.newIntent(new Intent(app, ShortsMyActivity.class).putExtra("authorId", 802L));
        url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("#/?uid=70001&author_id=802&"));
    }
}
