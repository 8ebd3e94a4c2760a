package listener;

/**
 * Hears a set-top box change its bitrate while it plays pushed content: the change starts, then
 * ends.
 */
public interface StbStateListener {

    void onStartChangeBitate();

    void onEndChangeBitrate();
}
