/*
 * Collects device, build and app version details into static fields when an instance is built. A
 * new instance overwrites every field for all readers, and until one is built the fields are null.
 * Build properties are read through SystemProperties with "unknown" as the fallback. The locale,
 * network and app version come from hidden framework services and the package manager.
 */
package com.eltavan.update.util;

import android.app.ActivityManagerNative;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.INetworkManagementService;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;

public class UpgradeInfo {
    /**
     * Kept only so getAppVersion can look up this package's own version.
     */
    private Context context;
    
    public static String appVersion;
    public static String brand;
    public static String board;
    public static String deviceName;
    public static String locale;
    public static String networkStatus;
    public static String otaUpdateUrl;

    public static String firmwareVersion;
    public static String androidVersion;
    public static String buildDate;
    public static String buildUser;
    public static String buildFingerprint;

    public UpgradeInfo(Context context) {
        this.context = context;
        
        // On a RemoteException the country is not set, so locale keeps its previous value, which
        // is null on the first construction.
        try {
            locale = ActivityManagerNative.getDefault().getConfiguration().locale.getCountry();
        }catch(RemoteException e) {
        }
        
        appVersion = getAppVersion();
        brand = SystemProperties.get("ro.product.brand", "unknown");
        deviceName = SystemProperties.get("ro.product.device", "unknown");
        board = SystemProperties.get("ro.product.board", "unknown");
        // checkNetwork always returns "", so networkStatus always ends up empty.
        networkStatus = checkNetwork();
        otaUpdateUrl = SystemProperties.get("ro.product.otaupdateurl", "unknown");
        firmwareVersion = SystemProperties.get("ro.product.firmware", "unknown");
        androidVersion = SystemProperties.get("ro.build.version.release", "unknown");
        // Stored as the raw property string, unparsed, or "unknown" when the property is unset.
        buildDate = SystemProperties.get("ro.build.date.utc", "unknown");
        buildUser = SystemProperties.get("ro.build.user", "unknown");
        buildFingerprint = SystemProperties.get("ro.build.fingerprint", "unknown");
        
    }
    
    // Queries the eth0 configuration; the result is not used and an empty string is always returned.
    private static String checkNetwork() {
        // asInterface yields null when no such service is registered, and then the query is
        // skipped.
        INetworkManagementService service = INetworkManagementService.Stub.asInterface(
                ServiceManager.getService("network_management"));
        if (service != null) {
            try {
                service.getInterfaceConfig("eth0");
            } catch (Throwable e) {
            }
        }
        return "";
    }

    /**
     * Returns the installed versionCode as a decimal string, for example 42 becomes "42", or "0"
     * if the lookup throws.
     */
    private String getAppVersion() {
        final String pkgName = context.getPackageName();
        int versionCode = 0;
        try {
            PackageInfo pkgInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            versionCode = pkgInfo.versionCode;
        } catch (Exception e) {
            // Do nothing
        }
        return String.valueOf(versionCode);
    }
    
}
