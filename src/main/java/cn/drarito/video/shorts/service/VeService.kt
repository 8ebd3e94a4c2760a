package cn.drarito.video.shorts.service

import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Sends one play report, built by VeDataHelper.createVeData.
 */
interface VeService {

    @POST("wow/v1/ve")
    suspend fun callVe(
        @Query("_code") code: String,
        @Body data: RequestBody
    )
}
