package cn.drarito.video.shorts.service

import cn.drarito.video.shorts.model.Feed
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The endless feed. A null wid or coords is left out of the query.
 */
interface FeedService {

    @GET("wow/v1/feed")
    suspend fun fetchFeed(
        @Query("tid") tid: String,
        @Query("uid") uid: Long,
        @Query("type") type: Int,
        @Query("wid") wid: String?,
        @Query("coords") coords: String?,
        @Query("iptv") iptvToken: String,
        @Query("_code") _code: String
    ): Feed
}
