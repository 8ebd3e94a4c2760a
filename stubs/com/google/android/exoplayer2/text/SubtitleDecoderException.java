/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.text;

/**
 * Subtitle data could not be decoded. It is the cause of the player error in that case.
 */
public class SubtitleDecoderException extends Exception {

    public SubtitleDecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
