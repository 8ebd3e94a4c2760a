package cn.drarito.mobile.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import config.AppConfig;
import standin.StandInRule;

/** The manifest's Application, which Robolectric creates and starts as Android does. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    /** A piece of background work, to see that WorkManager runs work with the app's configuration. */
    public static class Probe extends Worker {
        static volatile boolean ran;

        public Probe(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            ran = true;
            return Result.success();
        }
    }

    @Test
    public void theStartSetsUpTheMainPackage() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        assertSame(app, Application.Companion.getInstance());
        // DLNA and the offline proxy belong to the com.iptv.mpt.mm package only
        assertNull(app.getDlnaManager());
        // the player framework, set up as ItvConfig
        assertEquals("2", AppConfig.getClientType());
        assertEquals("3", AppConfig.getDeviceId());
        assertEquals(Application.DEFAULT_BACKGROUND_LIMIT, app.getBackgroundLimit());

        // WorkManager, configured by the Application, runs work in this (the default) process
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(Probe.class).build());
        StandInRule.await(() -> Probe.ran);
        assertTrue(Probe.ran);
    }
}
