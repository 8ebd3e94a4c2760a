/*
 * Checks the store-update prompt that WebEntryActivity shows at launch. setUp replaces the update
 * library's factory component with one that counts queries and returns a FakeAppUpdateManager, so
 * each test sets the store's version and then launches the activity. AppPreferences.instance is
 * cleared so that getInstance builds a fresh instance for each test. The date of the last prompt
 * is kept under lastShownDate, and the second test writes today's date to show that a later launch
 * skips the store query.
 */
package cn.drarito.mobile.tv.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import cn.drarito.framework.base.util.Utils;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.utils.AppPreferences;
import cn.drarito.mobile.tv.widget.UpdateDialog;
import config.AppConfig;
import player.Player2;
import player.PlayerFactory;
import player2.HlsPlayer;
import player2.MultiPlayer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatePromptTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uses the same yyyy-MM-dd form as the stored lastShownDate, which the first test compares
     * against.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
    private FakeAppUpdateManager store;
    /**
     * Counts how often the activity asked the factory for a manager; the second test expects one
     * query across two launches.
     */
    private int queries;

    /**
     * The Play store's answer comes from the library's own FakeAppUpdateManager, which its
     * factory (AppUpdateManagerFactory, through the component it keeps in zzb) hands out.
     */
    private static Field factoryComponent() throws Exception {
        // Reads the static field zza of class zzb by reflection; setAccessible lets the test write
        // it whatever its access.
        Field f = Class.forName("com.google.android.play.core.appupdate.zzb").getDeclaredField("zza");
        f.setAccessible(true);
        return f;
    }

    @Before
    public void setUp() throws Exception {
        // The player engine, as Application.initVideoFramework sets it up.
        AppConfig.init(app, Build.MODEL, "3", "2", null, new PlayerFactory() {
            @Override
            public Player2 createHLSPlayer() {
                return new HlsPlayer();
            }

            @Override
            public Player2 createMultiPlayer() {
                return new MultiPlayer();
            }
        });
        // Forces AppPreferences.getInstance to build a new instance instead of reusing one from an
        // earlier test.
        AppPreferences.instance = null;
        store = new FakeAppUpdateManager(app);
        // The field is static, so the target is null. The lambda implements zza, counts each call
        // and hands back the same fake store.
        factoryComponent().set(null, (com.google.android.play.core.appupdate.zza) () -> {
            queries++;
            return store;
        });
    }

    @After
    public void tearDown() throws Exception {
        // Clears the replacement so that the counting lambda and this test's store do not outlive
        // the test.
        factoryComponent().set(null, null);
    }

    private WebEntryActivity launch() {
        WebEntryActivity activity = Robolectric.buildActivity(WebEntryActivity.class).setup().get();
        // Idles the main looper so the update check's callbacks have run before the test looks for
        // the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The update dialog among the shown ones (the portal's privacy-policy dialog may show too). */
    private static Dialog updateDialog() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof UpdateDialog)
                .findFirst().orElse(null);
    }

    @Test
    public void aNewerStoreVersionIsOfferedAndConfirmOpensTheStore() {
        // One above the installed version code counts as a newer version, so the dialog should
        // show.
        store.setUpdateAvailable(Utils.getVersionCode(app) + 1);
        WebEntryActivity activity = launch();

        Dialog dialog = updateDialog();
        assertTrue(dialog != null && dialog.isShowing());
        dialog.findViewById(R.id.update_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertFalse(dialog.isShowing());
        assertEquals(today, AppPreferences.getInstance(app).getString("lastShownDate", ""));
    }

    @Test
    public void noNewerVersionOrAPromptShownTodayShowsNothing() {
        // The same version as the installed one shows no dialog, but the store was still asked
        // once.
        store.setUpdateAvailable(Utils.getVersionCode(app));
        launch();
        assertNull(updateDialog());
        assertEquals(1, queries);

        // With today's date saved, the next launch must not query the store at all, so the count
        // stays at 1.
        AppPreferences.getInstance(app).putString("lastShownDate", today);
        launch();
        assertEquals(1, queries);
    }
}
