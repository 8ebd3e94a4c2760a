/*
 * Receives JSON messages that a web page sends through an Android WebView JavaScript bridge and
 * turns each one into a typed call on a host-supplied callback. The single bridge method parses
 * the message with Gson, picks a branch by its "action" string, pulls fields from "content" or
 * from the top level, and binds them to payload classes or plain values. The callback is fixed at
 * construction and never replaced. With the no-argument constructor every branch still parses its
 * input, but nothing is called.
 */
package cn.drarito.mobile.tv.shorts.web

import android.os.Bundle
import android.webkit.JavascriptInterface

import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.shorts.enums.OrderType
import cn.drarito.mobile.tv.web.WConfig
import cn.drarito.mobile.tv.web.WContentDetail
import cn.drarito.mobile.tv.web.WOpenPlayerInfo
import cn.drarito.mobile.tv.web.WPlay
import cn.drarito.mobile.tv.web.WSetting
import cn.drarito.mobile.tv.web.WSubSeriesDetail
import cn.drarito.mobile.tv.web.WSyncAllChannel
import cn.drarito.mobile.tv.web.WSyncSchedule
import cn.drarito.mobile.tv.web.WUser
import cn.drarito.mobile.tv.web.helper.WOpenUrl
import cn.drarito.video.shorts.model.Item

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

/**
 * Exposes one bridge method; the host registers an instance on the WebView so page scripts can
 * reach sCallClient.
 */
class ShortsJsInterface() {

    /**
     * Stays null for the primary constructor, so every dispatch below uses a safe call and becomes
     * a no-op without a callback.
     */
    private var jsCallback: JSCallback? = null
    constructor(jsCallback: JSCallback) : this() {
        this.jsCallback = jsCallback
    }

    // Dispatches a JSON message from the web page to the callback by its "action" field.
    @JavascriptInterface
    fun sCallClient(jsonString: String) {
        Logger.debugOnly("nt-iptv", "sCallClient jsonString=$jsonString")
        // Each call builds a new Gson and parses the whole message into a JsonObject, so the input
        // must be a JSON object.
        val jResult = Gson().fromJson(jsonString, JsonObject::class.java)
        // "action" must be present as a string; values matching no branch fall through silently
        // because the when has no else.
        when (jResult.get("action").asString) {
            "call_native" -> {
                val jCont = jResult.getAsJsonObject("content")
                // Compares case-insensitively, so "Portrait" also matches; any other orientation
                // is ignored.
                if ("portrait".equals(jCont.get("orientation").asString, true)) {
                    jsCallback?.w2cOrientationPortrait()
                }
            }
            "open_url" -> {
                val jCont = jResult.get("content")
                // Re-serializes the content subtree and binds it to WOpenUrl; the same pattern is
                // used by the sync branches below.
                val wOpenUrl = Gson().fromJson(jCont.toString(), WOpenUrl::class.java)
                jsCallback?.w2cOpenUrl(wOpenUrl)
            }
            "print_log" -> {
                // Here content must be a JSON primitive, since asString is read directly.
                val contentString = jResult.get("content").asString
                jsCallback?.w2cPrintLog(contentString)
            }
            "close_webview" -> {
                jsCallback?.w2cCloseWebView()
            }
            "close_webview_with_params" -> {
                // A missing content yields null from getAsJsonObject; non-object content throws
                // and is caught, so both cases skip the callback entirely.
                val jCont:JsonObject? = try {
                    jResult.getAsJsonObject("content")
                } catch (e:Exception){
                    e.printStackTrace()
                    null
                }
                if(jCont!=null){
                    val ordered = jCont.getAsJsonArray("ordered")
                    // An empty "ordered" array still closes the page, but with null params and
                    // null order type.
                    if(ordered.size()>0){
                        // For example, ordered [3,1,2] becomes IntArray {3,1,2}; each element must
                        // be numeric.
                        val aOrdered = ordered.map { it.asInt }.toIntArray()
                        val crc = jCont.get("CRC").asString
                        // Stores under lowercase keys, so the incoming "CRC" field is read back as
                        // "crc".
                        val params = Bundle().apply {
                            putIntArray("ordered",aOrdered)
                            putString("crc",crc)
                        }
                        jsCallback?.let {
                            it.w2cCloseWebViewWithParams(params,OrderType.SHORTS_EPISODES_ORDER)
                        }
                    } else {
                        jsCallback?.let {
                            it.w2cCloseWebViewWithParams(null,null)
                        }
                    }
                }
            }
            "open_short" -> {
                // If content is absent or not an object, the callback still fires with wid null
                // and episodes 0.
                val jCont = try {
                    jResult.getAsJsonObject("content")
                } catch (e: Exception){null}
                var wid:String? = null
                var episodes = 0
                if(jCont!=null){
                    wid = jCont.get("wid").asString
                    episodes = jCont.get("episodes").asInt
                }
                jsCallback?.let { it.w2cOpenShort(wid,episodes) }
            }
            "play_short" -> {
                // Only content is nested; list, item_index, item_eol, type and position sit at the
                // message's top level.
                val jCont = jResult.get("content")
                val jList = jResult.get("list")
                val jItemIndex = jResult.get("item_index")
                val jItemEol = jResult.get("item_eol")
                // item_index and item_eol are optional and pass through as null when missing.
                val iItemIndex = jItemIndex?.asInt
                val iItemEol = jItemEol?.asInt
                var aList: ArrayList<Item>? = null
                var type: String? = null
                var position: Int? = null
                // type and position are read only when a list is sent, and are then required.
                if(jList!=null){
                    // TypeToken keeps the generic element type; Gson builds an ArrayList of Item
                    // for a List target.
                    val tList = object : TypeToken<List<Item>>() {}.type
                    aList = Gson().fromJson(jList.toString(),tList)
                    type = jResult.get("type").asString
                    position = jResult.get("position").asInt
                }
                // The played item always comes from content, even when a list is also supplied.
                val item = Gson().fromJson(jCont.toString(), Item::class.java)
                jsCallback?.let { it.w2cPlayShort(item,type,position,aList,iItemIndex,iItemEol) }
            }
            "user_signin" -> {
                // username and password are required; mobilephone and token may be missing or JSON
                // null and then pass as null.
                val userName = jResult.get("username").asString
                val password = jResult.get("password").asString
                val mobilePhone = jResult.get("mobilephone")?.takeIf { !it.isJsonNull }?.asString
                val token = jResult.get("token")?.takeIf { !it.isJsonNull }?.asString
                jsCallback?.let { it.w2cUserSignIn(userName,password,mobilePhone, token) }
            }
            "open_player" -> {
                // Same content-to-class binding as open_url, here into WOpenPlayerInfo.
                val jCont = jResult.get("content")
                val wOpenPlayerInfo = Gson().fromJson(jCont.toString(), WOpenPlayerInfo::class.java)
                jsCallback?.let { it.w2cOpenPlayer(wOpenPlayerInfo) }
            }
            "close_player" -> {
                jsCallback?.let { it.w2cClosePlayer() }
            }
            "open_remote" -> {
                jsCallback?.let { it.w2cOpenRemote() }
            }
            "sync_play" -> {
                // The sync branches share one shape: the content subtree is bound to its payload
                // class and forwarded unchanged.
                val jCont = jResult.get("content")
                val wPlay = Gson().fromJson(jCont.toString(), WPlay::class.java)
                jsCallback?.let { it.w2cSyncPlay(wPlay) }
            }
            "sync_subseriesdetail" -> {
                val jCont = jResult.get("content")
                val wSubSeriesDetail = Gson().fromJson(jCont.toString(), WSubSeriesDetail::class.java)
                jsCallback?.let { it.w2cSyncSubSeriesDetail(wSubSeriesDetail) }
            }
            "sync_user" -> {
                val jCont = jResult.get("content")
                val wUser = Gson().fromJson(jCont.toString(), WUser::class.java)
                jsCallback?.let { it.w2cSyncUser(wUser) }
            }
            "scan_qr" -> {
                jsCallback?.let { it.w2cScanQr() }
            }
            "sync_schedule" -> {
                val jCont = jResult.get("content")
                val wSyncSchedule = Gson().fromJson(jCont.toString(), WSyncSchedule::class.java)
                jsCallback?.let { it.w2cSyncSchedule(wSyncSchedule) }
            }
            "sync_setting" -> {
                val jCont = jResult.get("content")
                val wSetting = Gson().fromJson(jCont.toString(), WSetting::class.java)
                jsCallback?.let { it.w2cSyncSetting(wSetting) }
            }
            "sync_contentdetail" -> {
                val jCont = jResult.get("content")
                val wContentDetail = Gson().fromJson(jCont.toString(), WContentDetail::class.java)
                jsCallback?.let { it.w2cSyncContentDetail(wContentDetail) }
            }
            "sync_allchannel" -> {
                val jCont = jResult.get("content")
                val wSyncAllChannel = Gson().fromJson(jCont.toString(), WSyncAllChannel::class.java)
                jsCallback?.let { it.w2cSyncAllChannel(wSyncAllChannel) }
            }
            "sync_config" -> {
                val jCont = jResult.get("content")
                val wConfig = Gson().fromJson(jCont.toString(), WConfig::class.java)
                jsCallback?.let { it.w2cSyncConfig(wConfig) }
            }
        }
    }

    interface JSCallback {
        fun w2cOrientationPortrait()
        fun w2cOpenUrl(wOpenUrl: WOpenUrl)
        fun w2cPrintLog(contentString:String)
        fun w2cCloseWebView()
        /**
         * Both arguments are null when the page sent an empty order; otherwise params carries
         * "ordered" and "crc" with SHORTS_EPISODES_ORDER.
         */
        fun w2cCloseWebViewWithParams(params: Bundle?, orderType: OrderType?)
        /**
         * Receives null and 0 when the message had no usable content.
         */
        fun w2cOpenShort(wid:String?,episodes: Int)
        /**
         * type, position and itemList are all non-null or all null together; itemIndex and itemEol
         * vary independently.
         */
        fun w2cPlayShort(item:Item,type:String?,position:Int?, itemList:ArrayList<Item>?, itemIndex:Int?, itemEol:Int?)
        /**
         * mobilePhone and token are null when the page omits them or sends JSON null.
         */
        fun w2cUserSignIn(userName:String, password:String, mobilePhone:String?, token:String?)
        fun w2cOpenPlayer(wOpenPlayerInfo: WOpenPlayerInfo)
        fun w2cClosePlayer()
        fun w2cOpenRemote()
        fun w2cSyncPlay(wPlay: WPlay)
        fun w2cSyncUser(wUser: WUser)
        fun w2cScanQr()
        fun w2cSyncSchedule(wSyncSchedule: WSyncSchedule)
        fun w2cSyncSetting(wSetting: WSetting)
        fun w2cSyncContentDetail(wContentDetail: WContentDetail)
        fun w2cSyncAllChannel(wSyncAllChannel: WSyncAllChannel)
        fun w2cSyncConfig(wConfig: WConfig)
        /**
         * Called for the "sync_subseriesdetail" action with its bound content.
         */
        fun w2cSyncSubSeriesDetail(series: WSubSeriesDetail)
    }
}
