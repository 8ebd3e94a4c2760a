package core.lib.client.app.settings;

/**
 * Player display settings.
 */
public class PlayConfig {

    /** Whether the loading view is shown while the player buffers. */
    public static boolean showBufferTips = true;
}
