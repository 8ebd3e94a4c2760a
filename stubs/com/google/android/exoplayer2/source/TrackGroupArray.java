/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.source;

import androidx.media3.common.Tracks;

/**
 * The track groups of the media, as passed to Player.EventListener.onTracksChanged.
 */
public final class TrackGroupArray {

    /** Number of track groups. */
    public final int length;

    public TrackGroupArray(Tracks tracks) {
        length = tracks.getGroups().size();
    }

    @Override
    public String toString() {
        return "TrackGroupArray(length=" + length + ")";
    }
}
