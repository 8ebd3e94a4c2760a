/*
 * Follows an offline upgrade from a USB stick. The test copies the server's encrypted package into
 * a directory under a temporary scan root and starts UpdateService with the upgrade-main-menu
 * action. It confirms the first dialog, waits for PackageScanDialog to list the stick's files,
 * then picks the package and waits until StandInRecovery, registered as the recovery binder,
 * receives the decrypted file. tearDown puts the static scan root and settings back.
 */
package cn.drarito.update.core.update.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.IRecoverySystem;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowServiceManager;

import adapter.FileListAdapter;
import cn.drarito.update.core.backstage.UpdateService;
import config2.AppState;
import config2.Settings2;
import standin.StandInRecovery;
import standin.StandInRule;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineUpgradeTest {

    @Rule
    public StandInRule standIn = new StandInRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<UpdateService> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.destroy();
        }
        AppState.Settings2 = null;
        Settings2.host = null;
        // scanRoot is static, so "/mnt" is restored for later tests.
        PackageScanDialog.scanRoot = "/mnt";
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Half a second of the main thread's clock a round, for the install countdown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            // The sleep gives background threads time to move on between rounds.
            Thread.sleep(20);
        }
    }

    @Test
    public void aPackageOnTheStickIsListedDecryptedAndHandedToRecovery() throws Exception {
        StandInRecovery recovery = new StandInRecovery();
        // Registering the binder under RECOVERY_SERVICE routes the system's recovery calls to
        // StandInRecovery, which records the path of each package it is asked to install.
        ShadowServiceManager.addBinderService(Context.RECOVERY_SERVICE, IRecoverySystem.class, recovery);
        // A USB stick mounted under the scanned root, holding the server's encrypted package and
        // a file of another type.
        File root = new File(app.getCacheDir(), "mnt");
        File usb = new File(root, "usb");
        usb.mkdirs();
        // The scan root becomes the cache-dir "mnt" folder, so usb sits one level below it, as a
        // mount point would.
        PackageScanDialog.scanRoot = root.getPath();
        try (InputStream in = new URL(StandInServer.getBaseUrl() + "update/files/stb_app.zip.imgs").openStream()) {
            // These are the exact bytes the server serves. Of the two files on the stick, only
            // update.imgs is expected in the list.
            Files.copy(in, new File(usb, "update.imgs").toPath());
        }
        try (FileOutputStream out = new FileOutputStream(new File(usb, "readme.txt"))) {
            out.write("not a package".getBytes("UTF-8"));
        }
        AppState.Settings2 = new Settings2();
        Settings2.host = "http://127.0.0.1:" + StandInServer.getPort();

        // The upgrade main menu, as the error box's restart button asks for it.
        Intent intent = new Intent(app, UpdateService.class).putExtra("action", "cn.drarito.intent.action.UPGRADEMAIN");
        controller = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
        // Runs the service's posted work so the dialog exists before its positive button is
        // clicked; the second idle lets the main dialog open.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        PackageScanDialog scanner = AppState.dialogManager.getMainDialog().offlineUpdater.scanner;
        FileListAdapter files = scanner.listView.adapter;
        waitUntil(() -> scanner.loaded);
        assertEquals(1, files.getCount());
        assertEquals("update.imgs", files.getItem(0)[0]);

        // The position is offset by the header count, so the click lands on the first file row
        // rather than on a header.
        scanner.listView.performItemClick(null, scanner.listView.getHeaderViewsCount(), 0);
        // The decrypted package is expected next to its source on the stick, as stb_update.cache.
        File decrypted = new File(usb, "stb_update.cache");
        waitUntil(() -> !recovery.getInstalledPackages().isEmpty());
        // Compared as canonical paths, so links or relative parts in either path resolve to the
        // same string.
        assertEquals(decrypted.getCanonicalPath(), recovery.getInstalledPackages().get(0));
        try (ZipFile zip = new ZipFile(decrypted)) {
            // A version.txt entry shows the decrypted file opens as a valid zip.
            assertNotNull(zip.getEntry("version.txt"));
        }
        // The picked package closed the scan list; closing the upgrade dialogs afterwards must not fail.
        AppState.dialogManager.release();
    }
}
