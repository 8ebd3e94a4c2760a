package cn.drarito.mobile.tv.shorts.enums

/**
 *
 * FlowFeed 类型
 */
enum class FeedType {
    /**
     * Only SERIES_FEED holds episode data.
     */
    NORMAL_ENDLESS_FEED,           //普通无限滑动的数据
    SERIES_FEED,                   //存在剧集的数据
    SINGLE_LIST_FEED               //单列表数据
}
