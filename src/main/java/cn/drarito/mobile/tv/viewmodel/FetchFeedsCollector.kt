/*
 * Applies each fetched feed to the view model's live data. A status_code of zero is success: the
 * items replace or extend the video list, per-item digg and favorite flags are seeded, and coords
 * are posted. Any other status clears the list and coords and posts an exception.
 */
package cn.drarito.mobile.tv.viewmodel

import androidx.lifecycle.MutableLiveData
import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.manager.LoginManager
import cn.drarito.video.shorts.model.Feed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

class FetchFeedsCollector(
    private val wid: String?,
    private val model: ShortsViewModel,
    private val loadMore: Boolean
) : FlowCollector<Feed> {

    override suspend fun emit(value: Feed) {
        if (value.status_code == 0) {
            // Every successful feed overwrites the uid stored on LoginManager.
            LoginManager.uid = value.uid

            // list data
            val dataList = if (wid != null) {
                // When a wid is given the list is kept as returned; otherwise it passes through
                // filterWithAuthor.
                value.item_list
            } else {
                model.filterWithAuthor(value.item_list)
            }
            if (loadMore) {
                // append
                withContext(Dispatchers.Main) {
                    // The read and the write both happen on Main, and a null list counts as empty,
                    // so 3 items plus 2 new items gives 5.
                    model._shortVideosLiveData.value =
                        model._shortVideosLiveData.value.orEmpty().plus(dataList)
                }
            } else {
                // replace
                model._shortVideosLiveData.postValue(dataList)
            }

            // digg and favorite
            dataList.forEach {
                // Fresh LiveData keyed by wow_id replaces any earlier entry for that id; a flag
                // value of 1 means true.
                model._diggCount[it.wow_id] = MutableLiveData(it.digg == 1)
                model._favoriteCount[it.wow_id] = MutableLiveData(it.favorite == 1)
                Logger.debugOnly(":nt-iptv", "wid=${it.wow_id},name=${it.desc}")
            }

            // coords
            model._shortVideosCoords.postValue(value.coords)
            // After a success, any earlier error is cleared.
            model._shortVideosException.postValue(null)
        } else {
            model._shortVideosLiveData.postValue(null)
            model._shortVideosCoords.postValue(null)
            // The status code becomes the message, so status 8 gives "8".
            model._shortVideosException.postValue(Exception(value.status_code.toString()))
        }
    }
}
