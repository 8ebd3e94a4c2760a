/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.decoder;

/**
 * Decoder statistics, as passed to the video renderer events. Callers only receive it.
 */
public final class DecoderCounters {
}
