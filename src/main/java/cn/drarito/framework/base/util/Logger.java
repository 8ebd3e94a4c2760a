package cn.drarito.framework.base.util;

import android.util.Log;

import config2.BuildConfig;

/**
 * The app's logger: static calls that go to android.util.Log. The debugOnly variants log only in
 * debug builds of the framework (config2.BuildConfig.DEBUG).
 * Tags may be null (Kotlin passes X::class.simpleName); a null message is logged as "null".
 */
public class Logger {

    /**
     * Tag used by debugOnly(String), which names none.
     */
    public static final String DEFAULT_TAG = "itvapp";

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable tr) {
        Log.d(tag, String.valueOf(msg), tr);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    /**
     * Debug log under DEFAULT_TAG, written only in debug builds.
     */
    public static void debugOnly(String msg) {
        debugOnly(DEFAULT_TAG, msg);
    }

    /**
     * Debug log, written only in debug builds.
     */
    public static void debugOnly(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            d(tag, msg);
        }
    }

    /**
     * Debug log with a stack trace, written only in debug builds.
     */
    public static void debugOnly(String tag, String msg, Throwable tr) {
        if (BuildConfig.DEBUG) {
            d(tag, msg, tr);
        }
    }
}
