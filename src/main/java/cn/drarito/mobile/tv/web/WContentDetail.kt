package cn.drarito.mobile.tv.web

import json.JsonName

/**
 * JsonName binds the SeriesDetail and VideoDetail keys; either detail may be null.
 */
data class WContentDetail(
    val ChannelDetail: Any,
    val ResultCode: Int,
    val ResultDesc: String,
    @field:JsonName("SeriesDetail") val wSeriesDetail: WSeriesDetail?,
    val UserToken: String,
    @field:JsonName("VideoDetail") val wVideoDetail: WVideoDetail?
)
