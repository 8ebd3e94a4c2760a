/*
 * Hosts the web front end in a pooled WebView and floats a native video player above it, with the
 * two linked through a JavaScript bridge. Page script calls the w2c callbacks to push settings,
 * credentials and content caches, and to open or close the player; native code answers by calling
 * itv_app_handler in the page. An open request finds its content in the caches and may have to
 * pass a parental-password dialog. It then either inflates the player, whose surface callback
 * starts playback, or restarts playback and swaps the controller fragment. Bridge calls that touch
 * player state are posted to the main thread.
 */
package cn.drarito.mobile.tv.base

import listener.OnVideoSizeChangeListener
import listener.OnBufferListener
import listener.OnCompleteListener
import listener.OnErrorListener
import listener.OnVideoChangeListener
import service.PlayerService
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.player.PlayerManager
import app.player.PlayQualityReport.PlaySource
import player.PlayerManager as PlayerCore
import scan.ScanCodes
import config.AppConfig
import cn.drarito.framework.base.util.Logger
import cn.drarito.framework.base.util.Utils
import cn.drarito.framework.vedio.api.v3.ItvContext
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO
import cn.drarito.framework.vedio.api.v3.dao.SeriesDAO
import cn.drarito.framework.vedio.api.v3.dao.VideoDetailDAO
import cn.drarito.framework.vedio.api.v3.request.epg.NtNetAreaRetrofitRequest
import cn.drarito.mobile.tv.Application
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.activity.RemoteControlActivity
import cn.drarito.mobile.tv.activity.WebEntryActivity
import cn.drarito.mobile.tv.activity.WebOrderActivity
import cn.drarito.mobile.tv.activity.shorts.ShortsNavActivity
import cn.drarito.mobile.tv.bi.HeartBeatComponent
import download.DownloadReporter
import cn.drarito.mobile.tv.callback.ScreenStatusListener
import cn.drarito.mobile.tv.enums.web.WControlType
import cn.drarito.mobile.tv.fragment.player.AbsPControllerFragment
import cn.drarito.mobile.tv.fragment.player.PCLiveFragment
import cn.drarito.mobile.tv.fragment.player.PlaybackEndFragment
import cn.drarito.mobile.tv.net.ConnectType
import cn.drarito.mobile.tv.net.NetConnectManager
import cn.drarito.mobile.tv.resource.ResourceUpdateWorker
import cn.drarito.mobile.tv.shorts.web.ShortsJsInterface
import cn.drarito.mobile.tv.utils.AppPreferences
import cn.drarito.mobile.tv.utils.ChannelManager
import cn.drarito.mobile.tv.utils.ScreenStatusUtils
import cn.drarito.mobile.tv.utils.SizeUtil
import cn.drarito.mobile.tv.utils.SmartManager
import cn.drarito.mobile.tv.utils.VolumeGestureController
import cn.drarito.mobile.tv.utils.LocaleUtil
import cn.drarito.mobile.tv.utils.WebViewPool
import cn.drarito.mobile.tv.web.WConfig
import cn.drarito.mobile.tv.web.WContentDetail
import cn.drarito.mobile.tv.web.WOpenPlayerInfo
import cn.drarito.mobile.tv.web.WPlay
import cn.drarito.mobile.tv.web.WSetting
import cn.drarito.mobile.tv.web.WSubSeriesDetail
import cn.drarito.mobile.tv.web.WSyncAllChannel
import cn.drarito.mobile.tv.web.WSyncSchedule
import cn.drarito.mobile.tv.web.WUser
import cn.drarito.mobile.tv.web.helper.FragmentFactory
import cn.drarito.mobile.tv.web.helper.VideoInfoHelper
import cn.drarito.mobile.tv.web.helper.WOpenUrl
import cn.drarito.mobile.tv.widget.BackDoorView
import cn.drarito.mobile.tv.widget.CamomileSpinner
import cn.drarito.mobile.tv.widget.ParentControlDialog
import cn.drarito.video.shorts.ShortsApi
import cn.drarito.video.shorts.cdn.model.Cdn
import order.OrderConfirm
import callback.PlayContinueCallback
import com.google.gson.Gson
import controller.LiveController
import java.io.File
import java.net.URI
import java.util.Date
import hashing.CodeHasher
import crypto.CryptoUtil
import org.json.JSONObject
import util.StringUtils
import time.TimeUtils
import content.ContentType
import model.ScheduleType
import kotlin.system.exitProcess

/**
 * Subclasses store the page URL and report whether a cover is shown. That cover flag decides
 * whether the surface callback is attached on resume and dropped on pause, and which branch of
 * surfaceCreated runs.
 */
abstract class BaseWebActivity : AppCompatActivity(),
    ShortsJsInterface.JSCallback,
    View.OnTouchListener,
    OnVideoSizeChangeListener,
    OnBufferListener,
    ScreenStatusListener,
    OnErrorListener,
    OnVideoChangeListener, OnCompleteListener {

    /**
     * Set back to zero in onResume.
     */
    private var backDoorClickCount: Int = 0
    /**
     * Root FrameLayout from activity_base_web. The WebView goes in at index 0, so the floating
     * player added later stacks above it. It is null until onCreate, and addToContainer asserts it
     * is non-null.
     */
    var mContainer: FrameLayout? = null
    /**
     * Taken from the shared pool on first access, which is addToContainer in onCreate.
     * addToContainer also detaches it from any parent it still has.
     */
    val webView: BaseWebView  by lazy { WebViewPool.instance.getWebView(this) }
    /**
     * Content the player shows or is about to show. It is cleared when the player closes, when the
     * parental dialog is refused, and at the start of w2cOpenPlayer if a player view already
     * exists.
     */
    var currentPlayInfo: VideoBaseInfo? = null
    /**
     * Play parameters built for each open request. startPlayVideo adds the continue callback to
     * them, replay writes PLAY_POSITION -1, and the config-change path in surfaceCreated removes
     * that key.
     */
    var currentParams: Bundle? = null
    var banList = false
    /**
     * Read here to pick the parental dialog layout, to decide whether back on a root page arms the
     * exit, and to decide whether a refusal is reported to the page; this class never sets it.
     */
    var fullScreenFlag = false
    /**
     * Passed into the params of the next open request and then zeroed, so a value set from outside
     * applies to one request only.
     */
    var liveDelayTime : Int = 0

    /**
     * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
     * ends the process.
     */
    private var exitTime = 0L
    /**
     * Inflated float_player layout. Null means no player is on screen, and startPlayVideo tests
     * exactly this to choose between first inflation and reuse.
     */
    var playerView: View? = null
    var surfaceView: SurfaceView? = null
    private var controller: FrameLayout? = null
    var loadingView: CamomileSpinner? = null
    /**
     * Bound to each new PlayContinueCallback in startPlayVideo.
     */
    private var continueTipTxt: TextView? = null
    /**
     * Last fragment committed into float_player_container by switchFragment. Other code casts it
     * to PCLiveFragment or AbsPControllerFragment.
     */
    var currentFragment: Fragment? = null
    /**
     * At most one dialog is kept: a dialog that is showing is dismissed before a new one is built.
     */
    private var parentControlDialog: ParentControlDialog? = null
    /**
     * True means the password check applies. Every w2cOpenPlayer sets it back to true, and a
     * correct password sets it to false, so one unlock covers only the request it was entered for.
     */
    private var isParental = true
    private var showReplay = true
    /**
     * Layout params last computed for a windowed player; full-screen sizing leaves it unchanged.
     */
    var  smallScreenLayoutParams : ViewGroup.MarginLayoutParams? = null
    /**
     * Ensures w2cSyncSetting enqueues the resource update job once per operator id. It is cleared
     * when the operator id changes.
     */
    var  loadedResource = false
    /**
     * Last request that reached startPlayVideo, kept only when both cid and sid are non-empty.
     * w2cOpenPlayer uses it to skip the parental check for a repeat of the same session and sid,
     * or for the same playback channel.
     */
    private var lastWOpenPlayerInfo: WOpenPlayerInfo?= null

    private var  screenStatusUtils: ScreenStatusUtils? = null
    /**
     * Width over height used for full-screen sizing. adjustSize refreshes it from the decoded
     * size, and full-screen sizing overwrites a value of 1.4 or less with 16:9.
     */
    private var  videoAspectRatio: Float = 0f
    /**
     * Decoded video size from onVideoSizeChanged. Both stay zero until the first report, and while
     * either is zero the windowed surface simply fills the player box.
     */
    private var _videoWidth: Int = 0
    private var _videoHeight: Int = 0
    /**
     * Set in onConfigurationChanged and consumed by the next surfaceCreated, which restarts
     * playback in the cover case.
     */
    var  configChanged: Boolean = false

    //监听surfaceView状态的回调
    private var  surfaceCallback: SurfaceCallback? = null

    /**
     * Shared by all instances: the two player singletons, the player state service, and a
     * main-thread handler that bridge callbacks use to run on the UI thread.
     */
    companion object {
        /**
         * Global object name under which the page sees ShortsJsInterface.
         */
        private const val CLIENT_INTERFACE_NAME = "shorts_client"
        private const val FRAG_TAG = "CONTAINER"
        const val ROTATE_TAG = "Rotate"
        const val TAG = "BaseWebActivity"
        val VM: PlayerManager = PlayerManager.getInstance()
        val PM: PlayerCore = PlayerCore.getInstance()
        /**
         * Player state service on which this activity registers as buffer, completion, error,
         * video-size and video-change listener.
         */
        val VMListener: PlayerService = VM.state
        val mainHandler: Handler = Handler(Looper.getMainLooper())
    }

    /**
     * On any connected type, the smart-play search is stopped and started again, and the network
     * area is requested for the new type. On None the search is only stopped.
     */
    private val netTypeChangeListener: (netType: ConnectType) -> Unit = { netType ->
        Logger.debugOnly(TAG, "网络类型[监听]= $netType")
        if (netType != ConnectType.None) {
            Logger.debugOnly("net available,net=$netType,start smartPlay search")
            SmartManager.getInstance().stopSearch()
            SmartManager.getInstance().startSearch(this)

            requestNetArea(netType)
        } else {
            Logger.debugOnly("net not available,net=$netType,stop smartPlay search")
            SmartManager.getInstance().stopSearch()
        }
    }

    /**
     * Detaches the callback and nulls the field, so the next onResume creates a fresh one through
     * addSurfaceCallback. Does nothing when no callback is held.
     */
    private fun removeSurfaceCallback() {
        surfaceCallback?.also {
            Logger.d(TAG, "removeSurfaceCallback =$surfaceCallback")
            surfaceView?.holder?.removeCallback(it)
            surfaceCallback = null
        }
    }
    private var localReceiver: BroadcastReceiver? = null

    /**
     * Listens for the in-app sign-in action. The receiver is kept in localReceiver so onDestroy
     * can unregister it.
     */
    private fun registerLocalBroadcastReceiver() {
        val intentFilter = IntentFilter("cn.drarito.action.w2c_user_sign_in_iptv")
        localReceiver = UserSignInBroadcastReceiver().also {
            LocalBroadcastManager.getInstance(this).registerReceiver(
                it, intentFilter
            )
        }

    }

    inner class UserSignInBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // Suspends until the lifecycle is at least CREATED before handling the sign-in, which
            // touches the WebView and dialogs.
            lifecycleScope.launchWhenCreated {
                userSignIn(intent)
            }
        }
    }

    /**
     * An intent with a qrcode extra is handled as a scanned login. Without that extra it goes to
     * UserSignInIptvLogin. handleScanResult ignores null, so calling it first is harmless.
     */
    private fun userSignIn(intent: Intent?) {
        intent?.also {
            val qrCode = it.getStringExtra("qrcode")
            handleScanResult(qrCode)
            if (qrCode == null) UserSignInIptvLogin(this, it).run()
        }
    }

    /**
     * Only logs on the UI thread; no scanner is started from here.
     */
    override fun w2cScanQr() {
        runOnUiThread {
            Logger.d(TAG, "w2cScanQr()")
        }
    }

    override fun w2cOpenUrl(wOpenUrl: WOpenUrl) {
        runOnUiThread {
            // Type 0 loads the URL in this WebView, 1 opens the order page and waits for its
            // result, 2 reloads the current page, and 3 hands the URL to any app through
            // ACTION_VIEW. Any other type does nothing.
            when (wOpenUrl.type) {
                0 -> webView.loadUrl(wOpenUrl.url)
                1 -> {
                    val intent = Intent(this, WebOrderActivity::class.java)
                    intent.putExtra("orderUrl", wOpenUrl.url)
                    orderResultLauncher.launch(intent)

                }
                2 -> {
                    Logger.d(TAG, "reload url =" + webView.url)
                    webView.reload()
                }
                3 -> {
                    val intent = Intent()
                    intent.data = Uri.parse(wOpenUrl.url)
                    intent.action = Intent.ACTION_VIEW
                    startActivity(intent)
                }
            }

        }
    }

    /**
     * Registered as a field initializer, so it exists before the activity is started, which
     * registerForActivityResult requires.
     */
    private val orderResultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onOrderResult(result)
        }

    /**
     * Acts only on a RESULT_OK that carries a url extra. For a voddetail URL with videotype 0 or
     * 1, the WebView first steps back one history entry and the delay grows from 50 ms to 500 ms.
     * The URL is then loaded and reloaded after that delay. Example: …/voddetail?videotype=1 goes
     * back, loads, and reloads after 500 ms.
     */
    private fun onOrderResult(result: ActivityResult?) {
        if (result?.resultCode == RESULT_OK) {
            // The history is only logged; it does not affect what is loaded.
            val webHistoryItems = webView.copyBackForwardList()
            val itemCount = webHistoryItems.size
            for (i in 0 until itemCount) {
                Logger.d(TAG, "orderResult webHistoryItem.url =" + webHistoryItems.getItemAtIndex(i).url)
            }
            result.data?.getStringExtra("url")?.also {
                var time = 50L
                if (it.contains("videotype=1") || it.contains("videotype=0")) {
                    if (it.contains("voddetail")) {
                        Logger.d(TAG, "orderResult goBackOrForward -1")
                        webView.goBackOrForward(-1)
                        time = 500L
                    }
                }

                Logger.d(TAG, "orderResult jumpUrl =$it")
                webView.loadUrl(it)
                webView.postDelayed({
                    Logger.d(TAG, "orderResult start reload")
                    webView.reload()
                }, time)
            }
        }
    }


    /**
     * Posted to the main thread. The content is looked up by control type: live and virtual come
     * from the detail cache by cid, playback from the schedule cache by sid, and vod from the
     * series cache when both ids are set, otherwise from the detail cache. If nothing is found,
     * the info is built from the request itself.
     */
    override fun w2cOpenPlayer(wOpenPlayerInfo: WOpenPlayerInfo) {
        Logger.d(TAG, "w2cOpenPlayer wOpenPlayerInfo=$wOpenPlayerInfo")
        mainHandler.post {
            isParental = true
            // With a player already on screen the old content is dropped first. Otherwise a vod
            // lookup that finds no series would leave the previous content in place.
            if (playerView != null) {
                currentPlayInfo = null
            }
            when {
                wOpenPlayerInfo.controltype == WControlType.LIVE.type || wOpenPlayerInfo.controltype == WControlType.VIRTUAL.type -> {
                    currentPlayInfo = VideoDetailDAO.webGetCache(wOpenPlayerInfo.cid)
                    Logger.d(
                        TAG,
                        "w2cOpenPlayer create live(${WControlType.VIRTUAL}) from VideoDetailDAO,Info=$currentPlayInfo"
                    )
                }
                wOpenPlayerInfo.controltype == WControlType.PLAY_BACK.type -> {
                    currentPlayInfo = ScheduleDAO.webGetCurrentSchedule(wOpenPlayerInfo.sid)
                    Logger.d(
                        TAG,
                        "w2cOpenPlayer create playback from ScheduleDAO,Info=$currentPlayInfo"
                    )
                }
                wOpenPlayerInfo.controltype == WControlType.VOD.type -> {
                    // A vod with both ids is an episode. Its series must already be cached under
                    // sid, and the child is picked from it by cid; if the series is missing, the
                    // fallback below builds the info instead.
                    if (wOpenPlayerInfo.cid.isNotEmpty() && wOpenPlayerInfo.sid.isNotEmpty()) {
                        val webSeries = SeriesDAO.webGetCache(wOpenPlayerInfo.sid)
                        if (webSeries != null) {
                            currentPlayInfo = VideoInfoHelper.getLinkVodChildFromId(
                                wOpenPlayerInfo.cid,
                                webSeries
                            )
                            Logger.d(
                                TAG,
                                "w2cOpenPlayer create linkVodChild from SeriesDAO linkVodCache,Info==$currentPlayInfo"
                            )
                        }
                    } else {
                        currentPlayInfo = VideoDetailDAO.webGetCache(wOpenPlayerInfo.cid)
                        Logger.d(
                            TAG,
                            "w2cOpenPlayer create vod from VideoDetailDAO vodCache,Info==$currentPlayInfo"
                        )
                    }
                }
            }
            if (currentPlayInfo == null) {
                currentPlayInfo = VideoInfoHelper.setupVideoInfoFromWOpenPlayerInfo(wOpenPlayerInfo)
                Logger.d(TAG, "w2cOpenPlayer create noCache from w2cOpenPlayer,Info=$currentPlayInfo")
            }
            banList = wOpenPlayerInfo.banlist
            showReplay = wOpenPlayerInfo.showreplay
            // Inside this block this refers to the resolved VideoBaseInfo, which is the object
            // handed to the parental check.
            currentPlayInfo?.run {
                // The previous request's cid and the pending live delay both go into the params.
                // The delay is then zeroed, so it affects this request only.
                currentParams = VideoInfoHelper.setupParamsFromWOpenPlayerInfo(wOpenPlayerInfo, lastWOpenPlayerInfo?.cid, liveDelayTime)
                liveDelayTime = 0
                // Same non-empty session id and same sid as the last request that reached
                // startPlayVideo: play again without the parental check.
                if (lastWOpenPlayerInfo != null
                    && lastWOpenPlayerInfo?.sessionid?.isNotEmpty() == true
                    && lastWOpenPlayerInfo?.sessionid.equals(wOpenPlayerInfo.sessionid)
                    && lastWOpenPlayerInfo?.sid.equals(wOpenPlayerInfo.sid)
                ) {
                    startPlayVideo(wOpenPlayerInfo)
                    return@post
                }
                // The last request was playback on the same channel cid, so the check is skipped
                // here as well.
                if (lastWOpenPlayerInfo != null
                    && lastWOpenPlayerInfo?.controltype == WControlType.PLAY_BACK.type
                    && lastWOpenPlayerInfo?.cid.equals(wOpenPlayerInfo.cid)
                ) {
                    startPlayVideo(wOpenPlayerInfo)
                    return@post
                }

                // checkIsParentalControl returns true only when it has shown the dialog; playback
                // then waits for UserActionHandler.yes.
                if (!checkIsParentalControl(this, UserActionHandler(wOpenPlayerInfo))) {
                    startPlayVideo(wOpenPlayerInfo)
                }
            }
        }
    }

    /**
     * The blocking rule is checked against the owner: schedules and linked vod children use their
     * parent, and anything else is cast to VideoDetailInfo. Returns false at once after a correct
     * password within this request.
     */
    private fun checkIsParentalControl(video: VideoBaseInfo, iUserActionHandler: OrderConfirm) : Boolean {
        if (!isParental) {
            return false
        }
        val info = if (video is VideoScheduleInfo) {
            video.parent
        } else if (video.type == ContentType.LINK_VOD_CHILD) {
            video.parent
        } else {
            video as VideoDetailInfo
        }

        return if (AppPreferences.getInstance(this).isParentalBlocked(info)) {
            showParentalControlDialog(iUserActionHandler = iUserActionHandler)
            true
        } else {
            false
        }
    }

    /**
     * Dialog outcome for one request. no clears the pending content, scrolls the full-screen live
     * list back to an unblocked position and tells the page. yes starts the request.
     */
    inner class UserActionHandler(private val wOpenPlayerInfo: WOpenPlayerInfo) :
        OrderConfirm {
        override fun no() {
            currentPlayInfo = null
            if (this@BaseWebActivity.fullScreenFlag) {
                (this@BaseWebActivity.currentFragment as? PCLiveFragment)?.scrollToUnParentPosition()
            }
            this@BaseWebActivity.parentalControlCancel()
        }

        override fun yes() {
            startPlayVideo(wOpenPlayerInfo)
        }

    }

    /**
     * Strings are read through LocaleUtil.getSavedLocaleContext rather than from the activity, as
     * in onKeyDown. A dialog already showing is dismissed and replaced.
     */
    private fun showParentalControlDialog(iUserActionHandler: OrderConfirm) {
        val context = LocaleUtil.getSavedLocaleContext(this)
        if (parentControlDialog?.isShowing == true) {
            parentControlDialog?.dismiss()
            parentControlDialog = null
        }
        parentControlDialog = ParentControlDialog(this@BaseWebActivity, fullScreenFlag)
        // Empty input only shows a toast and leaves the dialog open. Input that differs from the
        // USER_PWD param as stored clears the field and shows a toast. A match disarms the check,
        // starts playback and then dismisses the dialog.
        parentControlDialog?.confirmOnClickListener = DialogInterface.OnClickListener { dialog, which ->
            if (StringUtils.isEmpty(parentControlDialog?.inputContent)) {
                Toast.makeText(
                    this,
                    context.getString(R.string.password_not_null),
                    Toast.LENGTH_LONG
                ).show()
                return@OnClickListener
            }

            if (parentControlDialog?.inputContent
                    .toString() != ItvContext.getParam("cn.drarito.api.config.auth.USER_PWD")
            ) {
                parentControlDialog?.clearEdit()
                Toast.makeText(
                    context,
                    context.getString(R.string.password_check_error),
                    Toast.LENGTH_LONG
                ).show()
                return@OnClickListener
            }
            isParental = false
            iUserActionHandler.yes()

            parentControlDialog?.dismiss()
        }

        // Dismisses the dialog before reporting the refusal, so the dialog is gone when no() tells
        // the page.
        parentControlDialog?.cancelOnClickListener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            iUserActionHandler.no()
        }
        parentControlDialog?.setBtnText(
            context.getString(R.string.yes),
            context.getString(R.string.no)
        )
        parentControlDialog?.setMessage(context.getString(R.string.parental_lock_tips))
        parentControlDialog?.show()
    }

    /**
     * Registers the player listeners and remembers the request. On first open it builds the
     * floating player, and SurfaceCallback.surfaceCreated starts playback later. With a player
     * already on screen it restarts playback at once and swaps in a fresh controller fragment.
     */
    private fun startPlayVideo(wOpenPlayerInfo: WOpenPlayerInfo) {
        addPlayerListener()
        // Only requests with both ids are remembered; any other request clears the record, which
        // turns off the repeat shortcuts in w2cOpenPlayer for the next call.
        lastWOpenPlayerInfo = if (!wOpenPlayerInfo.cid.isNullOrEmpty() && wOpenPlayerInfo.sid.isNotEmpty()) {
            wOpenPlayerInfo
        } else {
            null
        }
        val playContinueCallback =
            PlayContinueCallback(this)
        // Live and virtual channels need a current schedule: the cached one for sid, or one built
        // from the request's start and end seconds, multiplied by 1000 for Date milliseconds
        // (starttime 60 gives Date(60000)). The cast assumes such content was resolved as a
        // VideoDetailInfo.
        if (wOpenPlayerInfo.controltype == WControlType.LIVE.type || wOpenPlayerInfo.controltype == WControlType.VIRTUAL.type) {
            var currentSchedule = ScheduleDAO.webGetCurrentSchedule(wOpenPlayerInfo.sid) ?: VideoScheduleInfo().apply {
                startTimestamp = wOpenPlayerInfo.starttime
                startTime = Date(wOpenPlayerInfo.starttime * 1000L)
                startTimestamp = wOpenPlayerInfo.starttime
                endTime = Date(wOpenPlayerInfo.endtime * 1000L)
                endTimestamp = wOpenPlayerInfo.endtime
                id = wOpenPlayerInfo.sid
                scheduleType = ScheduleType.LIVE
            }
            val channelDetail = currentPlayInfo as VideoDetailInfo
            channelDetail.currentSchedule = currentSchedule

            Logger.d(TAG, "WControlType.LIVE/VIRTUAL set currentSchedule=$currentSchedule to channel info")
        }
        // Position and size arrive from the page in dp and are converted to pixels here.
        if (playerView == null) {
            playerView =
                LayoutInflater.from(this).inflate(R.layout.float_player, mContainer, false)
            addPlayerToContainer(
                SizeUtil.dp2px(this, wOpenPlayerInfo.x),
                SizeUtil.dp2px(this, wOpenPlayerInfo.y),
                SizeUtil.dp2px(this, wOpenPlayerInfo.width),
                SizeUtil.dp2px(this, wOpenPlayerInfo.height)
            )
            // The continue callback travels inside currentParams under PLAY_CONTINUE_CALLBACK. It
            // must be bound and stored before setSurfacePlay, because surfaceCreated starts
            // playback with these params.
            playContinueCallback.bind(continueTipTxt)
            currentParams?.apply { putSerializable("PLAY_CONTINUE_CALLBACK", playContinueCallback)}
            // Attaching the surface callback here is what eventually starts playback for a new
            // player.
            setSurfacePlay()
            // A pre-draw listener still held from an earlier player is removed from the current
            // view's observer before the new one is installed.
            onPreDrawListener?.also {oldListener ->
                playerView?.also { view ->
                    val viewTreeObserver = view.viewTreeObserver
                    viewTreeObserver?.removeOnPreDrawListener(oldListener)
                }
            }

            // Runs once: on the first pre-draw while the player is visible it enables the detector
            // on the WebEntryActivity subclass, then unregisters itself. Returning true lets the
            // frame draw.
            onPreDrawListener = ViewTreeObserver.OnPreDrawListener {
                playerView?.also { view ->
                    if (view.visibility == View.VISIBLE) {
                        (this@BaseWebActivity as WebEntryActivity).enableDetector()
                    }
                }
                playerView?.also {
                    val viewTreeObserver = it.viewTreeObserver
                    viewTreeObserver?.removeOnPreDrawListener(onPreDrawListener)
                }
                return@OnPreDrawListener true
            }
            playerView?.also { view ->
                val viewTreeObserver = view.viewTreeObserver
                viewTreeObserver?.addOnPreDrawListener(onPreDrawListener)
            }
        } else {
            // The surface already exists here, so saved state is cleared and playback restarts
            // directly instead of waiting for surfaceCreated.
            VM.saveState(null)
            playContinueCallback.bind(continueTipTxt)
            currentParams?.apply { putSerializable("PLAY_CONTINUE_CALLBACK", playContinueCallback) }
            VM.startPlay(currentParams, currentPlayInfo, PlaySource.NOT_EXPLICITLY)
            // The fragment type follows the content. Its arguments match those built in onTouch,
            // and the non-null assertion expects FragmentFactory to support the content.
            val fragment = FragmentFactory.build(currentPlayInfo)
            Logger.d(TAG, "startPlayVideo has playerView,create new fragment=$fragment")
            val bundle = Bundle()
            bundle.putBoolean("fullScreenFlag", fullScreenFlag)
            bundle.putBoolean("banList", banList)
            bundle.putSerializable("currentPlayInfo", currentPlayInfo)
            bundle.putBoolean("showReplay", showReplay)
            fragment?.arguments = bundle
            switchFragment(fragment!!)
        }
    }

    private var  onPreDrawListener: ViewTreeObserver.OnPreDrawListener? = null

    /**
     * Writes the identity into the shared params and also keeps the user id in preferences. The
     * password is stored only in transformed form, and a null transform keeps the previous
     * USER_PWD. A null phone is stored as the text null.
     */
    override fun w2cUserSignIn(
        userName: String,
        password: String,
        mobilePhone: String?,
        token: String?
    ) {
        Logger.d(TAG, "w2cUserSignIn userName=" + userName + ",mobilePhone=" + mobilePhone)
        ItvContext.setParam("cn.drarito.api.config.auth.USER_ID", userName)
        AppPreferences.getInstance(this).putString("cn.drarito.api.config.auth.USER_ID", userName)
        ItvContext.setParam("cn.drarito.api.config.auth.MOBILE_PHONE", mobilePhone ?: "null")
        ShortsApi.mp = mobilePhone ?: "null"
        ItvContext.setParam("cn.drarito.api.config.auth.USER_TOKEN", token ?: "")
        val transform = CryptoUtil.transform("PWD_KEY_PLACEHOLDER", password)
        if (transform != null) {
            ItvContext.setParam("cn.drarito.api.config.auth.USER_PWD", transform)
        }
    }

    /**
     * Removes all cookies and the cache, and turns off JavaScript and the chrome client. After
     * this, page script will not run in this WebView until JavaScript is enabled again.
     */
    fun clearWebViewCache() {
        CookieSyncManager.createInstance(this)
        val cookieManager: CookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookie()
        CookieSyncManager.getInstance().sync()
        webView.setWebChromeClient(null)
        webView.getSettings().setJavaScriptEnabled(false)
        webView.clearCache(true)
    }

    /**
     * Writes PLAY_POSITION -1 into the shared params before restarting. The config-change path in
     * surfaceCreated removes this key again.
     */
    fun replay() {
        currentParams?.apply { putInt("PLAY_POSITION", -1)}
        VM.startPlay(currentParams, currentPlayInfo, PlaySource.NOT_EXPLICITLY)
    }

    override fun onRenderedFirstFrame() {
        Logger.d(TAG, "exo onRenderedFirstFrame")
    }

    /**
     * Subclasses hold the current page URL. getResUrl rewrites it with setUrl and then asserts it
     * is non-null.
     */
    abstract fun getUrl(): String?
    abstract fun setUrl(url: String?)
    abstract fun isShowCover(): Boolean

    /**
     * Adds the pooled WebView beneath everything else, ties it to this lifecycle, exposes the
     * bridge, and installs a client that switches between the page and the error layout.
     */
    private fun addToContainer() {
        if (webView.parent != null) {
            (webView.parent as FrameLayout).removeView(webView)
        }
        mContainer!!.addView(webView, 0)
        webView.setLifecycleOwner(this)

        webView.addJavascriptInterface(ShortsJsInterface(this), CLIENT_INTERFACE_NAME)
        webView.setWebViewClient(object : BaseWebViewClient() {

            // These lookups run when the client object is created, so the error layout must
            // already be in the content view; onCreate calls setContentView first.
            val rotateAnimation = AnimationUtils.loadAnimation(
                this@BaseWebActivity,
                R.anim.net_error_rotate
            )
            val errorLayout = findViewById<View>(R.id.activity_base_errorLayout)!!
            val loadingIndicator: ImageView = errorLayout.findViewById(R.id.error_layout_refresh_btn)!!

            // A page that finishes after an error stays hidden; only a finish without an error
            // shows it and hides the error layout.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                if (!hasNetError) {
                    view?.visibility = View.VISIBLE
                    errorLayout.visibility = View.GONE
                }
            }
            // Stops any refresh spin, hides the page, shows the error layout, and arms the refresh
            // button: a tap clears the error flag, spins the icon and reloads one second later.
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                if (loadingIndicator.animation != null) {
                    loadingIndicator.clearAnimation()
                }

                hasNetError = true
                view?.visibility = View.GONE
                errorLayout.visibility = View.VISIBLE

                loadingIndicator.setOnClickListener {
                    //已经是没网的页面( hasNetError = true )，如果用户再次点击刷新，这个时候，状态变不成功，所以这里需要
                    hasNetError = false
                    loadingIndicator.startAnimation(rotateAnimation)
                    view?.postDelayed({
                        view.reload()
                    }, 1000)


                }
            }
        })
    }

    /**
     * Shared by the two client callbacks above. A load error sets it, and only a tap on refresh
     * clears it.
     */
    private var hasNetError = false

    private fun loadUrl() {
        webView.loadUrl(getResUrl())
    }

    /**
     * Drops the query string and matches the hash routes of the top-level tabs. Example:
     * …/index.html#/vod?x=1 becomes …/index.html#/vod and counts as root. A null URL is not a root
     * page.
     */
    private fun isRootPage() : Boolean {
        Log.i(TAG, "current page url =" + webView.url)

        var isRootPage = false
        webView.url?.let {
            val pageUrl = if (it.contains("?")) {
                it.substring(0, it.indexOf("?"))
            } else {
                it
            }
            Log.i(TAG, "current page url remove params =$pageUrl")

            if (pageUrl.endsWith("index.html#/live") || pageUrl.endsWith("index.html#/my")
                || pageUrl.endsWith("index.html#/vod") || pageUrl.endsWith("index.html#/library")
                || pageUrl.endsWith("index.html#/")) {
                isRootPage = true
            }
        }

        return isRootPage
    }

    /**
     * Builds the start URL. A stored res_domain replaces the subclass URL. A file URL is then
     * moved to the downloaded resource folder when its index.html exists. Both forms carry pt and
     * the info query with device id, version, client id, shorts user id and last cdn name; a
     * missing cdn is written as cdn=null.
     */
    fun getResUrl(): String {
        val domain =
            AppPreferences.getInstance(this).getString("res_domain", null)
        val clientId = AppPreferences.getInstance(this).getString("client_id", "")
        val userId = AppPreferences.getInstance(this).getLong("shorts_user_id", 0L)
        val cdnJsonStr = AppPreferences.getInstance(this).getString("shorts_last_cdn", null)
        var cdnJson: Cdn? = null
        var cdn: String? = null
        // The last cdn is stored as JSON; only its name goes into the URL.
        cdnJsonStr?.let {
            cdnJson = Gson().fromJson(it, Cdn::class.java)
            cdn = cdnJson?.name
        }
        var info = "&dt=${AppConfig.getDeviceId()}&appversion=${Utils.getVersionName(
            this
        )}&clientid=${clientId}&uid=${userId}&cdn=${cdn}"
        // With res_domain set, the local branch below runs only if that domain is itself a file
        // URL.
        if (domain != null) {
            setUrl("$domain?pt=${AppConfig.getClientType()}$info")
        }
        // Example path: filesDir/resource/<version>/index.html. If no version is cached, or that
        // file is missing, the subclass default URL stays in use.
        if (getUrl()!!.startsWith("file:///")) {
            val mobileResourceVersion =
                AppPreferences.getInstance(this).getString("mobile_resource_version", null)
            if (mobileResourceVersion != null && mobileResourceVersion.isNotEmpty()) {
                val resDirPath = File.separator
                val indexFile = File(
                    filesDir.absolutePath +
                            resDirPath + "resource" +
                            resDirPath + mobileResourceVersion +
                            resDirPath + "index.html"
                )
                if (indexFile.exists()) {
                    setUrl("file:///${indexFile.absolutePath}#/?pt=${AppConfig.getClientType()}$info")
                } else {
                    Logger.d( TAG, "had cached resourceVersion,but not have resourceZip use default resource. }")
                }
            }
        }
        Logger.d("BaseWebActivity", "loadUrl =${getUrl()}")
        return getUrl()!!
    }

    /**
     * Registers this activity for every player event it handles; removePlayerListener undoes
     * exactly these five.
     */
    private fun addPlayerListener() {
        VMListener.also { service ->
            service.addOnBufferListener(this)
            service.addOnCompleteListener(this)
            service.addOnErrorListener(this)
            service.addOnVideoSizeChangeListener(this@BaseWebActivity)
            service.addOnVideoChangeListener(this)
        }
    }

    /**
     * Takes the child views of the freshly inflated player, starts the loading spinner, routes
     * touches on the controller area to onTouch, and adds the player to the container at the
     * requested pixel box.
     */
    private fun addPlayerToContainer(
        x: Int,
        y: Int,
        width: Int,
        height: Int
    ) {
        playerView?.also { playerView ->
            mContainer?.removeView(playerView)
            surfaceView = playerView.findViewById(R.id.float_surface)
            controller = playerView.findViewById(R.id.float_player_container)
            loadingView = playerView.findViewById(R.id.player_loading)
            continueTipTxt = playerView.findViewById(R.id.continue_tip_txt)
            loadingView?.also {
                it.startSpinning()
            }
            controller?.also {
                it.setOnTouchListener(this)
            }
            Log.i(TAG, "addPlayerToContainer getScreenWidth=${SizeUtil.getScreenWidth(this)},getScreenHeight=${SizeUtil.getScreenHeight(this)}")
            Log.i(TAG, "addPlayerToContainer getStatusBarHeight=${SizeUtil.getStatusBarHeight(this)}")
            Log.i(TAG, "addPlayerToContainer getNavigationBarHeight=${SizeUtil.getNavigationBarHeight(this)}")

            // The returned params place the player box; the same call also resizes the surface
            // inside it.
            val params = adjustPlayerViewLayoutParams(width, height, x, y)

            mContainer?.addView(playerView, params)

        }
    }

    /**
     * Returns params for the outer player view and, as a side effect, resizes the surface view.
     * Width and height both -1 mean full screen: the player fills the container and the surface is
     * fitted to the physical display, system bars included. Any other values give the player that
     * box and margins, with the surface fitted inside.
     */
    private fun adjustPlayerViewLayoutParams(
        videoWidth: Int,
        videoHeight: Int,
        x: Int,
        y: Int
    ): FrameLayout.LayoutParams {
        val lp = surfaceView?.layoutParams
        val params: FrameLayout.LayoutParams
        if (videoWidth == -1 && videoHeight == -1) {
            params = FrameLayout.LayoutParams(-1, -1)
            val defaultDisplay = windowManager.getDefaultDisplay()

            val rect = Point()
            defaultDisplay.getRealSize(rect)
            Log.i(TAG, "getRealSize rect.w=${rect.x},rect.h=${rect.y}")

            val windowWidth = rect.x
            val windowHeight = rect.y
            var scaledWidth = -1
            var scaledHeight = windowHeight
            // A video wider than the screen keeps full width (-1) and gets height width/ratio: on
            // a 2400×1080 display, ratio 2.4 gives height 1000. Otherwise the height fills and
            // width is height×ratio, and a ratio of 1.4 or less, including 0 before any size
            // report, becomes 16:9, so 1080 high gives 1920 wide.
            if (videoAspectRatio > windowWidth.toFloat() / windowHeight.toFloat()) {
                scaledHeight = (windowWidth / videoAspectRatio).toInt()
            } else {
                if (videoAspectRatio <=  1.4f) {
                    videoAspectRatio = 1.7777778f
                }
                scaledWidth = (windowHeight * videoAspectRatio).toInt()
            }

            Log.i(TAG, "fullscreen scaledWidth=$scaledWidth,scaledHeight=$scaledHeight")

            lp?.apply {
                this.width = scaledWidth
                this.height = scaledHeight
            }

        } else {
            params = FrameLayout.LayoutParams(videoWidth, videoHeight)
            params.marginStart = x
            params.topMargin = y

            // With no decoded size the surface fills the box. A ratio of 1.4 or less gets the
            // widest 16:9 surface that fits: a 360×300 box gives min(533.3, 360)=360 wide and 202
            // high. A wider video fills the width with height width/ratio: a 1280×540 video in a
            // 360-wide box gives 151.
            if (_videoWidth == 0 || _videoHeight == 0) {
                lp?.also { it.width = ViewGroup.LayoutParams.MATCH_PARENT; it.height = ViewGroup.LayoutParams.MATCH_PARENT }
            } else {
                val videoSizeRatio = _videoWidth.toFloat() / _videoHeight
                if (videoSizeRatio <= 1.4f) {
                    val fittedWidth = java.lang.Float.min((videoHeight.toFloat() * 1.7777778f), videoWidth.toFloat())
                    lp?.also {
                        it.width = fittedWidth.toInt()
                        it.height = (fittedWidth / 1.7777778f).toInt()
                    }
                } else {
                    val newHeight = (videoWidth / videoSizeRatio)
                    lp?.also { it.width = ViewGroup.LayoutParams.MATCH_PARENT; it.height = newHeight.toInt() }
                }
            }

            smallScreenLayoutParams = params
        }
        return params
    }

    /**
     * Starts screen-status listening with this activity as listener and subscribes to network type
     * changes; removeListener undoes both.
     */
    private fun addListener() {
        screenStatusUtils = ScreenStatusUtils(this).apply {
            mScreenStatusListener = this@BaseWebActivity
            startListen()
        }
        NetConnectManager.addNetTypeChangeListener(netTypeChangeListener)
    }

    /**
     * Does nothing until a decoded size is known. Then it refreshes the aspect ratio from that
     * size and reapplies the layout to the existing player; pass -1, -1 for full screen.
     */
    fun adjustSize(videoWidth: Int, videoHeight: Int, x: Int, y: Int) {
        if (_videoWidth > 0 && _videoHeight > 0) {
            videoAspectRatio = _videoWidth.toFloat() / _videoHeight
            val params = adjustPlayerViewLayoutParams(videoWidth, videoHeight, x, y)
            playerView?.layoutParams = params
            playerView?.requestLayout()
        }
    }

    /**
     * Removes the view, clears the content and the saved player state, unregisters listeners and
     * forgets the fragment. lastWOpenPlayerInfo is kept, so a later open of the same session still
     * skips the parental check.
     */
    override fun w2cClosePlayer() {
        mainHandler.post {
            Logger.d(TAG, "w2cClosePlayer")
            (this as WebEntryActivity).disableDetector()
            playerView?.also {
                mContainer?.removeView(it)
                playerView = null
            }
            currentPlayInfo = null
            loadingView?.also {
                it.stopSpinning()
            }
            VM.saveState(null)
            removePlayerListener()
            currentFragment = null
        }

    }

    private fun removePlayerListener() {
        VMListener.also {
            it.removeOnBufferListener(this)
            it.removeOnCompleteListener(this)
            it.removeOnErrorListener(this)
            it.removeOnVideoSizeChangeListener(this@BaseWebActivity)
            it.removeOnVideoChangeListener(this)
        }
    }

    /**
     * Clears the listener before stopping, then drops the helper, so a later addListener builds a
     * new one.
     */
    private fun removeListener() {
        screenStatusUtils?.also {
            it.mScreenStatusListener = null
            it.stopListen()
            screenStatusUtils = null
        }
        NetConnectManager.removeNetTypeChangeListener(netTypeChangeListener)
    }


    /**
     * Acts only on ResultCode 0. Copies the login response into the shared params, then restarts
     * discovery and reporting: the smart-play search, the DLNA service, the network-area request,
     * the heartbeat and download reporting.
     */
    override fun w2cSyncConfig(wConfig: WConfig) {
        Logger.d(TAG, "w2cSyncConfig=$wConfig")
        if (wConfig.ResultCode == 0) {
            ItvContext.setParam("cn.drarito.api.config.parm.ROOT_VOD_ID", wConfig.wLoginResp.VODCatalogID)
            ItvContext.setParam(
                "cn.drarito.api.config.parm.MQTT_HOST_URL",
                wConfig.wLoginResp.MQTT_HOST_URL
            )

            ItvContext.setParam(
                "cn.drarito.api.config.parm.MQTT_USERNAME",
                wConfig.wLoginResp.MQTT_USERNAME
            )
            ItvContext.setParam(
                "cn.drarito.api.config.parm.MQTT_PWD",
                wConfig.wLoginResp.MQTT_PWD
            )
            ItvContext.setParam(
                "cn.drarito.api.config.parm.MQTT_SUBJECT",
                wConfig.wLoginResp.MQTT_SUBJECT
            )
            ItvContext.setParam("cn.drarito.api.config.parm.MENU_FLOAT_SURVIVAL_TIME", wConfig.wLoginResp.MenuFloatSurvivalTime.toString())
            ItvContext.setParam("cn.drarito.api.config.parm.MULTI_AUTO_HLS", wConfig.wLoginResp.MultiAutoHls.toString())
            ItvContext.setParam("cn.drarito.api.config.parm.ACCOUNT_CHANGE_TIPS", wConfig.wLoginResp.AccountChangeTips)
            ItvContext.setParam("cn.drarito.api.config.param.HELP_URL", wConfig.wLoginResp.HelpUrl)
            ItvContext.setParam("cn.drarito.api.config.param.QR_VALID_TIME", wConfig.wLoginResp.QRValidTime)
            wConfig.wLoginResp.MobileLoginUrl?.also {mobileLoginUrl ->
                ItvContext.setParam("cn.drarito.api.config.domain.MOBILE_LOGIN_URL", mobileLoginUrl)
            }
            // RestartTime is in seconds and the limit in milliseconds: 300 becomes 300000. Zero or
            // less leaves the current limit.
            if (wConfig.wLoginResp.RestartTime > 0) {
                Application.getInstance()?.backgroundLimit = wConfig.wLoginResp.RestartTime * 1000L
            }
            ItvContext.setParam(
                "cn.drarito.api.config.parm.NOTIPSBUFFER",
                wConfig.wLoginResp.wParaList.NoTipsBuffer
            )
            ItvContext.setParam(
                "cn.drarito.api.config.parm.STARTPLAYBUFFER",
                wConfig.wLoginResp.wParaList.StartPlayBuffer
            )
            ItvContext.setParam(
                "cn.drarito.api.config.parm.AFTERPLAYINGBUFFER",
                wConfig.wLoginResp.wParaList.AfterPlayingBuffer
            )
            ItvContext.setParam(
                "cn.drarito.api.config.parm.ONLINE_HEARTINTERVAL",
                wConfig.wLoginResp.wParaList.HeartInterval
            )
            ItvContext.setParam("cn.drarito.api.config.parm.MUL_START_PLAY_BUFFER",
                wConfig.wLoginResp.wParaList.MulStartPlayBuffer.toString()
            )
            ItvContext.setParam(
                "cn.drarito.api.config.parm.LOGIN_HEARTINTERVAL",
                wConfig.wLoginResp.wParaList.LoginHeartInterval
            )
            ItvContext.setParam(
                "cn.drarito.api.config.parm.CHANNELDELAY",
                wConfig.wLoginResp.wParaList.ChannelDelay
            )
            ItvContext.setParam("cn.drarito.api.config.auth.CHECK_KEY", TimeUtils.currentTimestamp())

            SmartManager.getInstance().stopSearch()
            SmartManager.getInstance().startSearch(this)

            (application as Application).let {
                // Both registries are emptied before the service is dropped, then a new connection
                // is made.
                it.dlnaManager?.also { manager ->
                    if (manager.getUpnpService() != null) {
                        manager.getUpnpService().registry.removeAllLocalDevices()
                        manager.getUpnpService().registry.removeAllRemoteDevices()
                    }

                    manager.setUpnpService(null)
                    manager.initConnection()

                }
            }

            requestNetArea(NetConnectManager.getConnectType())

            HeartBeatComponent.start()
            DownloadReporter.start(this)
        }
    }

    /**
     * 请求 net area
     * @param netType ConnectType
     */
    private fun requestNetArea(netType : ConnectType) {
        // The callback receives the network type and this activity and handles the answer there.
        NtNetAreaRetrofitRequest().request(NetAreaCallback(netType, this))
    }

    override fun w2cSyncAllChannel(wSyncAllChannel: WSyncAllChannel) {
        Logger.d(TAG, "w2cSyncAllChannel wSyncAllChannel=$wSyncAllChannel")
        ChannelManager.getInstance().setChannels(wSyncAllChannel.ChannelList)
    }

    /**
     * A plain video detail goes to the detail cache; otherwise a series goes to the series cache
     * under its id. w2cOpenPlayer reads these caches, so content not synced first falls back to
     * info built from the request.
     */
    override fun w2cSyncContentDetail(wContentDetail: WContentDetail) {
        mainHandler.post {
            Logger.d(
                TAG,
                "w2cSyncContentDetail wContentDetail=$wContentDetail"
            )
            if (wContentDetail.wVideoDetail != null) {
                val vodDetailInfo = VideoInfoHelper.createVideoInfo(wContentDetail.wVideoDetail)
                VideoDetailDAO.webPutCache(vodDetailInfo)
                Logger.d(TAG, "w2cSyncContentDetail save2Cache Info=$vodDetailInfo")
            } else if (wContentDetail.wSeriesDetail != null) {
                val vodDetailInfo = VideoInfoHelper.createVideoInfo(wContentDetail.wSeriesDetail)
                SeriesDAO.webPutCache(vodDetailInfo.id, vodDetailInfo)
            }
        }
    }

    /**
     * Channels without a ContentID are ignored. The channel goes into the detail cache. A
     * non-empty schedule list is cached as given; an empty list makes the schedule cache build its
     * own entry for the channel.
     */
    override fun w2cSyncSchedule(wSyncSchedule: WSyncSchedule) {
        mainHandler.post {
            val wChannel = wSyncSchedule.WChannel
            Logger.d(
                TAG,
                "w2cSyncSchedule channel=$wChannel,channel.ContentID=${wChannel.ContentID}"
            )
            if (wChannel.ContentID != null) {
                val channelDetail = VideoInfoHelper.createVideoInfo(wChannel)
                Logger.d(
                    TAG,
                    "w2cSyncSchedule put channel to videoDetailDao cache,channelDetail=$channelDetail"
                )
                VideoDetailDAO.webPutCache(channelDetail)
                if (wSyncSchedule.WScheduleList.isNotEmpty()) {
                    val schedules = VideoInfoHelper.createLiveSchedules(wSyncSchedule)
                    if (schedules != null) {
                        ScheduleDAO.webPutCache(schedules)
                    }
                } else {
                    Logger.d(
                        TAG,
                        "w2cSyncSchedule WScheduleList is null,put ownCreateCache,channelDetail=$channelDetail"
                    )
                    ScheduleDAO.webPutOwnCreateCache(channelDetail)
                }
            }
        }

    }

    /**
     * Unlike w2cUserSignIn and w2cSyncSetting, this stores the password param exactly as received.
     */
    override fun w2cSyncUser(wUser: WUser) {
        Logger.d(TAG, "w2cSyncUser()")
        ItvContext.setParam("cn.drarito.api.config.auth.USER_ID", wUser.username)
        ItvContext.setParam("cn.drarito.api.config.auth.USER_PWD", wUser.password)
    }

    /**
     * Applies the page settings in one pass: credentials, operator and domains, user agent,
     * language and parental flag, and finally the resource update job, which runs at most once.
     */
    override fun w2cSyncSetting(wSetting: WSetting) {
        Logger.d(TAG, "w2cSyncSetting wSetting=" + wSetting)
        val appPreferences = AppPreferences.getInstance(this)
        // Moving from a stored user id to an empty username zeroes the shorts user id and sends
        // the anonymous action as an in-app broadcast.
        if (wSetting.username.isEmpty() && ItvContext.getParam("cn.drarito.api.config.auth.USER_ID") != null && ItvContext.getParam(
                "cn.drarito.api.config.auth.USER_ID"
            ).isNotEmpty()
        ) {
            runOnUiThread {
                appPreferences.putLong("shorts_user_id", 0L)
                LocalBroadcastManager.getInstance(this).run {
                    sendBroadcast(Intent("cn.drarito.action.anonymous_or_2011"))
                }
            }

        }
        ItvContext.setParam("cn.drarito.api.config.auth.USER_TOKEN", wSetting.usertoken)
        appPreferences.putString(
            "cn.drarito.api.config.auth.USER_TOKEN",
            wSetting.usertoken
        )
        ItvContext.setParam("cn.drarito.api.config.auth.USER_ID", wSetting.username)
        appPreferences.putString(
            "cn.drarito.api.config.auth.USER_ID",
            wSetting.username
        )
        ItvContext.setParam("cn.drarito.api.config.auth.MOBILE_PHONE", wSetting.mobilephone ?: "null")
        ShortsApi.mp = wSetting.mobilephone ?: "null"

        val transform = CryptoUtil.transform("PWD_KEY_PLACEHOLDER", wSetting.password)
        if (transform != null) {
            ItvContext.setParam("cn.drarito.api.config.auth.USER_PWD", transform)
        }
        // A different operator id clears loadedResource, so the update job below runs again for
        // the new operator.
        val operatorId = wSetting.operatorid.toString()
        if (operatorId != ItvContext.getParam("cn.drarito.api.config.parm.NODE_ID")) {
            loadedResource = false // reset res small cache
        }
        ItvContext.setParam("cn.drarito.api.config.parm.NODE_ID", operatorId)
        appPreferences.putString("cn.drarito.api.config.parm.NODE_ID", operatorId)

        ItvContext.setParam("cn.drarito.api.config.domain.EPG", wSetting.epgdomain)
        ItvContext.setParam(
            "cn.drarito.api.config.domain.ADM",
            wSetting.admdomain
        )
        appPreferences.putString("cn.drarito.api.config.domain.ADM", wSetting.admdomain)
        ItvContext.setParam("cn.drarito.api.config.domain.REPORT", wSetting.bilogdomain)
        AppConfig.netAreaType = wSetting.nat
        if (wSetting.shortvideoapi != null && wSetting.shortvideoapi.isNotEmpty()) {
            val uri = URI.create(wSetting.shortvideoapi)
            // the authority keeps a port the address names
            val shortsDomain = "${uri.scheme}://${uri.rawAuthority}/"
            Logger.d(TAG, "shortsDomain=$shortsDomain")
            ShortsApi.shortsRootDomain = shortsDomain
            appPreferences.setShortsDomain(shortsDomain)
        }

        // The agent is rebuilt after the ids and domains above are set, then applied to the
        // WebView on the UI thread.
        AppConfig.updateUserAgent()

        runOnUiThread {
            webView.settings.userAgentString = AppConfig.getUserAgent()
        }
        // Example: saved en and setting fr store fr and switch the locale; the same language
        // leaves the locale alone.
        val originalLanguage = appPreferences.getString("language", "en")
        AppConfig.setLanguage(wSetting.language)
        if (originalLanguage != wSetting.language) {
            // 设置语言缓存
            appPreferences.putString("language", wSetting.language)
            LocaleUtil.setAppLocale(this, wSetting.language);
        }

        appPreferences.setPublicParentalEnabled(wSetting.parentalcontrol.toBoolean())

        // Runs only for local file pages and only when not yet done for this operator. The worker
        // gets the update host, operator id, local resource version, app version and package name.
        // Remote pages never enqueue it and leave the flag false.
        if (!loadedResource) {
            if (getUrl() != null && getUrl()!!.startsWith("file:///")) {
                val inputData = Data.Builder()
                    .putString("host", wSetting.updatedomain)
                    .putInt("oid", wSetting.operatorid)
                    .putString("localVersion", wSetting.resourceversion)
                    .putString("appVersion", Utils.getVersionName(this))
                    .putString("packageName", packageName)
                    .build()
                val fileUpdaterJob = OneTimeWorkRequest.Builder(ResourceUpdateWorker::class.java)
                    .setInputData(inputData)
                    .build()
                WorkManager.getInstance(this).enqueue(fileUpdaterJob)
                loadedResource = true
            }
        }


    }

    /**
     * Fills in episodes for a series already cached under ContentId, comparing ids without regard
     * to case. A detail for a series that is not cached is dropped.
     */
    override fun w2cSyncSubSeriesDetail(wSubSeriesDetail: WSubSeriesDetail) {
        mainHandler.post {
            Logger.d(TAG, "w2cSyncSubSeriesDetail wSubSeriesDetail=$wSubSeriesDetail")
            val webSeries = SeriesDAO.webGetCache(wSubSeriesDetail.ContentId)
            if (webSeries != null && wSubSeriesDetail.ContentId.equals(webSeries.id, true)) {
                webSeries.child = VideoInfoHelper.createLinkVodSeries(wSubSeriesDetail.SubSeriesDetails.toMutableList(), webSeries)
                webSeries.childCount = wSubSeriesDetail.TotalCount
            }
        }
    }

    override fun w2cSyncPlay(wPlay: WPlay) {
        VideoInfoHelper.getUrlInfoFromWPlay(wPlay)
    }

    /**
     * Steps back one page; at the first history entry nothing happens.
     */
    override fun w2cCloseWebView() {
        runOnUiThread {
            Logger.d(TAG, "w2cCloseWebView()")
            if (webView.canGoBack()) {
                webView.goBack()
            }
        }
    }

    override fun w2cPrintLog(contentString: String) {
        Logger.d(TAG, "w2cPrintLog=$contentString")
    }

    /**
     * Clears the saved player state before leaving for the remote screen.
     */
    override fun w2cOpenRemote() {
        Logger.d(TAG, "w2cOpenRemote()")
        VM.saveState(null)
        val intent =
            Intent(this, RemoteControlActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        this.startActivity(intent)
    }


    /**
     * Clears the saved player state and passes the work id, episode count and openType 1 to the
     * shorts screen.
     */
    override fun w2cOpenShort(wid: String?, episodes: Int) {
        Logger.d(TAG, "w2cOpenShort()")
        VM.saveState(null)
        val intent =
            Intent(this, ShortsNavActivity::class.java)
        intent.putExtra("wid", wid)
        intent.putExtra("episodes", episodes)
        intent.putExtra("openType", 1)
        this.startActivity(intent)
    }

    /**
     * Order matters: the content view comes first for mContainer and the error layout, then the
     * WebView, bridge and client before the first load, then the listeners and the sign-in
     * receiver. disableSecure is read here, before setSurfacePlay can use it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_base_web)
        AppConfig.disableSecure = AppPreferences.getInstance(this).getBoolean("disableSecure", false)
        mContainer = findViewById(R.id.container)

        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)
        addToContainer()
        loadUrl()
        addListener()
        registerLocalBroadcastReceiver()
    }

    /**
     * Undoes addListener, addPlayerListener and registerLocalBroadcastReceiver.
     */
    override fun onDestroy() {
        removeListener()
        removePlayerListener()
        super.onDestroy()
        localReceiver?.also {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        Logger.debugOnly( "onConfigurationChanged newConfig=$newConfig")
        configChanged = true
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Pauses the WebView and lets the screen sleep. Without a cover the surface callback is
     * dropped, and onResume adds a new one.
     */
    override fun onPause() {
        webView.onPause()
        super.onPause()

        window?.also {
            it.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        if (!isShowCover()) {
            removeSurfaceCallback()
        }
    }

    /**
     * Mirrors onPause, and also reinitialises the back-door view and resets its click counter.
     */
    override fun onResume() {
        backDoorClickCount = 0
        webView.onResume()
        super.onResume()
        window?.also {
            it.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        findViewById<BackDoorView>(R.id.back_door)?.also { view ->
            view.reInit()
        }



        if (!isShowCover()) {
            addSurfaceCallback()
        }
    }

    /**
     * The volume gesture handler gets first claim. Otherwise a press down rebuilds the controller
     * fragment for the current content and swaps it in, consuming the touch. If no fragment fits,
     * or for any other action, the touch is passed on.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {

        if (VolumeGestureController.getInstance(this).handleTouch(event))
            return true
        if (event?.action == MotionEvent.ACTION_DOWN) {
            FragmentFactory.build(currentPlayInfo)?.let {
                val bundle = Bundle()
                bundle.putBoolean("fullScreenFlag", fullScreenFlag)
                bundle.putBoolean("banList", banList)
                bundle.putBoolean("showReplay", showReplay)
                bundle.putSerializable("currentPlayInfo", currentPlayInfo)
                it.arguments = bundle
                switchFragment(it)
                return true
            }
        } else {
            return false
        }
        return false
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean  {
        // The double-back exit applies only on a root tab page and not in full screen. Presses at
        // 0 ms and 1500 ms exit; at 0 ms and 2500 ms the second press only shows the toast again.
        // On other pages the key goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_DOWN) {
            if (isRootPage() && !fullScreenFlag) {
                if (System.currentTimeMillis() - exitTime > 2000) { // 如果两次按键时间间隔大于2秒，则不退出
                    val string =
                        LocaleUtil.getSavedLocaleContext(this).getString(R.string.exit_txt)
                    Toast.makeText(this, string, Toast.LENGTH_SHORT)
                        .show() // 将系统当前的时间赋值给exitTime
                    exitTime = System.currentTimeMillis()
                } else {
                    finish()
                    exitProcess(0)
                }
                return true
            }

        }
        return super.onKeyDown(keyCode, event)
    }


    /**
     * The WebView goes back unless it has no history or is on a root page; in those cases the
     * dispatcher handles back.
     */
    override fun onBackPressed() {
        if (! (webView.canGoBack() && !isRootPage())) {
            onBackPressedDispatcher.onBackPressed()
        } else {
            webView.goBack()
        }
    }

    /**
     * Runs before onCreate. The saved language, or LocaleUtil's app language when none is saved,
     * sets the locale of the base context that resources are read from.
     */
    override fun attachBaseContext(newBase: Context?) {
        val appPreferences = AppPreferences.getInstance(newBase)
        val savedLanguage = appPreferences.getString("language", null)
        Logger.d(TAG, "attachBaseContext l =$savedLanguage")
        val langStr = if (savedLanguage == null) LocaleUtil.getAppLanguage(newBase) else savedLanguage
        Logger.d(TAG, "attachBaseContext langStr =$langStr")
        super.attachBaseContext(LocaleUtil.setAppLocale(newBase, langStr))
    }

    /**
     * Only a self-made schedule updates the seek bar, and only while a live controller fragment is
     * showing.
     */
    override fun onOwnCreateScheduleChange(scheduleInfo: VideoScheduleInfo?) {
        scheduleInfo?.also { sc ->
            if (sc.isOwnCreate) {
                (currentFragment as? PCLiveFragment)?.also {
                    Logger.d(LiveController::class.java.simpleName, "OwnCreate schedule change,update next schedule seekbar. ")
                    it.setSeekBarInfo(sc)
                }
            }
        }

    }

    /**
     * Only records the size; the layout follows when adjustSize is called.
     */
    override fun onVideoSizeChanged(videoWidth: Int, videoHeight: Int) {
        Logger.d(TAG, "onVideoSizeChanged videoWidth=$videoWidth,videoHeight=$videoHeight")
        _videoWidth = videoWidth
        _videoHeight = videoHeight
    }

    /**
     * Example: nat 2 runs itv_app_handler("net_changed",{"nat":2}) in the page.
     */
    fun sendNat2Web(nat: Int) {
        val param = JSONObject()
        param.put("nat", nat)
        c2webRequest("net_changed", param.toString())
    }

    /**
     * The refusal is reported to the page only when not in full screen; in full screen,
     * UserActionHandler.no scrolls the live list instead.
     */
    fun parentalControlCancel() {
        if (!fullScreenFlag) {
            val param = JSONObject()
            param.put("status", "parentalcontrol_error")
            c2webRequest("player_status", param.toString())
        }

    }

    /**
     * content is inserted as raw script, so callers pass JSON text. The page handler's return
     * value reaches resultCallback.
     */
    fun c2webAndCallBack(action: String, content: String, resultCallback: ValueCallback<String>) {
        Logger.d(TAG, "c2webAndCallBack action=\"$action\",content=$content,thread=" + Thread.currentThread())
        webView.evaluateJavascript("javascript:itv_app_handler(\"" + action + "\"," + content + ")", resultCallback)
    }

    /**
     * Runs the same handler through a javascript: URL, so no result comes back.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun c2webRequest(action: String, content: String) {
        Logger.d(TAG, "c2webRequest action=\"$action\",content=$content,thread=" + Thread.currentThread())
        webView.loadUrl("javascript:itv_app_handler(\"" + action + "\"," + content + ")")
    }

    /**
     * Hands the scanned credentials and the short check code to the page's QRLogin function.
     */
    @SuppressLint("SetJavaScriptEnabled")
    fun c2webQRLogin(userName: String, password: String, code: String) {
        Logger.d(TAG, "c2webQRLogin code =$code,thread=" + Thread.currentThread())
        // arguments are quoted as JS string literals so scanned values cannot inject script
        webView.evaluateJavascript("QRLogin(" + JSONObject.quote(userName) + "," + JSONObject.quote(password) + "," + JSONObject.quote(code) + ")", null)
    }

    /**
     * Scanner results arrive here. With the scan request and result codes, the result extra goes
     * to handleScanResult; missing extras end silently.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(TAG, "onResult requestCode:$requestCode resultCode:$resultCode")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ScanCodes.Request.REQUEST_CODE) {
            if (resultCode == ScanCodes.Request.RESULT_CODE) {
                val result = data!!.extras ?: return
                val extra = result.getString("result")
                handleScanResult(extra)
            }
        }
    }

    /**
     * Decodes the scanned text with CryptoUtil into JSON with fields ct, u, p and v, the last only
     * logged. The check code is the first four characters of a hash over password, fixed text and
     * user name, and it goes to the page with the credentials. Any failure, such as text that is
     * not JSON, is only printed.
     */
    private fun handleScanResult(scanResult: String?) {
        if (scanResult != null) {
            try {
                val decOut1 = CryptoUtil.transform("QR_KEY_PLACEHOLDER", scanResult)
                if (decOut1 != null) {
                    val jsonResult = JSONObject(decOut1)
                    val timeStampRaw = jsonResult.optString("ct")
                    val validateTime = ItvContext.getParamInt("cn.drarito.api.config.param.QR_VALID_TIME", 0) * 1000L
                    // ct is compared with currentTimeMillis, so it is milliseconds. With
                    // QR_VALID_TIME 60 the limit is 60000 ms, and a ct 90000 ms old is rejected. A
                    // missing ct or a zero valid time skips the check.
                    if (jsonResult.has("ct") && validateTime > 0) {
                        val timestamp = System.currentTimeMillis()
                        if (timestamp - timeStampRaw.toLong() > validateTime) {
                            Toast.makeText(this, cn.drarito.mobile.tv.R.string.qrcode_expired, Toast.LENGTH_SHORT).show()
                            return
                        }
                    }
                    Logger.debugOnly(TAG, "scan qr v = ${jsonResult.optString("v")}")
                    val userName = jsonResult.optString("u")
                    val password = jsonResult.optString("p")
                    Logger.debugOnly(TAG, "scan userName=$userName")
                    val code = CodeHasher.hash("${password}SALT_PLACEHOLDER$userName")
                    val md5Code = code.substring(0, 4)
                    c2webQRLogin(userName, password, md5Code)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

    }

    /**
     * Tries the market URI first. If no activity handles it, it falls back to the web store URL
     * pinned to the Play Store package.
     */
    fun goToGooglePlay() {
        val intent = Intent(Intent.ACTION_VIEW)
        try {
            intent.data = Uri.parse("market://details?id=$packageName")
            startActivity(intent)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            intent.data =
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            intent.setPackage("com.android.vending")
            startActivity(intent)
        }
    }

    inner class SurfaceCallback : SurfaceHolder.Callback {

        /**
         * The display is attached first so any start below renders to it. Without a cover, a
         * visible end screen stops here. Otherwise playback starts when neither the core player
         * nor smart play is playing, and the player is released when one of them is.
         */
        override fun surfaceCreated(holder: SurfaceHolder) {
            Logger.debugOnly("surfaceCreated holder=$holder")
            VM.setDisplay(holder)

            if (!isShowCover()) {
                val fragment = supportFragmentManager.findFragmentByTag(PlaybackEndFragment::class.java.simpleName)
               if (fragment != null && fragment.isVisible) {
                   return
               }

                if (!PM.isPlaying() && !SmartManager.getInstance().isSmartPlaying()) {
                    VM.startPlay(currentParams, currentPlayInfo, PlaySource.NOT_EXPLICITLY)
                } else {
                    VM.release()
                }
                configChanged = false
            } else {
                // With a cover, playback restarts only after a configuration change. The cover is
                // hidden and PLAY_POSITION removed first, so a pending replay does not carry over.
                if (configChanged) {
                    (currentFragment as AbsPControllerFragment).hideCompleteCoverLayout()
                    currentParams?.apply { remove("PLAY_POSITION") }
                    VM.startPlay(currentParams, currentPlayInfo, PlaySource.NOT_EXPLICITLY)
                    configChanged = false

                }
            }
        }

        override fun surfaceChanged(
            holder: SurfaceHolder,
            format: Int,
            width: Int,
            height: Int
        ) {
            Logger.debugOnly("surfaceChanged width=$width,height=$height")
            // Any surface size change during playback without a cover pauses playback.
            if (PM.isPlaying() && !isShowCover()) {
                VM.pause()
            }
        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            Logger.debugOnly("surfaceDestroyed holder=$holder")
        }


    }

    /**
     * Creates a callback only when none is held, so repeated resumes do not stack callbacks. If
     * surfaceView is still null, the new callback is kept but not attached.
     */
    private fun addSurfaceCallback() {
        surfaceCallback?:run {
            surfaceCallback = SurfaceCallback()
            surfaceView?.holder?.addCallback(surfaceCallback)
            Logger.d(TAG, "addSurfaceCallback =$surfaceCallback")
        }

    }

    open fun switchFragment(fragment: Fragment) {
        switchFragment(fragment, false)
    }

    /**
     * Replaces whatever is in the player container, tagged CONTAINER, and records it as
     * currentFragment. State-loss commits let bridge calls swap fragments after state is saved,
     * and immediately runs the transaction synchronously. Nothing happens once the fragment
     * manager is destroyed.
     */
    fun switchFragment(fragment: Fragment, immediately: Boolean) {
        if (supportFragmentManager.isDestroyed) {
            return
        }
        val beginTransaction = supportFragmentManager.beginTransaction()
        beginTransaction.replace(R.id.float_player_container, fragment, FRAG_TAG)
        currentFragment = fragment
        if (immediately) {
            beginTransaction.commitNowAllowingStateLoss()
        } else {
            beginTransaction.commitAllowingStateLoss()
        }
    }

    /**
     * Always makes a new callback and overwrites surfaceCallback. The surface is set secure, which
     * keeps it out of screenshots and non-secure displays, unless disableSecure is set. This is
     * done before the callback is attached.
     */
    private fun setSurfacePlay() {
        val callback: SurfaceCallback = SurfaceCallback().also { surfaceCallback = it }
        if (AppConfig.disableSecure) {
            surfaceView?.setSecure(false)
        } else {
            surfaceView?.setSecure(true)
        }
        surfaceView?.holder?.addCallback(callback)
    }

}
