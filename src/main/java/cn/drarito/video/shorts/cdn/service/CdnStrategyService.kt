/*
 * Declares the Retrofit call that fetches the CDN configuration for a user id as a suspending
 * request.
 */
package cn.drarito.video.shorts.cdn.service

import cn.drarito.video.shorts.cdn.model.CdnConfig
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Description:cdn获取
 */
interface CdnStrategyService {

    @GET("wow/v1/cdn.json")
    suspend fun fetchCdnConfig(@Query("uid") uid:Long): CdnConfig?

}
