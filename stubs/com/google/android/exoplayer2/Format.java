/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2;

/**
 * The format of a media track. Holds the media3 Format it stands for.
 */
public final class Format {

    /** A value that is not set or not applicable. */
    public static final int NO_VALUE = androidx.media3.common.Format.NO_VALUE;

    private final androidx.media3.common.Format format;

    Format(androidx.media3.common.Format format) {
        this.format = format;
    }

    /**
     * A text track format, for example a side-loaded subtitle file. A selectionFlags of
     * {@link #NO_VALUE} sets every flag, so the track is selected by default.
     */
    public static Format createTextSampleFormat(String id, String sampleMimeType, int selectionFlags, String language) {
        return new Format(new androidx.media3.common.Format.Builder()
                .setId(id)
                .setSampleMimeType(sampleMimeType)
                .setSelectionFlags(selectionFlags)
                .setLanguage(language)
                .build());
    }

    /** The media3 format (bridge to media3, not part of the ExoPlayer 2 API). */
    public androidx.media3.common.Format toMedia3() {
        return format;
    }

    @Override
    public String toString() {
        return format.toString();
    }
}
