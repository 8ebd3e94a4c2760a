/*
 * Passes each emitted Feed to the view model, switching to Dispatchers.Main first because
 * applyFeed writes LiveData values that need the main thread.
 */
package cn.drarito.mobile.tv.viewmodel

import cn.drarito.video.shorts.model.Feed
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

class ShortsViewModelFeedCollector(
    private val viewModel: ShortsViewModel,
) : FlowCollector<Feed> {
    override suspend fun emit(value: Feed) {
        withContext(Dispatchers.Main) {
            viewModel.applyFeed(value)
        }
    }
}
