/*
 * Holds a single bit flag constant, FLAG_ON, in the lowest bit.
 */
package app.flags;

public final class AccessFlags {
    public static final int FLAG_ON = 1; // 0000 0000 0000 0001
}
