package cn.drarito.video.shorts.service

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The copyright text of an author's series, in the given language. The body is passed through
 * as plain text by the scalars converter.
 */
interface CopyRightService {

    @GET("wow/v1/copyright")
    suspend fun fetchCopyRight(
        @Query("author_id") authorId: Long,
        @Query("language") language: String
    ): Response<String>
}
