/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.source;

/**
 * Media to be played, as handed to SimpleExoPlayer.prepare.
 */
public interface MediaSource {

    /** The media3 source that plays it (bridge to media3, not part of the ExoPlayer 2 API). */
    androidx.media3.exoplayer.source.MediaSource toMedia3();
}
