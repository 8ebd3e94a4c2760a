/*
 * Holds the update server's base URL and supplies Retrofit proxies for version queries and file
 * downloads, with Gson converting the responses. Each read of a service property builds a new
 * Retrofit and OkHttp client, so a proxy fetched earlier keeps whatever domain was current when it
 * was fetched.
 */
package cn.drarito.mobile.tv.resource

import okhttp3.OkHttpClient
import cn.drarito.mobile.tv.resource.service.DownloadService
import cn.drarito.mobile.tv.resource.service.ResourceUpdateService
import com.google.gson.Gson
import retrofit2.Retrofit
import cn.drarito.mobile.tv.resource.GsonConverterFactory

object ResourceApi {

    var resourceUpdateDomain: String = "http://update.test.example"

    // Built on each use, so that the domain the worker sets before each query applies.
    private val instance: Retrofit
        get() = Retrofit.Builder()
            .baseUrl(resourceUpdateDomain)
            .client(OkHttpClient.Builder().build())
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()

    val resourceUpdateService: ResourceUpdateService
        get() = instance.create(ResourceUpdateService::class.java)

    val downloadService : DownloadService
        get() = instance.create(DownloadService::class.java)
}
