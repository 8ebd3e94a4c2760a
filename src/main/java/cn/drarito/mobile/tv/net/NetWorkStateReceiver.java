/*
 * Broadcast receiver that sorts the device's connection into none, Wi-Fi or mobile and reports
 * each broadcast to a single listener. The listener and the last seen type are static, so they are
 * shared by every receiver instance, and the instance setter replaces the listener for all of
 * them. On each broadcast, onReceive computes the type with getNetworkType, passes the stored
 * previous type and the new one to the listener, and only then stores the new type.
 */
package cn.drarito.mobile.tv.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 *   创建监听网络广播
 *
 */
public class NetWorkStateReceiver extends BroadcastReceiver {
    /**
     *   分别定义三个常量
     *
     */
    public static final int TYPE_NONE = 0, TYPE_WIFI = 1, TYPE_MOBILE = 2;


    /**
     * -1 means no broadcast has been handled yet, so the first change reported carries -1 as its
     * old type.
     */
    public static int lastNetworkType = -1;
    /**
     * Static, so a setter call on any instance replaces the listener seen by every instance.
     */
    public static NetworkStateListener listener = null;

    public void setNetworkStateListener(NetworkStateListener networkStateListener) {
        listener = networkStateListener;
    }

    /**
     *   获取有网络的手机类型
     */
    public static int getNetworkType(Context ctx) {
        int netType = TYPE_NONE;
        //   获取手机所有的连接管理对象
        ConnectivityManager manager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service the type is TYPE_NONE.
        if (manager == null) {
            return netType;
        }
        //   获取网络连接管理的对象
        NetworkInfo info = manager.getActiveNetworkInfo();
        // When there is no active network, or it is not available, the result is TYPE_NONE even if
        // a per-type query would report a connection.
        if (info != null && info.isAvailable()) {
            // 获取手机wifi网络
            NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // Wi-Fi is checked before mobile, so when both are connected the result is TYPE_WIFI.
            if (wifi != null) {
                NetworkInfo.State state = wifi.getState();
                // A network that is still CONNECTING counts the same as CONNECTED.
                if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                    netType = TYPE_WIFI;
                    return netType;
                }
            }
            //   获取手机移动网络
            NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mobile != null) {
                NetworkInfo.State state = mobile.getState();
                if (state != null && (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING)) {
                    netType = TYPE_MOBILE;
                    return netType;
                }
            }
        }
        return netType;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The listener is called on every broadcast, even when the type did not change, e.g. Wi-Fi
        // to Wi-Fi is reported as (1, 1).
        int networkType = getNetworkType(context);
        if (listener != null) {
            listener.onNetworkChanged(lastNetworkType, networkType);
        }
        // Stored after notifying, so the listener receives the previous type as oldType.
        lastNetworkType = networkType;
    }

    public interface NetworkStateListener {
        void onNetworkChanged(int oldType, int newType);
    }
}
