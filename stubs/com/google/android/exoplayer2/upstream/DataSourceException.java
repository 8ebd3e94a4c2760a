/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/**
 * A data source failed for the given reason (0: the requested position lies outside the data).
 */
public final class DataSourceException extends IOException {

    public final int reason;

    public DataSourceException(int reason) {
        this.reason = reason;
    }
}
