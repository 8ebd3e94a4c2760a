/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2;

/**
 * The structure of the media being played, as passed to
 * {@link Player.EventListener#onTimelineChanged}. Callers only receive it.
 */
public final class Timeline {

    private final androidx.media3.common.Timeline timeline;

    Timeline(androidx.media3.common.Timeline timeline) {
        this.timeline = timeline;
    }

    @Override
    public String toString() {
        return "Timeline(windows=" + timeline.getWindowCount() + ", periods=" + timeline.getPeriodCount() + ")";
    }
}
