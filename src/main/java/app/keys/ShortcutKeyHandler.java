/*
 * Starts activities in response to remote-control keys. The constructor builds a table from
 * KeyCodeMapper action ids to intents, using a configuration flag and the running package name to
 * decide which extra shortcuts exist. handleKeyEvent then maps each event through
 * KeyCodeMapper.actionFor and starts the matching intent. The table is fixed at construction, so
 * later configuration changes take effect only in a new instance.
 */
package app.keys;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;

import java.util.Dictionary;

import files.FileBytesUtils;
import app.device.AuthProvider;
import util.StringUtils;

public class ShortcutKeyHandler {

    public static final String LOG_TAG = "itvapp.ShortcutKey";

    /**
     * Target package whose launch intent backs most shortcuts; the running app's package name is
     * also tested for containing it.
     */
    public static final String PACKAGE_NAME = "cn.drarito.client.tv";

    /**
     * Maps action id to intent; any id absent from the table, including ACTION_NONE, makes
     * handleKeyEvent return false.
     */
    public SparseArray<Intent> shortcutIntents;

    public ShortcutKeyHandler(Context context) {
        this.shortcutIntents = new SparseArray<>();
        Dictionary<String, String> parms = FileBytesUtils.loadConfig();
        boolean shortcutFlag = false;
        if (parms != null) {
            try {
                shortcutFlag = "1".equals(parms.get("shortcut_flag"));
            } catch (Exception e) {
            }
        }
        // The VOD, channel, community and user-specific shortcuts are registered only when
        // shortcut_flag is exactly "1" or the app's own package name contains PACKAGE_NAME.
        if (shortcutFlag || context.getPackageName().contains(PACKAGE_NAME)) {
            Intent vodIntent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
            vodIntent.putExtra("TAB", "VOD");
            shortcutIntents.put(KeyCodeMapper.ACTION_VOD, vodIntent);

            Intent channelIntent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
            channelIntent.putExtra("TAB", "CHANNEL");
            shortcutIntents.put(KeyCodeMapper.ACTION_CHANNEL, channelIntent);

            Intent communityIntent = new Intent();
            communityIntent.setComponent(new ComponentName("cn.drarito.launcher.tv", "cn.drarito.launcher.tv.activity.WebActivity"));
            communityIntent.putExtra("url", "Community");
            shortcutIntents.put(KeyCodeMapper.ACTION_COMMUNITY, communityIntent);

            String userid = getUserId(context);
            if (!StringUtils.isEmpty(userid)) {
                // One intent instance backs three action ids, so extras added to it later apply to
                // all three; without a user id none of the three is registered.
                Intent fullIntent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
                fullIntent.putExtra("id", userid);
                fullIntent.putExtra("isNewLauncher", true);
                shortcutIntents.put(KeyCodeMapper.ACTION_FULL, fullIntent);
                shortcutIntents.put(KeyCodeMapper.ACTION_CHANNEL_DOWN, fullIntent);
                shortcutIntents.put(KeyCodeMapper.ACTION_DPAD_UP, fullIntent);
            }
        }

        // The favorite, MyTV, settings and applications shortcuts are registered whatever the flag
        // says.
        Intent favoriteIntent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
        favoriteIntent.putExtra("TAB", "FAV");
        shortcutIntents.put(KeyCodeMapper.ACTION_FAVORITE, favoriteIntent);

        Intent myTvIntent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME);
        myTvIntent.putExtra("TAB", "MYTV");
        shortcutIntents.put(KeyCodeMapper.ACTION_MYTV, myTvIntent);

        Intent settingsIntent = new Intent("android.settings.SETTINGS");
        shortcutIntents.put(KeyCodeMapper.ACTION_SETTING, settingsIntent);

        Intent applicationsIntent = new Intent();
        applicationsIntent.setComponent(new ComponentName("cn.drarito.launcher.tv", "cn.drarito.launcher.tv.activity.ApplicationActivity"));
        shortcutIntents.put(KeyCodeMapper.ACTION_APPS, applicationsIntent);
    }

    /**
     * Handle keyEvent. A supported shortcut keyEvent will cause
     * the mapped activity to be started and true will be returned. Otherwise false will
     * be returned.
     */
    public boolean handleKeyEvent(Context context, KeyEvent keyEvent) {
        int action = KeyCodeMapper.actionFor(keyEvent);
        Log.d(LOG_TAG, keyEvent.toString());
        Intent intent = shortcutIntents.get(action);
        if (intent != null) {
            // The community intent is started only if the API configuration returns a non-empty
            // community URL; any exception while reading it also returns false, reporting the
            // event as unhandled.
            if (KeyCodeMapper.ACTION_COMMUNITY == action) {
                try {
                    String communityUrl = AuthProvider.getApiConfig(context).get("cn.drarito.api.config.domain.SMART_COMMUNITY_URL");
                    if (StringUtils.isEmpty(communityUrl)) {
                        return false;
                    }
                } catch (Exception e) {
                    return false;
                }
            }
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    /**
     * Prefers getLastParmPrefix, then getPowerChannelPrefix; both are read before either is
     * checked, and null is returned when both are empty.
     */
    public final String getUserId(Context context) {
        String userid = AuthProvider.getLastParmPrefix(context);
        String powerChannelId = AuthProvider.getPowerChannelPrefix(context);
        if (!StringUtils.isEmpty(userid)) {
            return userid;
        }
        if (!StringUtils.isEmpty(powerChannelId)) {
            return powerChannelId;
        }
        return null;
    }

}
