/*
 * Logging front end: each level method writes to Android Log only when PlayerConfig.logEnabled is
 * set, but always forwards the same level, tag and text to ProxyManager.sendLog and to one
 * optional static listener. The level passed on is the matching android.util.Log constant.
 */
package app.proxy;

import android.util.Log;

import com.jaldelio.playProxy.PlayerConfig;
import com.jaldelio.playProxy.ProxyManager;

import java.io.FileOutputStream;

public class Logger2 {
    public static FileOutputStream logFile = null;
    public static LogListener logListener = null;

    static public void logDebug(String tag, String text) {
        if (PlayerConfig.logEnabled)
            Log.d(tag, text);
        ProxyManager.getInstance().sendLog(Log.DEBUG, tag, text);
        dispatchLog(Log.DEBUG, tag, text);
    }

    static public void logInfo(String tag, String text) {
        if (PlayerConfig.logEnabled)
            Log.i(tag, text);
        ProxyManager.getInstance().sendLog(Log.INFO, tag, text);
        dispatchLog(Log.INFO, tag, text);
    }

    static public void logError(String tag, String text) {
        if (PlayerConfig.logEnabled)
            Log.e(tag, text);
        ProxyManager.getInstance().sendLog(Log.ERROR, tag, text);
        dispatchLog(Log.ERROR, tag, text);
    }

    static public void logVerbose(String tag, String text) {
        if (PlayerConfig.logEnabled)
            Log.v(tag, text);
        ProxyManager.getInstance().sendLog(Log.VERBOSE, tag, text);
        dispatchLog(Log.VERBOSE, tag, text);
    }

    static public void logWarn(String tag, String text) {
        if (PlayerConfig.logEnabled)
            Log.w(tag, text);
        ProxyManager.getInstance().sendLog(Log.WARN, tag, text);
        dispatchLog(Log.WARN, tag, text);
    }

    /**
     * The listener is copied to a local so a concurrent setOnLogListener(null) cannot cause a null
     * call, and any exception it throws is swallowed so logging never fails because of the
     * listener.
     */
    public static void dispatchLog(int level, String tag, String message) {
        try {
            LogListener listener = logListener;
            if (listener != null)
                listener.onLog(level, tag, message);
        } catch (Exception e) {
        }
    }

    public static void setOnLogListener(LogListener listener) {
        logListener = listener;
    }

    /**
     * level is an android.util.Log priority such as Log.DEBUG or Log.ERROR.
     */
    public interface LogListener {
        void onLog(int level, String tag, String message);
    }

}
