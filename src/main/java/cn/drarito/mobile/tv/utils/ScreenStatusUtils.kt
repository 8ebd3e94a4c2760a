/*
 * Forwards screen-off, screen-on and unlock broadcasts to an optional listener. The init block
 * builds the filter and one receiver. startListen registers that receiver with the context, and
 * stopListen unregisters it. Calls must be paired, because Android throws IllegalArgumentException
 * when a receiver that is not registered is unregistered.
 */
package cn.drarito.mobile.tv.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import cn.drarito.mobile.tv.callback.ScreenStatusListener

/**
 * @Description: 监听锁屏状态
 */
class ScreenStatusUtils(val context: Context) {

    // 定义屏幕状态广播接收器
    private val mScreenStatusReceiver : BroadcastReceiver
    private var mScreenStatusFilter : IntentFilter = IntentFilter()
    /**
     * The receiver reads this field on each broadcast, so it can be set or replaced after
     * startListen. While it is null, events are dropped.
     */
    var mScreenStatusListener : ScreenStatusListener? = null

    init {
        mScreenStatusFilter.addAction(Intent.ACTION_SCREEN_ON)
        mScreenStatusFilter.addAction(Intent.ACTION_SCREEN_OFF)
        mScreenStatusFilter.addAction(Intent.ACTION_USER_PRESENT)

        mScreenStatusReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action
                // Any other action, or a null intent, falls through with no callback.
                when (action) {
                    Intent.ACTION_SCREEN_OFF -> {
                        // 灭屏
                        mScreenStatusListener?.onScreenOff()
                    }
                    Intent.ACTION_SCREEN_ON -> {
                        // 亮屏
                        mScreenStatusListener?.onScreenOn()
                    }
                    Intent.ACTION_USER_PRESENT -> {
                        // 解锁
                        mScreenStatusListener?.onUserPresent()
                    }
                }
            }
        }
    }

    fun startListen() {
        context.registerReceiver(mScreenStatusReceiver, mScreenStatusFilter)
    }

    fun stopListen() {
        context.unregisterReceiver(mScreenStatusReceiver)
    }
}
