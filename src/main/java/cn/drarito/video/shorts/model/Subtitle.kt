/*
 * Parcelable subtitle language and URL, which Gson reads from the JSON keys Language and Url.
 */
package cn.drarito.video.shorts.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Subtitle(
    @field:SerializedName("Language") val language: String,
    @field:SerializedName("Url") val url: String
) : Parcelable
