package cn.drarito.video.shorts.service

import cn.drarito.video.shorts.model.ShortsResult
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Reports a user behaviour (UserBehaviorCode) on video wowId; code 0 in the result is success.
 */
interface UbService {

    @GET("wow/v1/ub")
    suspend fun userBehavior(
        @Query("_code") code: String,
        @Query("ub") ub: Int,
        @Query("wid") wowId: Long,
        @Query("uid") uid: Long,
        @Query("w") w: Long
    ): ShortsResult
}
