/*
 * Drives the resource-bundle update through WebEntryActivity's w2cSyncSetting and waits for the
 * WorkManager job it leads to. setUp initialises AppConfig with an HLS and multi player factory,
 * installs a WorkManager instance as the library's delegate, and writes a version-1 bundle at
 * files/resource/1/index.html. syncSetting passes an operator and a resource version, polls for
 * finished work and returns the single job's end state. Each test then checks the directories
 * under files/resource and the stored mobile_resource_version preference.
 */
package cn.drarito.mobile.tv.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.drarito.mobile.tv.activity.WebEntryActivity;
import cn.drarito.mobile.tv.utils.AppPreferences;
import cn.drarito.mobile.tv.web.WSetting;
import config.AppConfig;
import player.Player2;
import player.PlayerFactory;
import player2.HlsPlayer;
import player2.MultiPlayer;
import standin.StandInRule;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ResourceUpdateWorkerTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final File resources = new File(app.getFilesDir(), "resource");

    @Before
    public void setUp() throws Exception {
        // Clears the static AppPreferences instance that an earlier test in this JVM may have
        // left.
        AppPreferences.instance = null;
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
        // WorkManager as the app's Application configures it; Robolectric's application info
        // names no process, so the default one is named here.
        Configuration config = new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build();
        // setDelegate makes WorkManager.getInstance return this instance; tearDown sets it back to
        // null, so the next test builds its own.
        WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(app, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor())));
        // The bundle of resource version 1 in place.
        new File(resources, "1").mkdirs();
        // Only index.html is written, so a test can tell the old bundle from the new one by which
        // version directory exists.
        try (FileOutputStream out = new FileOutputStream(new File(resources, "1/index.html"))) {
            out.write("<html>version 1</html>".getBytes("UTF-8"));
        }
    }

    @After
    public void tearDown() {
        WorkManagerImpl.setDelegate(null);
    }

    /** The portal page's sync_setting while the bundled page is shown, and how the update ended. */
    private WorkInfo.State syncSetting(int operator, String resourceVersion) throws Exception {
        WebEntryActivity activity = Robolectric.buildActivity(WebEntryActivity.class).setup().get();
        // Only operator and resourceVersion change between calls; the domains and base URLs all
        // point at StandInServer.
        activity.w2cSyncSetting(new WSetting("en", "", "", "", operator, resourceVersion,
                StandInServer.getEpgDomain(), StandInServer.getBilogDomain(), StandInServer.getBaseUrl(),
                StandInServer.getBaseUrl(), "false", null, null, 1));
        // Only SUCCEEDED and FAILED count, so work that is still enqueued or running keeps the
        // loop waiting.
        WorkQuery finished = WorkQuery.fromStates(WorkInfo.State.SUCCEEDED, WorkInfo.State.FAILED);
        List<WorkInfo> done = WorkManager.getInstance(app).getWorkInfos(finished).get();
        // Waits up to 20000 ms. Each round idles the main looper, so work dispatched to the main
        // thread can advance, then sleeps 20 ms and queries again.
        for (long end = System.currentTimeMillis() + 20000; done.isEmpty(); ) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            done = WorkManager.getInstance(app).getWorkInfos(finished).get();
        }
        // Exactly one job may have finished. This is why the second test prunes the first call's
        // FAILED record before calling again; without that the count would be 2.
        assertEquals(1, done.size());
        return done.get(0).getState();
    }

    @Test
    public void aNewerBundleIsUnpackedAndReplacesTheOldOne() throws Exception {
        // Operator 1 with version "1" ends SUCCEEDED: bundle 2 is unpacked, directory 1 is removed
        // and "2" is stored.
        assertEquals(WorkInfo.State.SUCCEEDED, syncSetting(1, "1"));
        assertTrue(new File(resources, "2/index.html").isFile());
        assertFalse(new File(resources, "1").exists());
        assertEquals("2", AppPreferences.getInstance(app).getString("mobile_resource_version", null));
    }

    @Test
    public void anUnknownOperatorOrTheSameVersionChangesNothing() throws Exception {
        assertEquals(WorkInfo.State.FAILED, syncSetting(9, "1"));
        // pruneWork removes finished work records, so the next syncSetting finds only its own job.
        WorkManager.getInstance(app).pruneWork().getResult().get();
        assertEquals(WorkInfo.State.FAILED, syncSetting(1, "2"));
        assertTrue(new File(resources, "1/index.html").isFile());
        assertFalse(new File(resources, "2").exists());
        assertNull(AppPreferences.getInstance(app).getString("mobile_resource_version", null));
    }
}
