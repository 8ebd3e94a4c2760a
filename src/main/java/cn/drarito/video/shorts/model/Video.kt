/*
 * Parcelable video record with cover images, size, duration, playback URLs and subtitles kept as a
 * raw JSON string that getSubtitlesList decodes on each call; Parcelize builds the parcel code
 * from the constructor properties.
 */
package cn.drarito.video.shorts.model

import android.os.Parcelable

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.parcel.Parcelize

@Parcelize
data class Video(
    val cover: Cover,
    val cover_thumb: CoverThumb,
    val duration: Int,
    val filesize: Long,
    val height: Int,
    val play_url: PlayUrl,
    val play_urls: List<PlayUrlEncryption>?,
    val subtitles: String?,  // JSON list of subtitles, parsed by getSubtitlesList()
    val subtitles_mbp: Int,
    val subtitles_ver: String?,
    val width: Int
) : Parcelable {
    fun getSubtitlesList(): List<Subtitle>? {
        return subtitles?.let {
            try {
                // The anonymous TypeToken keeps the List<Subtitle> element type, which erasure
                // would otherwise lose.
                Gson().fromJson<List<Subtitle>>(it, object : TypeToken<List<Subtitle>>() {}.type)
            } catch (e: Exception) {
                e.printStackTrace()
                // Malformed JSON gives null, the same result as absent subtitles.
                null
            }
        }
    }
}
