/*
 * Shorts activity base that listens for a local broadcast with a fixed action while the activity
 * is alive, and finishes the activity when one arrives. The receiver is registered after the
 * parent onCreate has set up the binding and ViewModel and run initData. It is unregistered in
 * onDestroy. isShortsActivity returns true for every subclass.
 */
package cn.drarito.mobile.tv.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.databinding.ViewDataBinding
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.viewmodel.base.BaseModel

abstract class BaseShortsDataBindingActivity<DB : ViewDataBinding, VM : BaseModel> :
    BaseDataBindingActivity<DB, VM>() {
    private var broadcastReceiver2011: BroadcastReceiver2011? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //注册广播接收器
        val filter = IntentFilter("cn.drarito.action.anonymous_or_2011")
        broadcastReceiver2011 = BroadcastReceiver2011()
        // LocalBroadcastManager delivers only intents sent inside this app's process, not
        // system-wide broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver2011!!, filter)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The null check skips unregistering when no receiver was created.
        if (broadcastReceiver2011 != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver2011!!)
        }
    }

    override fun isShortsActivity(): Boolean {
        return true
    }

    inner class BroadcastReceiver2011 : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Logger.d("BaseShortsDataBindingActivity", "context=" + context + ",receive 2011 broadcast.")
            // Any intent that matches the filter closes the activity; its extras are never read.
            finish()
        }
    }
}
