package common.app.core.mobile.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * Checks a permission that only a system settings page can grant. When it is already granted the
 * callback gets onResult(true). Otherwise that settings page is opened and the callback gets
 * onResult(false), or onCancel() when the device has no such page.
 */
public class PermissionHelper {

    /**
     * SETTING: installing packages (updates) from this app, granted on the "unknown sources" page.
     */
    public enum Page {
        SETTING
    }

    public interface Callback {
        void onResult(boolean granted);

        void onCancel();
    }

    private final Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public void check(Page page, Callback callback) {
        if (isGranted(page)) {
            callback.onResult(true);
            return;
        }
        try {
            activity.startActivity(settingsIntent(page));
            callback.onResult(false);
        } catch (ActivityNotFoundException e) {
            callback.onCancel();
        }
    }

    private boolean isGranted(Page page) {
        // Before Android 8 the install permission is granted with the manifest.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    private Intent settingsIntent(Page page) {
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
    }
}
