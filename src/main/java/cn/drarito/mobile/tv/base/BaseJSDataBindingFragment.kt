package cn.drarito.mobile.tv.base

import android.os.Bundle
import androidx.databinding.ViewDataBinding
import cn.drarito.mobile.tv.shorts.enums.OrderType
import cn.drarito.mobile.tv.shorts.web.ShortsJsInterface
import cn.drarito.mobile.tv.viewmodel.base.BaseModel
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
 * Gives empty bodies for every JSCallback method, so a subclass overrides only the web calls it
 * handles and adds nothing else.
 */
abstract class BaseJSDataBindingFragment<DB : ViewDataBinding, VM : BaseModel> :
    BaseDataBindingFragment<DB, VM>(), ShortsJsInterface.JSCallback {

    override fun w2cPrintLog(contentString: String) {

    }

    override fun w2cSyncContentDetail(wContentDetail: WContentDetail) {
        // do nothing By default
    }

    override fun w2cSyncSetting(wSetting: WSetting) {
        // do nothing By default
    }

    override fun w2cSyncSchedule(wSyncSchedule: WSyncSchedule) {
        // do nothing By default
    }

    override fun w2cSyncConfig(wConfig: WConfig) {
        // do nothing By default
    }

    override fun w2cSyncUser(wUser: WUser) {
        // do nothing By default
    }

    override fun w2cSyncAllChannel(wSyncAllChannel: WSyncAllChannel) {
        // do nothing By default
    }

    override fun w2cSyncSubSeriesDetail(series: WSubSeriesDetail) {
        // do nothing By default
    }

    override fun w2cOpenPlayer(wOpenPlayerInfo: WOpenPlayerInfo) {
        // do nothing By default
    }

    override fun w2cSyncPlay(wPlay: WPlay) {
        // do nothing By default
    }

    override fun w2cOpenUrl(wOpenUrl: WOpenUrl) {
        // do nothing By default
    }

    override fun w2cOrientationPortrait() {
        // do nothing By default
    }

    /**
     * Only item is non-null. Overrides must cope with a null type, position, list, index or eol.
     */
    override fun w2cPlayShort(
        item: Item,
        type: String?,
        position: Int?,
        itemList: ArrayList<Item>?,
        itemIndex: Int?,
        itemEol: Int?,
    ) {
        // do nothing By default
    }

    override fun w2cOpenShort(wid: String?, episodes: Int) {
        // do nothing By default
    }

    /**
     * userName and password are non-null here; mobilePhone and token may be null.
     */
    override fun w2cUserSignIn(
        userName: String,
        password: String,
        mobilePhone: String?,
        token: String?,
    ) {
        // do nothing By default
    }

    override fun w2cScanQr() {
        // do nothing By default
    }

    override fun w2cCloseWebView() {

    }

    /**
     * params and orderType may both be null.
     */
    override fun w2cCloseWebViewWithParams(params: Bundle?, orderType: OrderType?) {

    }

    override fun w2cClosePlayer() {

    }

    override fun w2cOpenRemote() {

    }
}
