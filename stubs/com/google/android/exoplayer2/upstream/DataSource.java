/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/**
 * Reads data from a URI.
 */
public interface DataSource {

    /**
     * Opens the source at dataSpec.position and returns the number of bytes that can be read,
     * or -1 if unknown.
     */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to readLength bytes; returns the number read, or -1 at the end of the data. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    /** The URI opened, or null if not open. */
    Uri getUri();

    void close() throws IOException;

    /**
     * Creates data sources.
     */
    interface Factory {

        DataSource createDataSource();
    }
}
