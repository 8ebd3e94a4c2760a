package core.lib.client.app.util;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import app.device.NetworkUtils;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.mobile.tv.R;
import lib.common.mobile.app.DeviceUtils;

/**
 * Asks before playing over mobile data. On a phone whose active network is mobile data (no Wi-Fi,
 * no Ethernet), prepare() shows the is_use_3g question once per process: "yes" remembers the
 * answer and hands the video to PlayCallback.onPlayStart, "no" closes the screen. In every other
 * case prepare() does nothing.
 */
public class PlayHelper {

    /** Set once the user agreed to play over mobile data. */
    private static boolean mobileDataAccepted = false;

    private final Activity activity;

    private PlayHelper(Activity activity) {
        this.activity = activity;
    }

    public static PlayHelper get(Activity activity) {
        return new PlayHelper(activity);
    }

    public void prepare(final VideoBaseInfo info, final PlayCallback callback) {
        if (mobileDataAccepted || DeviceUtils.isStb(activity) || NetworkUtils.isWifiConnected(activity)
                || NetworkUtils.isEthernetConnected(activity) || !NetworkUtils.isMobileConnected(activity)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.is_use_3g)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    mobileDataAccepted = true;
                    dialog.dismiss();
                    if (callback != null) {
                        callback.onPlayStart(info);
                    }
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                    dialog.dismiss();
                    activity.finish();
                })
                .show();
    }

    public interface PlayCallback {
        void onPlayStart(VideoBaseInfo info);
    }
}
