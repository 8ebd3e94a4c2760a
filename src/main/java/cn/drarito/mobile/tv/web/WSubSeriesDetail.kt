/*
 * Groups the sub-series video details for one content id with counts, result code and user token.
 */
package cn.drarito.mobile.tv.web

data class WSubSeriesDetail(
    val ContentId: String,
    val CurrentCount: Int,
    val ResultCode: Int,
    val ResultDesc: String,
    val SubSeriesDetails: List<WVideoDetail>,
    val TotalCount: Int,
    val UserToken: String
)
