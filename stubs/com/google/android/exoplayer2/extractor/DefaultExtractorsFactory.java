/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.extractor;

/**
 * The extractors for the usual container formats (MP4, TS, FLV, MKV, ...). Extractor based sources
 * use media3's DefaultExtractorsFactory, which this stands for.
 */
public final class DefaultExtractorsFactory {

    public DefaultExtractorsFactory() {
    }
}
