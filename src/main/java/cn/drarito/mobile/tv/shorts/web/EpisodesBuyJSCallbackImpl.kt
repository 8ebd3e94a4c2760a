/*
 * Adapts web-page callbacks to an EpisodesBuyPopup: only closing with params and opening a URL
 * reach the popup, and every other callback returns without doing anything, so those page requests
 * have no effect here.
 */
package cn.drarito.mobile.tv.shorts.web

import android.os.Bundle

import cn.drarito.mobile.tv.shorts.enums.OrderType
import cn.drarito.mobile.tv.shorts.episode.EpisodesBuyPopup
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

import java.util.ArrayList

/**
 * Holds the popup it forwards to; one instance serves one popup.
 */
class EpisodesBuyJSCallbackImpl(
    private val episodesBuyPopup: EpisodesBuyPopup,
) : ShortsJsInterface.JSCallback {

    /**
     * A close request without params does not reach the popup.
     */
    override fun w2cCloseWebView() {

    }

    /**
     * Passes params and orderType on unchanged, including nulls, so the popup decides what a
     * missing value means.
     */
    override fun w2cCloseWebViewWithParams(params: Bundle?, orderType: OrderType?) {
        episodesBuyPopup.w2cCloseWebViewWithParams(params, orderType)
    }

    override fun w2cSyncUser(wUser: WUser) {

    }

    override fun w2cSyncSetting(wSetting: WSetting) {

    }

    override fun w2cSyncSubSeriesDetail(series: WSubSeriesDetail) {

    }

    override fun w2cSyncContentDetail(wContentDetail: WContentDetail) {

    }

    override fun w2cSyncConfig(wConfig: WConfig) {

    }

    override fun w2cSyncPlay(wPlay: WPlay) {

    }

    override fun w2cSyncSchedule(wSyncSchedule: WSyncSchedule) {

    }

    override fun w2cSyncAllChannel(wSyncAllChannel: WSyncAllChannel) {

    }

    override fun w2cScanQr() {

    }

    override fun w2cOpenPlayer(wOpenPlayerInfo: WOpenPlayerInfo) {

    }

    override fun w2cClosePlayer() {

    }

    /**
     * The URL request goes to the popup unchanged.
     */
    override fun w2cOpenUrl(wOpenUrl: WOpenUrl) {
        episodesBuyPopup.openUrl(wOpenUrl)
    }

    override fun w2cOpenRemote() {

    }

    override fun w2cOrientationPortrait() {

    }

    /**
     * Sign-in credentials and token are received but not stored or forwarded.
     */
    override fun w2cUserSignIn(
        userName: String,
        password: String,
        mobilePhone: String?,
        token: String?
    ) {

    }

    override fun w2cPrintLog(contentString: String) {

    }

    override fun w2cOpenShort(wid: String?, episodes: Int) {

    }

    /**
     * Play requests, including the item list and index, are dropped, and GlobalShortsData is not
     * touched here.
     */
    override fun w2cPlayShort(
        item: Item,
        type: String?,
        position: Int?,
        itemList: ArrayList<Item>?,
        itemIndex: Int?,
        itemEol: Int?
    ) {

    }
}
