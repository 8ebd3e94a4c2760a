/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.util;

/**
 * MIME types.
 */
public final class MimeTypes {

    /** SubRip subtitles (.srt). */
    public static final String APPLICATION_SUBRIP = androidx.media3.common.MimeTypes.APPLICATION_SUBRIP;

    private MimeTypes() {
    }
}
