package cn.drarito.mobile.tv.web

import i6.c_2

/**
 * Every property is non-null, so each value, including the nested login response, must be
 * supplied.
 */
data class WConfig(
    @c_2("LoginResp") val wLoginResp: WLoginResp,
    val ResultCode: Int,
    val ResultDesc: String,
    val UserToken: String
)
