package cn.drarito.mobile.tv.shorts.enums

/**
 * shorts的界面，有一种是一进来就全屏播放视频，不能上下滑动切换，剧集可以左右滑动切换。
 * 这种界面称为单列表界面。单列表可以有series、video、sub（订阅）、fav（我的收藏）、his（浏览记录）
 */
enum class SingleListType(val type: String) {

    /**
     * Each entry carries a distinct lowercase string in type.
     */
    SLT_SERIES("series"),
    SLT_VIDEO("video"),
    SLT_FAV("fav"),
    SLT_HIS("his"),
    SLT_SUB("sub")
}
