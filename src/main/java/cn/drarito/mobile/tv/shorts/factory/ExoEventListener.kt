/*
 * Forwards ExoPlayer callbacks for one ShortsExoPlayer to the app's optional listener fields, each
 * skipped while null, and times buffering stalls. Most callbacks only log. A state change goes
 * first to onPlayerEventListener, then to completion or the one-shot prepared signal gated by
 * preparing, then to the buffering clock. onPlayerStateChanged writes the buffering fields, and
 * callers read them through the reset and total methods.
 */
package cn.drarito.mobile.tv.shorts.factory

import cn.drarito.framework.base.util.Logger
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.text.SubtitleDecoderException
import com.google.android.exoplayer2.trackselection.TrackSelectionArray

/**
 * Exoplayer全局事件监听
 * **/
class ExoEventListener(private val shortsExoPlayer: ShortsExoPlayer) : Player.EventListener {
    override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) {
        Logger.debugOnly("ShortsExoPlayer", "onPlaybackParametersChanged")
    }

    /**
     * Subtitle decode failures are handled by clearing subtitle playback, so video keeps playing
     * and onErrorListener never sees them. Every other error reaches it with rendererIndex as what
     * and type as extra, each 0 when the error is null.
     */
    override fun onPlayerError(error: ExoPlaybackException?) {
        Logger.e(
            "ShortsExoPlayer",
            "onPlayerError：rendererIndex=${error?.rendererIndex},type=${error?.type}", error
        )
        if (error?.cause is SubtitleDecoderException) {
            Logger.e("ShortsExoPlayer", "SubtitleDecoderException: ${shortsExoPlayer.getDataSource()}")
            shortsExoPlayer.clearSubtitlePlay()//清除字幕播放
        } else {
            onErrorListener?.onError(
                shortsExoPlayer, error?.rendererIndex ?: 0,
                error?.type ?: 0
            )
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        Logger.debugOnly(
            "ShortsExoPlayer",
            "onPlayerStateChanged:playWhenReady=$playWhenReady,playbackState=$playbackState"
        )

        // Runs for every state, ENDED included, before the completion or prepared callbacks below.
        onPlayerEventListener?.onPlaybackStateChanged(playbackState)

        if (playbackState == Player.STATE_ENDED) {
            onCompleteListener?.onCompletion(shortsExoPlayer)
        } else {
            // Only the first ready state after prepare() counts as prepared.
            if (playbackState == Player.STATE_READY && preparing) {
                // Cleared before the callback so later READY states, such as after a rebuffer, do
                // not fire onPrepared again.
                preparing = false
                onPreparedListener?.onPrepared(shortsExoPlayer)
            }
            // Only stalls while the player wants to play are timed; buffering while paused is not
            // counted.
            if (playbackState == Player.STATE_BUFFERING && playWhenReady) {
                isBuffering = true;
                bufferingStartTimeMs = System.currentTimeMillis();
            } else if (playbackState == Player.STATE_READY && isBuffering) {
                // Example: a stall starting at t=10,000 ms and ending with READY at t=10,750 ms
                // adds 750 to the total.
                bufferedDurationMs += (System.currentTimeMillis() - bufferingStartTimeMs);
                bufferingStartTimeMs = 0
                isBuffering = false;
            }
        }
    }

    override fun onPositionDiscontinuity(reason: Int) {
        Logger.debugOnly("ShortsExoPlayer", "onPositionDiscontinuity reason=$reason")
        //针对本地视频循环播放回调，reason 0 为自动切换到下一段播放
        if (reason == 0 && shortsExoPlayer.exoPlayer.repeatMode == Player.REPEAT_MODE_ONE) {
            //播放器设置为单个循环时回调
            onCompleteInRepeatModeOneListener?.onCompleteInRepeatModeOne()
        }
    }

    override fun onSeekProcessed() {
        Logger.debugOnly("ShortsExoPlayer", "onSeekProcessed")
    }

    override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
        Logger.debugOnly("ShortsExoPlayer", "onShuffleModeEnabledChanged")
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        Logger.debugOnly("ShortsExoPlayer", "onLoadingChanged isLoading=$isLoading")
    }

    override fun onRepeatModeChanged(repeatMode: Int) {
        Logger.debugOnly("ShortsExoPlayer", "onRepeatModeChanged:repeatMode=$repeatMode")
    }

    override fun onTimelineChanged(timeline: Timeline?, manifest: Any?, reason: Int) {
        Logger.debugOnly(
            "ShortsExoPlayer",
            "onTimelineChanged:timeline=$timeline,manifest=$manifest,reason=$reason"
        )
    }

    override fun onTracksChanged(
        trackGroups: TrackGroupArray?,
        trackSelections: TrackSelectionArray?
    ) {
        Logger.debugOnly(
            "ShortsExoPlayer",
            "onTracksChanged:trackGroups=$trackGroups,trackSelections=$trackSelections"
        )
    }

    //====重要的播放事件监听，回调给上层处理日志====
    var onPreparedListener: OnPreparedListener? = null
    /**
     * Nothing in this class sets this to true; whoever starts preparation must, so that the next
     * READY fires onPrepared once.
     */
    var preparing = false
    var onCompleteListener: OnCompleteListener? = null
    var onErrorListener: OnErrorListener? = null

    /**
     * 播放器状态回调
     */
    var onPlayerEventListener: OnPlayerEventListener? = null

    /**本地视频循环播放回调**/
    var onCompleteInRepeatModeOneListener: OnCompleteInRepeatModeOneListener? = null

    private var isBuffering = false;
    /**
     * Stays 0 whenever no stall is being timed; getTotalBufferedDurationMs relies on that.
     */
    private var bufferingStartTimeMs: Long = 0
    private var bufferedDurationMs: Long = 0
    /**
     * Clears only the finished total; a stall being timed keeps its start and is still added when
     * READY arrives.
     */
    fun resetBufferedDurationMs() {
        bufferedDurationMs = 0
    }

    /**
     * While the total is 0, reports the ongoing stall so far (one begun 1,200 ms ago gives 1200)
     * or 0 if none. Once any stall has finished, returns only the finished total, without the
     * current stall.
     */
    fun getTotalBufferedDurationMs(): Long {
        if (bufferedDurationMs == 0L) {
            return if (bufferingStartTimeMs == 0L) 0 else System.currentTimeMillis() - bufferingStartTimeMs;
        }
        return bufferedDurationMs;
    }

}
