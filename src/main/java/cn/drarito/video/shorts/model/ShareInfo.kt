/*
 * Parcelable share title and description, either of which may be null.
 */
package cn.drarito.video.shorts.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ShareInfo(
    val share_desc: String?,
    val share_title: String?
) : Parcelable
