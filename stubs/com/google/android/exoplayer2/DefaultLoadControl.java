/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2;

import androidx.media3.common.util.Util;

/**
 * media3's DefaultLoadControl whose start thresholds can be changed with
 * {@link #setBufferParams(int, int)}. Loading limits and the allocator are media3's defaults.
 */
public class DefaultLoadControl extends androidx.media3.exoplayer.DefaultLoadControl implements LoadControl {

    private volatile int bufferForPlaybackMs = DEFAULT_BUFFER_FOR_PLAYBACK_MS;
    private volatile int bufferForPlaybackAfterRebufferMs = DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS;

    public DefaultLoadControl() {
        super();
    }

    @Override
    public void setBufferParams(int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs) {
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
    }

    /**
     * Starts once the buffered media reaches the threshold for a first start or for a restart
     * after a stall (halved target live offset if that is smaller), or once loading has stopped
     * because the buffer is full.
     */
    @Override
    public boolean shouldStartPlayback(Parameters parameters) {
        long minBufferUs = (parameters.rebuffering ? bufferForPlaybackAfterRebufferMs : bufferForPlaybackMs) * 1000L;
        if (parameters.targetLiveOffsetUs != C.TIME_UNSET) {
            minBufferUs = Math.min(parameters.targetLiveOffsetUs / 2, minBufferUs);
        }
        long bufferedUs = Util.getPlayoutDurationForMediaDuration(parameters.bufferedDurationUs, parameters.playbackSpeed);
        return minBufferUs <= 0 || bufferedUs >= minBufferUs || !shouldContinueLoading(parameters);
    }
}
