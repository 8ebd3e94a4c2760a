/*
 * Rebuilds each request with its method, body and URL unchanged, logs the resulting URL under the
 * CdnApi tag, then passes it down the chain.
 */
package cn.drarito.video.shorts.cdn.interceptor

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response

class CdnInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request();
        val urlBuilder = request.url.newBuilder();
        val builder = request.newBuilder();
        builder.method(request.method, request.body).url(urlBuilder.build())
        val built = builder.build()
        Log.d("CdnApi", "url=" + built.url)
        return chain.proceed(built)
    }
}
