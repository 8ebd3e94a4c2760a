/*
 * Wraps one ExoPlayer behind the IShortsPlayer interface so that short videos can be played from a
 * plain or an encrypted HTTP source. A caller picks a source with one of the setDataSource
 * overloads. The caller then calls prepare(), which builds a progressive media source over the
 * chosen data source factory, and then calls start(). The ExoPlayer events arrive through the
 * Player.Listener overrides, which this object registers on itself. Those overrides pass errors,
 * video size, state changes, completion and the first ready state to the app listeners stored in
 * the fields.
 */
package unnamed

import android.content.Context
import android.view.SurfaceHolder
import android.view.TextureView

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.ProgressiveMediaSource

import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.shorts.factory.IShortsPlayer
import cn.drarito.mobile.tv.shorts.factory.OnCompleteInRepeatModeOneListener
import cn.drarito.mobile.tv.shorts.factory.OnCompleteListener
import cn.drarito.mobile.tv.shorts.factory.OnErrorListener
import cn.drarito.mobile.tv.shorts.factory.OnPlayerEventListener
import cn.drarito.mobile.tv.shorts.factory.OnPreparedListener
import cn.drarito.mobile.tv.shorts.factory.OnRenderedFirstFrameListener
import cn.drarito.mobile.tv.shorts.factory.OnVideoSizeChangedListener
import cn.drarito.mobile.tv.shorts.media3.HttpEncryptedDataSourceFactory
import cn.drarito.mobile.tv.shorts.subtitle.SubtitleCallBack
import cn.drarito.video.shorts.model.Subtitle

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import crypto.KeyIvParser

/**
 * 短视频Media3播放器
 */
class ShortsMedia3Player(val context: Context) : IShortsPlayer, Player.Listener {

    companion object {
        /**
         * Log tag used for the debug lines of the encrypted setDataSource.
         */
        const val TAG = "ShortsMedia3Player"
    }

    /**
     * Holds the last path given to either setDataSource overload and is returned by getDataSource.
     * prepare() needs it to be set, because its url!! throws if no path was given.
     */
    private var url: String? = null
    /**
     * Built once per instance and never reassigned, so every call in this class works on this one
     * player.
     */
    private var player: ExoPlayer = ExoPlayer.Builder(context).build()

    //是否启用加密
    private var enableEncrypt: Boolean = false
    /**
     * encryptKey, encryptIV and fileSize are read by prepare() only while enableEncrypt is true.
     * Otherwise they keep the values from the last encrypted call.
     */
    private var encryptKey: String? = null
    private var encryptIV: String? = null
    private var fileSize: Long = 0

    /**
     * Each listener slot holds at most one callback. A later setter replaces the earlier callback,
     * and setting null stops the callback.
     */
    private var onCompleteListener: OnCompleteListener? = null
    private var onErrorListener: OnErrorListener? = null
    private var onPreparedListener: OnPreparedListener? = null
    private var onVideoSizeChangedListener: OnVideoSizeChangedListener? = null
    private var onRenderedFirstFrameListener: OnRenderedFirstFrameListener? = null
    private var onPlayerEventListener: OnPlayerEventListener? = null
    /**
     * True from prepare() until the next STATE_READY, so onPrepared fires once per prepare and not
     * on later ready states after a seek or rebuffering.
     */
    private var preparing = false

    init {
        // Registers this object so that its Player.Listener overrides, including
        // onRenderedFirstFrame, receive the ExoPlayer events.
        player.addListener(this)
    }

    override fun addSubtitleCallBack(
        subtitleCallBack: SubtitleCallBack,
        language: String,
        thirdSubtitles: List<Subtitle>?,
        subtitlesVer: String?,
        isThirdShort: Boolean
    ) {

    }

    override fun clearVideoSurface() {
        player.clearVideoSurface()
    }

    override fun getCurrentPosition(): Long {
        return player.currentPosition
    }

    override fun getDataSource(): String? {
        return url
    }

    override fun getDuration(): Long {
        return player.duration
    }

    override fun getSpeed(): Long {
        return 0
    }

    override fun getTotalBufferedDurationMs(): Long {
        return 0
    }

    override fun getTotalBytesTransferred(): Long {
        return 0
    }

    override fun isPlaying(): Boolean {
        return player.isPlaying
    }

    override fun onRenderedFirstFrame() {
        // The app listener always receives null as its argument.
        onRenderedFirstFrameListener?.onRenderedFirstFrame(null)
    }

    override fun pause() {
        player.pause()
    }

    override fun release() {
        player.release()
    }

    override fun removeOnPlayerEventListener(onPlayerEventListener: OnPlayerEventListener) {
        this.onPlayerEventListener = null
    }

    override fun removeSubtitleCallBack() {
    }

    override fun reset() {
    }

    override fun seekTo(msec: Long) {
        player.seekTo(msec)
    }

    override fun setDataSource(path: String?) {
        // The key, IV and size fields are not cleared here, but prepare() ignores them while the
        // flag is false.
        enableEncrypt = false
        url = path
    }

    override fun setDisplay(tv: TextureView?) {
        player.setVideoTextureView(tv)
    }

    override fun setDisplay(sh: SurfaceHolder?) {
        player.setVideoSurfaceHolder(sh)
    }

    override fun setLooping(looping: Boolean) {
        // With repeat-all on the single source, playback restarts at the end instead of reaching
        // STATE_ENDED, so onCompletion does not fire while looping.
        player.repeatMode = if (looping) Player.REPEAT_MODE_ALL else Player.REPEAT_MODE_OFF
    }

    override fun setOnCompleteInRepeatModeOneListener(onCompleteInRepeatModeOneListener: OnCompleteInRepeatModeOneListener) {

    }

    override fun setOnCompleteListener(listener: OnCompleteListener?) {
        onCompleteListener = listener
    }

    override fun setOnErrorListener(listener: OnErrorListener?) {
        onErrorListener = listener
    }

    override fun setOnPlayerEventListener(onPlayerEventListener: OnPlayerEventListener) {
        this.onPlayerEventListener = onPlayerEventListener
    }

    override fun setOnPreparedListener(onPreparedListener: OnPreparedListener) {
        this.onPreparedListener = onPreparedListener
    }

    override fun setOnRenderedFirstFrameListener(onRenderedFirstFrameListener: OnRenderedFirstFrameListener?) {
        this.onRenderedFirstFrameListener = onRenderedFirstFrameListener
    }

    override fun setOnVideoSizeChangedListener(onVideoSizeChangedListener: OnVideoSizeChangedListener?) {
        this.onVideoSizeChangedListener = onVideoSizeChangedListener
    }

    override fun start() {
        player.play()
        player.playWhenReady = true
    }

    override fun stop() {
        player.stop()
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    override fun setDataSource(path: String?, keys: String, fileSize: Long) {
        // Only this overload sets the flag, and the one-argument setDataSource clears it,
        // so prepare() takes the plain path after that call.
        enableEncrypt = true
        url = path
        // keys 解析为 [key, iv]
        val parts = KeyIvParser.parse(keys)
        // The parsed result must have at least two entries: index 0 becomes the key and index 1
        // the IV. Indexing a shorter result throws before fileSize is stored.
        this.encryptKey = parts[0]
        this.encryptIV = parts[1]
        this.fileSize = fileSize
        Logger.debugOnly(
            TAG, "ShortsMedia3Player setDataSource url=$url"
        )
        Logger.debugOnly(
            TAG,
            "ShortsMedia3Player setDataSource fileSize=$fileSize"
        )
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Width, height, the rotation that the renderer has not applied and the pixel aspect ratio
        // are passed straight through.
        onVideoSizeChangedListener?.onVideoSizeChanged(videoSize.width, videoSize.height, videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio)
    }

    override fun onPlayerError(error: PlaybackException) {
        Logger.e(ShortsMedia3Player::class.java.simpleName, "error=$error")
        // The renderer index and error type come from ExoPlaybackException. Any other
        // PlaybackException reports 0 for both.
        onErrorListener?.onError(this, (error as? ExoPlaybackException)?.rendererIndex ?: 0, (error as? ExoPlaybackException)?.type ?: 0)
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // The raw Media3 state constant reaches the event listener on every change, before the
        // completion or prepared callbacks below.
        onPlayerEventListener?.onPlaybackStateChanged(playbackState)
        if (playbackState == Player.STATE_ENDED) {
            onCompleteListener?.onCompletion(this)
        } else if (playbackState == Player.STATE_READY && preparing) {
            // Only the first ready state after prepare() counts as prepared.
            preparing = false
            onPreparedListener?.onPrepared(this)
        }
    }

    //准备播放
    override fun prepare() {

        // Both branches wrap their factory in a progressive source, so only the data source
        // factory differs. The key and IV strings are passed as their UTF-8 bytes, and a null
        // field passes a null array.
        val mediaSource = if (enableEncrypt) {
            val factory = HttpEncryptedDataSourceFactory(
                encryptKey?.toByteArray(Charsets.UTF_8),
                encryptIV?.toByteArray(Charsets.UTF_8),
                fileSize
            )
            ProgressiveMediaSource.Factory(factory)
                .createMediaSource(MediaItem.fromUri(url!!))
        } else {
            val factory = DefaultHttpDataSource.Factory()
            ProgressiveMediaSource.Factory(factory)
                .createMediaSource(MediaItem.fromUri(url!!))
        }

        // Setting the source replaces whatever the player held before, so each prepare() plays
        // only the current url.
        player.setMediaSource(mediaSource)
        // Set before player.prepare(), so that any STATE_READY reported from this point is matched
        // to this call.
        preparing = true
        player.prepare()
    }
}
