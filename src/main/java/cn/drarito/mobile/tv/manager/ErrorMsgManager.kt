/*
 * Builds a user-facing error text for a VideoException. A code is picked first: 101651 when
 * NetworkUtils reports no internet, and the exception's displayCode otherwise. A non-empty
 * localized message from Globalization for that code wins and is returned unchanged. Otherwise a
 * string resource is chosen by code, connectivity and errorCode, and the code is appended in
 * parentheses after an HTML line break.
 */
package cn.drarito.mobile.tv.manager

import android.content.Context
import app.device.NetworkUtils
import cn.drarito.framework.vedio.api.v3.request.Globalization
import cn.drarito.framework.vedio.exception.VideoException
import cn.drarito.mobile.tv.R
import util.StringUtils

object ErrorMsgManager {
    fun getErrorMsg(e: VideoException, context: Context): String {
        val errorCode = e.errorCode
        val code: Int = if (!NetworkUtils.hasInternet(context)) {
            101651
        } else {
            e.displayCode
        }
        val localizedMsg = Globalization.getInstance().obtaionCode(context, code.toString())
        if (!StringUtils.isEmpty(localizedMsg)) return localizedMsg
        val errMsg = when (code) {
            101651 -> {
                context.getString(R.string.error_101651)
            }
            else -> {
                if (!NetworkUtils.isWifiConnected(context) && !NetworkUtils.isMobileConnected(
                        context
                    )
                ) {
                    context.getString(R.string.net_connect_error)
                } else {
                    when (errorCode) {
                        651 -> {
                            // Example: with a network, errorCode 651 and displayCode 200888 give
                            // the error_connect_server text followed by "<br/>(200888)"; every
                            // other combination here falls to error_519999.
                            if (code == 200000 || code == 200888) {
                                context.getString(R.string.error_connect_server)
                            } else {
                                context.getString(R.string.error_519999)
                            }
                        }
                        653 -> {
                            context.getString(R.string.error_519999)
                        }
                        else -> {
                            context.getString(R.string.error_519999)
                        }
                    }
                }
            }
        }
        return "$errMsg<br/>($code)"
    }
}
