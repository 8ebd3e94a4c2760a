/*
 * String constants for statistics events and log tags. Event names share an m3u8_info_throw_
 * prefix for informational events and m3u8_err_ for errors. The tags are passed to Logger2 calls,
 * such as those in TsSegmentQueue.
 */
package app.playback;

public class StatEvents {
    public static final String EVENT_UDP_TIMEOUT = "m3u8_info_throw_UdpTimeout";
    public static final String EVENT_UDP_TIMEOUT_OK = "m3u8_info_throw_UdpTimeoutOk";
    public static final String EVENT_UDP_TIMEOUT_BUFFER = "m3u8_info_throw_UdpTimeoutForBuffer";
    public static final String EVENT_UDP_TIMEOUT_BUFFER_OK = "m3u8_info_throw_UdpTimeoutForBufferOk";
    public static final String EVENT_M3U8_MASTER = "m3u8_info_throw_M3u8Master";

    public static final String EVENT_MULTI_DELAY = "m3u8_info_throw_MultiDelay";
    public static final String EVENT_TS_TIMESTAMP = "m3u8_info_throw_TsTimestamp";
    public static final String EVENT_BUFFER_END = "m3u8_info_throw_BufferEnd";

    public static final String EVENT_ERR_HTTP = "m3u8_err_http";
    public static final String EVENT_ERR_UDP = "m3u8_err_udp";
    public static final String EVENT_ERR_THROW = "m3u8_err_throw";

    /**
     * All seven m3u8 tags hold the identical string "m3u8", so log lines cannot be told apart by
     * these tags; giving one a distinct value changes only the callers of that constant.
     */
    public static final String TAG_M3U8_MAIN = "m3u8";
    public static final String TAG_M3U8_SUB = "m3u8";
    public static final String TAG_M3U8_NET = "m3u8";
    public static final String TAG_M3U8_PARSE = "m3u8";

    public static final String TAG_M3U8_LOAD = "m3u8";
    public static final String TAG_M3U8_PLAY = "m3u8";
    public static final String TAG_M3U8_CACHE = "m3u8";

    /**
     * The only tag with its own value, separate from the m3u8 group.
     */
    public static final String TAG_UNIT_TEST = "unitTest";
}
