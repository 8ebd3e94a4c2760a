/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.source;

/**
 * Plays several sources side by side, for example a video and its subtitle file. The timeline is
 * that of the first source.
 */
public final class MergingMediaSource implements MediaSource {

    private final androidx.media3.exoplayer.source.MediaSource source;

    public MergingMediaSource(MediaSource... mediaSources) {
        androidx.media3.exoplayer.source.MediaSource[] sources = new androidx.media3.exoplayer.source.MediaSource[mediaSources.length];
        for (int i = 0; i < mediaSources.length; i++) {
            sources[i] = mediaSources[i].toMedia3();
        }
        source = new androidx.media3.exoplayer.source.MergingMediaSource(sources);
    }

    @Override
    public androidx.media3.exoplayer.source.MediaSource toMedia3() {
        return source;
    }
}
