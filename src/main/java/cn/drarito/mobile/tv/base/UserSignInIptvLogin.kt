/*
 * Performs an IPTV sign-in through the web page and then reports it by local broadcast. run
 * gathers stored account parameters from ItvContext into JSON and sends them to the page as
 * user_signin. When the page calls back, a broadcast carries login-flow extras copied from the
 * triggering intent.
 */
package cn.drarito.mobile.tv.base

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import cn.drarito.framework.base.util.Logger
import cn.drarito.framework.vedio.api.v3.ItvContext

import org.json.JSONObject

class UserSignInIptvLogin(val activity: BaseWebActivity, val intent: Intent?) {

    fun run() {
        Logger.d("nt-iptv", "Receive w2c_user_sign_in_iptv broadcast start iptv login")
        val obj = JSONObject()
        obj.put("username", ItvContext.getParam("cn.drarito.api.config.auth.USER_ID"))
        obj.put("password", ItvContext.getParam("cn.drarito.api.config.auth.USER_PWD"))
        obj.put("mobilephone", ItvContext.getParam("cn.drarito.api.config.auth.MOBILE_PHONE"))
        // The callback passes on whatever value the page returns; the broadcast is sent regardless
        // of its content.
        activity.c2webAndCallBack("user_signin", obj.toString()) {
            sendSignInResult(it)
        }
    }

    private fun sendSignInResult(value: String?) {
        Logger.d(
            "nt-iptv",
            "c2webAndCallBack onReceiveValue value=$value" +
                    ",send user_sign_in_shorts localBroadcast,wid=${intent?.getLongExtra("anonymous2NormalWid", 0L)}"
        )
        val signInIntent = Intent("cn.drarito.action.w2c_user_sign_in_shorts")
        // With a null intent, the safe call yields null, so each extra is put as null rather than
        // as the listed default.
        signInIntent.putExtra(
            "needSendLoginSuccessBroadcast",
            intent?.getBooleanExtra("needSendLoginSuccessBroadcast", false)
        )
        signInIntent.putExtra("anonymous2NormalLogin", intent?.getBooleanExtra("anonymous2NormalLogin", false))
        signInIntent.putExtra("anonymous2NormalWid", intent?.getLongExtra("anonymous2NormalWid", 0L))
        signInIntent.putExtra("anonymous2NormalEpisodes", intent?.getIntExtra("anonymous2NormalEpisodes", -1))
        LocalBroadcastManager.getInstance(activity).sendBroadcast(signInIntent)
    }
}
