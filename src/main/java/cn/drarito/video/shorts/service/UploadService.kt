package cn.drarito.video.shorts.service

import cn.drarito.video.shorts.model.CreateResult
import okhttp3.RequestBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Uploads one block of a file (ft 1 = cover, 2 = video) at byte offset index; end is 1 on the
 * last block.
 */
interface UploadService {

    @Multipart
    @POST("wow/v1/upload")
    suspend fun uploadVideo(
        @Query("uid") uid: Long,
        @Query("wid") wid: Long,
        @Query("ft") ft: Int,
        @Query("mime") mime: String,
        @Query("fs") fs: Long,
        @Query("md5") md5: String,
        @Query("index") index: Long,
        @Query("size") size: Long,
        @Query("end") end: Int,
        @Part("file") filePart: RequestBody
    ): CreateResult?
}
