/*
 * Holds one playback result as immutable values, with no logic of its own.
 */
package cn.drarito.mobile.tv.web

/**
 * Only OutsiteURI and SpareDomain may be null; every other field must be given.
 */
data class WPlay(
    val Aspect: String,
    val ClientIp: String,
    val CopyrightEnd: String,
    val EndTimestamp: Int,
    val HlsPlayDrm: Int,
    val MainDomain: String,
    val MultPlayDrm: Int,
    val OutsiteURI: String?,
    val Path: String,
    val PlayTimeOut: String,
    val ResultCode: Int,
    val ResultDesc: String,
    val SpareDomain: String?,
    val StartTimestamp: Int,
    val UserToken: String,
)
