/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.text;

/**
 * One piece of subtitle text on screen.
 */
public final class Cue {

    /** The text, possibly with styling spans. */
    public final CharSequence text;
    /** Horizontal position as a fraction of the viewport width, or Float.MIN_VALUE if unset. */
    public final float position;

    public Cue(CharSequence text, float position) {
        this.text = text;
        this.position = position;
    }
}
