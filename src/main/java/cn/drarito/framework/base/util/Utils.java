package cn.drarito.framework.base.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Package and system helpers.
 */
public class Utils {

    /**
     * versionName of this app's package; "" if the package cannot be read.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * versionCode of this app's package; 0 if the package cannot be read.
     */
    @SuppressWarnings("deprecation")
    public static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Value of an android system property (android.os.SystemProperties.get, reached by
     * reflection); "" if the property is unset, null if it cannot be read.
     */
    public static String getSystemProperty(String name) {
        try {
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method get = clazz.getMethod("get", String.class);
            return (String) get.invoke(null, name);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes the file behind the SharedPreferences of that name (shared_prefs/name.xml).
     * Instances already loaded keep their values in memory until the process restarts.
     *
     * @return true if the file was deleted
     */
    public static boolean deleteSharedPreferencesFile(Context context, String name) {
        File file = new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"), name + ".xml");
        return file.delete();
    }
}
