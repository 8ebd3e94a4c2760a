package cn.drarito.mobile.tv.fragment.shorts

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Matrix
import android.os.Build
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.annotation.RequiresApi
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cn.drarito.framework.base.util.Logger
import cn.drarito.framework.base.util.Utils
import cn.drarito.framework.vedio.api.v3.ItvContext
import config.AppConfig
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.activity.shorts.ShortsNavActivity
import cn.drarito.mobile.tv.activity.shorts.ShortsPlayerActivity
import cn.drarito.mobile.tv.adapter.shorts.ShortsVideoAdapter
import cn.drarito.mobile.tv.base.BaseDataBindingFragment
import cn.drarito.mobile.tv.base.BaseShortsDataBindingActivity
import cn.drarito.mobile.tv.callback.OnViewPagerListener
import cn.drarito.mobile.tv.databinding.FragmentShortsMainBinding
import cn.drarito.mobile.tv.manager.LoginManager
import cn.drarito.mobile.tv.net.NetConnectManager
import cn.drarito.mobile.tv.shorts.bean.PlaybackInfo
import cn.drarito.mobile.tv.shorts.bean.PlayerStateLiveData
import cn.drarito.mobile.tv.shorts.enums.FeedType
import cn.drarito.mobile.tv.shorts.enums.ShortsPlayerState
import cn.drarito.mobile.tv.shorts.enums.SingleListType
import cn.drarito.mobile.tv.shorts.factory.IShortsPlayer
import cn.drarito.mobile.tv.shorts.factory.OnCompleteInRepeatModeOneListener
import cn.drarito.mobile.tv.shorts.factory.OnCompleteListener
import cn.drarito.mobile.tv.shorts.factory.OnErrorListener
import cn.drarito.mobile.tv.shorts.factory.OnRenderedFirstFrameListener
import cn.drarito.mobile.tv.shorts.factory.OnVideoSizeChangedListener
import cn.drarito.mobile.tv.shorts.factory.ShortsExoPlayer
import cn.drarito.mobile.tv.shorts.factory.ShortsPlayerFactory
import cn.drarito.mobile.tv.shorts.subtitle.SubtitleCallBack
import cn.drarito.mobile.tv.shorts.utils.ShortsCodeUtils
import cn.drarito.mobile.tv.shorts.web.GlobalShortsData
import cn.drarito.mobile.tv.utils.AppPreferences
import cn.drarito.mobile.tv.utils.LocaleUtil
import cn.drarito.mobile.tv.viewmodel.ShortsViewModel
import cn.drarito.mobile.tv.widget.CopyrightDialog
import cn.drarito.mobile.tv.widget.HeightChangeSeekBar
import cn.drarito.mobile.tv.widget.OutlinedTextView
import cn.drarito.mobile.tv.widget.ShortsLoadingLine
import cn.drarito.mobile.tv.widget.ViewPagerLayoutManager
import cn.drarito.video.shorts.cdn.CdnApi
import cn.drarito.video.shorts.cdn.utils.DomainUtils
import cn.drarito.video.shorts.model.Item
import cn.drarito.video.shorts.model.VeInfo

import time.TimeUtils

import app.cache.VideoPreloader

import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

/**
 * 短视频主页面，负责展示短视频流
 */
class ShortsMainFragment :
    BaseDataBindingFragment<FragmentShortsMainBinding, ShortsViewModel>(), SubtitleCallBack {

    /**
     * 当前视频流类型
     */
    private var lastFeedType = FeedType.NORMAL_ENDLESS_FEED

    /**
     * 短视频播放器
     */
    val shortsPlayer: IShortsPlayer? by lazy {
        // Created on first access from requireContext(), so the first access must happen while the
        // fragment is attached. The same instance serves every page and is only released in
        // onDestroy.
        ShortsPlayerFactory.createShortsPlayer(requireContext())
    }

    /**
     * 用户TID
     */
    lateinit var tid: String

    /**
     * 短视频适配器
     */
    lateinit var videoAdapter: ShortsVideoAdapter
    lateinit var viewPagerLayoutManager: ViewPagerLayoutManager

    /**
     * 当前播放的位置
     */
    var currentPlayPosition: Int = 0

    /**
     * 当前播放地址的CDN节点
     */
    private var cdnNode: String? = null

    /**
     * Set in playCurVideo to the item of the page being played. No method in this class reads it
     * back.
     */
    var anonymous2NormalItem: Item? = null
    /**
     * Scoped to the activity, so every fragment of the same activity that asks the same provider
     * gets this instance and its LiveData.
     */
    val shortsViewModel: ShortsViewModel by lazy {
        //如果传入了viewModelFactory就使用viewModelFactory来创建viewModel
        if (getViewModelFactory() != null) {
            // getViewModelFactory() is evaluated twice here. It casts the host activity on each
            // call, so the host must be a BaseShortsDataBindingActivity.
            ViewModelProvider(requireActivity(), getViewModelFactory()!!)
                .get(ShortsViewModel::class.java)
        } else {
            //否则就使用activity创建viewModel
            ViewModelProvider(requireActivity()).get(ShortsViewModel::class.java)
        }
    }
    /**
     * Captured from ExoPlayer in becomeSeriesMode and consumed exactly once by start(), which then
     * sets it back to null.
     */
    private var playbackInfo: PlaybackInfo? = null
    /**
     * A fresh wrapper is made for each autoPlayVideo call. Observers of the previous one are
     * removed first, so an earlier page's play icon stops reacting to player state.
     */
    private var playerStateLiveData: PlayerStateLiveData? = null
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch of the current seek bar.
     */
    var mDragging = false
    /**
     * At most one dialog exists at a time, because showCopyrightDialog dismisses and drops any
     * earlier one before creating a new one.
     */
    private var copyrightDialog: CopyrightDialog? = null
    /**
     * Set only when the fragment is paused while visible. onResume therefore restarts only
     * playback that this fragment paused itself.
     */
    private var isPause = false
    internal val copyRightMap = HashMap<Long, String?>()

    /**
     * Loaded in initData and run on the play icon when the player state flips between PLAYING and
     * PAUSED.
     */
    private var fadeInAnimation: Animation? = null
    private var fadeOutAnimation: Animation? = null
    /**
     * Inflated without a parent view, using the fragment's own layoutInflater.
     */
    override fun initDataBinding(): FragmentShortsMainBinding {
        return FragmentShortsMainBinding.inflate(layoutInflater)
    }

    /**
     * A single instance is kept so that removeOnScrollListener and addOnScrollListener always
     * refer to the same object, and the listener is never attached twice.
     */
    private val onScrollLoadMoreListener = OnScrollLoadMoreListener()
    private val onScrollRefreshListener = OnScrollRefreshListener()

    companion object {
        const val TAG = "ShortsMainFragment"
        const val SINGLE_LIST_FEED_PAGE_SIZE = 18
        // Passed as the type argument in every fetchFeeds call in this class.
        const val FETCH_FEED_TYPE = 1
    }

    /**
     * 剧集模式下返回则恢复到视频流，否则交给上层处理
     */
    private val backHandleCallBack = object : OnBackPressedCallback(true) {
        // In series mode the callback stays enabled and restores the saved feed, but only when a
        // current list exists. Otherwise it reports the playing video and hands the press on to
        // the dispatcher.
        override fun handleOnBackPressed() {
            if (lastFeedType == FeedType.SERIES_FEED) {
                this.isEnabled = true //再次跳转上个页面，要继续执行OnBackPressedCallback
                if (shortsViewModel.shortVideosLiveData.value != null) {
                    revert2EndlessFeeds()
                }
            } else {
                // Disabling first is required. Without it, the onBackPressed call below would
                // reach this same callback again and never get to the next handler.
                this.isEnabled = false
                callVe(currentPlayPosition)
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun initData() {
        // Registered against viewLifecycleOwner, so the callback is removed automatically when the
        // fragment's view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backHandleCallBack)
        // wid is forwarded only to the endless-feed fetch in setupVideos.
        val wid = arguments?.getString("wid", null)
        arguments?.getInt("openType")
        var list: ArrayList<Item>? = null
        // Only a ShortsPlayerActivity host supplies an item and list, via the GlobalShortsData
        // holder. Under any other host, playerItem stays null and the endless feed is loaded.
        if (context is ShortsPlayerActivity) {
            playerItem = GlobalShortsData.item
            list = GlobalShortsData.itemList
        }
        // position is null when there are no arguments, and setupVideos then falls back to 0. The
        // itemIndex and itemEol defaults of 0 leave single-list paging enabled.
        val position = arguments?.getInt("position")
        itemIndex = arguments?.getInt("itemIndex") ?: 0
        itemEol = arguments?.getInt("itemEol") ?: 0
        singleListType = arguments?.getString("type")
        fadeInAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_in)
        fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out)
        // 处理返回按钮独立事件
        mBinding.backView.setOnClickListener {
            // Hosts other than the two listed activities get no back handling from this button.
            when (context) {
                is ShortsNavActivity -> {
                    (context as ShortsNavActivity).onBackPressedDispatcher.onBackPressed()
                }
                is ShortsPlayerActivity -> {
                    (context as ShortsPlayerActivity).onBackPressedDispatcher.onBackPressed()
                }
            }
        }

        // The guide overlay appears until its first touch, which stores the flag. Returning true
        // consumes that touch so it never reaches the list below.
        if (!AppPreferences.getInstance(activity).getBoolean("guide_showed", false)) {
            mBinding.guideView.visibility = View.VISIBLE
            mBinding.guideView.setOnTouchListener { _, _ ->
                AppPreferences.getInstance(activity).putBoolean("guide_showed", true)
                mBinding.guideView.visibility = View.GONE
                return@setOnTouchListener true
            }
        } else {
            mBinding.guideView.visibility = View.GONE
        }

        // Passes the playerItem field, so only a ShortsPlayerActivity host can select the
        // single-list branch.
        setupVideos(wid, playerItem, position, list)
    }

    private fun setupVideos(
        wid: String?,
        playerItem: Item?,
        position: Int?,
        listItem: List<Item>?
    ) {
        // Each non-null emission replaces the whole adapter list. A null emission leaves the
        // current list on screen.
        shortsViewModel.shortVideosLiveData.observe(this) { value ->
            if (value != null) {
                videoAdapter.replaceData(value)
            }
        }

        // Expects a pair of [itemIndex, itemEol] for single-list paging. An empty list leaves both
        // values unchanged.
        shortsViewModel.shortItemIndexAndEolLiveData.observe(this) {
            if (it.isNotEmpty()) {
                itemIndex = it[0]
                itemEol = it[1]
            }
        }
        // 网络请求异常时提示
        shortsViewModel.shortVideosException.observe(this) {
            // Shows one long toast for each non-null exception value. The same value is also what
            // the scroll-idle retry in OnScrollLoadMoreListener checks.
            if (it != null) {
                Toast.makeText(
                    context,
                    resources.getString(R.string.shorts_network_err),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        // When an item is given, the list is built from listItem and playerItem, and playback
        // starts at the passed position.
        if (playerItem != null) {
            //单列表播放
            lastFeedType = FeedType.SINGLE_LIST_FEED
            currentPlayPosition = position ?: 0
            shortsViewModel.singleFeedWithList(listItem, playerItem)
        } else {
            //这是做混合视频流的
            lastFeedType = FeedType.NORMAL_ENDLESS_FEED
            // tid is assigned only here and in handleBroadcast. Endless load-more and
            // pull-to-refresh read it, and pull-to-refresh is enabled below only for this mode.
            tid = AppPreferences.getInstance(activity)
                .getString("shorts_user_tid", null)
            shortsViewModel.fetchFeeds(
                code(), tid, FETCH_FEED_TYPE, ItvContext.getToken(),
                wid = wid
            )
        }
        // The adapter gets the starting feed type. Later mode switches update
        // videoAdapter.feedType directly instead of recreating the adapter.
        videoAdapter = ShortsVideoAdapter(
            R.layout.item_shorts_video,
            shortsViewModel,
            this,
            lastFeedType
        )
        mBinding.recyclerView.setHasFixedSize(true)
        mBinding.recyclerView.adapter = videoAdapter
        // Scroll loading is enabled in both the endless and the single-list mode.
        // OnScrollLoadMoreListener then branches on lastFeedType.
        setViewPagerLayoutManager(true)
        setRefreshEvent(lastFeedType == FeedType.NORMAL_ENDLESS_FEED)

    }

    /**
     * 生成拉取视频流所需的校验码
     */
    internal fun code(): String {
        // Reads tid and uid from preferences on every call, so values saved after a login are
        // picked up by the next fetch. A missing uid is passed as 0.
        val tid =
            AppPreferences.getInstance(activity).getString("shorts_user_tid", null)
        val uid =
            AppPreferences.getInstance(activity).getLong("shorts_user_id", 0L)
        return ShortsCodeUtils.getFeedCode(tid, uid)
    }

    /**
     * The list code combines the caller's uid with the list author's id, and both may be null.
     */
    fun singleCode(uid: Long?, authorId: Long?): String {
        return ShortsCodeUtils.getSingleListCode(uid, authorId)
    }

    private var playerItem: Item? = null

    /**
     * 开始播放的时间
     */
    private var startPlayShortTimeMs: Long = 0

    /**
     * 视频播放完成标志，用于VE上报
     */
    var feedPlayCompletion = false

    /**
     * 剧集模式下的播放完成标志
     */
    var feedOfSeriesPlayCompletion = false

    /**
     * 播放视频的VE信息
     */
    private fun getVeInfo(position: Int): VeInfo? {
        // The first report after leaving the endless feed for series mode describes the video that
        // was playing before the switch (saved list, saved index). The flag is then cleared, so
        // later reports use position. If no list was saved, the flag stays set and the code falls
        // through.
        if (normalEndless2Series) {
            // 上报进入剧集前播放的视频
            Logger.d(
                TAG,
                "doVeAction: normalEndless2Series changing release,call preIndexBeforeSeries Ve"
            )
            val feeds = feedsBeforeSeriesMode
            if (feeds != null) {
                val item: Item = feeds[preIndexBeforeSeriesMode]
                normalEndless2Series = false
                return calculateVeInfo(item)
            }
        }

        // Both branches read the item at position from the current list and return null before any
        // list has loaded. An index out of range throws, and callVe's try block absorbs it.
        if (lastFeedType == FeedType.SERIES_FEED) {
            Logger.d(TAG, "doVeAction: became series_feed release,callVe")
            val value = (shortsViewModel.shortVideosLiveData.value)
            return if (value != null) {
                calculateVeInfo(value[position])
            } else {
                null
            }
        } else {
            Logger.d(TAG, "doVeAction: normalEndless_feed release,callVe")
            val value = shortsViewModel.shortVideosLiveData.value
            return if (value != null) {
                calculateVeInfo(value[position])
            } else {
                null
            }
        }
    }

    /**
     * 切换到剧集模式
     */
    fun becomeSeriesMode(items: List<Item>, currentEpisode: Item) {
        // Repeated calls while already in series mode do nothing. Coming from the single list,
        // normalEndless2Series stays false, so no pre-switch report is made.
        if (lastFeedType == FeedType.SERIES_FEED) {
            return
        }
        if (lastFeedType == FeedType.NORMAL_ENDLESS_FEED) {
            normalEndless2Series = true
        }
        //保存进入剧集前的播放进度，以便之后恢复
        if (shortsPlayer is ShortsExoPlayer) {
            playbackInfo = PlaybackInfo(
                (shortsPlayer as ShortsExoPlayer).exoPlayer.playWhenReady,
                (shortsPlayer as ShortsExoPlayer).exoPlayer.currentWindowIndex,
                (shortsPlayer as ShortsExoPlayer).exoPlayer.currentPosition
            )
        }
        // The index and list snapshot are what revert2EndlessFeeds restores later.
        preIndexBeforeSeriesMode = currentPlayPosition
        feedsBeforeSeriesMode = shortsViewModel.shortVideosLiveData.value
        // episodes is 1-based, so episode 3 maps to index 2. A value of 0 or less skips the
        // switch, but the flags and snapshots above have already been set.
        val episodes = currentEpisode.episodes - 1
        if (episodes > -1) {
            shortsPlayer?.stop()
            currentPlayPosition = episodes
            // Series lists are fixed, so load-more is detached and pull-to-refresh is disabled
            // before the layout manager is rebuilt without scroll loading.
            mBinding.recyclerView.removeOnScrollListener(onScrollLoadMoreListener)
            mBinding.refreshLayout.isEnabled = false
            viewPagerLayoutManager.setOnViewPagerListener(null)
            // The old manager is cleared before the new one is attached. The new one scrolls to
            // currentPlayPosition, and its onInitComplete plays that index.
            mBinding.recyclerView.layoutManager = null
            setViewPagerLayoutManager(false)
            lastFeedType = FeedType.SERIES_FEED
            (activity as? ShortsNavActivity)?.hideShortsNavigationView()
            videoAdapter.feedType = FeedType.SERIES_FEED
            // The list goes through the view model so that the shortVideosLiveData observer in
            // setupVideos swaps the adapter data.
            shortsViewModel.replaceData(items as MutableList<Item>)
        }
    }

    /**
     * 指定切换的剧集
     */
    fun scrollToItemOfSeries(currentEpisode: Item) {
        // Same teardown as becomeSeriesMode, but the episode list is kept. The episode being left
        // is reported first, and choosing the episode already playing does nothing.
        val episodes = currentEpisode.episodes - 1
        if (episodes > -1 && episodes != currentPlayPosition) {
            callVe(currentPlayPosition)
            shortsPlayer?.stop()
            currentPlayPosition = episodes
            mBinding.recyclerView.removeOnScrollListener(onScrollLoadMoreListener)
            mBinding.refreshLayout.isEnabled = false
            viewPagerLayoutManager.setOnViewPagerListener(null)
            mBinding.recyclerView.layoutManager = null
            setViewPagerLayoutManager(false)
            lastFeedType = FeedType.SERIES_FEED
            (activity as? ShortsNavActivity)?.hideShortsNavigationView()
            videoAdapter.feedType = FeedType.SERIES_FEED
        }
    }

    /**
     * 购买后刷新当前条目
     */
    fun refreshAfterOrder() {
        Logger.d(TAG, "refreshAfterOrder")
        // Rebinding only the current row lets the adapter redraw its purchase state without
        // touching the player.
        videoAdapter.notifyItemChanged(currentPlayPosition)
    }

    /**
     * 匿名用户登录后重新加载视频流
     */
    fun handleBroadcast(intent: Intent) {
        // A missing wid extra gives 0. Either a non-negative episode extra or a positive wid
        // resets the page to the endless feed. The feed is refetched in every case, and without a
        // wid it is passed as the string "0".
        val wid = intent.getLongExtra("anonymous2NormalWid", 0)
        if ((intent.getIntExtra("anonymous2NormalEpisodes", -1)) >= 0 || wid > 0) {
            shortsPlayer?.stop()
            // 整个页面回到主视频流
            viewPagerLayoutManager.setOnViewPagerListener(null)
            // Restores pull-to-refresh and drops the series snapshot, so a later back press cannot
            // revert to the stale list.
            mBinding.refreshLayout.isEnabled = true
            feedsBeforeSeriesMode = null
            currentPlayPosition = 0
            lastFeedType = FeedType.NORMAL_ENDLESS_FEED
            setViewPagerLayoutManager(true)
            (activity as? ShortsNavActivity)?.showShortsNavigationView()
            videoAdapter.feedType = FeedType.NORMAL_ENDLESS_FEED
        }
        Logger.d(TAG, "anonymous2Normal login handleBroadcast reload feeds,wid=$wid")
        tid = AppPreferences.getInstance(activity).getString("shorts_user_tid", null)
        shortsViewModel.fetchFeeds(
            code(),
            tid,
            FETCH_FEED_TYPE,
            ItvContext.getToken(),
            wid = wid.toString()
        )
    }

    /**
     * The host activity must be a BaseShortsDataBindingActivity. Otherwise this cast throws when
     * shortsViewModel is first used.
     */
    override fun getViewModelFactory(): ViewModelProvider.Factory? {
        return (requireActivity() as BaseShortsDataBindingActivity<*, *>).getViewModelFactory()
    }

    /**
     * 滑动到底部时加载更多
     */
    inner class OnScrollLoadMoreListener : RecyclerView.OnScrollListener() {
        /**
         * Fires when the last visible index is at least itemCount − 2 while scrolling down. With
         * 10 items, that means index 8 or 9 with dy > 0. It runs on every such scroll callback,
         * not once per page.
         */
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (viewPagerLayoutManager.findLastVisibleItemPosition() >= viewPagerLayoutManager.itemCount - 2) { // 滑到底部了
                if (dy > 0) { // 向下滚动
                    if (lastFeedType == FeedType.NORMAL_ENDLESS_FEED) {
                        shortsViewModel.fetchFeeds(
                            code(),
                            tid,
                            FETCH_FEED_TYPE,
                            ItvContext.getToken(),
                            loadMore = true
                        )
                    } else if (lastFeedType == FeedType.SINGLE_LIST_FEED) {
                        // itemEol == 1 marks the end of the single list, so paging stops here.
                        if (itemEol == 1) {
                            Logger.d(
                                TAG,
                                "itemEol == 1 don't fetch list any more.")
                            return
                        }
                        // authorId comes from the fragment arguments, with 0 when the key is
                        // absent. itemIndex tells the server where the next page begins.
                        val authorId = arguments?.getLong("authorId", 0)
                        shortsViewModel.fetchSingleListWithType(
                            singleListType,
                            singleCode(LoginManager.uid, authorId),
                            authorId.toString(),
                            itemIndex
                        )
                    }
                }
            }
        }

        /**
         * 滚动停止且之前请求异常时重试拉取
         */
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            Logger.d(
                TAG,
                "onScrollStateChanged: newState :$newState"
            )
            // canScrollVertically(-1) is false only at the top of the list. A retry therefore runs
            // only once scrolling has settled away from the top, and only in the endless feed
            // after a failed fetch.
            if (newState == RecyclerView.SCROLL_STATE_IDLE
                && recyclerView.canScrollVertically(-1)) {
                if (shortsViewModel.shortVideosException.value != null
                    && lastFeedType == FeedType.NORMAL_ENDLESS_FEED) {
                    Logger.w(
                        TAG,
                        "requestFail retry fetchFeeds,exception=${shortsViewModel.shortVideosException.value}"
                    )
                    shortsViewModel.fetchFeeds(
                        code(), tid, FETCH_FEED_TYPE,
                        ItvContext.getToken(), loadMore = true
                    )
                }
            }

        }
    }

    /**
     * Set when series mode is entered from the endless feed. It is cleared after getVeInfo reports
     * the pre-switch video, or by revert2EndlessFeeds.
     */
    private var normalEndless2Series = false

    /**
     * 源数据，进入剧集前的视频列表
     */
    private var feedsBeforeSeriesMode: List<Item>? = null

    /**
     * 进入剧集模式前的播放位置
     */
    private var preIndexBeforeSeriesMode = 0

    private var singleListType: String? = null

    /**
     * 串行拉取接口序号
     */
    private var itemIndex = 0

    /**
     * 用来标记是否拉取完所有视频
     */
    private var itemEol = 0
    /**
     * Callers must detach the old manager's listener first. The scroll target is set before the
     * listener is attached. With enableScrollLoad false, the load-more listener is left as it was,
     * which is why the series paths remove it themselves.
     */
    private fun setViewPagerLayoutManager(enableScrollLoad: Boolean = true) {
        viewPagerLayoutManager = ViewPagerLayoutManager(activity)
        mBinding.recyclerView.layoutManager = viewPagerLayoutManager
        // 滚动到当前播放位置
        mBinding.recyclerView.scrollToPosition(currentPlayPosition)
        viewPagerLayoutManager.setOnViewPagerListener(object : OnViewPagerListener {
            // 界面的初始化完成
            override fun onInitComplete() {
                Logger.debugOnly(
                    TAG,
                    "OnViewPagerListener onInitComplete,playCurVideo=$currentPlayPosition"
                )
                // A completed series episode makes the next report count the full item duration.
                // calculateVeInfo clears this flag again.
                if (feedPlayCompletion && lastFeedType == FeedType.SERIES_FEED) {
                    feedOfSeriesPlayCompletion = true
                }
                // Resetting both timestamps makes the first page's play time start now. A page
                // release within 300 ms of init is also not reported.
                shortsFlipReleaseTime = System.currentTimeMillis()
                startPlayShortTimeMs = System.currentTimeMillis()
                playCurVideo(currentPlayPosition)
            }

            // 页面释放
            override fun onPageRelease(isNext: Boolean, position: Int, itemView: View) {
                Logger.debugOnly(
                    TAG,
                    "OnViewPagerListener onPageRelease,position=$position"
                )
                itemView.findViewById<View>(R.id.iv_author_seekbar)?.visibility = View.GONE
                itemView.findViewById<View>(R.id.iv_subtitle_tv)?.visibility = View.GONE
                // Releases closer than 300 ms together skip reporting. For example, a release 150
                // ms after the previous one only logs.
                if ((System.currentTimeMillis() - shortsFlipReleaseTime) > 300) {
                    callVe(position)
                } else {
                    Logger.debugOnly(TAG, "OnViewPagerListener onPageRelease < 300ms skip callVe")
                }
                // Every release restarts the 300 ms window, whether or not it was reported.
                shortsFlipReleaseTime = System.currentTimeMillis()
            }

            override fun onPageSelected(position: Int, isBottom: Boolean) {
                Logger.debugOnly(
                    TAG,
                    "OnViewPagerListener onPageSelected,position=$position,isBottom=$isBottom"
                )
                // Reselecting the current index, as a rebuilt manager may do, does not restart the
                // video.
                if (currentPlayPosition != position) {
                    startPlayShortTimeMs = System.currentTimeMillis()
                    playCurVideo(position)
                }
            }
        })
        if (enableScrollLoad) {
            mBinding.recyclerView.removeOnScrollListener(onScrollLoadMoreListener)
            mBinding.recyclerView.addOnScrollListener(onScrollLoadMoreListener)
        }
    }

    /**
     * 上次页面释放的时间，用于过滤过于频繁的VE上报
     */
    private var shortsFlipReleaseTime = 0L
    private fun playCurVideo(position: Int) {
        if (position > videoAdapter.itemCount - 1) {
            Logger.w(
                TAG,
                "playCurVideo IndexOutOfBounds index=$position,size=${videoAdapter.itemCount}"
            )
            return
        }
        Logger.d(TAG, "playCurVideo: position=$position")
        currentPlayPosition = position
        // The row may not be laid out yet. In that case rootView is null, and every ?. view lookup
        // in autoPlayVideo is skipped.
        val itemView = viewPagerLayoutManager.findViewByPosition(position)
        val rootView: ViewGroup? = itemView?.findViewById(R.id.rl_container)
        val item = videoAdapter.getItem(position)
        anonymous2NormalItem = item
        if (!videoAdapter.isEpisode(item)) {
            autoPlayVideo(position, rootView)
        } else if (singleListType != null) {// 单列表中的剧集直接播放
            autoPlayVideo(position, rootView)
        } else {
            checkSeriesShortsPermission(item, position, rootView)
        }
    }

    /**
     * 检查剧集版权，已授权则直接播放，否则请求版权信息
     */
    private fun checkSeriesShortsPermission(item: Item, position: Int, rootView: ViewGroup?) {
        (shortsPlayer?.let { if (it.isPlaying()) shortsPlayer?.stop() })
        val authorId = item.author_id
        val authorName = item.author.nickname
        if (shortsViewModel.getCopyright(authorId)) {
            Logger.d(
                TAG,
                "author_id=$authorId,[authorName=$authorName] had copyright,can direct play!"
            )
            autoPlayVideo(position, rootView)
        } else {
            // The flow is collected in lifecycleScope. A successful, non-empty body opens the
            // dialog. Any other response only logs, and the page stays stopped with nothing
            // playing.
            val flow = shortsViewModel.fetchSeriesCopyRight(authorId, LocaleUtil.getLanguageForUrl())
            lifecycleScope.launch {
                flow.collect { response ->
                    val permission = response.body()
                    if (response.isSuccessful && !permission.isNullOrEmpty()) {
                        showCopyrightDialog(permission, authorId, position, rootView, false)
                    } else {
                        Logger.w(TAG, "author_id=$authorId,[authorName=$authorName] fetch copyright failed")
                    }
                }
            }
        }
    }

    /**
     * 版权提示框，同意后播放，拒绝则跳到下一条
     */
    internal fun showCopyrightDialog(
        permissionString: String?,
        authorId: Long,
        position: Int,
        rootView: ViewGroup?,
        reachDismissCount: Boolean
    ) {
        // rootView and position are captured when the dialog is built, so confirming later plays
        // exactly this page.
        if (copyrightDialog != null) {
            copyrightDialog!!.dismiss()
            copyrightDialog = null
        }
        copyrightDialog = CopyrightDialog(context, false)
        copyrightDialog!!.setMessage(permissionString.orEmpty())
        copyrightDialog?.confirmOnClickListener = DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            Logger.d(TAG, "copyright agree save author_id=$authorId")
            shortsViewModel.saveCopyright(authorId, true)
            autoPlayVideo(position, rootView)
        }
        // Declining stores the dismiss time in seconds and bumps a count. It then rebuilds the
        // layout manager at position + 1, so the next page plays through onInitComplete. The call
        // in checkSeriesShortsPermission passes false for reachDismissCount.
        copyrightDialog?.cancelOnClickListener = DialogInterface.OnClickListener { _, _ ->
            Logger.d(TAG, "copyright disagree,play next")
            shortsViewModel.saveCopyrightDismissTime(authorId, System.currentTimeMillis() / 1000L)
            shortsViewModel.saveCopyrightDismissCount(authorId)
            copyrightDialog?.dismiss()
            viewPagerLayoutManager.setOnViewPagerListener(null)
            currentPlayPosition = position + 1
            mBinding.recyclerView.layoutManager = null
            setViewPagerLayoutManager(true)
            if (reachDismissCount) {
                shortsViewModel.reachingDismissCountFilterOldFeeds(authorId)
            }
        }
        copyrightDialog?.show()
    }


    /**
     * 播放指定位置的视频
     */
    internal fun autoPlayVideo(position: Int, mRootView: ViewGroup?) {
        // 获取当前的视频对象
        val item =
            (shortsViewModel.shortVideosLiveData.value)?.get(position)
        // item is null before any list has loaded, and get() throws if position is outside the
        // list.
        if (item != null) {
            // 付费且未购买时弹出购买提示
            if (item.ppv >= 1 && item.ordered == 0) {
                shortsPlayer?.stop()
                mRootView?.findViewById<View>(R.id.shorts_series_buy_tip_layout)
                    ?.performClick()
                return
            }

            // The previous video is stopped before the new page's cover and loading line are
            // shown. The seek bar stays invisible until the first frame renders.
            shortsPlayer?.let { if (it.isPlaying()) shortsPlayer?.stop() }
            val ivCover: ImageView? = mRootView?.findViewById(R.id.iv_cover)
            ivCover?.visibility = View.VISIBLE
            (activity as? ShortsNavActivity)?.apply { plusShortsNavigationViewZ() }
            val loadingLine: ShortsLoadingLine? = mRootView?.findViewById(R.id.iv_loading_line)
            loadingLine?.visibility = View.VISIBLE
            val seekBar: SeekBar? = mRootView?.findViewById(R.id.iv_author_seekbar)
            seekBar?.visibility = View.INVISIBLE
            val ivPlay: ImageView? = mRootView?.findViewById(R.id.iv_play)
            val surfaceView: TextureView? = mRootView?.findViewById(R.id.iv_surface_view)


            shortsPlayer?.let { player ->
                try {
                    // Old observers are dropped so that only the page being played reacts to state
                    // changes.
                    playerStateLiveData?.removeObservers(this)
                    playerStateLiveData = PlayerStateLiveData(player)
                    // PLAYING fades the play icon out and PAUSED fades it in. Other states leave
                    // the icon as it is.
                    playerStateLiveData!!.observe(this) { state ->
                        when (state) {
                            ShortsPlayerState.PLAYING -> {
                                ivPlay?.startAnimation(fadeOutAnimation)
                                ivPlay?.visibility = View.GONE
                            }
                            ShortsPlayerState.PAUSED -> {
                                ivPlay?.startAnimation(fadeInAnimation)
                                ivPlay?.visibility = View.VISIBLE
                            }
                            else -> {
                            }
                        }
                    }

                    val video = item.video
                    val isTpp = item.tpp != 0
                    // Only the first play URL is used. Third-party items (tpp != 0) use it
                    // unchanged, and others are passed through CdnApi.changeHitCdn first.
                    val url = if (isTpp) {
                        video.play_urls!![0].url
                    } else {
                        CdnApi.changeHitCdn(video.play_urls!![0].url)
                    }
                    val keys = video.play_urls!![0].keys
                    player.setDisplay(surfaceView)
                    // The node is recorded for every video played and reported later as node in
                    // VeInfo.
                    cdnNode = DomainUtils.getCdnNode(url)

                    // 控制是否允许截屏
                    when (AppConfig.disableSecure) {
                        true -> {
                            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        }
                        else -> {
                            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                        }
                    }

                    // Series playback does not loop, so onCompletion fires and can advance. Other
                    // feeds loop, and completion is flagged by the repeat-mode listener instead.
                    if (lastFeedType == FeedType.SERIES_FEED || SingleListType.SLT_SERIES.type == singleListType) {
                        player.setLooping(false)
                    } else {
                        player.setLooping(true)
                    }
                    // Subtitles are attached only when the video has them. Lines then arrive
                    // through handleSubtitle.
                    if (video.subtitles != null) {
                        player.addSubtitleCallBack(
                            this,
                            LocaleUtil.getLanguageForUrl(),
                            video.getSubtitlesList(),
                            video.subtitles_ver,
                            isTpp
                        )
                    }
                    // A null or empty key list means a plain source. Otherwise the keys and the
                    // file size go to the player with the URL.
                    if (keys == null || keys.isEmpty()) {
                        player.setDataSource(url)
                    } else {
                        player.setDataSource(url, keys, video.filesize)
                    }
                    player.setOnErrorListener(object : OnErrorListener {
                        override fun onError(player: IShortsPlayer?, what: Int, extra: Int) {
                            Logger.w(TAG, "onError what=$what,extra=$extra")
                        }
                    })
                    // Advances only in series playback. With 5 episodes, finishing index 3 moves
                    // to 4. Finishing index 4 fails the 5 < 5 test, so a toast is shown and the
                    // video seeks back to 0.
                    player.setOnCompleteListener(object : OnCompleteListener {
                        override fun onCompletion(player: IShortsPlayer?) {
                            if (lastFeedType == FeedType.SERIES_FEED || SingleListType.SLT_SERIES.type == singleListType) {
                                feedPlayCompletion = true
                                if (position + 1 < viewPagerLayoutManager.itemCount) {
                                    // The finished episode is reported before currentPlayPosition
                                    // moves, so the report describes it.
                                    callVe(currentPlayPosition)
                                    currentPlayPosition = position + 1
                                    viewPagerLayoutManager.setOnViewPagerListener(null)
                                    mBinding.recyclerView.layoutManager = null
                                    setViewPagerLayoutManager(false)
                                } else {
                                    Toast.makeText(
                                        context,
                                        getString(R.string.shorts_no_more_data),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    player?.seekTo(0)
                                }
                            }

                        }
                    })
                    player.setOnCompleteInRepeatModeOneListener(object :
                        OnCompleteInRepeatModeOneListener {
                        override fun onCompleteInRepeatModeOne() {
                            feedPlayCompletion = true
                        }
                    })
                    // The cover, loading line and seek bar change only once a frame is actually on
                    // screen. The seek bar is then bound to the player's progress.
                    player.setOnRenderedFirstFrameListener(object : OnRenderedFirstFrameListener {
                        override fun onRenderedFirstFrame(surface: Surface?) {
                            ivCover?.visibility = View.GONE
                            loadingLine?.visibility = View.GONE
                            seekBar?.visibility = View.VISIBLE
                            attachPositionToSeekBar(
                                seekBar,
                                mRootView?.findViewById(R.id.it_video_position)
                            )
                        }
                    })

                    // Each size change re-fits the TextureView and subtitle for this page's item.
                    player.setOnVideoSizeChangedListener(object :
                        OnVideoSizeChangedListener {
                        override fun onVideoSizeChanged(
                            width: Int,
                            height: Int,
                            unappliedRotationDegrees: Int,
                            pixelWidthHeightRatio: Float
                        ) {
                            fixVideoAndSubtitlePosition(mRootView, width, height, item)
                        }
                    })
                    // Player listeners are all set before prepare(). feedPlayCompletion is cleared
                    // after starting, so a completion from the previous video never reaches this
                    // video's report.
                    player.prepare()

                    start(player)
                    feedPlayCompletion = false
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

    }

    /**
     * 有保存的播放进度时恢复进度，否则直接开始播放
     */
    private fun start(player: IShortsPlayer) {
        // The saved position is used once and only when it is above 0. start() is not called in
        // that branch, and for a ShortsExoPlayer the restored playWhenReady decides whether
        // playback runs.
        if (playbackInfo != null && playbackInfo!!.position > 0L) {
            if (player is ShortsExoPlayer) {
                player.exoPlayer.playWhenReady = playbackInfo!!.playWhenReady
            }
            player.seekTo(playbackInfo!!.position)
            playbackInfo = null
            return
        }
        player.start()
    }

    /**
     * 绑定进度条和播放进度，支持拖动跳转
     */
    internal fun attachPositionToSeekBar(ivSeekBar: SeekBar?, positionText: TextView?) {
        // dp_2 in pixels is the thin height. While dragging, the bar is three times that.
        val seekBarHeight = resources.getDimensionPixelSize(R.dimen.dp_2)
        // A fixed 0–1000 scale keeps the bar independent of video length.
        ivSeekBar?.max = 1000
        // Any updater still posted on an earlier page's bar is removed, so only one runnable ever
        // refreshes a bar.
        stopSeekBarUpdates()
        val runnable = object : Runnable {
            override fun run() {
                // Refreshes the bar every 300 ms on a 0–1000 scale. For example, 15000 ms played
                // of 60000 ms gives 15000 * 1000 / 60000 = 250. The runnable re-posts itself until
                // it is removed when dragging starts, when another bar is attached, or on destroy.
                val progress = shortsPlayer!!.getCurrentPosition() * 1000L / shortsPlayer!!.getDuration()
                ivSeekBar?.progress = progress.toInt()
                ivSeekBar?.postDelayed(this, 300L)
            }
        }
        // Remembering the runnable and its bar lets stopSeekBarUpdates and onDestroy remove it
        // later.
        seekBarUpdater = runnable
        seekBarUpdaterView = ivSeekBar
        ivSeekBar?.post(runnable)
        ivSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Only user drags seek. For example, progress 400 of a 90000 ms video seeks to 400 ×
            // 90000 / 1000 = 36000 ms and shows that time against the duration.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (!fromUser) {
                    return
                }
                val duration = shortsPlayer!!.getDuration()
                val seekPosition = progress * duration / 1000L
                positionText?.text = getString(
                    R.string.shorts_seekbar_seek_time_display,
                    TimeUtils.formatMsToMinSec(seekPosition.toInt()),
                    TimeUtils.formatMsToMinSec(duration.toInt())
                )
                shortsPlayer?.seekTo(seekPosition)
            }

            // Dragging stops the periodic refresh so it cannot fight the finger. The cast requires
            // the bar to be a HeightChangeSeekBar.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                mDragging = true
                positionText?.visibility = View.VISIBLE
                if (seekBar != null) {
                    seekBar.removeCallbacks(runnable)
                    val bar = seekBar as HeightChangeSeekBar
                    bar.setMaxHeight(seekBarHeight * 3)
                    bar.setMinHeight(seekBarHeight * 3)
                }
            }

            // Releasing the bar resyncs it to the real player position, reposts the refresh
            // runnable and shrinks the bar back to its thin height.
            @RequiresApi(29)
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                positionText?.visibility = View.GONE
                mDragging = false
                val progress = shortsPlayer!!.getCurrentPosition() * 1000L / shortsPlayer!!.getDuration()
                if (seekBar != null) {
                    seekBar.progress = progress.toInt()
                    seekBar.post(runnable)
                    val bar = seekBar as HeightChangeSeekBar
                    bar.setMaxHeight(seekBarHeight)
                    bar.setMinHeight(seekBarHeight)
                }
            }
        })
    }

    /**
     * 预加载视频
     */
    private fun preloadVideos(items: List<Item>) {
        if (items.size > 1) {
            for (i in 1 until items.size) {
                lifecycleScope.launch {
                    Logger.debugOnly(TAG, "preloadVideos index=$i,wow_id=${items[i].wow_id}")
                }
            }
        }
    }

    /**
     * The refresh listener is always registered. Only the enabled flag decides whether the gesture
     * can start.
     */
    private fun setRefreshEvent(enableRefresh: Boolean) {
        mBinding.refreshLayout.setColorSchemeResources(R.color.push_pic_select_bg)
            .run {
                mBinding.refreshLayout.setOnRefreshListener(onScrollRefreshListener)
            }.run {
                mBinding.refreshLayout.isEnabled = enableRefresh
            }
    }

    /**
     * 下拉刷新
     */
    inner class OnScrollRefreshListener : SwipeRefreshLayout.OnRefreshListener {
        /**
         * The token is read on a background thread. The fetch, which is not a load-more, and the
         * spinner reset then run on the UI thread, and only while an activity is attached.
         */
        override fun onRefresh() {
            object : Thread() {
                override fun run() {
                    val token = ItvContext.getToken()
                    activity?.runOnUiThread {
                        shortsViewModel.fetchFeeds(code(), tid, FETCH_FEED_TYPE, token)
                        mBinding.refreshLayout.isRefreshing = false
                    }
                }
            }.start()
        }
    }

    /**
     * 根据视频尺寸调整画面缩放和字幕位置
     */
    private fun fixVideoAndSubtitlePosition(
        rootView: ViewGroup?,
        videoWidth: Int,
        videoHeight: Int,
        item: Item
    ) {
        // Portrait videos are fitted through a TextureView matrix so they fill the parent and are
        // centre-cropped. Landscape videos instead resize the parent to the video's aspect ratio.
        // surfaceParentView must exist in rootView, or the !! below throws.
        val surfaceParentView: FrameLayout? =
            rootView?.findViewById(R.id.iv_surface_parent)
        val surfaceView: TextureView? = rootView?.findViewById(R.id.iv_surface_view)
        val subtitleView: OutlinedTextView? = rootView?.findViewById(R.id.iv_subtitle_tv)
        val surfaceParentLayoutParams =
            surfaceParentView?.layoutParams as? RelativeLayout.LayoutParams
        val surfaceParentViewWidth = surfaceParentView!!.width
        val surfaceParentViewHeight = surfaceParentView.height
        val videoRatio = videoWidth.toFloat() / videoHeight
        val surfaceParentViewRatio =
            surfaceParentViewWidth.toFloat() / surfaceParentViewHeight
        // Example with a 1080×1920 parent (ratio 0.5625): a 1080×1350 video (0.8) gets a scaled
        // width of 1536, an x scale of about 1.422 and an offset of −228, cropping the sides. A
        // 720×1600 video (0.45) gets a scaled height of 2400, a y scale of 1.25 and an offset of
        // −240, cropping top and bottom.
        if (videoWidth < videoHeight) {
            val displayHeight: Int
            val matrix = Matrix()
            if (videoRatio > surfaceParentViewRatio) {
                // 保存父布局原始高度
                displayHeight = surfaceParentViewHeight
                val scaledWidth =
                    (videoWidth * (surfaceParentViewHeight.toFloat() / videoHeight))
                val scale = scaledWidth / surfaceParentViewWidth
                val offset = ((surfaceParentViewWidth - scaledWidth) / 2)
                matrix.setScale(scale, 1f)
                matrix.postTranslate(offset, 0f)
                surfaceView?.setTransform(matrix)
            } else {
                val scaledHeight =
                    (videoHeight * (surfaceParentViewWidth.toFloat() / videoWidth))
                displayHeight = scaledHeight.toInt()
                val scale = scaledHeight / surfaceParentViewHeight
                val offset = ((surfaceParentViewHeight - scaledHeight) / 2)
                matrix.setScale(1f, scale)
                matrix.postTranslate(0f, offset)
                surfaceView?.setTransform(matrix)
            }
            // subtitles_mbp is a percentage of the displayed height, measured from the bottom.
            // With displayHeight 1920 and a value of 10, top is 1728 and the bottom margin is 192.
            // A value of 0 leaves the subtitle where it is.
            if (item.video.subtitles_mbp != 0) {
                val top = (displayHeight - item.video.subtitles_mbp * displayHeight / 100f).toInt()
                val subtitleViewLayoutParams =
                    subtitleView?.layoutParams as? FrameLayout.LayoutParams
                if (subtitleViewLayoutParams != null) {
                    subtitleViewLayoutParams.bottomMargin = surfaceParentViewHeight - top
                }
                subtitleView?.layoutParams = subtitleViewLayoutParams
            }
        } else { // 横向视频按宽度铺满
            // -1 is MATCH_PARENT. For example, a 1080-wide parent with a 16:9 video gets a height
            // of 1080 / 1.778 ≈ 607. Removing the ABOVE rule stops the parent from being anchored
            // above another view.
            surfaceParentLayoutParams?.width = -1
            surfaceParentLayoutParams?.height = (surfaceParentViewWidth / videoRatio).toInt()
            surfaceParentLayoutParams?.removeRule(RelativeLayout.ABOVE)
            surfaceParentView.layoutParams = surfaceParentLayoutParams
        }
    }

    /**
     * Reports are throttled to one per 300 ms across all callers, and position −1 means the
     * current index. The throttle time is stamped before the paid-item check, so a skipped paid
     * item still blocks reports for 300 ms. Any exception, such as a bad index, is printed and
     * swallowed.
     */
    fun callVe(position: Int) {
        try {
            if ((System.currentTimeMillis() - lastVeTime) > 300) {
                lastVeTime = System.currentTimeMillis()
                val videoItem: Item = if (position == -1) {
                    videoAdapter.getItem(currentPlayPosition)
                } else {
                    videoAdapter.getItem(position)
                }
                if (videoItem.ppv >= 1 && videoItem.ordered == 0) {
                    return
                }
                val veInfo: VeInfo? = if (position == -1) {
                    getVeInfo(currentPlayPosition)
                } else {
                    getVeInfo(position)
                }
                if (veInfo != null) {
                    shortsViewModel.callVe(videoItem._code, veInfo)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private var lastVeTime = 0L

    /**
     * The runnable and the bar it is posted on are stored together so they can be removed as a
     * pair.
     */
    private var seekBarUpdater: Runnable? = null
    private var seekBarUpdaterView: SeekBar? = null

    /**
     * Also runs in onDestroy, so the runnable cannot call into the player after it has been
     * released.
     */
    private fun stopSeekBarUpdates() {
        seekBarUpdaterView?.removeCallbacks(seekBarUpdater)
        seekBarUpdater = null
        seekBarUpdaterView = null
    }

    /**
     * @param item 视频信息
     * @return 返回相应的播报数据信息
     */
    private fun calculateVeInfo(item: Item): VeInfo? {
        // Returns null only when there is no player. After a completion, the position becomes the
        // item's full duration and the series flag is cleared here. feedPlayCompletion is cleared
        // only in autoPlayVideo.
        shortsPlayer?.let { shortsPlayer ->
            var currentPosition: Long = shortsPlayer.getCurrentPosition()
            if (feedPlayCompletion || feedOfSeriesPlayCompletion) {
                // 播放完成时按整个视频时长计算
                currentPosition = item.duration.toLong()
                feedOfSeriesPlayCompletion = false
            }
            // When a play start time exists and the video did not finish, play time is wall-clock
            // time since that start. Otherwise it is the player position, clamped to at least 0.
            val playTime: Long = if (startPlayShortTimeMs != 0L && !feedPlayCompletion) {
                // For example, a video that started 12.5 s before the report gives 12500.
                System.currentTimeMillis() - startPlayShortTimeMs
            } else {
                Math.max(0L, currentPosition)
            }
            val totalBufferedDuration: Long = shortsPlayer.getTotalBufferedDurationMs()
            val itemDuration: Long = item.duration.toLong()
            val phoneTypeAndVersion: String =
                Build.MODEL + "(" + Build.VERSION.RELEASE + ")" // 获取手机型号和系统版本
            // Converts the player's transferred byte total to bits. For example, 250000 bytes
            // gives 2000000.
            val transferRate: Int = shortsPlayer.getTotalBytesTransferred().toInt() * 8
            val networkType: Int = NetConnectManager.getConnectType().value
            val versionName: String = Utils.getVersionName(context)
            // Unix time in seconds. cdnNode falls back to the literal text "null" when no URL has
            // been recorded yet.
            val currentTime: Long = System.currentTimeMillis() / 1000
            val uid: Long = LoginManager.uid

            val node: String =
                cdnNode
                    ?: "null"
            val videoSpeed: Int =
                shortsPlayer.getSpeed().toInt()

            return VeInfo(
                totalBufferedDuration,
                itemDuration,
                phoneTypeAndVersion,
                transferRate,
                networkType,
                versionName,
                currentTime,
                uid,
                playTime,
                item.wow_id,
                node,
                videoSpeed
            )
        }

        return null
    }

    /**
     * Writes to the subtitle view of the current page only. If that row is not bound, nothing
     * happens. A null subtitle, as revert2EndlessFeeds passes, still makes the view visible with
     * empty text.
     */
    override fun handleSubtitle(subtitle: CharSequence?) {
        val view = videoAdapter.getViewByPosition(currentPlayPosition, R.id.iv_subtitle_tv)
        if (view is TextView) {
            val subtitleText = view
            subtitleText.visibility = View.VISIBLE
            subtitleText.text = subtitle
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The seek bar updater is removed before the player is stopped and released, so no refresh
        // reads from a released player.
        stopSeekBarUpdates()
        shortsPlayer?.let { shortsPlayer?.stop() }
        shortsPlayer?.let { shortsPlayer?.release() }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        Log.i(TAG, "onHiddenChanged hidden=$hidden")
        // Hiding pauses and showing starts the shared player, whatever its state was before it was
        // hidden.
        if (hidden) {
            shortsPlayer?.let { shortsPlayer?.pause() }
        } else {
            shortsPlayer?.let { shortsPlayer?.start() }
        }
    }

    override fun onPause() {
        // A hidden fragment is left alone, so isPause marks only a pause made here. The log
        // records the preloader's current size.
        if (!isHidden) {
            isPause = true
            shortsPlayer?.let { shortsPlayer?.pause() }
            Log.i(TAG, "size=${VideoPreloader.getInstance(activity).getSize()}")
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Restarts only when this fragment paused the player itself and is visible.
        if (isPause && !isHidden) {
            shortsPlayer?.let { shortsPlayer?.start() }
            isPause = false
        }
    }

    /**
     * 退出剧集模式，恢复进入剧集前的视频流
     */
    fun revert2EndlessFeeds() {
        // Runs only when a series snapshot exists, and the snapshot is kept for the next
        // becomeSeriesMode to overwrite. The flag is cleared before reporting, so the report
        // describes the episode being left rather than the pre-series video. The saved list and
        // index are then restored and the layout manager is rebuilt with scroll loading.
        feedsBeforeSeriesMode?.let {
            (activity as? ShortsNavActivity?)?.showShortsNavigationView()
            handleSubtitle(null)
            normalEndless2Series = false
            callVe(currentPlayPosition)
            shortsPlayer?.stop()
            mBinding.refreshLayout.isEnabled = true
            viewPagerLayoutManager.setOnViewPagerListener(null)
            shortsViewModel.replaceData(it as MutableList<Item>)
            currentPlayPosition = preIndexBeforeSeriesMode
            mBinding.recyclerView.layoutManager = null
            setViewPagerLayoutManager(true)
            lastFeedType = FeedType.NORMAL_ENDLESS_FEED
            videoAdapter.feedType = lastFeedType
        }
    }
}
