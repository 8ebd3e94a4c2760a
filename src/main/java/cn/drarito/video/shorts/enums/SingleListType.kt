package cn.drarito.video.shorts.enums

/**
 * Each entry carries its lowercase string form in type.
 */
enum class SingleListType(val type: String) {
    SERIES("series"), // 剧集接口
    VIDEO("video"), //单视频接口
    FAV("fav"), // 收藏接口
    HIS("his"),// 历史接口
}
