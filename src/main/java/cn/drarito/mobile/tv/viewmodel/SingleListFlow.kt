/*
 * Wraps one single-list fetch in a cold flow that emits its feed. onStart sets isFetching before
 * the request runs. catch prints any upstream error and completes the flow without emitting, so
 * collectors never receive that exception.
 */
package cn.drarito.mobile.tv.viewmodel

import cn.drarito.video.shorts.ShortsApi
import cn.drarito.video.shorts.model.Feed
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart

fun ShortsViewModel.singleListFlow(
    model: ShortsViewModel,
    singleListType: String,
    uid: Long,
    authorId: String,
    skip: Int,
    count: Int,
    code: String
): Flow<Feed> =
    flow {
        ShortsApi.singleListService.fetchSingleList(
            singleListType, uid, authorId, skip, count, code
        ).let { emit(it) }
    }.onStart {
        model.isFetching = true
    }.catch { e ->
        e.printStackTrace()
    }
