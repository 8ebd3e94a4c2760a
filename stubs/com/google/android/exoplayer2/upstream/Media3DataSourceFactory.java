/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import androidx.media3.datasource.BaseDataSource;

import java.io.IOException;

/**
 * Lets media3 read through ExoPlayer 2 data sources, including the app's own (part of the
 * stand-in, not an ExoPlayer 2 class).
 */
public final class Media3DataSourceFactory implements androidx.media3.datasource.DataSource.Factory {

    private final DataSource.Factory factory;

    public Media3DataSourceFactory(DataSource.Factory factory) {
        this.factory = factory;
    }

    @Override
    public androidx.media3.datasource.DataSource createDataSource() {
        return new Adapter(factory.createDataSource());
    }

    /** A media3 data source over an ExoPlayer 2 one; it counts as a network source. */
    private static final class Adapter extends BaseDataSource {

        private final DataSource source;
        private boolean opened;

        Adapter(DataSource source) {
            super(true);
            this.source = source;
        }

        @Override
        public long open(androidx.media3.datasource.DataSpec dataSpec) throws IOException {
            transferInitializing(dataSpec);
            long length = source.open(new DataSpec(dataSpec.uri, dataSpec.position, dataSpec.length));
            opened = true;
            transferStarted(dataSpec);
            return length;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = source.read(buffer, offset, length);
            if (read > 0) {
                bytesTransferred(read);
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
                    transferEnded();
                }
            }
        }
    }
}
