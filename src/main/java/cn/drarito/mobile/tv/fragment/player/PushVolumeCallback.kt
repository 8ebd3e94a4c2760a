/*
 * Logs the outcome of a volume push sent through MqttManager, a debug line on receipt and an error
 * line on failure.
 */
package cn.drarito.mobile.tv.fragment.player

import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.utils.MqttManager

class PushVolumeCallback : MqttManager.MqttCallback {
    override fun onStbReceipt() {
        Logger.d("itvapp.push", "push vol success");
    }

    override fun onFail() {
        Logger.e("itvapp.push", "push vol fail");
    }
}
