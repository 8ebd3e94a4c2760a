/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.trackselection.TrackSelector;

import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.text.SubtitleDecoderException;
import com.google.android.exoplayer2.text.TextOutput;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player for video, audio and side-loaded text, backed by a media3 ExoPlayer.
 * <p>
 * The media3 player runs on the looper of the thread that created this object (or the main
 * looper). Calls from that thread go straight to it. As in ExoPlayer 2.8, other threads may call
 * too: their commands are posted to that looper, and their getters read the state last reported
 * by the player, with the position advanced by the time played since.
 */
public class SimpleExoPlayer implements Player {

    private final ExoPlayer player;
    private final Handler handler;
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoRendererEventListener> videoDebugListeners = new CopyOnWriteArrayList<>();
    private final List<TextOutput> textOutputs = new CopyOnWriteArrayList<>();

    // State for callers on other threads, refreshed on every player event.
    private volatile boolean playWhenReady;
    private volatile int playbackState = STATE_IDLE;
    private volatile int repeatMode = REPEAT_MODE_OFF;
    private volatile long durationMs = C.TIME_UNSET;
    private volatile long positionMs;
    private volatile long positionRealtimeMs;
    private volatile boolean advancing;
    private volatile float speed = 1f;
    private volatile int windowIndex;

    SimpleExoPlayer(Context context, androidx.media3.exoplayer.RenderersFactory renderersFactory,
            TrackSelector trackSelector, LoadControl loadControl) {
        player = new ExoPlayer.Builder(context, renderersFactory)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();
        handler = new Handler(player.getApplicationLooper());
        player.addListener(new PlayerEvents());
        player.addAnalyticsListener(new VideoEvents());
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    /** Registers a listener for video decoder and renderer events. */
    public void addVideoDebugListener(VideoRendererEventListener listener) {
        videoDebugListeners.add(listener);
    }

    public void removeVideoDebugListener(VideoRendererEventListener listener) {
        videoDebugListeners.remove(listener);
    }

    /** Registers a receiver of subtitle cues. */
    public void addTextOutput(TextOutput output) {
        textOutputs.add(output);
    }

    public void removeTextOutput(TextOutput output) {
        textOutputs.remove(output);
    }

    /** Prepares the source from its start, replacing any previous source. */
    public void prepare(MediaSource mediaSource) {
        androidx.media3.exoplayer.source.MediaSource source = mediaSource.toMedia3();
        run(() -> {
            player.setMediaSource(source);
            player.prepare();
        });
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        run(() -> player.setPlayWhenReady(playWhenReady));
    }

    public boolean getPlayWhenReady() {
        return onPlayerThread() ? player.getPlayWhenReady() : playWhenReady;
    }

    /** One of the STATE_ constants. */
    public int getPlaybackState() {
        return onPlayerThread() ? player.getPlaybackState() : playbackState;
    }

    public void setRepeatMode(int repeatMode) {
        run(() -> player.setRepeatMode(repeatMode));
    }

    public int getRepeatMode() {
        return onPlayerThread() ? player.getRepeatMode() : repeatMode;
    }

    public void seekTo(long positionMs) {
        run(() -> player.seekTo(positionMs));
    }

    /** Position in ms. */
    public long getCurrentPosition() {
        if (onPlayerThread()) {
            return player.getCurrentPosition();
        }
        long position = positionMs;
        if (advancing) {
            position += (long) ((SystemClock.elapsedRealtime() - positionRealtimeMs) * speed);
        }
        long duration = durationMs;
        return duration == C.TIME_UNSET ? position : Math.min(position, duration);
    }

    /** Index of the window (media item) being played. */
    public int getCurrentWindowIndex() {
        return onPlayerThread() ? player.getCurrentMediaItemIndex() : windowIndex;
    }

    /** Duration in ms, or {@link C#TIME_UNSET} if not known. */
    public long getDuration() {
        return onPlayerThread() ? player.getDuration() : durationMs;
    }

    /** Sets the audio volume, 0 (silent) to 1 (unchanged). */
    public void setVolume(float volume) {
        run(() -> player.setVolume(volume));
    }

    public void setVideoSurfaceHolder(SurfaceHolder surfaceHolder) {
        run(() -> player.setVideoSurfaceHolder(surfaceHolder));
    }

    public void setVideoSurface(Surface surface) {
        run(() -> player.setVideoSurface(surface));
    }

    public void setVideoTextureView(TextureView textureView) {
        run(() -> player.setVideoTextureView(textureView));
    }

    /** Clears the texture view if it is the one in use. */
    public void clearVideoTextureView(TextureView textureView) {
        run(() -> player.clearVideoTextureView(textureView));
    }

    public void clearVideoSurface() {
        run(player::clearVideoSurface);
    }

    /** Stops playback and keeps the source and position; {@link #prepare} starts again. */
    public void stop() {
        stop(false);
    }

    /** Stops playback; with reset, also drops the source and goes back to position 0. */
    public void stop(boolean reset) {
        run(() -> {
            player.stop();
            if (reset) {
                player.clearMediaItems();
            }
        });
    }

    /** Releases the player; it must not be used afterwards. */
    public void release() {
        run(player::release);
    }

    private boolean onPlayerThread() {
        return Looper.myLooper() == player.getApplicationLooper();
    }

    private void run(Runnable command) {
        if (onPlayerThread()) {
            command.run();
        } else {
            handler.post(command);
        }
    }

    private void updateState() {
        playWhenReady = player.getPlayWhenReady();
        playbackState = player.getPlaybackState();
        repeatMode = player.getRepeatMode();
        durationMs = player.getDuration();
        positionMs = player.getCurrentPosition();
        positionRealtimeMs = SystemClock.elapsedRealtime();
        advancing = player.isPlaying();
        speed = player.getPlaybackParameters().speed;
        windowIndex = player.getCurrentMediaItemIndex();
    }

    private static int timelineReason(androidx.media3.common.Timeline timeline, int reason) {
        if (reason == androidx.media3.common.Player.TIMELINE_CHANGE_REASON_SOURCE_UPDATE) {
            return 2;
        }
        return timeline.isEmpty() ? 1 : 0;
    }

    private static int discontinuityReason(int reason) {
        switch (reason) {
            case androidx.media3.common.Player.DISCONTINUITY_REASON_AUTO_TRANSITION:
                return 0;
            case androidx.media3.common.Player.DISCONTINUITY_REASON_SEEK:
                return 1;
            case androidx.media3.common.Player.DISCONTINUITY_REASON_SEEK_ADJUSTMENT:
                return 2;
            default:
                // media3's skip, remove and internal reasons all become 4 here, so reason 3, which
                // ExoPlayer 2.8 uses for ad insertion, is never reported.
                return 4;
        }
    }

    private static ExoPlaybackException toExoPlaybackException(PlaybackException error) {
        int type = ExoPlaybackException.TYPE_UNEXPECTED;
        int rendererIndex = -1;
        if (error instanceof androidx.media3.exoplayer.ExoPlaybackException) {
            androidx.media3.exoplayer.ExoPlaybackException exoError = (androidx.media3.exoplayer.ExoPlaybackException) error;
            if (exoError.type == ExoPlaybackException.TYPE_SOURCE || exoError.type == ExoPlaybackException.TYPE_RENDERER) {
                type = exoError.type;
            }
            rendererIndex = exoError.rendererIndex;
        }
        Throwable cause = error.getCause();
        if (cause instanceof androidx.media3.extractor.text.SubtitleDecoderException) {
            cause = new SubtitleDecoderException(cause.getMessage(), cause);
        }
        return new ExoPlaybackException(type, cause, rendererIndex);
    }

    /** Turns media3 player events into ExoPlayer 2 events. */
    private final class PlayerEvents implements androidx.media3.common.Player.Listener {

        @Override
        public void onEvents(androidx.media3.common.Player p, androidx.media3.common.Player.Events events) {
            updateState();
        }

        @Override
        public void onTimelineChanged(androidx.media3.common.Timeline timeline, int reason) {
            Timeline exoTimeline = new Timeline(timeline);
            Object manifest = player.getCurrentManifest();
            for (Player.EventListener listener : listeners) {
                listener.onTimelineChanged(exoTimeline, manifest, timelineReason(timeline, reason));
            }
        }

        @Override
        public void onTracksChanged(Tracks tracks) {
            TrackGroupArray groups = new TrackGroupArray(tracks);
            TrackSelectionArray selections = new TrackSelectionArray(tracks);
            for (Player.EventListener listener : listeners) {
                listener.onTracksChanged(groups, selections);
            }
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            for (Player.EventListener listener : listeners) {
                listener.onLoadingChanged(isLoading);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            for (Player.EventListener listener : listeners) {
                listener.onPlayerStateChanged(playWhenReady, playbackState);
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            for (Player.EventListener listener : listeners) {
                listener.onRepeatModeChanged(repeatMode);
            }
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            for (Player.EventListener listener : listeners) {
                listener.onShuffleModeEnabledChanged(shuffleModeEnabled);
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            ExoPlaybackException exoError = toExoPlaybackException(error);
            for (Player.EventListener listener : listeners) {
                listener.onPlayerError(exoError);
            }
        }

        @Override
        public void onPositionDiscontinuity(androidx.media3.common.Player.PositionInfo oldPosition,
                androidx.media3.common.Player.PositionInfo newPosition, int reason) {
            for (Player.EventListener listener : listeners) {
                listener.onPositionDiscontinuity(discontinuityReason(reason));
                if (reason == androidx.media3.common.Player.DISCONTINUITY_REASON_SEEK) {
                    // This stub sends onSeekProcessed right after the seek's discontinuity, to
                    // each listener in turn. ExoPlayer 2.8 sends it only once the playback thread
                    // has handled the seek.
                    listener.onSeekProcessed();
                }
            }
        }

        @Override
        public void onPlaybackParametersChanged(androidx.media3.common.PlaybackParameters parameters) {
            PlaybackParameters exoParameters = new PlaybackParameters(parameters.speed, parameters.pitch);
            for (Player.EventListener listener : listeners) {
                listener.onPlaybackParametersChanged(exoParameters);
            }
        }

        @Override
        public void onCues(CueGroup cueGroup) {
            List<Cue> cues = new ArrayList<>();
            for (androidx.media3.common.text.Cue cue : cueGroup.cues) {
                // Only the text and horizontal position of each cue are passed on. The line, size,
                // anchors and alignment that ExoPlayer 2.8 cues carry are dropped, so they cannot
                // be laid out as the file specifies.
                cues.add(new Cue(cue.text, cue.position));
            }
            for (TextOutput output : textOutputs) {
                output.onCues(cues);
            }
        }
    }

    /** Turns media3 video analytics events into ExoPlayer 2 video renderer events. */
    private final class VideoEvents implements AnalyticsListener {

        @Override
        public void onVideoEnabled(EventTime eventTime, androidx.media3.exoplayer.DecoderCounters counters) {
            for (VideoRendererEventListener listener : videoDebugListeners) {
                // Each listener gets a new, empty DecoderCounters rather than the counts media3
                // passes in, unlike ExoPlayer 2, whose renderers hand over their live counters, so
                // frame and buffer counts read from it stay at zero.
                listener.onVideoEnabled(new DecoderCounters());
            }
        }

        @Override
        public void onVideoDecoderInitialized(EventTime eventTime, String decoderName,
                long initializedTimestampMs, long initializationDurationMs) {
            for (VideoRendererEventListener listener : videoDebugListeners) {
                listener.onVideoDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs);
            }
        }

        @Override
        public void onVideoInputFormatChanged(EventTime eventTime, androidx.media3.common.Format format,
                androidx.media3.exoplayer.DecoderReuseEvaluation decoderReuseEvaluation) {
            Format exoFormat = new Format(format);
            for (VideoRendererEventListener listener : videoDebugListeners) {
                listener.onVideoInputFormatChanged(exoFormat);
            }
        }

        @Override
        public void onDroppedVideoFrames(EventTime eventTime, int droppedFrames, long elapsedMs) {
            for (VideoRendererEventListener listener : videoDebugListeners) {
                listener.onDroppedFrames(droppedFrames, elapsedMs);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onVideoSizeChanged(EventTime eventTime, VideoSize videoSize) {
            // media3 also reports an unknown 0x0 size when video goes away; ExoPlayer 2 renderers
            // only ever reported decoded sizes.
            if (videoSize.width == 0 && videoSize.height == 0) {
                return;
            }
            for (VideoRendererEventListener listener : videoDebugListeners) {
                listener.onVideoSizeChanged(videoSize.width, videoSize.height,
                        videoSize.unappliedRotationDegrees, videoSize.pixelWidthHeightRatio);
            }
        }

        @Override
        public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
            // When media3 rendered to an output that is not a Surface, such as a SurfaceHolder's
            // or TextureView's target, listeners get null. ExoPlayer 2 passes the surface in use.
            Surface surface = output instanceof Surface ? (Surface) output : null;
            for (VideoRendererEventListener listener : videoDebugListeners) {
                listener.onRenderedFirstFrame(surface);
            }
        }

        @Override
        public void onVideoDisabled(EventTime eventTime, androidx.media3.exoplayer.DecoderCounters counters) {
            for (VideoRendererEventListener listener : videoDebugListeners) {
                // As in onVideoEnabled, a new, empty DecoderCounters is passed instead of the
                // final counts that ExoPlayer 2 reports when video is disabled.
                listener.onVideoDisabled(new DecoderCounters());
            }
        }
    }
}
