/*
 * Declares the playback contract the app drives, independent of which engine implements it. It
 * groups listener registration, subtitle attachment, data source and surface binding, transport
 * controls and playback metrics. The @Throws annotations only tell Java callers about exceptions;
 * Kotlin callers are not forced to catch IllegalStateException or the crypto exceptions.
 */
package cn.drarito.mobile.tv.shorts.factory

import android.view.SurfaceHolder
import android.view.TextureView
import cn.drarito.mobile.tv.shorts.subtitle.SubtitleCallBack
import cn.drarito.video.shorts.model.Subtitle
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface IShortsPlayer {
    /**
     * The prepared, player-event and repeat-mode listener setters require non-null values; the
     * complete, error, first-frame and size setters accept null.
     */
    fun setOnPreparedListener(onPreparedListener: OnPreparedListener)
    fun setOnCompleteListener(listener: OnCompleteListener?)
    fun setOnErrorListener(listener: OnErrorListener?)
    fun setOnPlayerEventListener(onPlayerEventListener: OnPlayerEventListener)
    fun setOnCompleteInRepeatModeOneListener(onCompleteInRepeatModeOneListener: OnCompleteInRepeatModeOneListener)
    fun setOnRenderedFirstFrameListener(onRenderedFirstFrameListener: OnRenderedFirstFrameListener?)
    fun setOnVideoSizeChangedListener(onVideoSizeChangedListener: OnVideoSizeChangedListener?)
    /**
     * Removal takes the listener instance itself, so callers must keep the one they registered.
     */
    fun removeOnPlayerEventListener(onPlayerEventListener: OnPlayerEventListener)
    /**
     * 加载三方字幕
     * **/
    fun addSubtitleCallBack(
        subtitleCallBack: SubtitleCallBack,
        language: String,
        thirdSubtitles: List<Subtitle>?,
        subtitlesVer: String?,
        isThirdShort: Boolean
    )

    /**
     * 移除字幕观察
     * **/
    fun removeSubtitleCallBack()

    /**
     * 拿到数据源地址
     */
    fun getDataSource(): String?

    /**
     * 设置数据源
     * @param path
     * 可在线地址也可本地地址
     */
    fun setDataSource(path: String?)

    /**
     * 设置是否循环
     * **/
    fun setLooping(looping: Boolean)

    /**
     * 准备播放
     * **/
    @Throws(IllegalStateException::class)
    fun prepare()

    /**
     * 释放播放器
     * **/
    fun release()

    /**
     * 重置
     * **/
    fun reset()

    /**
     * 显示
     * @param sh
     */
    @Deprecated(
        message = "SurfaceView在低版本的ExoPlayer中，切换到后台再次回到前台会出现黑屏，用TextureView替代，高版本ExoPlayer应该解决了此问题",
        replaceWith = ReplaceWith("setDisplay(tv: TextureView?)", "cn.drarito.mobile.tv.shorts.factory.IShortsPlayer")
    )
    fun setDisplay(sh: SurfaceHolder?)

    /**
     * Preferred surface binding; the SurfaceHolder overload above is deprecated in its favour.
     */
    fun setDisplay(tv: TextureView?)

    /**
     * 清理视频Surface
     */
    fun clearVideoSurface()

    /**
     * 开始、继续播放
     * **/
    @Throws(IllegalStateException::class)
    fun start()

    /**
     * 暂停播放
     * **/
    @Throws(IllegalStateException::class)
    fun pause()

    /**
     * 停止播放
     * **/
    @Throws(IllegalStateException::class)
    fun stop()

    /**
     * 设置加密视频数据源
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Overload for encrypted sources. The declared key, algorithm and padding exceptions show that
     * implementations may build a cipher from keys, which can fail on a bad key or parameters.
     */
    fun setDataSource(path: String?, keys: String, fileSize: Long)

    fun isPlaying(): Boolean

    fun getCurrentPosition(): Long
    @Throws(IllegalStateException::class)
    fun seekTo(msec: Long)

    fun getDuration(): Long
    fun getTotalBytesTransferred(): Long
    /**
     * Milliseconds spent stalled, as tracked for the current playback.
     */
    fun getTotalBufferedDurationMs(): Long
    fun getSpeed(): Long
}
