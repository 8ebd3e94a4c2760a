/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * An HLS stream (m3u8 playlist), read through a data source.
 * <p>
 * media3's HLS module is not served, so the playlist is read and played by
 * {@link PlaylistMediaSource}: its TS segments one after another, through the same data sources.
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
            return new HlsMediaSource(new PlaylistMediaSource(playlistUri, dataSourceFactory));
        }
    }
}
