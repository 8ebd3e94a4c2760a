/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.trackselection;

import androidx.media3.common.Tracks;

/**
 * The selected tracks, as passed to Player.EventListener.onTracksChanged.
 */
public final class TrackSelectionArray {

    /** Number of track groups with a selected track. */
    public final int length;

    public TrackSelectionArray(Tracks tracks) {
        int selected = 0;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.isSelected()) {
                selected++;
            }
        }
        length = selected;
    }

    @Override
    public String toString() {
        return "TrackSelectionArray(length=" + length + ")";
    }
}
