/*
 * Builds Retrofit service proxies for three hosts: a fixed root host for login, and video and log
 * hosts taken from the stored login result. All services share one cached Retrofit, so each getter
 * first points that instance at its own host, rebuilding it if needed, and then creates a proxy.
 * setUpLoginResult must run before any video or log service is read.
 */
package cn.drarito.video.shorts

import android.util.Log
import cn.drarito.video.shorts.interceptor.CommonInterceptor
import cn.drarito.video.shorts.model.LoginResult
import cn.drarito.video.shorts.service.CopyRightService
import cn.drarito.video.shorts.service.CreateService
import cn.drarito.video.shorts.service.FeedService
import cn.drarito.video.shorts.service.LoginService
import cn.drarito.video.shorts.service.SeriesListService
import cn.drarito.video.shorts.service.SingleListService
import cn.drarito.video.shorts.service.UbService
import cn.drarito.video.shorts.service.UploadService
import cn.drarito.video.shorts.service.VeService
import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object ShortsApi {

    /**
     * One interceptor object is shared by every client that createRetrofit builds.
     */
    private val commonInterceptor: CommonInterceptor = CommonInterceptor()

    const val ROOT_DOMAIN = "root"
    const val VIDEO_DOMAIN = "video"
    const val LOG_DOMAIN = "log"
    const val INTERACTIVE_DOMAIN = "interactive"
    const val BI_DOMAIN = "bi"
    /**
     * Mutable base URL for the login host; Retrofit rejects a base URL whose path does not end
     * with a slash.
     */
    var shortsRootDomain = "http://api.example/"
    var loginResult: LoginResult? = null
    var mp: String? = null
    private var _instance: Retrofit? = null

    private fun createRetrofit(baseUrl: String): Retrofit {
        val builder = OkHttpClient.Builder()
        builder.addInterceptor(commonInterceptor)
        val httpClient: OkHttpClient = builder.build()
        // Scalars is registered before Gson, so String and primitive bodies are handled as plain
        // text and everything else goes to Gson.
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()
    }

    // A single Retrofit instance is cached and rebuilt whenever the requested base URL differs
    private fun getRetrofit(baseUrl: String): Retrofit {
        // Because only one instance is kept, switching between the root, video and log hosts
        // rebuilds the client each time.
        if (_instance == null || _instance?.baseUrl().toString() != baseUrl) {
            _instance = createRetrofit(baseUrl);
            Log.d("ShortsApi", "baseUrl change create new instance=$_instance,baseUrl=$baseUrl");
        }
        return _instance!!;
    }

    fun setUpLoginResult(loginResult: LoginResult) {
        this.loginResult = loginResult;
    }

    /**
     * Throws NullPointerException when no login result or no domain has been set.
     */
    private val logApiInstance: Retrofit
        get() = getRetrofit(loginResult?.domain!!.log);

    private val loginInstance: Retrofit
        get() = getRetrofit(shortsRootDomain);

    private val videoApiInstance: Retrofit
        get() = getRetrofit(loginResult?.domain!!.video);

    /**
     * Each read creates a new proxy, and a proxy that is kept keeps the host it was built with.
     */
    val loginService: LoginService
        get() = loginInstance.create(LoginService::class.java)

    val feedService: FeedService
        get() = videoApiInstance.create(FeedService::class.java)

    val uploadService: UploadService
        get() = videoApiInstance.create(UploadService::class.java)

    val createService: CreateService
        get() = videoApiInstance.create(CreateService::class.java)

    val copyRightService: CopyRightService
        get() = videoApiInstance.create(CopyRightService::class.java)

    val singleListService: SingleListService
        get() = videoApiInstance.create(SingleListService::class.java)

    val seriesListService: SeriesListService
        get() = videoApiInstance.create(SeriesListService::class.java)

    val veService: VeService
        get() = logApiInstance.create(VeService::class.java)

    val ubService: UbService
        get() = logApiInstance.create(UbService::class.java)
}
