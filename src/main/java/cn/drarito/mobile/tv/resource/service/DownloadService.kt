/*
 * Downloads a file's raw response body from an address given per call.
 */
package cn.drarito.mobile.tv.resource.service

import okhttp3.ResponseBody

import retrofit2.Call

import retrofit2.http.GET
import retrofit2.http.Url

/**
 * 资源更新
 * <br/>
 */
interface DownloadService {
    @GET
    fun downloadFile(@Url fileUrl: String): Call<ResponseBody>
}
