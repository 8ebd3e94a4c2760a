package cn.drarito.mobile.tv.net

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Watches the connection type for the whole app. [init] registers a connectivity receiver on the
 * application context; listeners hear about changes only (not the state at the time they are
 * added), on the main thread.
 */
object NetConnectManager {

    private var connectType: ConnectType = ConnectType.None
    private var receiver: BroadcastReceiver? = null

    private val netTypeListeners = CopyOnWriteArrayList<(ConnectType) -> Unit>()
    private val netStatusListeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

    /**
     * Reads the current type and starts listening. A second call does nothing.
     */
    @JvmStatic
    fun init(context: Context) {
        if (receiver != null) return
        val appContext = context.applicationContext
        connectType = readConnectType(appContext)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                onConnectTypeChanged(readConnectType(context))
            }
        }
        @Suppress("DEPRECATION")
        appContext.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * The latest known type; None before [init].
     */
    @JvmStatic
    fun getConnectType(): ConnectType = connectType

    @JvmStatic
    fun addNetTypeChangeListener(listener: (ConnectType) -> Unit) {
        if (!netTypeListeners.contains(listener)) netTypeListeners.add(listener)
    }

    @JvmStatic
    fun removeNetTypeChangeListener(listener: (ConnectType) -> Unit) {
        netTypeListeners.remove(listener)
    }

    /**
     * The listener hears true when a connection (Wi-Fi or mobile) comes up and false when the
     * last one goes.
     */
    @JvmStatic
    fun addNetStatusChangeListener(listener: (Boolean) -> Unit) {
        if (!netStatusListeners.contains(listener)) netStatusListeners.add(listener)
    }

    @JvmStatic
    fun removeNetStatusChangeListener(listener: (Boolean) -> Unit) {
        netStatusListeners.remove(listener)
    }

    private fun readConnectType(context: Context): ConnectType =
        ConnectType.convert2Type(NetWorkStateReceiver.getNetworkType(context))

    private fun onConnectTypeChanged(newType: ConnectType) {
        val oldType = connectType
        if (newType == oldType) return
        connectType = newType
        for (listener in netTypeListeners) listener(newType)
        val wasAvailable = oldType != ConnectType.None
        val available = newType != ConnectType.None
        if (wasAvailable != available) {
            for (listener in netStatusListeners) listener(available)
        }
    }
}
