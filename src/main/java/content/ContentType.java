package content;

/**
 * Kind of a video item (VideoBaseInfo.getType()).
 * value is the stored code: VOD, LINK_VOD and LINK_VOD_CHILD use the EPG VideoType codes 0, 1
 * and 2; the other kinds follow on. order ranks the kinds for the player: on-demand kinds first,
 * then SCHEDULE, then the channel kinds, so "order >= VIRTUAL_LIVE.order" means a live channel.
 */
public enum ContentType {
    VOD(0, 0),
    LINK_VOD(1, 1),
    LINK_VOD_CHILD(2, 2),
    LIVE(3, 6),
    VIRTUAL_LIVE(4, 5),
    COD(5, 7),
    SCHEDULE(6, 3);

    public final int value;
    public final int order;

    ContentType(int value, int order) {
        this.value = value;
        this.order = order;
    }

    /**
     * The kind with this value, or null for an unknown value.
     */
    public static ContentType fromValue(int value) {
        for (ContentType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }

    /**
     * Maps a web page's controltype (WControlType: 0 VOD, 1 LIVE, 2 PLAY_BACK, 3 VIRTUAL) to a
     * kind. Any other value gives null.
     */
    public static ContentType fromControlType(int controlType) {
        switch (controlType) {
            case 0:
                return VOD;
            case 1:
                return LIVE;
            case 2:
                return SCHEDULE;
            case 3:
                return VIRTUAL_LIVE;
            default:
                return null;
        }
    }

    /**
     * The family of this kind: channels (LIVE, VIRTUAL_LIVE, COD) give LIVE, on-demand videos
     * (VOD, LINK_VOD, LINK_VOD_CHILD) give VOD, and SCHEDULE stays SCHEDULE.
     */
    public ContentType getBaseType() {
        switch (this) {
            case LIVE:
            case VIRTUAL_LIVE:
            case COD:
                return LIVE;
            case SCHEDULE:
                return SCHEDULE;
            default:
                return VOD;
        }
    }
}
