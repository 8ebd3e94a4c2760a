/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2;

import android.content.Context;

/**
 * Creates the default (MediaCodec based) renderers; the player gets media3's DefaultRenderersFactory.
 */
public class DefaultRenderersFactory {

    final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    androidx.media3.exoplayer.DefaultRenderersFactory toMedia3() {
        return new androidx.media3.exoplayer.DefaultRenderersFactory(context);
    }
}
