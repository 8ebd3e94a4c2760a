/*
 * Builds players behind IShortsPlayer and remembers the newest one in a process-wide field. The
 * public entry always builds the ExoPlayer-backed type. release() only drops that remembered
 * reference; the player's own release() must still be called.
 */
package cn.drarito.mobile.tv.shorts.factory

import android.content.Context
import cn.drarito.mobile.tv.shorts.enums.ShortsPlayerType
import java.lang.ref.Reference
import java.lang.ref.WeakReference
import unnamed.ShortsMedia3Player

/**
 * 播放器工厂类
 * **/
object ShortsPlayerFactory {
    private var shortsPlayer: IShortsPlayer? = null

    /**
     * Returns null only if the weak reference yields no context. Each call builds a new player and
     * never reuses an earlier one.
     */
    fun createShortsPlayer(context: Context): IShortsPlayer? {
        val contextRef: Reference<Context> = WeakReference(context)
        return if (contextRef.get() != null) {
            createShortsPlayer(
                contextRef.get()!!,
                ShortsPlayerType.ExoPlayer
            )
        } else {
            null
        }
    }

    /**
     * Every branch replaces the remembered player, so release() forgets only the newest.
     */
    private fun createShortsPlayer(context: Context, playerType: ShortsPlayerType): IShortsPlayer {
        return when (playerType) {
            ShortsPlayerType.ExoPlayer -> {
                val player = ShortsExoPlayer(context)
                shortsPlayer = player
                player
            }
            ShortsPlayerType.Media3ExoPlayer -> {
                val player = ShortsMedia3Player(context)
                shortsPlayer = player
                player
            }
        }
    }

    fun release() {
        shortsPlayer = null
    }
}
