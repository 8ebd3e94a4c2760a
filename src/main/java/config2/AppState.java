package config2;

import android.content.Context;
import sync.SyncUtil;

public class AppState {

    public static boolean enabled = false;

    public static String appTag;

    public static void reset() {
        if (!enabled) {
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
