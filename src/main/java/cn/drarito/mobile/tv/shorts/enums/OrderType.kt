package cn.drarito.mobile.tv.shorts.enums

/**
 * 预订的类型
 */
enum class OrderType {
    //直播预定
    IPTV_ORDER,

    //短视频剧集预订
    SHORTS_EPISODES_ORDER
}
