/*
 * Request callback that reads the network area type from a completed NtNetAreaRetrofitRequest.
 * When that type differs from the value in AppConfig, it stores the new value and pushes it to the
 * web page through the activity.
 */
package cn.drarito.mobile.tv.base

import cn.drarito.framework.base.util.Logger
import cn.drarito.framework.vedio.api.v3.request.IRequest
import cn.drarito.framework.vedio.api.v3.request.epg.NtNetAreaRetrofitRequest
import cn.drarito.mobile.tv.net.ConnectType

import config.AppConfig

class NetAreaCallback(private val connectType: ConnectType?, val activity: BaseWebActivity) :
    IRequest.RequestCallback {
    override fun success(request: IRequest?) {
        val netAreaRequest = request as? NtNetAreaRetrofitRequest
        // Any other request type, or a null request, is treated as area type 0.
        val netAreaType = netAreaRequest?.netAreaType ?: 0
        Logger.d(
            "BaseWebActivity",
            "net available,net=$connectType,nat=$netAreaType,VideoFramework.NAT=${AppConfig.netAreaType}"
        )
        if (AppConfig.netAreaType != netAreaType) {
            AppConfig.netAreaType = netAreaType
            Logger.d("BaseWebActivity", "net nat changed sendNat2Web")
            activity.sendNat2Web(netAreaType)
        }
    }

    override fun failure(request: IRequest?, e: Throwable?) {
    }

}
