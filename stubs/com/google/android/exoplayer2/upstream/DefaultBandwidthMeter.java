/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.upstream;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Measures the bandwidth of the transfers it listens to. A sample covers the time during which
 * at least one transfer was open; it is taken when a transfer ends and reported to the event
 * listener on the event handler.
 */
public final class DefaultBandwidthMeter implements BandwidthMeter, TransferListener {

    private final Handler eventHandler;
    private final EventListener eventListener;
    private int streamCount;
    private long sampleStartMs;
    private long sampleBytes;

    public DefaultBandwidthMeter() {
        this(null, null);
    }

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public synchronized void onTransferStart(DataSource source, DataSpec dataSpec) {
        if (streamCount == 0) {
            sampleStartMs = SystemClock.elapsedRealtime();
        }
        streamCount++;
    }

    @Override
    public synchronized void onBytesTransferred(DataSource source, int bytesTransferred) {
        sampleBytes += bytesTransferred;
    }

    @Override
    public synchronized void onTransferEnd(DataSource source) {
        if (streamCount == 0) {
            return;
        }
        long nowMs = SystemClock.elapsedRealtime();
        int elapsedMs = (int) (nowMs - sampleStartMs);
        if (elapsedMs > 0) {
            long bytes = sampleBytes;
            long bitrate = bytes * 8000 / elapsedMs;
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(() -> eventListener.onBandwidthSample(elapsedMs, bytes, bitrate));
            }
            sampleBytes = 0;
            sampleStartMs = nowMs;
        }
        streamCount--;
    }
}
