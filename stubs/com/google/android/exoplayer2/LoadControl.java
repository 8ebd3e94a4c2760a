/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2;

/**
 * Controls buffering of media. It is a media3 LoadControl, so the media3 player that backs
 * {@link SimpleExoPlayer} uses it directly.
 */
public interface LoadControl extends androidx.media3.exoplayer.LoadControl {

    /**
     * Sets how much media must be buffered before playback starts (bufferForPlaybackMs) and before
     * it resumes after a stall (bufferForPlaybackAfterRebufferMs). Takes effect from the next
     * start decision.
     */
    void setBufferParams(int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs);
}
