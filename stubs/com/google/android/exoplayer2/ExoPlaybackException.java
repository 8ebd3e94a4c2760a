/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2;

/**
 * A playback failure, as passed to {@link Player.EventListener#onPlayerError}.
 */
public final class ExoPlaybackException extends Exception {

    /** The error came from loading or parsing the media. */
    public static final int TYPE_SOURCE = 0;
    /** The error came from a renderer. */
    public static final int TYPE_RENDERER = 1;
    /** Any other error. */
    public static final int TYPE_UNEXPECTED = 2;

    /** One of the TYPE_ constants. */
    public final int type;
    /** Index of the failing renderer for {@link #TYPE_RENDERER}, otherwise -1. */
    public final int rendererIndex;

    ExoPlaybackException(int type, Throwable cause, int rendererIndex) {
        super(cause);
        this.type = type;
        this.rendererIndex = rendererIndex;
    }
}
