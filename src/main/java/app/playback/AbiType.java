/*
 * Native ABI choices with fixed codes, from automatic at 0 to x86_64 at 7; allAbis() returns a
 * fresh array of all eight in declaration order.
 */
package app.playback;

public enum AbiType {
    automatic(0),

    arm64_v8a(1),
    armeabi(2),
    armeabi_v7a(3),

    mips(4),
    mips64(5),

    x86(6),
    x86_64(7);

    public final int code;

    AbiType(int value) {
        code = value;
    }

    public static AbiType[] allAbis() {
        return new AbiType[]{automatic, arm64_v8a, armeabi, armeabi_v7a, mips, mips64, x86, x86_64};
    }

    public int getCode() {
        return code;
    }
}
