/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.IOException;

/**
 * An ExoPlayer 2 data source that reads through a media3 one and reports its transfers to a
 * listener (part of the stand-in, not an ExoPlayer 2 class).
 */
final class Media3BackedDataSource implements DataSource {

    private final androidx.media3.datasource.DataSource source;
    private final TransferListener listener;
    private boolean opened;

    Media3BackedDataSource(androidx.media3.datasource.DataSource source, TransferListener listener) {
        this.source = source;
        this.listener = listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        long length = source.open(new androidx.media3.datasource.DataSpec.Builder()
                .setUri(dataSpec.uri)
                .setPosition(dataSpec.position)
                .setLength(dataSpec.length)
                .build());
        opened = true;
        if (listener != null) {
            listener.onTransferStart(this, dataSpec);
        }
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int read = source.read(buffer, offset, readLength);
        if (read > 0 && listener != null) {
            listener.onBytesTransferred(this, read);
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return source.getUri();
    }

    @Override
    public void close() throws IOException {
        try {
            source.close();
        } finally {
            if (opened) {
                opened = false;
                if (listener != null) {
                    listener.onTransferEnd(this);
                }
            }
        }
    }
}
