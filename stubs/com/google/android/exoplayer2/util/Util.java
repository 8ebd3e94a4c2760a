/*
 * Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, 2.8 API), which no registry serves in that version.
 * Only the members the app calls; playback is done by androidx.media3 1.4.1.
 */
package com.google.android.exoplayer2.util;

import android.content.Context;

/**
 * Helpers.
 */
public final class Util {

    private Util() {
    }

    /**
     * A User-Agent of the form "applicationName/versionName (Linux;Android release) ..." for
     * HTTP requests.
     */
    public static String getUserAgent(Context context, String applicationName) {
        return androidx.media3.common.util.Util.getUserAgent(context, applicationName);
    }
}
