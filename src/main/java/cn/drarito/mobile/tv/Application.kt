/*
 * Starts the app's shared services when the process is created and holds app-wide state: the DLNA
 * manager, the list of discovered renderers, the selected remote target and a background time
 * limit. onCreate sets the static instance first, then sets up downloads, caching, DLNA only for
 * one package flavour, the player framework, the WebView pool only for the main package and
 * network monitoring. CDN selection runs on an IO coroutine so startup doesn't wait for the speed
 * test. The inner registry listener keeps remoteDevices in step with MediaRenderer devices as
 * Cling adds and removes them.
 */
package cn.drarito.mobile.tv

import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.work.Configuration

import cn.drarito.dlna.manager.DLNAManager
import cn.drarito.framework.base.util.Logger
import cn.drarito.framework.base.util.Utils
import cn.drarito.mobile.tv.net.NetConnectManager
import cn.drarito.mobile.tv.utils.AppPreferences
import cn.drarito.mobile.tv.utils.LifecycleUtils
import cn.drarito.mobile.tv.utils.StoragePaths
import cn.drarito.mobile.tv.utils.WebViewPool
import cn.drarito.video.shorts.cdn.CdnApi
import cn.drarito.video.shorts.cdn.model.Cdn

import com.google.gson.Gson
import com.jaldelio.playProxy.OfflineProxy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.fourthline.cling.android.AndroidUpnpServiceImpl
import org.fourthline.cling.model.meta.Device
import org.fourthline.cling.registry.DefaultRegistryListener
import org.fourthline.cling.registry.Registry

import app.cache.VideoCacheManager
import config.AppConfig
import app.upnp.RemoteTarget
import player.Player2
import player.PlayerFactory
import player2.HlsPlayer
import player2.MultiPlayer
import download.DownloadScheduler

class Application : android.app.Application(), Configuration.Provider {
    companion object {
        @Synchronized
        fun getInstance(): Application? {
            return instance
        }

        /**
         * 1 * 30 * 60 * 1000 = 1,800,000 ms, i.e. thirty minutes.
         */
        const val DEFAULT_BACKGROUND_LIMIT = 1 * 30 * 60 * 1000L

        /**
         * Set in onCreate, so getInstance returns null before the framework has created the
         * Application.
         */
        private var instance: Application? = null
    }

    var connectedDevice: RemoteTarget? = null

    /**
     * Filled and pruned only by DLNARegisterLister; holds MediaRenderer devices only.
     */
    val remoteDevices = ArrayList<RemoteTarget>()

    var backgroundLimit = DEFAULT_BACKGROUND_LIMIT

    /**
     * Loads the stored policy and user id, builds the CDN strategy and speed-tests it in the given
     * scope; any exception falls back to the last CDN saved as JSON. Whichever CDN is chosen, if
     * any, is saved back so the next failure has a fallback.
     */
    private suspend fun cdnCheck(coroutineScope: CoroutineScope) {
        val appPreferences = AppPreferences.getInstance(this)
        var hitCdn: Cdn? = null
        try {
            val shortVideoPolicy =
                appPreferences.getString("shorts_cdn_policy", null)
            val userId = appPreferences.getLong("shorts_user_id", 0L)
            val cdnConfig = CdnApi.startLoadCdnStrategy(shortVideoPolicy, userId)
            Logger.debugOnly("CdnApi", "cdnConfig=$cdnConfig")
            hitCdn = CdnApi.startCdnSpeedTest(cdnConfig, coroutineScope)
        } catch (e: Exception) {
            e.printStackTrace()
            // Fall back to the last CDN that was stored
            val lastCdn = appPreferences.getString("shorts_last_cdn", null)
            try {
                hitCdn = Gson().fromJson(lastCdn, Cdn::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Logger.debugOnly("CdnApi", "exception lastCdn=$hitCdn")
            CdnApi.setHitCdn(hitCdn)
        }

        // Only a non-null result is stored, so an earlier saved CDN is not wiped by a failed run.
        hitCdn?.let { cdn ->
            appPreferences.putString("shorts_last_cdn", Gson().toJson(cdn))
        }
        Logger.debugOnly("CdnApi", "cdn=$hitCdn")
    }

    var dlnaManager: DLNAManager? = null
        private set

    override fun onCreate() {
        super.onCreate()

        // Set before anything else so that code run later in startup can reach the Application
        // through getInstance.
        instance = this
        //register Lifecycle callback
        LifecycleUtils().registerLifecycle(this)
        DownloadScheduler.init();
        VideoCacheManager.hasCache(this);
        // The manager is created before bindService because its serviceConnection is handed to the
        // binding; BIND_AUTO_CREATE starts the Cling UPnP service if it isn't running.
        if (AppFlags.isMptPackage(applicationContext)) {
            dlnaManager = DLNAManager(this, DLNARegisterLister())
            dlnaManager!!.initConnection()
            bindService(
                Intent(this, AndroidUpnpServiceImpl::class.java),
                dlnaManager!!.serviceConnection, BIND_AUTO_CREATE
            )

            OfflineProxy.setSettings(this, false, 1048576)
        }
        initVideoFramework(this)
        if (AppFlags.isMainPackage(this)) {
            WebViewPool.instance.init(this, 1)
        }
        // The scope itself is passed on so the speed test runs its work inside the same IO scope.
        CoroutineScope(Dispatchers.IO).launch {
            cdnCheck(this)
        }
        NetConnectManager.init(this)
    }

    private fun initVideoFramework(context: Context) {
        // Supplies the concrete HLS and multi-source players that the player package creates
        // through AppConfig.
        val factory = object : PlayerFactory {
            override fun createHLSPlayer(): Player2 {
                return HlsPlayer()
            }


            override fun createMultiPlayer(): Player2 {
                return MultiPlayer()
            }

        }
        AppConfig.init(
            context, Build.MODEL, "3", "2", null, factory
        )

        // The app's own version name is given as the fallback STB version.
        val fallbackVersionName = Utils.getVersionName(this)
        AppConfig.setFallbackStbVersion(fallbackVersionName)
        AppConfig.setRetryCount(2)
        AppConfig.setBackgroundUpdate(false)
        AppConfig.setAutoUpdate(false)
        AppConfig.setDeviceName(StoragePaths.getDeviceName())

        AppConfig.setForceUpdate(false)

        AppConfig.setUpdateMode(0)
    }

    override val workManagerConfiguration: Configuration
        get() {
            return Configuration.Builder()
                .setMinimumLoggingLevel(android.util.Log.DEBUG)
                // The app's own process, which is the default one; named here because a host
                // without a process name in the application info (Robolectric) would otherwise
                // take this process for a secondary one and never run work.
                .setDefaultProcessName(packageName)
                .build()
        }

    inner class DLNARegisterLister : DefaultRegistryListener() {
        override fun deviceAdded(registry: Registry, device: Device<*, *, *>) {
            super.deviceAdded(registry, device)
            // Only devices of type MediaRenderer are tracked; other UPnP devices are ignored.
            if ("MediaRenderer" == device.type.type) {
                val remoteTarget = RemoteTarget(device)
                // Duplicate detection depends on how RemoteTarget defines equality for the same
                // device.
                if (!remoteDevices.contains(remoteTarget)) {
                    Logger.d("itvapp.DLNA", "remoteDevices.add")
                    remoteDevices.add(RemoteTarget(device))
                }
            }
        }

        override fun deviceRemoved(registry: Registry, device: Device<*, *, *>) {
            super.deviceRemoved(registry, device)
            if ("MediaRenderer" == device.type.type) {
                Logger.d("itvapp.DLNA", "remoteDevices.remove")
                // Removal also uses RemoteTarget equality, matching a freshly wrapped device
                // against the stored entry.
                remoteDevices.remove(RemoteTarget(device))
            }
        }
    }
}
