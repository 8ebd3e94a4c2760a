/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Player states, repeat modes and the player event listener.
 */
public interface Player {

    /** No media, or stopped. */
    int STATE_IDLE = 1;
    /** Not able to play from the current position yet. */
    int STATE_BUFFERING = 2;
    /** Able to play from the current position. */
    int STATE_READY = 3;
    /** Played to the end. */
    int STATE_ENDED = 4;

    /** No repeat. */
    int REPEAT_MODE_OFF = 0;
    /** Repeat the current item for ever. */
    int REPEAT_MODE_ONE = 1;

    /**
     * Receives player events, on the thread the player was created on.
     */
    interface EventListener {

        /**
         * The timeline or manifest changed. reason: 0 prepared, 1 reset, 2 dynamic update.
         */
        void onTimelineChanged(Timeline timeline, Object manifest, int reason);

        /** The available or selected tracks changed. */
        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        /** The player started or stopped loading media. */
        void onLoadingChanged(boolean isLoading);

        /** playWhenReady or the playback state (a STATE_ constant) changed. */
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        /** The repeat mode changed. */
        void onRepeatModeChanged(int repeatMode);

        /** Shuffling was turned on or off. */
        void onShuffleModeEnabledChanged(boolean shuffleModeEnabled);

        /** Playback failed; the player goes to {@link #STATE_IDLE}. */
        void onPlayerError(ExoPlaybackException error);

        /**
         * The position jumped. reason: 0 automatic transition (for example a repeat), 1 seek,
         * 2 seek adjustment, 4 internal.
         */
        void onPositionDiscontinuity(int reason);

        /** Speed or pitch changed. */
        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);

        /** A seek has been taken into account; it follows the seek's position discontinuity. */
        void onSeekProcessed();
    }
}
