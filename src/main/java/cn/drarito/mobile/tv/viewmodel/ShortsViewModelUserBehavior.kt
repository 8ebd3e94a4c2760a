/*
 * Sends one user-behavior report to the ub service and, when the response code is zero, copies the
 * digg or favorite change into the view model's per-video LiveData.
 */
package cn.drarito.mobile.tv.viewmodel

import cn.drarito.framework.base.util.Logger
import cn.drarito.video.shorts.ShortsApi
import cn.drarito.video.shorts.enums.UserBehaviorCode

internal suspend fun ShortsViewModel.sendUserBehavior(
    code: String,
    ub: UserBehaviorCode,
    wowId: Long,
    uid: Long,
    w: Long,
) {
    Logger.debugOnly("userBehavior thread=${Thread.currentThread()}")
    runCatching {
        ShortsApi.ubService.userBehavior(
            code,
            ub.code,
            wowId,
            uid,
            w,
        )
    }.onSuccess { response ->
        if (response.code == 0) {
            // Only entries that applyFeed has already created are updated; an unknown wowId finds
            // no entry and nothing is posted. postValue lets this branch run off the main thread.
            when (ub) {
                UserBehaviorCode.UB_DIGG -> _diggCount[wowId]?.postValue(true)
                UserBehaviorCode.UB_CANCEL_DIGG -> _diggCount[wowId]?.postValue(false)
                UserBehaviorCode.UB_FAVORITE -> _favoriteCount[wowId]?.postValue(true)
                UserBehaviorCode.UB_CANCEL_FAVORITE -> _favoriteCount[wowId]?.postValue(false)
                else -> Logger.d(ShortsViewModel::class.simpleName, "userBehavior ub code=$ub")
            }
        } else {
            // A nonzero code is only logged, so every LiveData keeps its old value.
            Logger.d(
                ShortsViewModel::class.simpleName,
                "userBehavior request error code=${response.code}",
            )
        }
    }.onFailure { error ->
        error.printStackTrace()
    }
}
