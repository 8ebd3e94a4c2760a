/*
 * Bundles channel and video lists with counts, result status, switch URI and user token.
 */
package cn.drarito.mobile.tv.web

/**
 * PlaybackList is typed Any, so readers must cast it before use.
 */
data class WSyncAllChannel(
    val ChannelList: List<WChannel>,
    val CurrentCount: Int,
    val PlaybackList: Any,
    val ResultCode: Int,
    val ResultDesc: String,
    val SwitchURI: String,
    val TotalCount: Int,
    val UserToken: String,
    val VideoList: List<WVideoDetail>
)
