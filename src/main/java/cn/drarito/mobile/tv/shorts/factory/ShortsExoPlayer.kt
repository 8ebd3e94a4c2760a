/*
 * Wraps an ExoPlayer 2 SimpleExoPlayer behind IShortsPlayer to play short clips, plain or
 * AES-encrypted, with optional side-loaded SubRip subtitles. Callers first set a source with one
 * of the setDataSource overloads, may register a subtitle callback, and then call prepare and
 * start. prepare reads the state those calls left behind to choose a data source factory and to
 * decide whether to merge in a subtitle track. The encrypted overload starts a local
 * ShortsNanoHttpDServer on the first port that binds, and prepare points an
 * Aes128DataSourceFactory at that port. Player state events go through ExoEventListener, while
 * video size, first frame and subtitle cues arrive here and are relayed to the registered
 * listeners.
 */
package cn.drarito.mobile.tv.shorts.factory

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.TextureView

import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.shorts.proxy.ShortsNanoHttpDServer
import cn.drarito.mobile.tv.shorts.subtitle.SubtitleCallBack
import cn.drarito.video.shorts.model.Subtitle

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.decoder.DecoderCounters
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.text.TextOutput
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.BandwidthMeter
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.MimeTypes
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoRendererEventListener

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import encrypt.Aes128DataSourceFactory
import crypto.KeyIvParser

/**
 * One instance owns one SimpleExoPlayer for its whole life, and ExoPlayer cannot be used again
 * after release, so a released instance needs replacing rather than re-preparing.
 */
class ShortsExoPlayer(
        val context: Context
) :
        IShortsPlayer,
        VideoRendererEventListener, TextOutput {

    /**
     * Source last given to setDataSource. prepare does nothing while it is null, and its scheme
     * and its last underscore decide the data source and the own-subtitle URL.
     */
    private var url: String? = null
    /**
     * Kept so that stop can detach exactly this view from the player.
     */
    private var textureView: TextureView? = null
    private var subtitleCallBack: SubtitleCallBack? = null
    /**
     * Searched by language only when isThirdShort is true and ignored otherwise.
     */
    private var thirdSubtitles: List<Subtitle>? = null
    /**
     * Appended after the language code when own subtitle URLs are built; null adds nothing.
     */
    private var subtitlesVer: String? = null
    private var isThirdShort: Boolean = false
    /**
     * Set only by addSubtitleCallBack and read only by prepare while subtitleCallBack is non-null,
     * so the two are always assigned together before use.
     */
    private lateinit var language: String

    /**
     * Sum of the bytes reported by the bandwidth meter of HTTP sources; stop clears it.
     */
    private var totalBytesTransferred: Long = 0L
    /**
     * Last bitrate estimate in kbit/s, for example 2500000 bit/s gives 2500.
     */
    private var kbpsSpeed: Long = 0L
    private var onRenderedFirstFrameListener: OnRenderedFirstFrameListener? = null
    private var onVideoSizeChangedListener: OnVideoSizeChangedListener? = null

    private val _loadControl: LoadControl
    val exoPlayer: SimpleExoPlayer
    private val exoEventListener: ExoEventListener
    // 加密
    private var enableEncrypt: Boolean = false
    /**
     * Element 0 and element 1 from KeyIvParser, passed to the proxy as UTF-8 bytes.
     */
    private var encryptKey: String? = null
    private var encryptIV: String? = null
    /**
     * Replaced each time startShortsProxy runs, and stopped by stop and release.
     */
    private var shortsNanoHttpDServer: ShortsNanoHttpDServer? = null
    /**
     * Length of the encrypted file, given to both the proxy and the AES data source factory.
     */
    private var fileSize: Long = 0L
    /**
     * Kept from the last encrypted prepare so that getTotalBytesTransferred and getSpeed can read
     * its counters.
     */
    private var aes128DataSourceFactory: Aes128DataSourceFactory? = null
    
    /**
     * Builds the player once with adaptive track selection and default buffering, then registers
     * ExoEventListener for state events and this object for video renderer events. The meter here
     * drives track selection only, not the byte counters.
     */
    init {
        val bandwidthMeter = DefaultBandwidthMeter()
        val renderersFactory = DefaultRenderersFactory(context)
        val trackSelectionFactory = AdaptiveTrackSelection.Factory(bandwidthMeter)
        val trackSelector = DefaultTrackSelector(trackSelectionFactory)
        _loadControl = DefaultLoadControl()
        exoPlayer = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, _loadControl)
        exoEventListener = ExoEventListener(this)
        exoPlayer.addListener(exoEventListener)
        exoPlayer.addVideoDebugListener(this)
    }


    override fun setOnVideoSizeChangedListener(onVideoSizeChangedListener: OnVideoSizeChangedListener?) {
        this.onVideoSizeChangedListener = onVideoSizeChangedListener
    }

    override fun getDataSource(): String? {
        return url
    }

    override fun getDuration(): Long {
        return exoPlayer.duration
    }

    override fun getCurrentPosition(): Long {
        return exoPlayer.currentPosition
    }

    /**
     * Plain source. It clears the encrypt flag so that prepare picks a plain factory, and it
     * zeroes the buffered-duration total. Nothing loads until prepare.
     */
    override fun setDataSource(path: String?) {
        enableEncrypt = false
        url = path
        exoEventListener.resetBufferedDurationMs()
        Logger.d(TAG, "setDataSource url=$url")
    }

    /**
     * A null holder passes a null surface, which detaches video output.
     */
    override fun setDisplay(sh: SurfaceHolder?) {
        exoPlayer.setVideoSurface(sh?.surface)
    }

    override fun setDisplay(tv: TextureView?) {
        this.textureView = tv
        exoPlayer.setVideoTextureView(tv)
    }

    /**
     * Builds a single-sample SubRip track in the given language with an unset duration. Any
     * exception is logged and gives null, so prepare then plays the main media alone.
     */
    private fun createSubtitleSource(dataSourceFactory: DataSource.Factory, url: String, language: String): SingleSampleMediaSource? {
        var mediaSource: SingleSampleMediaSource? = null
        try {
            Logger.debugOnly(TAG, "Create SubtitleMediaSource")
            val uri: Uri = Uri.parse(url)
            val textFormat: Format = Format.createTextSampleFormat(null, MimeTypes.APPLICATION_SUBRIP, Format.NO_VALUE, language)
            mediaSource = SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(uri, textFormat, C.TIME_UNSET)
        } catch (e: Exception) {
            Logger.e(TAG, "createSubtitleSource exception: " + e.message)
        }
        return mediaSource
    }

    @Throws(
            InvalidAlgorithmParameterException::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            BadPaddingException::class,
            IllegalBlockSizeException::class,
            NoSuchPaddingException::class
    )
    /**
     * Encrypted source. It splits keys into a key and an IV, then restarts the local proxy with
     * them and fileSize. This must happen before prepare, because prepare reads the proxy's
     * listening port.
     */
    override fun setDataSource(path: String?, keys: String, fileSize: Long) {
        enableEncrypt = true
        url = path
        exoEventListener.resetBufferedDurationMs()
        val eKeyArray = KeyIvParser.parse(keys)
        encryptKey = eKeyArray[0]
        encryptIV = eKeyArray[1]
        this.fileSize = fileSize
        startShortsProxy(encryptKey?.toByteArray(StandardCharsets.UTF_8), encryptIV?.toByteArray(StandardCharsets.UTF_8), this.fileSize)
        Logger.d(TAG, "setDataSource url=$url")
        Logger.d(TAG, "setDataSource encryptKey and encryptIV set")
    }

    /**
     * Builds a media source from url and prepares the player. Without a subtitle callback the clip
     * is prepared alone; with one, a subtitle track is resolved and merged in. Playback still
     * waits for start.
     */
    override fun prepare() {
        Logger.debugOnly(TAG, "prepareAsync")
        url?.let {
            // The meter reports through a handler on the main looper, so the counters below change
            // on that thread.
            val mainHandler = Handler(Looper.getMainLooper())
            val bandwidthMeterListener = BandwidthMeter.EventListener { elapsedMs, bytes, bitrate ->
                Logger.debugOnly(TAG, "elapsedMs=$elapsedMs,bytes=${bytes},bitrate=${bitrate}")
                totalBytesTransferred += bytes
                kbpsSpeed = bitrate / 1000
            }
            val bandwidthMeter = DefaultBandwidthMeter(mainHandler, bandwidthMeterListener)
             val dataSourceFactory: DataSource.Factory = when {
                it.startsWith("content://") -> DefaultDataSourceFactory(context, "itv_shorts_player")
                enableEncrypt -> {
                    // Relies on the proxy started by the encrypted setDataSource, because its port
                    // is read here.
                    val factory = Aes128DataSourceFactory(shortsNanoHttpDServer!!.listeningPort,fileSize)
                    aes128DataSourceFactory = factory
                    factory
                }
                else -> DefaultHttpDataSourceFactory(Util.getUserAgent(context, "itv_shorts_player"), bandwidthMeter, 30000, 30000, false)
            }


            val mediaSource = ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url))
            exoEventListener.preparing = true
            if (subtitleCallBack == null) {
                exoPlayer.prepare(mediaSource)
            } else {
                var subtitleUrl: String? = null
                if (isThirdShort) {
                    thirdSubtitles?.let {
                        // The first subtitle whose language matches wins. With no match, or no
                        // list at all, no subtitle track is added.
                        val thirdSubtitle = thirdSubtitles!!.find { subtitle: Subtitle -> subtitle.language == language }
                        subtitleUrl = thirdSubtitle?.url
                        Logger.debugOnly(TAG, "subtitle thirdSubtitleUrl=$subtitleUrl")
                    } ?: let {
                        subtitleUrl = null
                        Logger.debugOnly(TAG, "subtitle thirdSubtitleUrl= null")
                    }
                } else {
                    // Own subtitles keep the URL up to its last "_". For example
                    // ".../clip_720.mp4" with "en" and version "v2" gives ".../clip_env2.srt". A
                    // URL without "_" plays without subtitles.
                    val underscoreIndex = it.lastIndexOf("_")
                    if (underscoreIndex >= 0) {
                    val urlPrefix = it.subSequence(0, underscoreIndex)
                    // Languages other than en, zh and th fall back to the th suffix.
                    subtitleUrl = when (language) {
                        LANGUAGE_EN -> "${urlPrefix}${"_${LANGUAGE_EN}"}"
                        LANGUAGE_ZH -> "${urlPrefix}${"_${LANGUAGE_ZH}"}"
                        LANGUAGE_TH -> "${urlPrefix}${"_${LANGUAGE_TH}"}"
                        else -> "${urlPrefix}${"_${LANGUAGE_TH}"}"
                    }
                    subtitlesVer?.let {
                        subtitleUrl += subtitlesVer
                    }
                    subtitleUrl += ".$SUBTITLE_SUFFIX"
                    }
                    Logger.debugOnly(TAG, "subtitle ownSubtitleUrl=$subtitleUrl")
                }
                // Registers this object for cues before preparing; stop removes it again.
                exoPlayer.addTextOutput(this)
                // Subtitles always go over plain HTTP with the same meter, so their bytes also
                // count toward totalBytesTransferred.
                val factory: DataSource.Factory = DefaultHttpDataSourceFactory(Util.getUserAgent(context, "itv_shorts_player"), bandwidthMeter, 30000, 30000, false)
                val subtitles = subtitleUrl?.let { subtitleLink ->
                    createSubtitleSource(factory, subtitleLink, language)
                }
                // Falls back to a MergingMediaSource holding only the main source when no subtitle
                // track could be built.
                val mergeMediaSource = subtitles?.let {
                    MergingMediaSource(mediaSource, it)
                } ?: let {
                    MergingMediaSource(mediaSource)
                }
                exoPlayer.prepare(mergeMediaSource)
            }
        }
    }

    /**
     * Drops the subtitle callback, prepares the current url again without a subtitle track and
     * resumes playing.
     */
    fun clearSubtitlePlay() {
        Logger.d(TAG, "clearSubtitlePlay")
        subtitleCallBack = null
        prepare()
        start()
    }

    override fun start() {
        Logger.d(TAG, "start")
        exoPlayer.playWhenReady = true
    }

    override fun pause() {
        Logger.d(TAG, "pause")
        exoPlayer.playWhenReady = false
    }

    override fun setLooping(looping: Boolean) {
        if (looping) {
            Logger.d(TAG, "setLooping = true, REPEAT_MODE_ONE")
            exoPlayer.repeatMode = Player.REPEAT_MODE_ONE
        } else {
            Logger.d(TAG, "setLooping = false, REPEAT_MODE_OFF")
            exoPlayer.repeatMode = Player.REPEAT_MODE_OFF
        }
    }

    override fun seekTo(msec: Long) {
        Logger.d(TAG, "seekTo msec=$msec")
        exoPlayer.seekTo(msec)
    }

    /**
     * Stops and resets the player only. Unlike stop, it leaves the proxy, counters, text output
     * and texture view as they are.
     */
    override fun reset() {
        Logger.d(TAG,"reset")
        exoPlayer.stop(true)
    }

    /**
     * Calls ShortsPlayerFactory.release first, detaches both listeners before releasing the
     * player, and stops the proxy last.
     */
    override fun release() {
        Logger.d(TAG,"release")
        ShortsPlayerFactory.release()
        exoPlayer.removeListener(exoEventListener)
        exoPlayer.removeVideoDebugListener(this)
        exoPlayer.release()
        shortsNanoHttpDServer?.stop()
    }

    override fun setOnCompleteListener(listener: OnCompleteListener?) {
        exoEventListener.onCompleteListener = listener
    }

    override fun setOnCompleteInRepeatModeOneListener(onCompleteInRepeatModeOneListener: OnCompleteInRepeatModeOneListener) {
        exoEventListener.onCompleteInRepeatModeOneListener = onCompleteInRepeatModeOneListener
    }

    override fun setOnPlayerEventListener(onPlayerEventListener: OnPlayerEventListener) {
        exoEventListener.onPlayerEventListener = onPlayerEventListener
    }

    override fun setOnPreparedListener(onPreparedListener: OnPreparedListener) {
        exoEventListener.onPreparedListener = onPreparedListener
    }

    /**
     * Clears whichever listener is set, whatever argument is passed.
     */
    override fun removeOnPlayerEventListener(onPlayerEventListener: OnPlayerEventListener) {
        exoEventListener.onPlayerEventListener = null
    }

    override fun setOnRenderedFirstFrameListener(onRenderedFirstFrameListener: OnRenderedFirstFrameListener?) {
        this.onRenderedFirstFrameListener = onRenderedFirstFrameListener
    }

    /**
     * Idle or ended counts as not playing. Otherwise the play-when-ready flag decides, so
     * buffering with play requested reports true.
     */
    override fun isPlaying(): Boolean {
        exoPlayer.playbackState.let {
            return if (it == Player.STATE_IDLE || it == Player.STATE_ENDED) false else exoPlayer.playWhenReady
        }
    }

    override fun setOnErrorListener(listener: OnErrorListener?) {
        exoEventListener.onErrorListener = listener
    }

    override fun clearVideoSurface() {
        Logger.d(TAG, "clearVideoSurface")
        exoPlayer.clearVideoSurface()
    }

    /**
     * Tears down the current clip: it drops the subtitle callback and text output, detaches the
     * stored TextureView, zeroes the counters, stops the proxy and resets the player. The player
     * then takes a new setDataSource and prepare.
     */
    override fun stop() {
        Logger.d(TAG, "stop")
        removeSubtitleCallBack()
        exoPlayer.clearVideoTextureView(textureView)
        exoPlayer.removeTextOutput(this)
        resetStatisticalData()
        shortsNanoHttpDServer?.stop()
        exoPlayer.stop(true)
    }

    override fun addSubtitleCallBack(subtitleCallBack: SubtitleCallBack, language: String, thirdSubtitles:List<Subtitle>?, subtitlesVer: String?, isThirdShort: Boolean) {
        this.subtitleCallBack = subtitleCallBack
        this.language = language
        this.thirdSubtitles = thirdSubtitles
        this.subtitlesVer = subtitlesVer
        this.isThirdShort = isThirdShort
    }

    override fun removeSubtitleCallBack() {
        subtitleCallBack = null
    }

    private fun resetStatisticalData() {
        kbpsSpeed = 0
        totalBytesTransferred = 0
    }

    override fun onVideoEnabled(counters: DecoderCounters?) {
        Logger.debugOnly(TAG, "onVideoEnabled")
    }

    override fun onVideoDecoderInitialized(decoderName: String?, initializedTimestampMs: Long, initializationDurationMs: Long) {
        Logger.debugOnly(TAG, "onVideoDecoderInitialized")
    }

    override fun onVideoInputFormatChanged(format: Format?) {
        Logger.debugOnly(TAG, "onVideoInputFormatChanged")
    }

    override fun onDroppedFrames(count: Int, elapsedMs: Long) {
        Logger.debugOnly(TAG, "onDroppedFrames")
    }

    /**
     * Passes the values on unchanged to the listener from setOnVideoSizeChangedListener.
     */
    override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
        Logger.d(TAG, "onVideoSizeChanged:width=${width},height=${height},unappliedRotationDegrees=${unappliedRotationDegrees},pixelWidthHeightRatio=${pixelWidthHeightRatio}")
        onVideoSizeChangedListener?.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio)
    }

    override fun onRenderedFirstFrame(surface: Surface?) {
        Logger.d(TAG, "onRenderedFirstFrame")
        onRenderedFirstFrameListener?.onRenderedFirstFrame(surface)
    }

    override fun onVideoDisabled(counters: DecoderCounters?) {
        Logger.debugOnly(TAG, "onVideoDisabled")
    }

    override fun getTotalBufferedDurationMs(): Long {
        return exoEventListener.getTotalBufferedDurationMs()
    }

    /**
     * Passes each cue's text to the callback in list order. An empty or null list sends a single
     * null instead.
     */
    override fun onCues(cues: MutableList<Cue>?) {
        subtitleCallBack?.let { handler ->
            if (cues != null && cues.size > 0) {
                for (cue in cues) {
                    Logger.debugOnly(SUB_TAG, "cue=${cue.text},position=${cue.position}")
                    handler.handleSubtitle(cue.text)
                }
            } else {
                Logger.debugOnly(SUB_TAG, "cue= null")
                handler.handleSubtitle(null)
            }
        }
    }

    /**
     * Encrypted sources report the AES factory's count, or 0 before one exists. Plain sources
     * report the meter total.
     */
    override fun getTotalBytesTransferred(): Long {
       return  if (enableEncrypt){
           aes128DataSourceFactory?.totalBytes() ?: 0L
       }else{
           totalBytesTransferred
       }
    }

    /**
     * Uses the same split as getTotalBytesTransferred; the plain value is in kbit/s.
     */
    override fun getSpeed(): Long {
        return if (enableEncrypt){
            aes128DataSourceFactory?.speed() ?: 0L
        }else{
            kbpsSpeed
        }
    }

    /**
     * Tries ports 51000 through 52999 in turn and stops any previous proxy before each attempt. An
     * IOException moves on to the next port. Returns the port that started, or -1 once all 2000
     * have failed.
     */
    private fun startShortsProxy(encryptKey: ByteArray?, encryptIV: ByteArray?, fileSize: Long): Int {
        var port = 51000
        while (port < 53000) {
            shortsNanoHttpDServer?.let {
                it.stop()
                shortsNanoHttpDServer = null
                Logger.d("ShortsNanoHttpDServer", "stop last ShortsNanoHttpDServer")
            }
            try {
                shortsNanoHttpDServer = ShortsNanoHttpDServer(port, encryptKey!!, encryptIV!!, fileSize)
                shortsNanoHttpDServer!!.start()
                Logger.d("ShortsNanoHttpDServer", "ShortsNanoHttpDServer start success in port: $port")
                return port
            } catch (e: IOException) {
                Logger.d("ShortsNanoHttpDServer", "ShortsNanoHttpDServer failed in port: $port")
                port++
            }
        }
        return -1
    }


    companion object{
        const val TAG = "ShortsExoPlayer"
        const val LANGUAGE_EN = "en"
        const val LANGUAGE_ZH = "zh"
        const val LANGUAGE_TH = "th"
        const val SUB_TAG = "Subtitle"
        /**
         * File extension added after the version in own subtitle URLs.
         */
        const val SUBTITLE_SUFFIX = "srt"
    }

}
