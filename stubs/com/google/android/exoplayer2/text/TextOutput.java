/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.text;

import java.util.List;

/**
 * Receives subtitle cues.
 */
public interface TextOutput {

    /** The cues to show now; an empty list clears the subtitle. */
    void onCues(List<Cue> cues);
}
