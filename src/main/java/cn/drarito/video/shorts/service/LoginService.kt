package cn.drarito.video.shorts.service

import cn.drarito.video.shorts.model.LoginResult
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Short-video login, sent to the root domain. uid is 0 when the login goes by the IPTV token.
 */
interface LoginService {

    @GET("wow/v1/login")
    suspend fun login(
        @Query("uid") uid: Long,
        @Query("tid") tid: String,
        @Query("iptv") iptvToken: String,
        @Query("_code") _code: String
    ): LoginResult
}
