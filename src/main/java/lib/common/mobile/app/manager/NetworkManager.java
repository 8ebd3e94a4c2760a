/*
 * Tracks whether the device has a usable default network for the app's activities. onCreate and
 * onDestroy keep a set of live activities: the first activity added registers the callback with
 * the system ConnectivityManager, and removing the last one unregisters it and drops the manager.
 * In between, the callback flips the shared connected flag. refresh, run on create and on every
 * resume, overwrites that flag by asking the active network for its capabilities.
 */
package lib.common.mobile.app.manager;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.HashSet;
import java.util.Set;

/**
 * Network state for the screens of activity/BaseActivity: a default-network callback is kept
 * registered while at least one screen is alive, and the state is read again when a screen
 * resumes.
 */
public class NetworkManager {

    private static NetworkManager instance;

    private final Set<Activity> activities = new HashSet<>();
    private ConnectivityManager connectivityManager;
    /**
     * Volatile because isConnected is not synchronized, so it must see writes made by the callback
     * and by refresh.
     */
    private volatile boolean connected = false;

    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            connected = true;
        }

        @Override
        public void onLost(Network network) {
            connected = false;
        }
    };

    public static synchronized NetworkManager getInstance() {
        if (instance == null) {
            instance = new NetworkManager();
        }
        return instance;
    }

    public synchronized void onCreate(Activity activity) {
        if (activities.isEmpty()) {
            // The application context is used so the cached ConnectivityManager does not keep a
            // reference to the first activity.
            connectivityManager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                connectivityManager.registerDefaultNetworkCallback(callback);
            }
        }
        activities.add(activity);
        refresh();
    }

    public synchronized void onDestroy(Activity activity) {
        // remove returns false for an activity that was never added or was already removed. A
        // repeated onDestroy therefore cannot unregister the callback while other activities are
        // still alive.
        if (activities.remove(activity) && activities.isEmpty() && connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(callback);
            connectivityManager = null;
        }
    }

    public void onResume() {
        refresh();
    }

    public void onPause() {
    }

    public boolean isConnected() {
        return connected;
    }

    private synchronized void refresh() {
        // Null before any onCreate and after the last onDestroy; the flag is then left as it was.
        if (connectivityManager == null) {
            return;
        }
        Network network = connectivityManager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : connectivityManager.getNetworkCapabilities(network);
        // True only when an active network exists and advertises internet capability; no network
        // or no capabilities gives false.
        connected = capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
