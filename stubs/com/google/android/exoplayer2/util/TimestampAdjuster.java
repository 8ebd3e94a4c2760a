/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.util;

/**
 * Shared state of the patched MPEG-TS timestamp adjuster the app was built with: the previous
 * adjusted result and PTS, which callers set back to Long.MIN_VALUE (unset) whenever a new source
 * is set or a seek is made.
 * <p>
 * Here the TS streams are read by media3, whose timestamp adjusters keep their own state per
 * source and start afresh on each source and seek; nothing reads these fields.
 */
public final class TimestampAdjuster {

    public static volatile long adjustTsTimestampPrevResult = Long.MIN_VALUE;
    public static volatile long adjustTsTimestampPrevPts = Long.MIN_VALUE;

    private TimestampAdjuster() {
    }
}
