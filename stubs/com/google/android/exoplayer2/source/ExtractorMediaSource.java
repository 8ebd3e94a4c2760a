/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.Media3DataSourceFactory;

/**
 * A single file or stream in a container format (MP4, TS, FLV, ...), read through a data source.
 */
public final class ExtractorMediaSource implements MediaSource {

    private final androidx.media3.exoplayer.source.MediaSource source;

    private ExtractorMediaSource(androidx.media3.exoplayer.source.MediaSource source) {
        this.source = source;
    }

    @Override
    public androidx.media3.exoplayer.source.MediaSource toMedia3() {
        return source;
    }

    /**
     * Creates sources that read through data sources of the given factory.
     */
    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(new ProgressiveMediaSource.Factory(new Media3DataSourceFactory(dataSourceFactory))
                    .createMediaSource(MediaItem.fromUri(uri)));
        }

        /** Callers pass null for the event handler and listener; load events are not reported. */
        public ExtractorMediaSource createMediaSource(Uri uri, Handler eventHandler, Object eventListener) {
            return createMediaSource(uri);
        }
    }
}
