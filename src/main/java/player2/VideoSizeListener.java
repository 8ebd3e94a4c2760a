/*
 * Passes video size changes from ExoPlayer to a player manager's state on the main thread, through
 * the owning AbsPlayer's main handler. prepareAndPlay attaches it for the ExoPlayer type.
 */
package player2;

import app.player.PlayerManager;

import com.google.android.exoplayer2.video.VideoListener;

public class VideoSizeListener implements VideoListener {

    public final AbsPlayer owner;

    public VideoSizeListener(AbsPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void onRenderedFirstFrame() {

    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        if (owner.mainHandler != null) {
            owner.mainHandler.post(() -> {
                notifySize(width, height);
            });
        }
    }

    /**
     * Static, and uses no owner state.
     */
    public static void notifySize(int width, int height) {
        PlayerManager.getInstance().getState().setVideoSize(width, height);
    }
}
