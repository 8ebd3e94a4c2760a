/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Part of the stand-in, not an ExoPlayer 2 class: media3's HLS module is not served either, so this media3
 * source plays an HLS playlist itself.
 */
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.UriUtil;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.TransferListener;
import androidx.media3.exoplayer.source.CompositeMediaSource;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource2;
import androidx.media3.exoplayer.source.ForwardingTimeline;
import androidx.media3.exoplayer.source.MediaPeriod;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ts.TsExtractor;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.Media3DataSourceFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * An HLS stream whose playlist is read through an ExoPlayer 2 data source and whose segments are
 * MPEG-TS files, each played as a progressive source (media3's TsExtractor) read through the same
 * data sources. A master playlist plays its first variant. A playlist with #EXT-X-ENDLIST is one
 * seekable window of all its segments; one without it is live: it is read again every target
 * duration and its new segments are appended, the window staying dynamic until the list ends.
 * Encrypted segments (#EXT-X-KEY) are not decrypted; the app's play proxy hands them on in clear.
 */
final class PlaylistMediaSource extends CompositeMediaSource<Void> {

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final ProgressiveMediaSource.Factory segmentFactory;
    private final MediaItem mediaItem;

    private ScheduledExecutorService loader;
    private Handler handler;
    @Nullable
    private MediaSource child;
    @Nullable
    private ConcatenatingMediaSource liveSegments;
    private volatile boolean live;
    private volatile boolean started;
    private volatile IOException error;
    private long nextSequence = -1;
    @Nullable
    private Timeline lastTimeline;

    PlaylistMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.segmentFactory = new ProgressiveMediaSource.Factory(new Media3DataSourceFactory(dataSourceFactory),
                () -> new Extractor[] {new TsExtractor()});
        this.mediaItem = new MediaItem.Builder().setUri(uri).setMimeType(MimeTypes.APPLICATION_M3U8).build();
    }

    @Override
    public MediaItem getMediaItem() {
        return mediaItem;
    }

    @Override
    protected void prepareSourceInternal(@Nullable TransferListener mediaTransferListener) {
        super.prepareSourceInternal(mediaTransferListener);
        handler = Util.createHandlerForCurrentLooper();
        loader = Executors.newSingleThreadScheduledExecutor();
        loader.execute(() -> load(uri));
    }

    /** Reads the playlist (on the loader thread) and hands its segments to the playback thread. */
    private void load(Uri playlistUri) {
        ScheduledExecutorService executor = loader;
        if (executor == null || executor.isShutdown()) {
            return;
        }
        try {
            Playlist playlist = Playlist.parse(playlistUri, read(playlistUri));
            if (!playlist.variants.isEmpty()) {
                Uri variant = playlist.variants.get(0);
                executor.execute(() -> load(variant));
                return;
            }
            started = true;
            handler.post(() -> onPlaylist(playlist));
            if (!playlist.endList) {
                executor.schedule(() -> load(playlistUri), Math.max(1000, playlist.targetMs), TimeUnit.MILLISECONDS);
            }
        } catch (IOException e) {
            // A first read that fails is an error; a live list that fails to reload is read again.
            if (!started) {
                error = e;
            } else {
                executor.schedule(() -> load(playlistUri), 1000, TimeUnit.MILLISECONDS);
            }
        } catch (RejectedExecutionException e) {
            // released meanwhile
        }
    }

    private void onPlaylist(Playlist playlist) {
        if (loader == null) {
            return;
        }
        if (child == null && liveSegments == null && playlist.endList) {
            ConcatenatingMediaSource2.Builder all = new ConcatenatingMediaSource2.Builder().setMediaItem(mediaItem);
            for (Segment segment : playlist.segments) {
                all.add(segment(segment), segment.durationMs);
            }
            if (!playlist.segments.isEmpty()) {
                child = all.build();
                prepareChildSource(null, child);
            }
            return;
        }
        if (liveSegments == null) {
            live = true;
            liveSegments = new ConcatenatingMediaSource();
        }
        // Segments are only ever appended, never removed, so a live window grows from the first
        // segment read, unlike media3's HLS source, whose live window slides along with the
        // playlist.
        List<MediaSource> added = new ArrayList<>();
        for (int i = 0; i < playlist.segments.size(); i++) {
            long sequence = playlist.mediaSequence + i;
            if (sequence >= nextSequence) {
                added.add(segment(playlist.segments.get(i)));
                nextSequence = sequence + 1;
            }
        }
        liveSegments.addMediaSources(added);
        live = !playlist.endList;
        if (child == null && liveSegments.getSize() > 0) {
            child = liveSegments;
            prepareChildSource(null, child);
        } else if (!live && child != null) {
            // The list has ended: the window becomes static so that playback ends with it.
            Timeline last = lastTimeline;
            if (last != null) {
                refreshSourceInfo(last);
            }
        }
    }

    private MediaSource segment(Segment segment) {
        return segmentFactory.createMediaSource(MediaItem.fromUri(segment.uri));
    }

    private String read(Uri playlistUri) throws IOException {
        DataSource source = dataSourceFactory.createDataSource();
        try {
            source.open(new DataSpec(playlistUri, 0, -1));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = source.read(buffer, 0, buffer.length)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            source.close();
        }
    }

    @Override
    protected void onChildSourceInfoRefreshed(Void id, MediaSource mediaSource, Timeline timeline) {
        lastTimeline = timeline;
        refreshSourceInfo(live ? new LiveTimeline(timeline) : timeline);
    }

    @Override
    public MediaPeriod createPeriod(MediaPeriodId id, Allocator allocator, long startPositionUs) {
        return child.createPeriod(id, allocator, startPositionUs);
    }

    @Override
    public void releasePeriod(MediaPeriod mediaPeriod) {
        child.releasePeriod(mediaPeriod);
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (error != null) {
            throw error;
        }
        super.maybeThrowSourceInfoRefreshError();
    }

    @Override
    protected void releaseSourceInternal() {
        loader.shutdownNow();
        loader = null;
        handler.removeCallbacksAndMessages(null);
        super.releaseSourceInternal();
        child = null;
        liveSegments = null;
        lastTimeline = null;
        nextSequence = -1;
        started = false;
        error = null;
    }

    /** A live stream's timeline: its windows stay dynamic, so playback waits for more segments. */
    private static final class LiveTimeline extends ForwardingTimeline {

        LiveTimeline(Timeline timeline) {
            super(timeline);
        }

        @Override
        public Window getWindow(int windowIndex, Window window, long defaultPositionProjectionUs) {
            super.getWindow(windowIndex, window, defaultPositionProjectionUs);
            window.isDynamic = true;
            return window;
        }
    }

    private static final class Segment {
        final Uri uri;
        final long durationMs;

        Segment(Uri uri, long durationMs) {
            this.uri = uri;
            this.durationMs = durationMs;
        }
    }

    /** The parts of a playlist this source plays. */
    private static final class Playlist {
        final List<Uri> variants = new ArrayList<>();
        final List<Segment> segments = new ArrayList<>();
        long mediaSequence;
        long targetMs;
        boolean endList;

        static Playlist parse(Uri base, String text) throws IOException {
            Playlist p = new Playlist();
            if (!text.startsWith("#EXTM3U")) {
                throw new IOException("not an HLS playlist: " + base);
            }
            boolean variantNext = false;
            long durationMs = 0;
            // Of the tags, only the ones checked below are read, so #EXT-X-BYTERANGE and
            // #EXT-X-DISCONTINUITY are skipped and each URI line is fetched whole as one segment,
            // whereas media3's HlsMediaSource honours byte ranges.
            for (String raw : text.split("\n")) {
                String line = raw.trim();
                // Only #EXT-X-STREAM-INF URIs count as variants, so #EXT-X-MEDIA renditions
                // (separate audio or subtitle playlists), which media3's HLS source would also
                // play, are ignored.
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    variantNext = true;
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    p.mediaSequence = Long.parseLong(line.substring(22).trim());
                } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                    p.targetMs = Long.parseLong(line.substring(22).trim()) * 1000;
                } else if (line.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    durationMs = (long) (Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma)) * 1000);
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    p.endList = true;
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    Uri resolved = UriUtil.resolveToUri(base.toString(), line);
                    if (variantNext) {
                        p.variants.add(resolved);
                        variantNext = false;
                    } else {
                        p.segments.add(new Segment(resolved, durationMs));
                    }
                }
            }
            return p;
        }
    }
}
