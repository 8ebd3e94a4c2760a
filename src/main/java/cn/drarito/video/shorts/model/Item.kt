/*
 * Holds one video entry with its author, media, share data, counters and series details, and can
 * be passed between Android components as a Parcelable.
 */
package cn.drarito.video.shorts.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * Parcel code is generated from the constructor properties. The nested Author, ShareInfo,
 * Statistics and Video types must also be parcelable. ppv and ordered are the only var fields, so
 * only they can change after creation.
 */
@Parcelize
data class Item(
        val _code: String,
        val author: Author,
        val author_id: Long,
        val desc: String?,
        val duration: Long,
        val share_info: ShareInfo,
        val share_url: String?,
        val statistics: Statistics,
        val video: Video,
        val wow_id: Long,
        val wow_type: Int,
        val tpp: Int,
        val digg: Int,
        val favorite: Int,
        val series: String?,
        var ppv: Int,
        var ordered: Int,
        val episodes: Int,
        val series_episodes: Int,
        val series_over: Int,
        val series_title: String?
) : Parcelable {

}
