package cn.drarito.video.shorts.cdn

import android.util.Log
import cn.drarito.video.shorts.cdn.enums.CdnQuality
import cn.drarito.video.shorts.cdn.interceptor.CdnInterceptor
import cn.drarito.video.shorts.cdn.model.Cdn
import cn.drarito.video.shorts.cdn.model.CdnConfig
import cn.drarito.video.shorts.cdn.service.CdnStrategyService
import cn.drarito.video.shorts.cdn.utils.DomainUtils
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit.gson.GsonConverterFactory
import retrofit2.Retrofit
import java.io.IOException
import java.net.URL
import java.util.concurrent.TimeUnit

object CdnApi {

    const val TAG = "CdnApi"
    private const val DEFAULT_CONFIG =
        """{"mode":1,"baseKbps":1024,"mainKbps":2048,"highKbps":4096,"testCycle":300,"sample":"http://nix02.video.example/vod05/p02/shortvideo/video/939c/6010101044630367_423867856.mp4","cdns":[{"name":"nix02","weight":1}]}"""

    private val cdnInterceptor = CdnInterceptor()

    private var _instance: Retrofit? = null

    private fun getInstance(): Retrofit {
        val okHttpClient = OkHttpClient.Builder()
            .addInterceptor(cdnInterceptor)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .build()
        // A new Retrofit is built when none exists or the strategy domain changed since the last
        // build; Retrofit requires the base URL to end in "/".
        if (_instance == null || cdnStrategyDomain != currentDomain) {
            Log.d(TAG, "create retrofit，baseUrl= ${cdnStrategyDomain ?: cdnStrategyDefaultDomain}")
            _instance = Retrofit.Builder()
                .baseUrl(requireNotNull(cdnStrategyDomain ?: cdnStrategyDefaultDomain) { "no CDN strategy domain set" })
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(Gson()))
                .build()
            currentDomain = cdnStrategyDomain
        }
        return _instance!!
    }

    private fun loadDefaultCdn(): Cdn {
        Log.d(TAG, "load default cdn")
        // The embedded config lists a single CDN, so the weighted pick always returns it.
        hitCdn = hitCdnByWeight(Gson().fromJson(DEFAULT_CONFIG, CdnConfig::class.java).cdns)
        return hitCdn!!
    }

    /**
     * No fixed strategy server: the domain is the setting (pref shorts_cdn_policy, from the shorts
     * login's cdnPolicy). Without it the load fails at once and the caller falls back to the last
     * stored CDN or the embedded default.
     */
    private val cdnStrategyDefaultDomain: String? = null
    private var cdnStrategyDomain: String? = null
    private var currentDomain: String? = null
    private var cdnConfig: CdnConfig? = null
    private var hitCdn: Cdn? = null

    private suspend fun measureCDNDownloadSpeed(
        cdns: List<Cdn>,
        cdnConfig: CdnConfig,
        coroutineScope: CoroutineScope,
    ): Map<Cdn, CdnQuality> {
        val cdnQualities = mutableMapOf<Cdn, CdnQuality>()
        // the test cycle comes from the loaded strategy config, not from the passed config
        val maxDownloadTime = CdnApi.cdnConfig?.testCycle?.toLong() ?: 300L
        val okHttpClient = OkHttpClient.Builder()
            .readTimeout(maxDownloadTime, TimeUnit.MILLISECONDS)
            .writeTimeout(maxDownloadTime, TimeUnit.MILLISECONDS)
            .build()

        // CDNs are tested one after another, and every path stores an entry, so the map has one
        // key per input CDN.
        for (cdn in cdns) {
            try {
                val replacedUrl = DomainUtils.replaceDomain(cdnConfig.sample, cdnUrl(cdnConfig.sample, cdn.name))
                Log.d(TAG, "Testing CDN: $cdn, URL: $replacedUrl")

                val startTime = System.currentTimeMillis()
                val request = Request.Builder().url(replacedUrl).build()
                val response = okHttpClient.newCall(request).execute()
                val elapsedTime = System.currentTimeMillis() - startTime
                // The download budget is what is left of testCycle after the response headers
                // arrive; if nothing is left, the speed stays 0.
                val remainingTime = maxDownloadTime - elapsedTime

                response.use {
                    var downloadSpeed = 0
                    if (it.isSuccessful && remainingTime > 0) {
                        try {
                            downloadSpeed = measureDownloadSpeed(it, remainingTime)
                        } catch (e: TimeoutCancellationException) {
                            Log.w(TAG, "Timeout during download: ${e.message}")
                        } catch (e: Exception) {
                            Log.w(TAG, "Exception while testing CDN $cdn: ${e.message}")
                            cdnQualities[cdn] = CdnQuality.Error
                            // Skips the classification so the Error entry is not overwritten.
                            return@use
                        }
                    }
                    Log.d(TAG, "$cdn downloadSpeed = $downloadSpeed Kbps")
                    // Thresholds are upper bounds checked in ascending order; with the default
                    // config (1024, 2048, 4096) a speed of 1500 is Base.
                    cdnQualities[cdn] = when {
                        downloadSpeed == 0 -> CdnQuality.Error
                        downloadSpeed < cdnConfig.baseKbps -> CdnQuality.Low
                        downloadSpeed < cdnConfig.mainKbps -> CdnQuality.Base
                        downloadSpeed < cdnConfig.highKbps -> CdnQuality.Main
                        else -> CdnQuality.High
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "Exception while testing CDN $cdn: ${e.message}")
                cdnQualities[cdn] = CdnQuality.Error
            }
        }

        return cdnQualities
    }

    private suspend fun measureDownloadSpeed(response: Response, remainingTime: Long): Int {
        val startTime = System.currentTimeMillis()
        var totalBytes = 0L
        try {
            val inputStream = response.body?.byteStream()
            Log.w(TAG, "download remainingTime= $remainingTime")
            if (inputStream == null) return 0
            inputStream.use {
                val buffer = ByteArray(4096)
                var bytes = 0L
                // The deadline is checked only between reads, so a blocking read can run past
                // remainingTime.
                while (System.currentTimeMillis() - startTime < remainingTime) {
                    val bytesRead = it.read(buffer)
                    if (bytesRead == -1) break
                    bytes += bytesRead
                }
                // only a completed read counts towards the result
                totalBytes = bytes
                Log.d(TAG, "Downloaded $totalBytes bytes in ${System.currentTimeMillis() - startTime} ms")
            }
        } catch (e: IOException) {
            Log.w(TAG, "IO exception during download: ${e.message}")
        } catch (e: Exception) {
            Log.w(TAG, "exception during download: ${e.message}")
        }
        val endTime = System.currentTimeMillis()
        val downloadTime = endTime - startTime
        // A read that failed midway leaves totalBytes at 0, so the result is 0 and the caller
        // rates the CDN Error.
        if (downloadTime <= 0 || totalBytes <= 0) return 0
        // Bytes per millisecond are scaled to per second, then divided by 1024; e.g. 262144 bytes
        // in 500 ms gives 262144 * 1000 / 500 / 1024 = 512.
        return ((totalBytes * 1000) / downloadTime / 1024).toInt() // Kbps
    }

    /**
     * A CDN name is the first label of a video host (see DomainUtils.getCdnNode), so the URL of a
     * CDN is the given URL with that label replaced, e.g. nix02 on http://nix01.video.example/a
     * gives http://nix02.video.example/a.
     */
    private fun cdnUrl(url: String, cdnName: String): String {
        val oldUrl = URL(url)
        val rest = oldUrl.host.substringAfter('.', "")
        val host = if (rest.isEmpty()) cdnName else "$cdnName.$rest"
        return "${oldUrl.protocol}://$host/"
    }

    private fun <T> randomElementByWeight(list: List<T>, weight: (T) -> Int): T {
        if (list.isEmpty()) throw Exception("cdns can not null")
        // Math.random() is below 1, so randomValue lies in 0 until the total; with weights [1, 3],
        // 0 picks the first and 1 to 3 the second.
        val randomValue = (Math.random() * list.sumOf(weight)).toInt()
        Log.d(TAG, "hit cdn by weight,randomValue=$randomValue")
        var cumulativeWeight = 0
        for (element in list) {
            cumulativeWeight += weight(element)
            if (randomValue < cumulativeWeight) {
                return element
            }
        }
        // Reached only when no cumulative weight exceeds randomValue, e.g. when all weights are 0.
        return list.first()
    }

    private fun <T> shuffledCopy(list: List<T>): List<T> {
        Log.d(TAG, "cdns random list")
        return list.toMutableList().apply { shuffle() }
    }

    private fun hitCdnByWeight(cdns: List<Cdn>): Cdn {
        return randomElementByWeight(cdns) { it.weight }
    }

    /**
     * 加载 CDN 策略配置。
     *
     * - 业务逻辑：
     *   1. 通过 CDN 策略接口获取当前用户应使用的 CDN 配置（包含候选 CDN 列表等）。
     *   2. 如果有多个 CDN，返回 CDN 列表随机打乱顺序后的配置副本。
     */
    suspend fun startLoadCdnStrategy(lastCdnStrategyDomain: String?, uid: Long): CdnConfig {
        //1. set lastCdnStrategyDomain
        cdnStrategyDomain = lastCdnStrategyDomain
        // 2. clear already config _instance
        _instance = null
        // 3. fetch CdnConfig by new lastCdnStrategyDomain
        Log.d(TAG, "start request cdnStrategyService")
        // _instance was cleared above, so this always builds a client for the given domain, or for
        // the default one when it is null.
        val cdnStrategyService = getInstance().create(CdnStrategyService::class.java)
        this.cdnConfig = cdnStrategyService.fetchCdnConfig(uid)
        // 4. if cdn list has more than one, return a shuffled copy
        return if (this.cdnConfig!!.cdns.size > 1) {
            // The stored cdnConfig keeps the server order; only the returned copy is shuffled.
            this.cdnConfig!!.copy(cdns = shuffledCopy(this.cdnConfig!!.cdns))
        } else {
            this.cdnConfig!!
        }
    }

    /**
     * 启动 CDN 测速并锁定最优 CDN。
     * - 业务逻辑：
     *   1. 至少两个 CDN，对 CDN 列表进行测速。
     *   2. 按照测速结果选择质量最好的 CDN 集合，仅从这些 CDN 中进行权重随机。
     *   3. 如果只有一个 CDN，则直接将其作为命中 CDN，无需测速。
     */
    suspend fun startCdnSpeedTest(cdnConfig: CdnConfig, coroutineScope: CoroutineScope): Cdn? {
        if (cdnConfig.cdns.size > 1) {
            // 1. measure download speed
            val cdnQualities = measureCDNDownloadSpeed(cdnConfig.cdns, cdnConfig, coroutineScope)
            Log.d(TAG, "measure cdn downloadSpeed map =$cdnQualities")
            // 2. get max quality from map.values
            val maxQuality = cdnQualities.values.maxByOrNull { it.priority }
            val maxQualityCdns = mutableMapOf<Cdn, CdnQuality>()
            // 3. filter max quality cdns
            cdnQualities.forEach {
                // All CDNs tied at the best quality stay candidates; their weights decide among
                // them.
                if (it.value == maxQuality) {
                    maxQualityCdns.put(it.key, it.value)
                }
            }
            Log.d(TAG, "filter cdnQuality max cnds =$maxQualityCdns")
            hitCdn = hitCdnByWeight(maxQualityCdns.keys.toList())
        } else {
            // 1. only one cdn
            hitCdn = cdnConfig.cdns[0]
        }
        Log.d(TAG, "hitCdn =$hitCdn")
        return hitCdn
    }

    /**
     * 根据命中的 CDN 改写播放 URL。
     *
     * - 业务逻辑：
     *   1. 如果当前尚未完成 CDN 策略加载（hitCdn 为空）：
     *      - 临时选择 CDN 策略配置中 CDN 列表中的第一个元素作为默认 CDN，并将原始 URL 的 CDN 临时换成该默认 CDN。
     *  2. 如果 hitCdn 已经找到，则直接将原始 URL 中的 CDN 替换为 hitCdn 的 host。
     *
     */
    fun changeHitCdn(originalUrl: String?): String? {
        // If the original URL is null, return null.
        if (originalUrl == null) return null

        // If no hit CDN is found, temporarily use the first CDN in the list.
        if (hitCdn == null) {
            // Before a CDN is hit, the first CDN of the stored, unshuffled config is used.
            val cdns = cdnConfig?.cdns
            return if (!cdns.isNullOrEmpty()) {
                Log.d(TAG, "hitCdn = null,wait for hit return first=${cdns[0].name}")
                DomainUtils.replaceDomain(originalUrl, cdnUrl(originalUrl, cdns[0].name))
            } else {
                Log.d(TAG, "cdnConfig = null,return originalUrl=$originalUrl")
                // cdns is null or empty, return originalUrl
                originalUrl
            }
        }
        // Replace the domain with hitCdn.
        Log.d(TAG, "hitCdn not null,replace =${hitCdn!!.name}")
        return DomainUtils.replaceDomain(originalUrl, cdnUrl(originalUrl, hitCdn!!.name))
    }

    /**
     *  Used when CDN strategy loading fails: uses the given last CDN,
     *  or the CDN picked from the default config when it is null.
     */
    fun setHitCdn(cdn: Cdn?) {
        // The let block ends in an assignment and yields Unit, never null, so the default is
        // loaded only when cdn is null.
        cdn?.let {
            Log.d(TAG, "LoadCdnStrategy exception use lastCdn =$cdn")
            hitCdn = cdn
        } ?: {
            // if lastCdn is null,load default cdn
            Log.d(TAG, "LoadCdnStrategy exception lastCdn is null,load default cdn")
            hitCdn = loadDefaultCdn()
        }.invoke()
    }

}
