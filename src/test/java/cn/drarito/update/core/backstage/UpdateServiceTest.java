/*
 * Exercises UpdateService against StandInServer. Each test fills the static Settings2 fields and
 * then either starts the service through UpdateChecker or only creates it, calling its package
 * steps (requestPackageInfo, downloadEncrypted, decompressPackage, verifyMd5) directly. The
 * server's package is version 2.0.0, so a client at 1.0.0 downloads it and a client at 2.0.0 does
 * not. tearDown destroys the service and resets each static field set here, because statics
 * outlive a test.
 */
package cn.drarito.update.core.backstage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.update.text.InstallStatus;
import cn.drarito.update.core.api.bean.ItvPackage;
import config2.AppState;
import config2.Settings2;
import errors.BusinessError;
import errors.DecompressException;
import lib.common.mobile.app.manager.UpdateChecker;
import standin.StandInRule;
import standin.StandInServer;
import update.dialog.TipsDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    /**
     * The action UpdateChecker is given as its trigger when the test starts the service.
     */
    private static final String BOOT = "cn.drarito.intent.action.BOOTCOMPLETED";

    @Rule
    public StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<UpdateService> controller;

    /** The settings the upgrade service runs with, pointed at the stand-in upgrade server. */
    private void configure(String currentVersion) {
        // A fresh Settings2 object is installed, yet every field below is static and assigned
        // through the class; tearDown resets both.
        AppState.Settings2 = new Settings2();
        // Points the service at the loopback port StandInServer listens on.
        Settings2.host = "http://127.0.0.1:" + StandInServer.getPort();
        Settings2.currentVersion = currentVersion;
        Settings2.appVersion = currentVersion;
        Settings2.clientId = "standin-stb";
        Settings2.downloadDir = new File(app.getFilesDir(), "upgrade").getPath();
        Settings2.encryptSuffix = ".imgs";
        // A non-zero interval lets the service schedule its timer; setting it to 0 makes the
        // service stop itself instead.
        Settings2.timeIntervalSetting = 60000L;
        Settings2.defaultIntervalSetting = 60000L;
        Settings2.silentEnabled = true;
    }

    /** Starts the service as MainActivity does once the upgrade domain is known. */
    private UpdateService start() {
        // UpdateChecker starts the service itself, and the intent it started with, extras
        // included, is what buildService receives.
        new UpdateChecker(app).check(BOOT);
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1, so onStartCommand runs as on a first
        // start.
        controller = Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
        return controller.get();
    }

    /** The service created but not started, so no timer runs alongside the test. */
    private UpdateService create() {
        // Without startCommand, onStartCommand never runs: no timer is scheduled, and the steps
        // can be called one at a time.
        controller = Robolectric.buildService(UpdateService.class).create();
        return controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The service is destroyed before the statics it reads are cleared.
            controller.destroy();
        }
        AppState.Settings2 = null;
        Settings2.host = null;
        Settings2.currentVersion = null;
        Settings2.appVersion = null;
        Settings2.clientId = null;
        Settings2.downloadDir = null;
        Settings2.encryptSuffix = null;
        Settings2.timeIntervalSetting = -1;
        Settings2.defaultIntervalSetting = -1;
        Settings2.silentEnabled = false;
        // currentPeriod and delay are static on UpdateService and would carry into the next test,
        // so they are reset to -1 and 1000 ms.
        UpdateService.currentPeriod = -1;
        UpdateService.delay = 1000L;
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Allows background work up to 20 seconds. Each round runs the main looper's tasks, so
        // posted dialog work happens, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void downloadsANewerPackageChecksItAndAsksToInstall() throws Exception {
        configure("1.0.0");
        start();

        TipsDialog tips = AppState.dialogManager.getTipsDialog();
        // The download and check finish asynchronously and end by showing the tips dialog, so the
        // test polls for it.
        waitUntil(tips::isShowing);
        assertTrue(shadowOf(tips.mDialog).getMessage().toString().contains("2.0.0"));
        assertTrue(new File(Settings2.downloadDir, "stb_app.zip").isFile());
    }

    @Test
    public void startsNothingWithoutSettingsAndStopsWithoutAnInterval() {
        // With no configure call AppState.Settings2 is null, and the service starts no timer.
        assertNull(start().timer);
        controller.destroy();

        configure("1.0.0");
        // Same settings but a zero interval: the service creates no timer and calls stopSelf.
        Settings2.timeIntervalSetting = 0;
        UpdateService service = start();
        assertNull(service.timer);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aServiceStartedAgainAfterItStoppedSchedulesItsChecksAgain() {
        configure("1.0.0");
        assertNotNull(start().timer);
        controller.destroy();
        // A new controller after destroy must get a new timer, so state left by the first run must
        // not block the second.
        assertNotNull(start().timer);
    }

    @Test
    public void aDecompressionAfterTheServiceStoppedFailsAsADecompressionError() throws Exception {
        configure("1.0.0");
        UpdateService service = create();
        // The info is fetched while the service lives. Decompressing after destroy, with nothing
        // downloaded, must surface as DecompressException and not as any other failure.
        ItvPackage info = service.requestPackageInfo(1);
        controller.destroy();
        try {
            AppState.upgradeDownloader.decompressPackage(service, info);
            fail("decompressed a package that was never downloaded");
        } catch (DecompressException expected) {
        }
    }

    @Test
    public void staleBytesOfAnEarlierAttemptDoNotCorruptTheDownloadedPackage() throws Exception {
        configure("1.0.0");
        UpdateService service = create();
        ItvPackage info = service.requestPackageInfo(1);
        try (FileOutputStream out = new FileOutputStream(
                AppState.packageManager.getEncryptedPackageFile(info.getName() + info.getSuffix()))) {
            // 4096 zero bytes sit under the encrypted package's name before the download. The
            // download has to replace them, not append to them, or the decompress and MD5 steps
            // below would throw.
            out.write(new byte[4096]); // what an earlier attempt left behind
        }
        // The three steps in their run order: download the encrypted file, decompress it, then
        // check the MD5. Any exception fails the test.
        AppState.packageDownloader.downloadEncrypted(service, info);
        AppState.upgradeDownloader.decompressPackage(service, info);
        service.verifyMd5(info);
    }

    @Test
    public void onlyADifferentServerVersionIsRequested() throws Exception {
        configure("2.0.0");
        UpdateService service = create();
        // A current version equal to the server's gives INSTALLED; changing it to 1.0.0 on the
        // same service gives INSTALL_REQUEST on the next request.
        assertEquals(InstallStatus.INSTALLED, service.requestPackageInfo(1).getTask());

        Settings2.currentVersion = "1.0.0";
        assertEquals(InstallStatus.INSTALL_REQUEST, service.requestPackageInfo(1).getTask());
    }

    @Test
    public void aPackageNotMatchingTheServerMd5IsDeleted() throws Exception {
        configure("1.0.0");
        UpdateService service = create();
        // A file with the package's name but other content: verifyMd5 must throw BusinessError and
        // delete it.
        File damaged = new File(Settings2.downloadDir, "stb_app.zip");
        damaged.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(damaged)) {
            out.write("damaged".getBytes("UTF-8"));
        }
        ItvPackage info = service.requestPackageInfo(1);
        try {
            service.verifyMd5(info);
            fail("a damaged package passed the MD5 check");
        } catch (BusinessError expected) {
            assertFalse(damaged.exists());
        }
    }
}
