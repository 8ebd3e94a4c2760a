/*
 * Player implementations with fixed codes 0 to 3; allTypes() returns a fresh array of all four in
 * declaration order.
 */
package app.playback;

public enum PlayerType {
    MediaPlayer(0),
    ExoPlayer(1),
    IjkPlayer(2),
    IjkPlayerV2(3);

    public final int code;

    PlayerType(int value) {
        code = value;
    }

    public static PlayerType[] allTypes() {
        return new PlayerType[]{MediaPlayer, ExoPlayer, IjkPlayer, IjkPlayerV2};
    }

    public int getCode() {
        return code;
    }
}
