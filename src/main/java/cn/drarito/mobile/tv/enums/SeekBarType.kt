package cn.drarito.mobile.tv.enums

/**
 * Seek bar mode for live, catch-up or on-demand playback.
 */
enum class SeekBarType {
    SEEKBAR_TYPE_LIVE,//直播
    SEEKBAR_TYPE_SCHEDULE,//回看
    SEEKBAR_TYPE_VOD,//点播
}
