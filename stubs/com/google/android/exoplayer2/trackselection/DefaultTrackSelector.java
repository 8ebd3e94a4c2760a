/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.trackselection;

import android.content.Context;

/**
 * Selects the tracks to play, with the given selection factory for video and audio groups.
 */
public final class DefaultTrackSelector {

    private final AdaptiveTrackSelection.Factory trackSelectionFactory;

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
        this.trackSelectionFactory = trackSelectionFactory;
    }

    /** The media3 selector for a player (bridge to media3, not part of the ExoPlayer 2 API). */
    public androidx.media3.exoplayer.trackselection.DefaultTrackSelector toMedia3(Context context) {
        return new androidx.media3.exoplayer.trackselection.DefaultTrackSelector(context, trackSelectionFactory.toMedia3());
    }
}
