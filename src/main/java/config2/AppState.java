package config2;

import android.content.Context;

import app.update.download.AbsLoader;
import app.update.download.PackageDownloader;
import app.update.download.UpgradeDownloader;
import app.upgrade2.DownloadListenerHolder;
import app.upgrade2.UpgradeManager;
import app.upgrade2.UpgradePackageManager;
import app.upgrade2.UpgradeReporter;
import sync.SyncUtil;
import update.dialog.ExceptionDialog;
import upgrade.UpgradeChecker;

public class AppState {

    public static boolean enabled = false;

    public static String appTag;

    public static AppState instance = new AppState();

    /**
     * Settings of the upgrade service. It stays null until the service is configured, and the
     * service and its receiver do nothing while it is null. Its fields are static (see Settings2).
     */
    public static Settings2 Settings2 = null;

    /**
     * Package files, package info cache and last version record of the upgrade service. It keeps
     * no state beyond its file helper, so it is built at class load.
     */
    public static UpgradePackageManager packageManager = new UpgradePackageManager();
    /** Same object as packageManager: saves the package info. */
    public static UpgradePackageManager packageRecorder = packageManager;
    /** Same object as packageManager: saves the package info. */
    public static UpgradePackageManager packageInfo = packageManager;
    /** Same object as packageManager: reads and clears the last version record. */
    public static UpgradePackageManager upgradeRecord = packageManager;

    public static UpgradeChecker upgradeChecker = new UpgradeChecker();
    public static UpgradeManager dialogManager = new UpgradeManager();
    public static UpgradeReporter reporter = new UpgradeReporter();
    /** Holds the listener the download and decrypt steps report progress to. */
    public static DownloadListenerHolder listeners = new DownloadListenerHolder();

    /**
     * The downloaders build a Handler on the thread that creates them, so they are not built at
     * class load. They stay null until the upgrade flow assigns them.
     */
    public static PackageDownloader packageDownloader = null;
    public static UpgradeDownloader upgradeDownloader = null;
    /** Decrypts a downloaded package. */
    public static UpgradeDownloader installer = null;
    /** Decrypts an encrypted third-party package. */
    public static UpgradeDownloader thirdParty = null;
    /** Loaders shown by the loader dialog: the server download and the local unpacking. */
    public static AbsLoader onlineLoader = null;
    public static AbsLoader offlineLoader = null;
    /** Loaders stopped when a stale package cache is dropped. */
    public static AbsLoader imgLoader = null;
    public static AbsLoader zipLoader = null;
    /** Shows upgrade errors; it needs a Context, so it stays null until assigned. */
    public static ExceptionDialog notifier = null;

    /** Name of the login node picked last (multi-node login). */
    public static String currentNode = null;
    /** When set, a successful node login stores the domain, node and account for next time. */
    public static boolean rememberLogin = true;

    public static void reset() {
        if (enabled) {
            enabled = false;
        }
    }

    public static void init(Context context) {
        SyncUtil.touch();
    }

    /**
     * Reads a compile-time constant; with DEBUG false here, this always returns false.
     */
    public static boolean isDebug() {
        return BuildConfig.DEBUG;
    }

    public static void setEnabled(boolean enabled) {
        AppState.enabled = enabled;
    }
}
