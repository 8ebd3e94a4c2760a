package model;

/**
 * Kind of a schedule entry (the EPG ScheduleType): 1 VOD, 2 LIVE, 3 PLAY_BACK, 4 AD; anything
 * else is NULL.
 */
public enum ScheduleType {
    NULL(0),
    VOD(1),
    LIVE(2),
    PLAY_BACK(3),
    AD(4);

    public final int value;

    ScheduleType(int value) {
        this.value = value;
    }

    /**
     * The kind with this value; an unknown value gives NULL.
     */
    public static ScheduleType fromValue(int value) {
        for (ScheduleType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return NULL;
    }
}
