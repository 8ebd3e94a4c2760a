package cn.drarito.mobile.tv.viewmodel

import cn.drarito.video.shorts.ShortsApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import retrofit2.Response

fun ShortsViewModel.copyRightFlow(authorId: Long, language: String): Flow<Response<String>> {
    return flow {
        emit(ShortsApi.copyRightService.fetchCopyRight(authorId, language))
    }
}
