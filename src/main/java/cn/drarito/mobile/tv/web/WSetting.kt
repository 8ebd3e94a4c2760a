/*
 * Holds one immutable settings record: credentials, user token, operator id, resource version,
 * several domain strings and a nat value.
 */
package cn.drarito.mobile.tv.web

/**
 * Only shortvideoapi and mobilephone may be null; every other field must be supplied.
 */
data class WSetting(
    val language: String,
    val usertoken: String,
    val password: String,
    val username: String,
    val operatorid: Int,
    val resourceversion: String,
    val epgdomain: String,
    val bilogdomain: String,
    val admdomain: String,
    val updatedomain: String,
    val parentalcontrol: String,
    val shortvideoapi: String?,
    val mobilephone: String?,
    val nat: Int
)
