package model;

/**
 * Transport of a live channel (the EPG LiveChannelType). The values are bits: HLS is 1,
 * multicast is 2, and a channel with both is their sum, 3. A third-party source is 4.
 */
public enum ChannelType {
    TYPE_HLS(1),
    TYPE_MULTI(2),
    TYPE_HLS_MULTI(3),
    TYPE_THIRD(4);

    public final int value;

    ChannelType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The type with this value, or null for an unknown value (0 included).
     */
    public static ChannelType fromValue(int value) {
        for (ChannelType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
