/*
 * Builds a cold flow that posts series loading as started on each collection, then fetches with
 * the item's wow_id and _code and the fixed values 1 and 1000, and emits the feed.
 */
package cn.drarito.mobile.tv.viewmodel

import cn.drarito.video.shorts.ShortsApi
import cn.drarito.video.shorts.model.Feed
import cn.drarito.video.shorts.model.Item
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

fun ShortsViewModel.seriesListFetchFlow(
    model: ShortsViewModel,
    uid: Long,
    item: Item
): Flow<Feed> {
    return flow {
        model._seriesFetchLoading.postValue(true)
        ShortsApi.seriesListService.fetchSeriesList(
            uid,
            item.wow_id,
            1,
            1000,
            item._code
        ).let { emit(it) }
    }
}
