package cn.drarito.mobile.tv.shorts.enums

/**
 * shorts的Tab类型：未知、发现、收藏、浏览、视频，还有订阅
 */
object ShortsOpenType {

    /**
     * Key under which one of the int codes below is passed.
     */
    const val TYPE_KEY = "openType"

    /**
     * Each tab has a distinct int, and 0 means unknown.
     */
    const val UNKNOWN = 0
    const val RECOMMEND = 1
    const val FAV = 2
    const val HIS = 3
    const val VIDEOS = 4
    const val SUB = 5
}
