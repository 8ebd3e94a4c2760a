/*
 * Holds one series' detail record as an immutable value in which every property is non-null, so
 * each one must be given when an instance is built.
 */
package cn.drarito.mobile.tv.web

/**
 * HasTrailer and the Is- flags are typed Int, except IsForcedWatermark, which is Boolean.
 * Equality, hashing and copy cover all twenty-eight properties.
 */
data class WSeriesDetail(
    val Actor: String,
    val AllSeriesCount: Int,
    val CategoryId: String,
    val ContentID: String,
    val ContentType: Int,
    val CopyrightEnd: String,
    val CopyrightStart: String,
    val Countries: String,
    val Desc: String,
    val Director: String,
    val HasTrailer: Int,
    val ImageURI: String,
    val IsEncryption: Int,
    val IsFingerprint: Int,
    val IsForcedWatermark: Boolean,
    val IsFree: Int,
    val IsParentalControl: Int,
    val Language: String,
    val Name: String,
    val Profiles: String,
    val Rating: Int,
    val ReleaseDate: String,
    val SeriesCount: Int,
    val SourceProviderName: String,
    val Tags: String,
    val TitlesTime: Int,
    val TrailerLength: Int,
    val TrailerTime: Int
)
