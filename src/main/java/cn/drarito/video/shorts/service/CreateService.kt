package cn.drarito.video.shorts.service

import cn.drarito.video.shorts.model.CreateResult
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Creates the record of a new video from a JSON body; on success desc holds the new video id.
 */
interface CreateService {

    @POST("wow/v1/create")
    suspend fun create(
        @Query("sid") sessionId: String,
        @Query("_code") code: String,
        @Body body: RequestBody
    ): CreateResult
}
