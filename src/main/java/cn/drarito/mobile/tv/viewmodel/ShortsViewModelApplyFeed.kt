/*
 * Merges one fetched Feed into the shorts view model; it sets LiveData values directly, so it must
 * run on the main thread.
 */
package cn.drarito.mobile.tv.viewmodel

import cn.drarito.video.shorts.model.Feed
import androidx.lifecycle.MutableLiveData

internal fun ShortsViewModel.applyFeed(feed: Feed) {
    if (feed.status_code == 0) {
        _shortItemIndexAndEolLiveData.value = arrayOf(feed.item_index, feed.item_eol)

        if (feed.item_list.isNotEmpty()) {
            _shortVideosLiveData.value = _shortVideosLiveData.value?.plus(feed.item_list)

            // Each item gets fresh digg and favorite LiveData keyed by wow_id, with a value of 1
            // becoming true; a repeated id replaces the earlier entry.
            feed.item_list.forEach { item ->
                _diggCount[item.wow_id] = MutableLiveData(item.digg == 1)
                _favoriteCount[item.wow_id] = MutableLiveData(item.favorite == 1)
            }
        } else {
            noMoreData = true
        }
    }
}
