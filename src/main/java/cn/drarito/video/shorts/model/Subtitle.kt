package cn.drarito.video.shorts.model

import android.os.Parcelable
import i6.c_2
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Subtitle(
    @field:c_2("Language") val language: String,
    @field:c_2("Url") val url: String
) : Parcelable
