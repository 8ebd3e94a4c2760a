/*
 * Stand-in for ijkplayer (tv.danmaku.ijk.media:ijkplayer-java 0.8.x with the vendor additions the app
 * calls), which no registry serves. Only the members the app calls; backed by android.media.MediaPlayer.
 */
package tv.danmaku.ijk.media.player;

/**
 * A media player, and the listeners it reports to. The what/extra codes are those of
 * android.media.MediaPlayer (701/702 buffering start/end, 3 first video frame, ...).
 */
public interface IMediaPlayer {

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        /** Returns true if the error was handled; otherwise onCompletion follows. */
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(IMediaPlayer mp, int what, int extra);
    }

    interface OnVideoSizeChangedListener {
        /** sarNum/sarDen is the sample aspect ratio of the pixels. */
        void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen);
    }
}
