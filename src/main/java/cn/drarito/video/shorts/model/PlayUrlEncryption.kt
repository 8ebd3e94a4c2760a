/*
 * Parcelable record of a play URL with its raw size, kbps and nullable keys.
 */
package cn.drarito.video.shorts.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PlayUrlEncryption(
    val raw_size: Int,
    val kbps: Int,
    val keys: String?,
    val url: String?
) : Parcelable
