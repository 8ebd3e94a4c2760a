package listener;

/**
 * Hears the video picture of the player (PlayerService.addOnVideoSizeChangeListener).
 */
public interface OnVideoSizeChangeListener {

    /** The first frame has been drawn. */
    void onRenderedFirstFrame();

    /** The video size is now videoWidth x videoHeight pixels. */
    void onVideoSizeChanged(int videoWidth, int videoHeight);
}
