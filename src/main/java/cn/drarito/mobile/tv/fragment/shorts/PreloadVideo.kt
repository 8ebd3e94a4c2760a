/*
 * Starts preloading one item's video through the shared VideoPreloader.
 */
package cn.drarito.mobile.tv.fragment.shorts

import app.cache.VideoPreloader
import cn.drarito.framework.base.util.Logger
import cn.drarito.video.shorts.model.Item

internal fun ShortsMainFragment.preloadVideo(items: List<Item>, index: Int) {
    Logger.debugOnly("start preloadVideo=${items[index].author}")
    // Only the first play URL is used; index must be in range and play_urls non-null.
    VideoPreloader.getInstance(activity)?.preload(items[index].video.play_urls!![0].url, 5)

}
