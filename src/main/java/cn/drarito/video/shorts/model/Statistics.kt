/*
 * Parcelable counters; every field except play_count is var and can change in place.
 */
package cn.drarito.video.shorts.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Statistics(
    var digg_count: Int,
    val play_count: Int,
    var share_count: Int,
    var favorite_count: Int,
    var fans_count: Int
) : Parcelable
