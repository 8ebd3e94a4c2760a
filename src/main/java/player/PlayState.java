package player;

/**
 * How the remote pushes to the set-top box (SmartManager.playState): not connected, over the
 * local network, or through MQTT.
 */
public enum PlayState {
    NONE,
    LOCAL,
    MQTT
}
