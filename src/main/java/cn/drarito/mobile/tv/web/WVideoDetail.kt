package cn.drarito.mobile.tv.web

/**
 * WBaseVideoInfo must stay open with a no-argument constructor. ParentId is typed Any, so readers
 * must check its runtime type.
 */
data class WVideoDetail(
    val Actor: String,
    val CopyrightEnd: String,
    val CopyrightStart: String,
    val Countries: String,
    val Director: String,
    val HasTrailer: Int,
    val ImageURI: String,
    val IsForcedWatermark: Boolean,
    val IsVR: Int,
    val Language: String,
    val Length: Int,
    val ParentId: Any,
    val ProgramOrderCode: Int,
    val ProgramOrderStatus: Int,
    val Rating: Int,
    val ReleaseDate: String,
    val SourceProviderName: String,
    val Tags: String,
    val TrailerLength: Int,
    val UnitPrice: String,
    val VideoType: Int,
    val VrProfiles: String
) : WBaseVideoInfo()
