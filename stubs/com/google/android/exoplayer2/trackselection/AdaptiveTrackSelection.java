/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

/**
 * Selection of one track of a group that adapts to the measured bandwidth.
 */
public final class AdaptiveTrackSelection {

    private AdaptiveTrackSelection() {
    }

    /**
     * Creates adaptive selections. media3's adaptive selection measures bandwidth with the
     * player's own meter, so the meter given here is not consulted.
     */
    public static final class Factory {

        public Factory(BandwidthMeter bandwidthMeter) {
        }

        androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection.Factory toMedia3() {
            return new androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection.Factory();
        }
    }
}
