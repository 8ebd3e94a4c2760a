/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.Media3DataSourceFactory;

/**
 * An HLS stream (m3u8 playlist), read through a data source.
 * <p>
 * It is played by media3's HLS module (androidx.media3:media3-exoplayer-hls, same version as the
 * other media3 modules), which media3 finds on the class path by itself. Without that module
 * createMediaSource throws IllegalStateException.
 */
public final class HlsMediaSource implements MediaSource {

    private final androidx.media3.exoplayer.source.MediaSource source;

    private HlsMediaSource(androidx.media3.exoplayer.source.MediaSource source) {
        this.source = source;
    }

    @Override
    public androidx.media3.exoplayer.source.MediaSource toMedia3() {
        return source;
    }

    /**
     * Creates HLS sources whose playlists and segments are read through data sources of the
     * given factory.
     */
    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /** Callers pass null for the event handler and listener; load events are not reported. */
        public HlsMediaSource createMediaSource(Uri playlistUri, Handler eventHandler, Object eventListener) {
            MediaItem item = new MediaItem.Builder()
                    .setUri(playlistUri)
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .build();
            return new HlsMediaSource(new DefaultMediaSourceFactory(new Media3DataSourceFactory(dataSourceFactory))
                    .createMediaSource(item));
        }
    }
}
