/*
 * Mutable playback snapshot of play-when-ready, window index and position, editable in place.
 */
package cn.drarito.mobile.tv.shorts.bean

data class PlaybackInfo(
    var playWhenReady: Boolean,
    var windowIndex: Int,
    var position: Long
)
