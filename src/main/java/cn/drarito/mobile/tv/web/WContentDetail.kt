package cn.drarito.mobile.tv.web

import com.google.gson.annotations.SerializedName

/**
 * SerializedName binds the SeriesDetail and VideoDetail keys; either detail may be null.
 */
data class WContentDetail(
    val ChannelDetail: Any,
    val ResultCode: Int,
    val ResultDesc: String,
    @field:SerializedName("SeriesDetail") val wSeriesDetail: WSeriesDetail?,
    val UserToken: String,
    @field:SerializedName("VideoDetail") val wVideoDetail: WVideoDetail?
)
