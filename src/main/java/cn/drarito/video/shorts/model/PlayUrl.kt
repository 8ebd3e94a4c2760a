/*
 * Wraps a list of URL strings and is Parcelable through the generated @Parcelize implementation.
 */
package cn.drarito.video.shorts.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PlayUrl(val url_list: List<String>) : Parcelable
