/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.upstream;

/**
 * Follows the data transferred by data sources.
 */
public interface TransferListener {

    /** source has been opened for dataSpec. */
    void onTransferStart(DataSource source, DataSpec dataSpec);

    /** source read bytesTransferred more bytes. */
    void onBytesTransferred(DataSource source, int bytesTransferred);

    /** source has been closed. */
    void onTransferEnd(DataSource source);
}
