/*
 * Parcelable wrapper for the URL list of a large avatar.
 */
package cn.drarito.video.shorts.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class AvatarLarge(
    val url_list: List<String>
) : Parcelable
