/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleExtractor;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.Media3DataSourceFactory;

/**
 * A file that is one sample of the given format, such as a side-loaded subtitle file.
 * <p>
 * media3 1.4 renders text only once it has been parsed into cues, so the file is read by a
 * subtitle extractor for its format (SubRip, WebVTT, TTML, SSA, ...).
 */
public final class SingleSampleMediaSource implements MediaSource {

    private final androidx.media3.exoplayer.source.MediaSource source;

    private SingleSampleMediaSource(androidx.media3.exoplayer.source.MediaSource source) {
        this.source = source;
    }

    @Override
    public androidx.media3.exoplayer.source.MediaSource toMedia3() {
        return source;
    }

    /**
     * Creates sources that read the file through data sources of the given factory.
     */
    public static final class Factory {

        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * The duration comes from the file's own timing, so durationUs (callers pass
         * C.TIME_UNSET) is not needed.
         */
        public SingleSampleMediaSource createMediaSource(Uri uri, Format format, long durationUs) {
            androidx.media3.common.Format textFormat = format.toMedia3();
            DefaultSubtitleParserFactory parserFactory = new DefaultSubtitleParserFactory();
            ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(
                    new Media3DataSourceFactory(dataSourceFactory),
                    () -> new Extractor[] {new SubtitleExtractor(parserFactory.create(textFormat), textFormat)});
            return new SingleSampleMediaSource(factory.createMediaSource(MediaItem.fromUri(uri)));
        }
    }
}
