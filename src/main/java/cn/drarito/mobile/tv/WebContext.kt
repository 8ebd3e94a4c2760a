/*
 * Keeps like and favorite flags and counts per video id in process memory, so values the user
 * changed can be shown again without reloading. Each getter returns null when no value was stored
 * for the id, so callers can tell "unknown" apart from false or zero and fall back to server data.
 * Nothing is saved, so all values are lost when the process ends.
 */
package cn.drarito.mobile.tv

import java.util.HashMap

/**
 * 视频播放：点赞、收藏等数据，存本地内存
 */
object WebContext {
    /**
     * Four separate maps, keyed by id, so a flag and its count are set and read independently.
     */
    private val localDiggMap: HashMap<Long,Boolean> = HashMap()
    private val localDiggCount: HashMap<Long, Int> = HashMap()
    private val localFavMap: HashMap<Long,Boolean> = HashMap()
    private val localFavCount: HashMap<Long, Int> = HashMap()

    /**
     * containsKey is checked first so a missing id yields null rather than a default.
     */
    fun getDiggCount(wowId: Long): Int? {
        if (localDiggCount.containsKey(wowId)) {
            return localDiggCount[wowId]
        }
        return null
    }

    fun getFavCount(wowId: Long): Int? {
        if (localFavCount.containsKey(wowId)) {
            return localFavCount[wowId]
        }
        return null
    }

    /**
     * 是否喜欢
     */
    fun isDigg(wowId: Long): Boolean? {
        if (localDiggMap.containsKey(wowId)) {
            return localDiggMap[wowId]
        }
        return null
    }

    fun isFav(wowId: Long): Boolean? {
        if (localFavMap.containsKey(wowId)) {
            return localFavMap[wowId]
        }
        return null
    }

    /**
     * 存入喜欢状态
     */
    fun putDigg2Local(wowId: Long, isLike: Boolean) {
        // A later put for the same id overwrites the earlier value.
        localDiggMap[wowId] = isLike
    }

    fun putDiggCount2Local(wowId: Long, count: Int) {
        localDiggCount[wowId] = count
    }

    /**
     * 存入收藏状态
     */
    fun putFav2Local(wowId: Long, isFav: Boolean) {
        localFavMap[wowId] = isFav
    }

    fun putFavCount2Local(wowId: Long, count: Int) {
        localFavCount[wowId] = count
    }
}
