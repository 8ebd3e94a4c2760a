/*
 * Classifies the active network by its transport into the integer constants below. A null context,
 * no active network or no capabilities gives NETWORK_UNKNOWN.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

public class NetworkType {
    public static final int NETWORK_UNKNOWN = -1;
    public static final int NETWORK_ETHERNET = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_CELLULAR = 4;

    public static int getNetworkType(Context context) {
        int networkType = NETWORK_UNKNOWN;

        if(context == null)
            return networkType;

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm.getActiveNetwork() != null) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());

            if (nc != null) {
                // The order is ethernet, then WiFi, then cellular, so a network reporting both
                // ethernet and WiFi transports is returned as NETWORK_ETHERNET.
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    networkType = NETWORK_ETHERNET;
                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    networkType = NETWORK_WIFI;
                } else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    networkType = NETWORK_CELLULAR;
                } else {
                    // 其他传输类型也按 WiFi 处理
                    networkType = NETWORK_WIFI;
                }
            }
        }
        return networkType;
    }

}
