/*
 * Quality choices with fixed integer codes: four levels at 0 to 3, Unavailable at 99, and Bitrate0
 * to Bitrate9 at 100 to 109, so BitrateN has code 100 + N. allLevels() returns a fresh array of
 * all fifteen in declaration order, and getCode() returns the same value as the code field.
 */
package app.playback;

public enum QualityLevel {
    Level2Low(0),
    Level2High(1),

    RAWithLow(2),
    RAWithHigh(3),

    Unavailable(99),

    Bitrate0(100),
    Bitrate1(101),
    Bitrate2(102),
    Bitrate3(103),
    Bitrate4(104),
    Bitrate5(105),
    Bitrate6(106),
    Bitrate7(107),
    Bitrate8(108),
    Bitrate9(109);

    public final int code;

    QualityLevel(int value) {
        code = value;
    }

    public static QualityLevel[] allLevels() {
        return new QualityLevel[]{Level2Low, Level2High, RAWithLow, RAWithHigh, Unavailable,
                Bitrate0, Bitrate1, Bitrate2, Bitrate3, Bitrate4,
                Bitrate5, Bitrate6, Bitrate7, Bitrate8, Bitrate9};
    }

    public int getCode() {
        return code;
    }
}
