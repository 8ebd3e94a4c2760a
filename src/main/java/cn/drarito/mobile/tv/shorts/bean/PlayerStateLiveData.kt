/*
 * Turns player playback-state callbacks into a LiveData of ShortsPlayerState. The listener is
 * attached only while observers are active and detached once none remain. Each callback maps the
 * state code to an enum value and publishes it only when it differs from the current value and is
 * not IDLE.
 */
package cn.drarito.mobile.tv.shorts.bean

import androidx.lifecycle.LiveData

import cn.drarito.mobile.tv.shorts.enums.ShortsPlayerState
import cn.drarito.mobile.tv.shorts.factory.IShortsPlayer
import cn.drarito.mobile.tv.shorts.factory.OnPlayerEventListener

import com.google.android.exoplayer2.Player

class PlayerStateLiveData(private val shortsPlayer: IShortsPlayer) :
    LiveData<ShortsPlayerState>() {

    override fun onActive() {
        super.onActive()
        shortsPlayer.setOnPlayerEventListener(playerEventListener)
    }

    override fun onInactive() {
        super.onInactive()
        shortsPlayer.removeOnPlayerEventListener(playerEventListener)
    }

    private val playerEventListener = object : OnPlayerEventListener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // 1 = idle, 2 = buffering, 3 = ready, 4 = ended
            val playerState = when (playbackState) {
                // READY splits on isPlaying, so a paused player reports PAUSED.
                Player.STATE_READY -> {
                    if (shortsPlayer.isPlaying()) {
                        ShortsPlayerState.PLAYING
                    } else {
                        ShortsPlayerState.PAUSED
                    }
                }
                // Buffering counts as PLAYING, so observers see no separate loading state.
                Player.STATE_BUFFERING -> {
                    ShortsPlayerState.PLAYING
                }
                Player.STATE_IDLE -> {
                    ShortsPlayerState.IDLE
                }
                else -> {
                    // ENDED maps to ENDED; any unknown code becomes IDLE and is dropped below.
                    if (playbackState == Player.STATE_ENDED) {
                        ShortsPlayerState.ENDED
                    } else {
                        ShortsPlayerState.IDLE
                    }
                }
            }
            // For example, PLAYING followed by an idle callback leaves value at PLAYING.
            if ((value != playerState) && (playerState != ShortsPlayerState.IDLE)) {
                value = playerState
            }
        }
    }
}
