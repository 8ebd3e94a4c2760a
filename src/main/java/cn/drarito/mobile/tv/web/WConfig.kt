/*
 * Config response carrying result code, description, user token and the login response read from
 * JSON key LoginResp.
 */
package cn.drarito.mobile.tv.web

import com.google.gson.annotations.SerializedName

data class WConfig(
    @SerializedName("LoginResp") val wLoginResp: WLoginResp,
    val ResultCode: Int,
    val ResultDesc: String,
    val UserToken: String
)
