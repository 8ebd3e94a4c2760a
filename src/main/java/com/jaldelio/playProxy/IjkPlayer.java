/*
 * Adapts an IjkMediaPlayer to the ProxyMediaPlayer base class. The constructor creates the wrapped
 * player and registers this object as its prepared, info, error, completion and video-size
 * listener, so those callbacks reach the base class's perform* methods. Playback calls such as
 * start, pause, seekTo, setSurface and setVolume go straight to the wrapped player, and several
 * others are deliberately empty. setDataSourceInternal picks the quality level, lets the base
 * class build the final path with initDataSource, applies decoder options and only then sets the
 * path on the player.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Locale;

import error.ProxyException;
import app.playback.AbiType;
import app.playback.QualityLevel;
import app.proxy.Logger2;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkPlayer extends ProxyMediaPlayer implements IMediaPlayer.OnInfoListener,IMediaPlayer.OnPreparedListener,IMediaPlayer.OnErrorListener,IMediaPlayer.OnCompletionListener,IMediaPlayer.OnVideoSizeChangedListener {

    /**
     * Wrapped player, created in the constructor; releasePlayer releases it but does not clear the
     * field.
     */
    public IjkMediaPlayer mediaPlayer;

    /**
     * Cached from onVideoSizeChanged and stays 0 until the first size event arrives.
     */
    public int videoWidth = 0;
    public int videoHeight = 0;

    public IjkPlayer(Context context, boolean bProxy) throws Exception {
        this(context, AbiType.automatic, bProxy);
    }

    public IjkPlayer(Context context) throws Exception {
        this(context, AbiType.automatic, false);
    }


    /**
     * All five listeners are registered before the constructor returns, so no event from the
     * wrapped player is missed once a data source is set.
     */
    public IjkPlayer(Context context, AbiType abiType, boolean bProxy) throws Exception {
        super(context, abiType, bProxy);
        mediaPlayer = new IjkMediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
    }

    @Override
    public void releasePlayer() {
        Logger2.logDebug("m3u8", "ijkplayerv2 releasing");
        // The wrapped player is released before the base class cleans up its own state.
        mediaPlayer.release();
        super.releaseBase();
        Logger2.logDebug("m3u8", "ijkplayerv2 released");
    }


    @Override
    public void resetPlayer() {
        Logger2.logDebug("m3u8", "ijkplayerv2 resetting");
        mediaPlayer.reset();
        Logger2.logDebug("m3u8", "ijkplayerv2 reset");
    }

    @Override
    public void stopPlayer() {
        Logger2.logDebug("m3u8", "ijkplayerv2 stopping");
        mediaPlayer.stop();
        Logger2.logDebug("m3u8", "ijkplayerv2 stopped");
    }

    /**
     * Raw player position in milliseconds, without the positionOffset that getCurrentPosition
     * adds.
     */
    @Override
    public int getSafePosition() {
        if (mediaPlayer != null) {
            return (int) mediaPlayer.getCurrentPosition();
        }

        return 0;
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            // Adds the inherited positionOffset; for example, a raw position of 5000 ms with an
            // offset of 30000 ms reports 35000 ms.
            return (int) mediaPlayer.getCurrentPosition() + positionOffset;
        }

        return 0;
    }


    @Override
    public int getDuration() {
        if (mediaPlayer != null) {
            return (int) mediaPlayer.getDuration();
        }

        return 0;
    }

    @Override
    public int getVideoHeight() {
        return this.videoHeight;
    }

    @Override
    public int getVideoWidth() {
        return this.videoWidth;
    }

    @Override
    public boolean isLooping() {
        return mediaPlayer.isLooping();
    }

    @Override
    public boolean isPlaying() {
        if (mediaPlayer != null) {
            return mediaPlayer.isPlaying();
        }

        return false;
    }


    @Override
    public void seekAtStart(long position) {
        Logger2.logDebug("m3u8", String.format(Locale.US, "set ijkplayerv2 seek-at-start:%d", position));
        // A player option, so it has to be set before prepareAsync for the start position to
        // apply.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "seek-at-start", position);
    }

    @Override
    public void setVFrameAtBuffering(int num) {
        Logger2.logDebug("m3u8", String.format(Locale.US, "set ijkplayerv2 vframe-at-buffering:%d", num));
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "vframe-at-buffering", num);
    }

    public final void configureDecoder() {
        // Asks ijkplayer to decode every video format through the platform MediaCodec.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);

        // Tells the FFmpeg demuxer to drop packets it flags as corrupt instead of passing them to
        // the decoder.
        mediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "+discardcorrupt");
    }

    @Override
    public void setDataSourceInternal(String sourceUrl, final QualityLevel proxyType, boolean bProxy, boolean bSlow, int segmentDuration, String urlPrefix)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException, ProxyException {
        QualityLevel type = proxyType;
        if(sourceUrl.toLowerCase().startsWith("rtsp") || sourceUrl.toLowerCase().startsWith("rtp") || sourceUrl.toLowerCase().endsWith(".ts"))
        {
            Logger2.logDebug("m3u8", String.format(Locale.US, "proxyType %d -> %d",proxyType.getCode(), QualityLevel.Unavailable.getCode()));
            type = QualityLevel.Unavailable;

        }

        // This is a static flag, so every player that reads PlayerConfig sees the last call's
        // value.
        PlayerConfig.proxyEnabled = bProxy;
        Logger2.logDebug("m3u8", String.format(Locale.US, "set ijkv2 data source, %s, %d, %b, %b, %d, %s", sourceUrl, type.getCode(), bProxy, bSlow, segmentDuration, urlPrefix));
        // initDataSource returns the path the player should open, which may differ from sourceUrl
        // when the proxy is used.
        String path = initDataSource(sourceUrl, type, bProxy, bSlow, segmentDuration, urlPrefix);
        // Decoder options go in before setDataSource and prepareAsync so the player picks them up.
        configureDecoder();

        setDataSource(path);
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void prepare() {
    }


    @Override
    public void prepareAsync() {
        mediaPlayer.prepareAsync();
    }


    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // The flag is set before the call, so it stays true even if the wrapped setDataSource
        // throws.
        dataSourceSet = true;
        mediaPlayer.setDataSource(path);
    }


    @Override
    public void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    @Override
    public void setAudioStreamType(int stream) {
    }


    @Override
    public void setDisplay(SurfaceHolder sh) {
        mediaPlayer.setDisplay(sh);
    }

    @Override
    public void setLooping(boolean looping) {
        mediaPlayer.setLooping(looping);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {

    }

    @Override
    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    @Override
    public void setVideoScalingMode(int mode) {
    }


    @Override
    public void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    @Override
    public void setWakeMode(Context context, int mode) {
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }



    @Override
    public void onCompletion(IMediaPlayer mp) {
        super.performCompletion(IjkPlayer.this);
    }

    @Override
    public boolean onError(IMediaPlayer mp, int what, int extra) {
        super.performError(IjkPlayer.this, what, extra);

        // Returning false reports the error to the wrapped player as not handled.
        return false;
    }

    @Override
    public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        super.performInfo(IjkPlayer.this, what, extra);

        // Info events are reported as not handled after being forwarded.
        return false;
    }

    @Override
    public void onPrepared(IMediaPlayer mp) {
        super.performPrepared(IjkPlayer.this);
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sar_num, int sar_den) {
        // Only width and height are kept; the sample aspect ratio numerator and denominator are
        // ignored.
        this.videoWidth = width;
        this.videoHeight = height;

        Logger2.logDebug("m3u8", String.format(Locale.US, "onVideoSizeChanged: %d*%d", width, height));
    }
}
