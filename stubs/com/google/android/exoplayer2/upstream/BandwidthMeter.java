/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.upstream;

/**
 * Estimates the available bandwidth.
 */
public interface BandwidthMeter {

    /**
     * Receives bandwidth samples.
     */
    interface EventListener {

        /**
         * A sample was taken: bytes read in elapsedMs, and the bitrate estimate in bits per
         * second.
         */
        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }
}
