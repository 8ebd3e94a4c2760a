package config2;

/**
 * Process-wide mutable statics: region and host stay null, and retryCount stays 5, until they are
 * assigned.
 *
 * The other fields are the settings of the upgrade service. Callers reach them through
 * AppState.Settings2, whose null value means the upgrade service is not configured. Because the
 * fields are static, reading one through that reference works even while it is null.
 */
public class Settings2 {
    public static String region = null;
    public static String host = null;
    public static int retryCount = 5;
    public static String token;

    /** Upgrade mode; "3" is the factory upgrade, which names every package ItvFactoryUpgrade. */
    public static String mode = null;
    /** "3" compares a cached package against localVersion, any other value against currentVersion. */
    public static String versionMode = null;
    /** "3" reports the result of a third-party install. */
    public static String upgradeType = null;
    /** "3" installs third-party packages; UpdateService switches it to "2" after a factory upgrade. */
    public static String upgradeMode = null;

    /** Version of the installed app, compared with the server's package version. */
    public static String currentVersion = null;
    public static String localVersion = null;
    public static String factoryVersion = null;
    public static String installedVersion = null;
    /** Version and client id written into the upgrade user agent and the reports. */
    public static String appVersion = null;
    public static String clientId = null;
    /** Model name; the mpa340a/mpa340b boxes install recovery packages their own way. */
    public static String deviceModel = null;

    /** Directory of downloaded packages. */
    public static String downloadDir = null;
    /** Directory holding update.img for recovery installs. */
    public static String recoveryDir = null;
    /** Directory third-party zips are copied to. */
    public static String copyDir = null;
    /** Directory packages are saved to while downloading. */
    public static String retailPath = null;
    /** Download URL used when the package info carries none. */
    public static String defaultUrl = null;
    /** File name suffix of encrypted packages. */
    public static String encryptSuffix = null;

    /** Query interval and fallback interval in ms; a value of 0 or below stops the service. */
    public static long timeIntervalSetting = -1;
    public static long defaultIntervalSetting = -1;
    /** Seconds counted down before a recovery install, and the value the dialog starts from. */
    public static int countdownSeconds = 10;
    public static int recoveryCountdown = 10;
    /** Download speed limit in KB/s that applySpeedLimit puts on a loader; -1 is no limit. */
    public static int speedLimitKb = -1;

    public static boolean installDirect = false;
    public static boolean silentEnabled = false;
    public static boolean tipsAllowed = false;
    /** Shows the "remind me later" button for optional upgrades. */
    public static boolean remindLaterEnabled = false;
    /** Continues a partly downloaded package instead of starting again. */
    public static boolean resumeEnabled = true;
    /** Copies a downloaded package into the recovery directory. */
    public static boolean copyToRecovery = false;
    /** Unpacks to the recovery package instead of the update package. */
    public static boolean recoveryMode = false;
}
