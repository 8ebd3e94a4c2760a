/*
 * Receives JSON messages from a web page through sCallClient and maps each known "action" to a
 * call on the JSCallback passed to the secondary constructor; for "close_webview_with_params" the
 * "content" object decides the order type and the Bundle passed on.
 */
package cn.drarito.mobile.tv.shorts.web

import android.content.Context
import android.os.Bundle
import android.webkit.JavascriptInterface

import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.shorts.enums.OrderType

import com.google.gson.Gson
import com.google.gson.JsonObject

/**
 * Built with only a context, jsCallback stays null and every action is parsed and then dropped.
 */
class OrderJsInterface(private var context: Context?) {

    companion object {
        private const val TAG = "nt-iptv"
    }

    private var jsCallback: JSCallback? = null

    interface JSCallback {

        fun w2cCloseWebView()

        fun w2cCloseWebViewWithParams(params: Bundle, orderType: OrderType)

        fun w2cScanQr()

    }

    constructor(context: Context?, jsCallback: JSCallback) : this(context){
        this.jsCallback = jsCallback
    }

    /**
     * Called from page JavaScript on a WebView background thread, so callbacks run off the main
     * thread.
     */
    @JavascriptInterface
    fun sCallClient(jsonString: String) {


        Logger.debugOnly(TAG,"OrderJsInterface sCallClient jsonString=$jsonString")

        val jsonObject = Gson().fromJson(jsonString, JsonObject::class.java)
        val action = jsonObject.get("action").asString
        // Unknown actions fall through and are ignored.
        when (action) {
            "close_webview" -> {
                jsCallback?.w2cCloseWebView()
            }

            "close_webview_with_params" -> {
                val content = jsonObject.getAsJsonObject("content")

                val params = Bundle()
                // A "url" field selects IPTV_ORDER; otherwise "ordered" and "CRC" must exist, e.g.
                // ordered [3,4] becomes an int array and CRC is stored under lowercase "crc".
                if (content.has("url")) {
                    val url = content.get("url").asString
                    params.putString("url", url)
                    jsCallback?.w2cCloseWebViewWithParams(params, OrderType.IPTV_ORDER)
                } else {
                    val orderedArray = content.getAsJsonArray("ordered").map { it.asInt }.toIntArray()
                    val crc = content.get("CRC").asString
                    params.putIntArray("ordered", orderedArray)
                    params.putString("crc", crc)
                    jsCallback?.w2cCloseWebViewWithParams(params, OrderType.SHORTS_EPISODES_ORDER)
                }
            }

            "scan_qr" -> {
                jsCallback?.w2cScanQr()
            }
        }
    }

}
