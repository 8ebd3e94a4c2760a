package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences kept for third-party package upgrades (e.g. "NewVersion_ThirdParty").
 */
public class ThirdPartyPrefs {

    public static final String PREFS_NAME = "third_party_upgrade";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stored value, or null if there is none.
     */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
