/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2;

/**
 * Constants shared by the player classes.
 */
public final class C {

    /** A time or duration that is not known or not set. Same value as media3's C.TIME_UNSET. */
    public static final long TIME_UNSET = androidx.media3.common.C.TIME_UNSET;

    private C() {
    }
}
