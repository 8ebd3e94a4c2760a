/*
 * Adapts an ExoPlayer SimpleExoPlayer to the ProxyMediaPlayer interface. The constructor builds
 * the player with an adaptive track selector and a shared DefaultLoadControl, and registers this
 * object as its player and video listener. setDataSourceInternal resolves the playback address
 * through initDataSource, then prepareAsync chooses an HLS or extractor media source, sets buffer
 * bounds from PlayerConfig and prepares it; multicast and UDP sources also start a poll timer.
 * ExoPlayer callbacks are turned into MediaPlayer-style buffering, completion, error and prepared
 * notifications through the base perform methods. The static TimestampAdjuster fields are reset on
 * every new source and on every seek.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import error.ProxyException;
import app.playback.AbiType;
import app.playback.QualityLevel;
import app.proxy.Logger2;
import util.StringUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Proxy media player backed by ExoPlayer.
 */
public class ExoPlayerWrapper extends ProxyMediaPlayer
        implements Player.EventListener, VideoRendererEventListener {
    /**
     * The same instance is handed to ExoPlayerFactory in the constructor, so the setBufferParams
     * calls in prepareAsync act on the running player.
     */
    public LoadControl loadControl;
    public SimpleExoPlayer player;
    public MediaSource mediaSource;
    /**
     * Zero until onVideoSizeChanged reports a size.
     */
    public int videoWidth = 0;
    public int videoHeight = 0;
    public boolean looping = false;
    public VideoListener videoListener;
    public String url = "";
    /**
     * Counts entries into STATE_READY; reset to 0 when a new source is set and on every seek.
     */
    public int bufferCount = 0;
    public Context context;

    public boolean isLooping()
    {
        return looping;
    }

    @Override
    public void releasePlayer()
    {
        Logger2.logDebug("m3u8", "exoplayer releasing");
        stopTimer();
        player.release();
        super.releaseBase();
        Logger2.logDebug("m3u8", "exoplayer released");
    }

    @Override
    public void resetPlayer()
    {
        Logger2.logDebug("m3u8", "exoplayer resetting");
        stopTimer();
        player.stop();
        Logger2.logDebug("m3u8", "exoplayer reset");
    }

    @Override
    public void stopPlayer()
    {
        Logger2.logDebug("m3u8", "exoplayer stopping");
        stopTimer();
        setVideoListener(null);
        player.stop();
        Logger2.logDebug("m3u8", "exoplayer stopped");
    }

    @Override
    public void seekAtStart(long pos) {
        Logger2.logDebug("m3u8", "exoplayer does not support seekAtStart");
    }

    public ExoPlayerWrapper(Context context) throws Exception
    {
        this(context, AbiType.automatic, false);
    }

    public ExoPlayerWrapper(Context context, boolean useProxy) throws Exception
    {
        this(context, AbiType.automatic, useProxy);
    }

    @Override
    public void setDataSourceInternal(
              String path
            , QualityLevel proxyType
            , boolean useProxy
            , boolean useLocalAddress
            , int maximumSegmentsInRam
            , String ipForCheck)
            throws IOException
            , IllegalArgumentException
            , SecurityException
            , IllegalStateException
            , ProxyException
    {
        QualityLevel type = proxyType;

        if (path.toLowerCase().startsWith("rtsp") || path.toLowerCase().startsWith("rtp"))
        {
            int oldType = type.getCode();
            Logger2.logDebug("m3u8", String.format(Locale.US, "proxyType %d -> %d", oldType, QualityLevel.Unavailable.getCode()));
            type = QualityLevel.Unavailable;
        }

        // PlayerConfig.proxyEnabled is static, so the most recently configured player decides it
        // for all readers.
        PlayerConfig.proxyEnabled = useProxy;
        // prepareAsync builds the media source from url, but picks HLS or extractor from the base
        // dataSource field.
        url = initDataSource(path, type, useProxy, useLocalAddress, maximumSegmentsInRam, ipForCheck);
        dataSourceSet = true;
        // Long.MIN_VALUE clears the previous timestamp state, so adjustment starts fresh for the
        // new source.
        TimestampAdjuster.adjustTsTimestampPrevResult = Long.MIN_VALUE;
        TimestampAdjuster.adjustTsTimestampPrevPts = Long.MIN_VALUE;
        bufferCount = 0;
    }

    @Override
    public void setVFrameAtBuffering(int vFrameAtBuffering) {
        Logger2.logDebug("m3u8", "exoplayer does not support vFrameAtBuffering");
    }

    @Override
    public int getSafePosition()
    {
        // Returns the raw ExoPlayer position without the positionOffset that getCurrentPosition
        // adds.
        if (player != null) {
            return (int)player.getCurrentPosition();
        }
        return 0;
    }

    /**
     * The timer is started only when prepareAsync has flagged the source as live UDP or multicast.
     */
    public final void prepareSource(MediaSource mediaSource)
    {
        player.prepare(mediaSource);
        if (liveUdp) {
            startTimer();
        }
    }

    /**
     * The delay and period are in milliseconds: the first tick comes after 1 s and then once per
     * second.
     */
    public TimerTask timerTask = null;
    public Timer pollTimer = null;
    public boolean timerIdle = true;
    public long timerDelay = 1000;
    public long timerPeriod = 1000;
    /**
     * 1048576 bytes is 1 MiB.
     */
    public long bufferSizeBytes = 1048576L;
    public final void startTimer()
    {
        // Cancelling any previous timer first keeps at most one timer scheduled.
        stopTimer();

        // Marks the timer as busy while a tick runs, so stopTimer can wait for it
        timerTask = new TimerTask() {
            @Override
            public void run() {
                timerIdle = false;
                timerIdle = true;
            }
        };
        // A daemon Timer thread does not keep the process alive.
        pollTimer = new Timer(true);
        pollTimer.schedule(timerTask, timerDelay, timerPeriod);
    }

    /**
     * Cancels and purges the task and timer, then waits briefly for a running tick to set
     * timerIdle back to true.
     */
    public final void stopTimer()
    {
        if (timerTask != null)
        {
            timerTask.cancel();
            timerTask = null;
        }

        if (pollTimer != null)
        {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }

        Logger2.logDebug("m3u8", "stop exo timer start");
        // The loop breaks when cnt reaches 20, after 20 sleeps of 10 ms, so the wait lasts at most
        // about 200 ms; an interrupt is printed and the wait goes on.
        int cnt = 0;
        while (!timerIdle)
        {
            if (cnt++ >= 20) {
                break;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Logger2.logDebug("m3u8", "stop exo timer end");
    }

    @Override
    public int getCurrentPosition() {
        // Adds the base positionOffset, e.g. an offset of 5000 and a player position of 1200 gives
        // 6200.
        if (player != null) {
            int pos = (int)player.getCurrentPosition();
            return positionOffset + pos;
        }
        return 0;
    }

    @Override
    public int getDuration() {
        if (player != null) {
            long duration = player.getDuration();
            // ExoPlayer reports C.TIME_UNSET while the duration is unknown, which is mapped to 0.
            if (duration == C.TIME_UNSET) {
                return 0;
            }
            return (int) duration;
        }
        return 0;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public boolean isPlaying() {
        if (player != null) {
            // Reflects playWhenReady, so this is also true while the player is buffering.
            return player.getPlayWhenReady();
        }
        return false;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public void pause() {
        player.setPlayWhenReady(false);
    }

    /**
     * Intentionally empty; all preparation happens in prepareAsync.
     */
    @Override
    public void prepare() {
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    @Override
    public void prepareAsync() {
        // The media source kind is chosen from the extension of dataSource: ".m3u8" in any case
        // means HLS.
        if (StringUtils.getExtension(dataSource).equalsIgnoreCase(".m3u8")) {
            liveUdp = false;
            // Negative values (PlayerFactory sets -1) are replaced by defaults: 700 and 2000 for
            // HLS.
            if (PlayerConfig.bufferStart < 0) {
                PlayerConfig.bufferStart = 700;
            }
            if (PlayerConfig.bufferEnd < 0) {
                PlayerConfig.bufferEnd = 2000;
            }
            loadControl.setBufferParams(PlayerConfig.bufferStart, PlayerConfig.bufferEnd);
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            // The HTTP factory shares the bandwidth meter with the wrapping
            // DefaultDataSourceFactory, so both count the same transfers.
            DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "itv_player"),
                    bandwidthMeter);
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, bandwidthMeter, httpDataSourceFactory);
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url), null, null);
        } else {
            // multicast and udp streams are live and need the timer
            if (dataSource.toLowerCase().startsWith("multi") || dataSource.toLowerCase().startsWith("udp")) {
                liveUdp = true;
            }
            // Non-HLS defaults are 700 and 1000, a smaller upper bound than for HLS.
            if (PlayerConfig.bufferStart < 0) {
                PlayerConfig.bufferStart = 700;
            }
            if (PlayerConfig.bufferEnd < 0) {
                PlayerConfig.bufferEnd = 1000;
            }
            loadControl.setBufferParams(PlayerConfig.bufferStart, PlayerConfig.bufferEnd);
            DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "itv_player"));
            new DefaultExtractorsFactory();
            // Progressive or container streams are read through ExtractorMediaSource over plain
            // HTTP.
            mediaSource = new ExtractorMediaSource.Factory(httpDataSourceFactory).createMediaSource(Uri.parse(url), null, null);
        }
        // prepareSource also starts the poll timer when liveUdp is set.
        prepareSource(mediaSource);
    }

    @Override
    public void seekTo(int time) {
        // The int milliseconds value is widened to long for ExoPlayer.
        player.seekTo(time);
        //reset offset
        TimestampAdjuster.adjustTsTimestampPrevResult = Long.MIN_VALUE;
        TimestampAdjuster.adjustTsTimestampPrevPts = Long.MIN_VALUE;
        bufferCount = 0;
    }

    @Override
    public void setAudioStreamType(int streamtype) {
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        // Attaching a surface also clears playWhenReady, so playback waits for start().
        player.setVideoSurfaceHolder(sh);
        player.setPlayWhenReady(false);
    }

    @Override
    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        this.infoListener = listener;
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
    }

    @Override
    public void setSurface(Surface surface) {
    }

    @Override
    public void setVideoScalingMode(int mode) {
    }

    @Override
    public void setVolume(float left, float right) {
        // ExoPlayer has a single volume, so the two channels are averaged: left 0.2 and right 0.8
        // give 0.5.
        player.setVolume((left+right)/2);
    }

    @Override
    public void setWakeMode(Context context, int mode) {
    }

    @Override
    public void start() {
        player.setPlayWhenReady(true);
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException err) {
        if (err.getCause() != null)
        {
            Logger2.logError("m3u8", "onPlayerError: " + err.getCause().getMessage());
        }
        performError(this, 64438, 0);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        String state = "";
        switch (playbackState) {
            case Player.STATE_IDLE:
                state = "STATE_IDLE";
                break;
            case Player.STATE_BUFFERING:
                state = "STATE_BUFFERING";
                performInfo(this, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
                break;
            case Player.STATE_READY:
                state = "STATE_READY";
                performInfo(this, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
                ++bufferCount;
                break;
            case Player.STATE_ENDED:
                state = "STATE_ENDED";
                if (looping) {
                    seekTo(0);
                }
                else {
                    performCompletion(this);
                }
                break;
            default:
                state = "STATE_UNKNOWN";
                break;
        }
        Logger2.logDebug("m3u8", "onPlayerStateChanged: " + state);
        if (!prepared) {
            performPrepared(this);
        }
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onSeekProcessed() {
    }

    @Override
    public void onVideoEnabled(DecoderCounters counters) {
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
    }

    @Override
    public void onDroppedFrames(int count, long elapsed) {
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        videoWidth = width;
        videoHeight = height;
        Logger2.logDebug("m3u8", String.format(Locale.US, "onVideoSizeChanged: %d*%d", width, height));
        if (videoListener != null) {
            videoListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
        if (!prepared) {
            performPrepared(this);
        }
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {
    }

    public ExoPlayerWrapper(Context context, AbiType abiType, boolean useProxy) throws Exception
    {
        super(context, abiType, useProxy);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        loadControl = new DefaultLoadControl();
        player = ExoPlayerFactory.newSimpleInstance(new DefaultRenderersFactory(context), trackSelector, loadControl);
        player.addListener(this);
        player.addVideoDebugListener(this);
        this.context = context;
    }
}
