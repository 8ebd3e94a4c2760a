package media;

/**
 * State of the player engine (Player2.getState()).
 */
public enum PlayState {
    STOP,
    PAUSE,
    PLAYING,
    ERROR,
    NO_SIGNAL
}
