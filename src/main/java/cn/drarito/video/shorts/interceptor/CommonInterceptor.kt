/*
 * OkHttp interceptor that adds ver=3, dt=3 and mp from ShortsApi.mp to each request URL, logs the
 * result and proceeds. It stores a ClientConfig, but intercept never reads it.
 */
package cn.drarito.video.shorts.interceptor

import android.util.Log
import cn.drarito.video.shorts.ShortsApi
import cn.drarito.video.shorts.model.ClientConfig
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

open class CommonInterceptor : Interceptor {

    /**
     * This is lateinit, so reading it before setUpClientConfig throws.
     */
    lateinit var clientConfig: ClientConfig

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val originalHttpUrl = originalRequest.url

        val newUrl = originalHttpUrl.newBuilder().apply {
            addQueryParameter("ver", "3")
            addQueryParameter("mp", ShortsApi.mp)
            addQueryParameter("dt", "3")
        }.build()
        // The method and body are kept as they were, and only the URL is swapped.
        val newRequest: Request =
            originalRequest.newBuilder().method(originalRequest.method, originalRequest.body)
                .url(newUrl).build()
        Log.d("CommonInterceptor", "url=${newRequest.url}")
        return chain.proceed(newRequest)
    }

    fun setUpClientConfig(clientConfig: ClientConfig) {
        this.clientConfig = clientConfig
    }

}
