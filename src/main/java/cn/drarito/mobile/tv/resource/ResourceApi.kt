package cn.drarito.mobile.tv.resource

import okhttp3.OkHttpClient
import cn.drarito.mobile.tv.resource.service.DownloadService
import cn.drarito.mobile.tv.resource.service.ResourceUpdateService
import com.google.gson.Gson
import retrofit2.Retrofit
import cn.drarito.mobile.tv.resource.GsonConverterFactory

object ResourceApi {

    var resourceUpdateDomain: String = "http://update.test.example"

    private val instance: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(resourceUpdateDomain)
            .client(OkHttpClient.Builder().build())
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()
    }

    val resourceUpdateService: ResourceUpdateService
        get() = instance.create(ResourceUpdateService::class.java)

    val downloadService : DownloadService
        get() = instance.create(DownloadService::class.java)
}
