package cn.drarito.mobile.tv.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import cn.drarito.framework.base.util.Logger
import cn.drarito.framework.vedio.api.v3.ItvContext
import cn.drarito.mobile.tv.manager.LoginManager
import cn.drarito.mobile.tv.utils.AppPreferences
import cn.drarito.mobile.tv.viewmodel.base.BaseModel
import cn.drarito.video.shorts.ShortsApi
import cn.drarito.video.shorts.enums.UserBehaviorCode
import cn.drarito.video.shorts.model.Item
import cn.drarito.video.shorts.model.LoginResult
import cn.drarito.video.shorts.model.VeInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.launch
import hashing.CodeHasher
import retrofit2.Response

class ShortsViewModel : BaseModel {

    /**
     * Author ids whose items are hidden. filterWithAuthor reloads this list from the repository
     * whenever saved data exists, and reachingDismissCountFilterOldFeeds appends to it.
     */
    private var authorFilters: MutableList<Long> = mutableListOf()

    private var repository: ShortsSpRepository? = null

    internal val _shortVideosLiveData = MutableLiveData<List<Item>?>()
    val shortVideosLiveData: LiveData<List<Item>?> = _shortVideosLiveData
    internal val _shortSeriesListLiveData = MutableLiveData<List<Item>>()
    val shortSeriesListLiveData: LiveData<List<Item>> = _shortSeriesListLiveData
    /**
     * This value is sent with every feed request and copied into VeInfo by callVe. It starts as an
     * empty string.
     */
    internal var _shortVideosCoords = MutableLiveData("")
    internal var _shortVideosException = MutableLiveData<Exception?>()
    val shortVideosException: MutableLiveData<Exception?> = _shortVideosException
    internal var _seriesFetchLoading = MutableLiveData<Boolean>()

    /**
     * fetchFeeds and fetchSingleListWithType share this flag, so a running request of either kind
     * blocks new calls to both.
     */
    var isFetching = false
    var noMoreData = false

    /**
     * Holds each item's liked state keyed by wow_id. singleFeedWithList creates the entries from
     * digg == 1 and replaces any earlier entry for the same id.
     */
    internal val _diggCount = HashMap<Long, MutableLiveData<Boolean>>()
    val diggCount: HashMap<Long, MutableLiveData<Boolean>> = _diggCount
    internal val _favoriteCount = HashMap<Long, MutableLiveData<Boolean>>()
    val favoriteCount: HashMap<Long, MutableLiveData<Boolean>> = _favoriteCount


    constructor()

    constructor(repository: ShortsSpRepository) {
        this.repository = repository

    }

    fun getCopyright(authorId: Long): Boolean {
        return repository?.getCopyright(authorId, false) ?: false
    }

    fun getCopyrightDismissCount(authorId: Long): Int {
        return repository?.getCopyrightDismissCount(authorId) ?: 0
    }

    fun saveCopyright(authorId: Long, value: Boolean) {
        repository?.saveCopyright(authorId, value)
    }

    fun saveCopyrightDismissCount(authorId: Long) {
        repository?.saveCopyrightDismissCount(authorId)
    }
    fun saveCopyrightDismissTime(authorId: Long, dismissTime: Long) {
        repository?.saveCopyrightDismissTime(authorId, dismissTime)
    }

    /**
     * Nothing is requested until the flow is collected. On failure the stack trace is printed and
     * the flow completes without emitting, so callers get no value rather than an exception.
     */
    fun fetchSeriesCopyRight(authorId: Long, language: String): Flow<Response<String>> {
        return flow {
            ShortsApi.copyRightService.fetchCopyRight(authorId, language).let {
                emit(it)
            }
        }.flowOn(Dispatchers.IO)
            .catch {
                it.printStackTrace()
            }
    }

    internal val _shortItemIndexAndEolLiveData = MutableLiveData<Array< Int>>()
    val shortItemIndexAndEolLiveData: MutableLiveData<Array<Int >> = _shortItemIndexAndEolLiveData
    /**
     * The uid default is read from LoginManager on each call. loadMore and wid only reach the
     * collector, which decides how the new page is used.
     */
    fun fetchFeeds(_code: String, tid: String, type: Int, iptvToken: String, loadMore: Boolean = false, wid: String? = null, uid: Long = LoginManager.uid) {
        // isFetching is set here before launch and cleared in onCompletion, so a call made while a
        // feed request is running is dropped rather than queued.
        if (isFetching) return
        isFetching = true
        viewModelScope.launch(Dispatchers.IO) {
            val flow = feedFlow(wid, tid, uid, type, iptvToken, _code)
            flow.collect(FetchFeedsCollector(wid, this@ShortsViewModel, loadMore))
        }
    }

    /**
     * retry(1) repeats a failed request once before catch sees the error. onCompletion is upstream
     * of catch, so isFetching is cleared after success and after failure. Only Exception
     * subclasses are published; other throwables are only printed.
     */
    private fun feedFlow(wid: String?, tid: String, uid: Long, type: Int, iptvToken: String, _code: String) =
        flow {
            Logger.debugOnly("_shortVideosCoords=${_shortVideosCoords.value},wid=$wid")
            emit(
                ShortsApi.feedService.fetchFeed(
                    tid, uid, type, wid,
                    _shortVideosCoords.value, iptvToken,
                    _code
                )
            )
        }
            .retry(1)
            .onStart { isFetching = true }
            .onCompletion { isFetching = false }
            .flowOn(Dispatchers.IO)
            .catch {
                if (it is Exception) {
                    _shortVideosException.postValue(it)
                }
                it.printStackTrace()
            }

    /**
     * Setting value must happen on the main thread. Unlike singleFeedWithList, this creates no
     * like or favorite entries for the new items.
     */
    fun replaceData(items: List<Item>) {
        _shortVideosLiveData.value = items
    }

    /**
     * A non-null list is shown as given. With a null list, a one-item list holding currentItem is
     * shown instead. Either way any earlier exception is cleared, and this must run on the main
     * thread.
     */
    fun singleFeedWithList(listItem: List<Item>?, currentItem: Item) {
        if (listItem!=null){
            listItem.forEach {
                _diggCount[it.wow_id] = MutableLiveData(it.digg == 1)
                _favoriteCount[it.wow_id] = MutableLiveData(it.favorite == 1)
            }
            _shortVideosLiveData.value = listItem
        }else{
            _shortVideosLiveData.value = ArrayList<Item>(1).apply {
                add(currentItem)
                _diggCount[currentItem.wow_id] = MutableLiveData(currentItem.digg == 1)
                _favoriteCount[currentItem.wow_id] = MutableLiveData(currentItem.favorite == 1)
            }
        }
        _shortVideosException.value = null
    }

    /**
     * The request is fire-and-forget on IO. Note that w is passed after uid, in a different order
     * from this method's parameters.
     */
    fun userBehavior(code: String, ub: UserBehaviorCode, wowId: Long, w: Long, uid: Long = LoginManager.uid) {
        viewModelScope.launch(Dispatchers.IO) {
            sendUserBehavior(code, ub, wowId, uid, w)
        }
    }

    /**
     * The current coordinates are stamped before delegating. If the value were null, toString
     * would give the text "null".
     */
    override fun callVe(code: String, veInfo: VeInfo) {
        veInfo.coords = _shortVideosCoords.value.toString()
        super.callVe(code, veInfo)
    }
    val seriesFetchLoading: LiveData<Boolean> = _seriesFetchLoading
    /**
     * Requests page 1 with size 1000 for the item's wow_id, so in practice the whole series
     * arrives in one call. On an Exception the loading flag is posted false and the error is
     * published.
     */
    fun fetchSeriesList(item: Item, uid: Long = LoginManager.uid) {
        viewModelScope.launch(Dispatchers.IO) {
            flow { emit(ShortsApi.seriesListService.fetchSeriesList(uid, item.wow_id, 1, 1000, item._code)) }
                .flowOn(Dispatchers.IO)
                .catch {
                    if (it is Exception) {
                        _seriesFetchLoading.postValue(false)
                        _shortVideosException.postValue(it)
                    }
                    it.printStackTrace()
                }.collect(SeriesListCollector(this@ShortsViewModel))
        }
    }

    /**
     * Uses the value setter, so call this on the main thread.
     */
    fun clearSeriesData() {
        _shortSeriesListLiveData.value=emptyList()
    }

    /**
     * Only when code == 0 does the returned uid replace LoginManager.uid. apply returns the result
     * unchanged in every case.
     */
    suspend fun login(uid: Long = 0, tid: String, iptvToken: String, _code: String): LoginResult =
        ShortsApi.loginService.login(
            uid,
            tid, iptvToken,
            _code
        ).apply {
            if (code == 0) {
                Logger.debugOnly("nt-iptv", "shorts login result.uid=${this.uid}")
                LoginManager.uid = this.uid
            }
        }

    // Request code: "<seconds>_<hash of the salted parameters>"
    private fun takeCode(uid: Long, tid: String, iptv: String, mp: String?): String {
        // Example: with uid 5, tid "a", iptv "b", mp null and 100 seconds, the salted string is
        // "5abvideo.example" with 100 inserted before the salt, giving "5ab100video.example". The
        // result is "100_" followed by its hash.
        val timeStamp = System.currentTimeMillis() / 1000
        val _code: String =
            (if (mp != null) "$uid$tid$iptv$mp$timeStamp" else "$uid$tid$iptv$timeStamp") + "video.example"
        Logger.debugOnly("_code=$_code")
        return "${timeStamp}_${CodeHasher.hash(_code)}"
    }

    fun fetchSingleListWithType(
        singleListType: String?,
        code: String,
        author_id: String?,
        skip:Int,
        count: Int = 18,
        uid: Long = LoginManager.uid
    ) {
        // This check runs before launch and the flag is set at once, so a second call made
        // before the request starts is dropped. Once noMoreData is set, every later page request
        // is skipped.
        if (isFetching ||noMoreData) return
        // The first catch is upstream of onCompletion, so request errors are swallowed there.
        // onCompletion then clears isFetching for both success and failure.
        isFetching = true
        viewModelScope.launch(Dispatchers.IO) {
            flow {
                emit(
                    ShortsApi.singleListService.fetchSingleList(
                        singleListType,
                        uid,
                        author_id,
                        skip,
                        count,
                        code
                    )
                )
            }
                .onStart { isFetching = true }
                .catch {
                    it.printStackTrace()
                }
                .onCompletion {
                    isFetching = false
                }
                .flowOn(Dispatchers.IO)
                .catch {
                    it.printStackTrace()
                }
                .collect(ShortsViewModelFeedCollector(this@ShortsViewModel))
        }
    }

    fun filterWithAuthor(responseList: List<Item>):List<Item> {
        repository?.getData("series_copyright_filter_author")?.let {
            val savedFilterAuthors = it.split(",").map { it.trim().toLong() }
            authorFilters = savedFilterAuthors.toMutableList()
            Logger.d("nt-iptv", "fetchFeeds get shortsRepository savedFilterAuthors=$authorFilters")
            val intervalDays = ShortsApi.loginResult?.settings?.find{it.Key == "copyrightIntervalDays"}?.Value?.toInt()?: 0
            Logger.d("nt-iptv", "fetchFeeds get intervalDays=$intervalDays")
            val secondsPerDay=24 * 3600L
            val intervalSeconds = intervalDays * secondsPerDay
            if (intervalSeconds > 0) {
                val currentTime = System.currentTimeMillis() / 1000
                val iterator = authorFilters.iterator()
                while (iterator.hasNext()) {
                    val authorId = iterator.next()
                    if (currentTime - repository!!.getCopyrightDisTime(authorId) >= intervalSeconds ) {
                        repository?.saveCopyrightDismissCount(authorId, true)
                        iterator.remove()
                    }
                }
            }
        }
        // Keeps only items whose author_id is not in the filter. With no filter, the original list
        // is returned as it is.
        if(!authorFilters.isNullOrEmpty()){
            Logger.d("nt-iptv", "fetchFeeds have authorFilters=$authorFilters,start filter")
            val filterList = ArrayList<Item>()
            responseList.forEach {
                if (authorFilters.indexOf(it?.author_id)==-1) {
                    filterList.add(it)
                }
            }
            return filterList
        }else{
            Logger.d("nt-iptv", "fetchFeeds not have authorFilters not filter")
        }
        return responseList
    }

    /**
     * The id is appended even if it is already present, and the whole list is saved back as
     * comma-joined text. The author's items are then removed from the shown list, and a null list
     * stays null. Call this on the main thread.
     */
    fun reachingDismissCountFilterOldFeeds(authorId: Long) {
        Logger.d("nt-iptv", "dismissReachingCountFilterWithAuthor filter authorId=$authorId")
        authorFilters.add(authorId)
        if (!authorFilters.isNullOrEmpty()){
            repository?.saveData("series_copyright_filter_author", authorFilters.joinToString(","))
        }
        val filteredList = _shortVideosLiveData.value?.let { currentList ->
            currentList.filter { it?.author_id != authorId }
        }
        _shortVideosLiveData.value = filteredList
    }

    /**
     * The uid is forced to 0 when the token is non-empty and does not contain "anonymous" in any
     * case. The request code is computed now, when this method is called, so a flow collected
     * later still carries this call's timestamp.
     */
    fun initLoginFlow(context: Context): Flow<LoginResult> {
        val iptvToken = ItvContext.getToken()
        val tid = AppPreferences.getInstance(context).getString("shorts_user_tid", null)
        var uid =
            AppPreferences.getInstance(context).getLong("shorts_user_id", 0)
        val mp = ItvContext.getParam("cn.drarito.api.config.auth.MOBILE_PHONE")
        if (iptvToken.isNotEmpty() && !iptvToken.contains("anonymous", true)) uid = 0

        val _code: String = takeCode(uid, tid!!, iptvToken, mp)
        return flow { emit(login(uid, tid, iptvToken, _code)) }
            .flowOn(Dispatchers.IO)
            .catch {
                it.printStackTrace()
            }
    }

}
