/*
 * Receives every raw ExoPlayer playback state as it changes.
 */
package cn.drarito.mobile.tv.shorts.factory

interface OnPlayerEventListener {
    fun onPlaybackStateChanged(playbackState: Int)

}
