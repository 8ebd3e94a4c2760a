package cn.drarito.video.shorts.service

import cn.drarito.video.shorts.model.Feed
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * One page of a single list (series, videos, favourites, history) of an author, from skip on.
 */
interface SingleListService {

    @GET("wow/v1/list")
    suspend fun fetchSingleList(
        @Query("type") type: String?,
        @Query("uid") uid: Long,
        @Query("author_id") authorId: String?,
        @Query("skip") skip: Int,
        @Query("count") count: Int,
        @Query("_code") code: String
    ): Feed
}
