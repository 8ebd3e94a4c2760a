/*
 * Parcelable author record holding large and thumbnail avatars, an optional nickname and
 * signature, and a string uid.
 */
package cn.drarito.video.shorts.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Author(
    val avatar_large: AvatarLarge,
    val avatar_thumb: AvatarThumb,
    val nickname: String?,
    val signature: String?,
    val uid: String
) : Parcelable
