package cn.drarito.video.shorts.service

import cn.drarito.video.shorts.model.Feed
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The episodes of the series that the video wowId belongs to, count per page from page 1.
 */
interface SeriesListService {

    @GET("wow/v1/series")
    suspend fun fetchSeriesList(
        @Query("uid") uid: Long,
        @Query("wid") wowId: Long,
        @Query("page") page: Int,
        @Query("count") count: Int,
        @Query("_code") code: String
    ): Feed
}
