/*
 * Publishes the series list when status_code is zero and seeds digg and favorite LiveData for each
 * wow_id; otherwise the list stays as it was.
 */
package cn.drarito.mobile.tv.viewmodel

import androidx.lifecycle.MutableLiveData
import cn.drarito.video.shorts.model.Feed
import kotlinx.coroutines.flow.FlowCollector

class SeriesListCollector(
    private val model: ShortsViewModel
) : FlowCollector<Feed> {
    override suspend fun emit(value: Feed) {
        if (value.status_code == 0) {
            model._shortSeriesListLiveData.postValue(value.item_list)
            value.item_list.forEach {
                model._diggCount[it.wow_id] = MutableLiveData(it.digg == 1)
                model._favoriteCount[it.wow_id] = MutableLiveData(it.favorite == 1)
            }
        }
        // Loading ends whatever the status.
        model._seriesFetchLoading.postValue(false)
    }
}
