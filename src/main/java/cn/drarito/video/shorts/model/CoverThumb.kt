/*
 * Parcelable wrapper for the URL list of a cover thumbnail.
 */
package cn.drarito.video.shorts.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CoverThumb(
    val url_list: List<String>
) : Parcelable
