/*
 * Abstract player-controller fragment that draws the playback overlay (title bar, seek bar, play
 * and skip buttons, volume bar, quality and download popups, replay cover, user watermark) and
 * sends user actions either to the local player or to a remote screen. Touches and clicks arrive
 * through onTouch and onClick. Both restart a 10-second auto-hide timer on the shared handler and
 * open or close the overlay through openPlayControlLayout and closePlayControlLayout. The
 * animation listeners of those two set the isAnimRun gate, which blocks further input until the
 * animation ends. Casting starts in actionPush, comes back through resultLauncher into dlnaPush or
 * smartPush, and both of these end in stopClientPlay, which raises SMART's check-stop flag; while
 * it is up, the STB callbacks drive the buttons and volume gestures are forwarded, until
 * actionPushback or the push-over dialog lowers it again. Subclasses supply the skip actions, the
 * addListener/removeListener pair and hasScheduleLayout.
 */
package cn.drarito.mobile.tv.fragment.player

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.media.AudioManager
import android.os.Bundle
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import cn.drarito.dlna.bean.AbsDlnaInfo
import cn.drarito.dlna.bean.DlnaVideoInfo
import cn.drarito.dlna.callback.DlnaPositionCallback
import cn.drarito.dlna.utils.DlnaUtils
import cn.drarito.framework.base.util.Logger
import cn.drarito.framework.base.util.StorageQueryUtil
import cn.drarito.framework.vedio.api.v3.ItvContext
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl
import cn.drarito.framework.vedio.exception.VideoException
import config.AppConfig
import cn.drarito.mobile.tv.AppFlags
import cn.drarito.mobile.tv.Application
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.activity.DownloadListActivity
import cn.drarito.mobile.tv.activity.SelectDeviceActivity
import cn.drarito.mobile.tv.activity.WebEntryActivity
import cn.drarito.mobile.tv.base.BaseFragment
import cn.drarito.mobile.tv.base.BaseWebActivity
import cn.drarito.mobile.tv.utils.AppPreferences
import cn.drarito.mobile.tv.utils.LocaleUtil
import cn.drarito.mobile.tv.utils.MqttManager
import cn.drarito.mobile.tv.utils.OfflineTaskManager
import cn.drarito.mobile.tv.utils.SizeUtil
import cn.drarito.mobile.tv.utils.SmartManager
import cn.drarito.mobile.tv.utils.VolumeGestureController
import cn.drarito.mobile.tv.widget.CamomileSpinner
import cn.drarito.mobile.tv.widget.ItvSeekBar
import cn.drarito.mobile.tv.widget.OnlyConfirmBtnDialog
import cn.drarito.mobile.tv.widget.ParentControlDialog
import com.bumptech.glide.Glide
import com.jaldelio.playProxy.PlayProxyManager
import content.ContentType
import media.PlayState
import download.DownloadTaskInfo
import listener.PositionListener
import listener.StbStateListener
import handler.MessageHandler
import org.fourthline.cling.model.meta.Device
import org.json.JSONObject
import player.PlayerManager as PlayerController
import player.PlayState as PushType
import app.playback.QualityLevel
import upnp.UpnpKeys.KeyCode
import util.StringUtils
import time.DateFormats
import app.player.PlayerManager

/**
 * Implements the platform click and touch listeners plus the SMART play, STB state, local position
 * and DLNA position callbacks, so one instance receives all of these event streams. Subclasses
 * must provide actionPre10Seconds, actionNext10Seconds, addListener, removeListener and
 * hasScheduleLayout.
 */
abstract class AbsPControllerFragment : BaseFragment(), View.OnTouchListener, View.OnClickListener, SmartManager.StbPlayListener, StbStateListener, PositionListener, DlnaPositionCallback {

    // region 常量
    companion object {
        const val SEEKBAR_DELAY_WHAT = 51
        /**
         * Handler message ids. Each must differ from the others, because the handler callback
         * dispatches on msg.what alone and delayHideController restarts its timer by removing
         * messages with this id.
         */
        private const val DELAY_HIDE_CONTROLLER_WHAT = 0x03e9
        /**
         * 10 000 ms: the overlay hides this long after the last touch or click, since each of them
         * calls delayHideController.
         */
        private const val DELAY_HIDE_CONTROLLER_TIME = 1000 * 10L
        private const val DELAY_HIDE_VOLUME_WHAT = 0x03eb
        private const val PUSH_VOLUME_WHAT = 0x03ea
        /**
         * Delay between a consumed volume-gesture event and the moment pushVolumeData forwards the
         * bar level to the remote screen.
         */
        private const val PUSH_VOLUME_TIME = 800L
        /**
         * A volume bar opened by showVol is hidden 1000 ms later.
         */
        private const val DELAY_HIDE_VOLUME_TIME = 1000L
        /**
         * Values for callbackStatus. onClick stores one of the download values when a download
         * quality is picked while the user is logged out.
         */
        private const val CALLBACK_NORMAL = 0
        private const val CALLBACK_DOWNLOAD_ECO = 3
        private const val CALLBACK_DOWNLOAD_SD = 4
        private const val CALLBACK_DOWNLOAD_HD = 5
        protected const val PUSH_TAG = "itvapp.push"

        //播放器信息
        protected const val TAG = "itvapp.AbsPControllerFragment"

        /**
         * Read through BaseWebActivity on every access rather than cached, so the fragment sees
         * whichever instance the activity holds at that moment.
         */
        @JvmStatic
        val VM: PlayerManager
            get() = BaseWebActivity.VM

        @JvmStatic
        val PM: PlayerController
            get() = BaseWebActivity.PM

        /**
         * SmartManager singleton. Its check-stop flag is the switch this class tests everywhere to
         * tell local control from control of a remote screen.
         */
        @JvmStatic
        val SMART: SmartManager
            get() = SmartManager.getInstance()
    }
    // endregion 🔧 常量 🔧

    // region 变量
    open var banList = false
    /**
     * Written only in setFullScreenFlag, and only when no push is active. The layout, title,
     * back-button, schedule-button and animation branches all read it.
     */
    open var mFullScreenFlag = false
    /**
     * The locale-wrapped context from onAttach. Every string, dimension and system service here
     * goes through it, so any use before attach throws on the lateinit.
     */
    lateinit var mContext: Context
    private lateinit var mAudioManager: AudioManager

    /**
     * The item passed in the arguments under currentPlayInfo. The live, schedule, linked-child and
     * parental checks all derive from its type.
     */
    var currentPlayInfo: VideoBaseInfo? = null

    var allChannelLayout: View? = null

    var scheduleBtn: ImageView? = null

    var scheduleLayout: RelativeLayout? = null

    var titleLayout: View? = null

    var controllerLayout: RelativeLayout? = null

    var pauseResumeLayout: LinearLayout? = null

    var seekbarInfoLayout: RelativeLayout? = null

    var playerWindowLayout: RelativeLayout? = null

    var lockLayout: View? = null
    var mWatermarkUser: TextView? = null

    var itvSeekBar: ItvSeekBar? = null

    var startTimeTxt: TextView? = null

    var endTimeTxt: TextView? = null

    /**
     * Distance between available and position in the last STB position report.
     */
    private var lastPlayPosition = 0

    var next10SecondsBtn: ImageView? = null

    var last10SecondsBtn: ImageView? = null

    private var topInAnim: Animation? = null
    private var topOutAnim: Animation? = null
    private var leftOutAnim: Animation? = null
    private var leftInAnim: Animation? = null
    private var bottomOutAnim: Animation? = null
    private var bottomInAnim: Animation? = null

    /**
     * When true, smartPush sends a duration offset even for live content; otherwise live pushes
     * send "0".
     */
    var isSeek = false

    /**
     * Latest position from onPosition, whether it came from the local player or a DLNA renderer.
     * getPlayPosition returns it.
     */
    var screenOffPosition = 0
    /**
     * True from the start to the end of any overlay animation. onClick and actionDisplay return
     * early while it holds, so a second toggle cannot begin mid-animation.
     */
    private var isAnimRun = false
    private var backImg: ImageView? = null

    // 底部按钮区
    var menuRightBottom: View? = null
    private var fullscreenSwitchBtn: ImageView? = null

    // 上部按钮区
    private var titleTxt: TextView? = null
    private var stateTxt: TextView? = null

    // 中部按钮区
    private var midLayout: View? = null
    private var volumeControlLayout: RelativeLayout? = null
    private var volumeSeekBar: SeekBar? = null
    var pauseResumeBtn: ImageView? = null
    private var selectLinkVodBtn: ImageView? = null
    private var pushBtn: View? = null

    private var lockBtn: View? = null

    var downloadBtn: ImageView? = null

    private var coverLoadingView: CamomileSpinner? = null
    private var selectBitrateBtn: ImageView? = null
    private var selectBitrateUi: PopupWindow? = null
    private var selectHighQualityBtn: ImageView? = null
    private var selectLowQualityBtn: ImageView? = null
    private var selectMediumQualityBtn: ImageView? = null
    private var downloadBitrateUi: PopupWindow? = null
    private var downloadHighQualityBtn: View? = null
    private var downloadLowQualityBtn: View? = null
    private var downloadMediumQualityBtn: View? = null

    // 播放结束封面
    private var completeCoverLayout: RelativeLayout? = null
    private var completeReplayBtn: ImageView? = null

    // 推送封面
    private var coverView: View? = null
    /**
     * Blocks a second requestDownloadAuthority until one of the three task callbacks clears it.
     */
    private var adding = false
    /**
     * Set to a download constant in onClick when a download quality is chosen while logged out.
     */
    private var callbackStatus = CALLBACK_NORMAL
    // Volume bar level in percent when the current touch began; compared to tell a rise from a
    // fall. Percent, because a gesture switches the bar from the stream range to 0..100.
    private var pushVolumeStartProgress = 0

    private var parentControlBtn: ImageView? = null
    private var parentControlDialog: ParentControlDialog? = null

    // 水印相关
    private var startDisplayTime = 0L
    /**
     * Both values come from setFingerprint. A zero duration turns the watermark off, and a zero
     * interval keeps it permanently visible.
     */
    private var fingerprintDuration = 0 // 浮现几秒
    private var fingerprintInterval = 0 // 每隔几秒
    /**
     * Screen size is captured once in onViewCreated and is used to place the watermark at random.
     */
    private var screenWidth = 0
    private var screenHeight = 0
    // endregion 🔧 变量 🔧

    open fun actionPlay() {
        actionCloseMid()
        pauseResumeBtn?.setImageResource(R.drawable.player_pause_btn_normal)
        pauseResumeBtn?.tag = "playing"
    }

    open fun actionPause() {
        actionCloseMid()
        pauseResumeBtn?.setImageResource(R.drawable.player_resume_btn_normal)
        pauseResumeBtn?.tag = "pause"
    }

    abstract fun actionPre10Seconds()
    abstract fun actionNext10Seconds()

    // region Fragment生命周期
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The screen size must be known before setFingerprint starts placing the watermark.
        screenWidth = SizeUtil.getScreenWidth(mContext)
        screenHeight = SizeUtil.getScreenHeight(mContext)
        // Views come first, then the animations, because the animation listeners and
        // actionCloseMid operate on these views.
        initViews(view)
        initAnimation()
        // 隐藏中部按钮区
        actionCloseMid()
        // 设置音量条
        initVolumeSeekbar()
        // Registers this fragment for the SMART callbacks implemented near the end of the class.
        SMART.addPlayListener(this)
        // Arguments are read before setTitle and the checks below, because those depend on
        // currentPlayInfo and the fullscreen flag. Without arguments the defaults stay and
        // setFullScreenFlag is not called.
        arguments?.let {
            val isFullScreen = it.getBoolean("fullScreenFlag", false)
            banList = it.getBoolean("banList", false)
            showReplay = it.getBoolean("showReplay", true)
            // A missing entry leaves currentPlayInfo null, and setTitle then does nothing.
            currentPlayInfo = it.getSerializable("currentPlayInfo") as VideoBaseInfo?
            setFullScreenFlag(isFullScreen)
        }
        setTitle()
        checkBackImgBtn()
        setFingerprint()
        checkParentalState()
        checkFullScreenSwitchBtnStatus()
    }

    override fun onResume() {
        super.onResume()
        // Only the playing and paused states change the icon; any other engine state keeps the
        // last image, and the tag is not touched here.
        val status = PlayerManager.getInstance().engineState
        if (PlayState.PLAYING == status) {
            pauseResumeBtn?.setImageResource(R.drawable.player_pause_btn_normal)
        } else if (PlayState.PAUSE == status) {
            pauseResumeBtn?.setImageResource(R.drawable.player_resume_btn_normal)
        }
        showVideoWaterTag()
    }

    override fun onPause() {
        super.onPause()
        // Any open quality or download popup is dismissed when the fragment pauses.
        selectBitrateUi?.let {
            if (it.isShowing) it.dismiss()
        }
        downloadBitrateUi?.let {
            if (it.isShowing) it.dismiss()
        }
    }

    override fun onDestroy() {
        // Drops every pending hide timer, volume push and watermark step, since all of them run on
        // this handler and touch views.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onDetach() {
        super.onDetach()
        // Pairs with the addListener call in onAttach. Clearing the animations stops their
        // listeners from acting on detached views.
        removeListener()
        titleLayout?.clearAnimation()
        controllerLayout?.clearAnimation()
        lockLayout?.clearAnimation()
        pauseResumeLayout?.clearAnimation()
        menuRightBottom?.clearAnimation()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_player_controller, container, false)
    }
    // endregion Fragment生命周期

    // region 初始化
    override fun onAttach(context: Context) {
        // A stored language preference takes priority; without one, LocaleUtil supplies the app
        // language. The wrapped context is handed to super so resources resolve in that locale.
        val language = AppPreferences.getInstance(context).getString("language", null)
                ?: LocaleUtil.getAppLanguage(context)
        val localeContext = LocaleUtil.setAppLocale(context, language)
        super.onAttach(localeContext)
        mContext = localeContext
        // Listeners are added here before any view exists, and openPlayControlLayout adds them
        // again, so addListener can run more than once without removeListener in between.
        addListener()
    }

    /**
     * 根据是否全屏来更改控制栏
     *
     * @param fullScreenFlag 是否全屏
     */
    open fun setFullScreenFlag(fullScreenFlag: Boolean) {
        //客户端没连接的时候在做触发全屏
        if (SMART.isCheckStop()) {
            // While a push is active the flag is not stored and the layout stays as it is. Only
            // the volume bar is forced visible, so the remote volume remains controllable.
            volumeControlLayout?.visibility = View.VISIBLE
            return
        }

        mFullScreenFlag = fullScreenFlag
        // as? yields null when the layout or its RelativeLayout params are absent, and the rule
        // changes further down are then skipped.
        val pcontrollerLayoutParams = controllerLayout?.layoutParams as? RelativeLayout.LayoutParams
        val dpForty = mContext.resources.getDimension(R.dimen.dp_40).toInt()
        val dpThirty = mContext.resources.getDimension(R.dimen.dp_30).toInt()
        val dpSixty = mContext.resources.getDimension(R.dimen.dp_60).toInt()
        val dpEighteen = mContext.resources.getDimension(R.dimen.dp_18).toInt()
        // Fullscreen moves pauseResumeLayout and menuRightBottom out of controllerLayout into
        // playerWindowLayout, so they can sit centered or at the bottom of the whole player. The
        // else branch moves them back.
        if (fullScreenFlag) {
            checkLayoutVisible(true)
            // The lock group gets a fixed 60 dp width pinned to the bottom. The controller is
            // later placed above it by id.
            lockLayout?.let { lockLayout ->
                val rParams = RelativeLayout.LayoutParams(dpSixty, RelativeLayout.LayoutParams.WRAP_CONTENT)
                rParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                rParams.bottomMargin = mContext.resources.getDimension(R.dimen.dp_10).toInt()
                lockLayout.layoutParams = rParams
            }
            pauseResumeLayout?.let { pauseResumeLayout ->
                // 需要在外层显示暂停按钮
                controllerLayout?.removeView(pauseResumeLayout)
                // Live content gets a wrap-width strip at the bottom center; VOD gets a full-width
                // strip centered in the player.
                val layoutParams: RelativeLayout.LayoutParams = if (isLiveType()) {
                    RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, dpSixty)
                } else {
                    RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpSixty).apply {
                        addRule(RelativeLayout.CENTER_IN_PARENT)
                    }
                }
                if (isLiveType()) {
                    layoutParams.apply {
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                        addRule(RelativeLayout.CENTER_HORIZONTAL)
                    }
                }

                // 图标大小
                for (i in 0 until pauseResumeLayout.childCount) {
                    pauseResumeLayout.getChildAt(i)?.let {
                        it.layoutParams = LinearLayout.LayoutParams(dpThirty, dpThirty)
                    }
                }

                // For VOD, every icon except the last gets a 60 dp end margin, so three icons
                // produce two gaps.
                if (!isLiveType()) {
                    // 图标间距
                    for (i in 0 until pauseResumeLayout.childCount) {
                        pauseResumeLayout.getChildAt(i)?.let { v ->
                            val index = pauseResumeLayout.indexOfChild(v)
                            val vLayoutParams = v.layoutParams as LinearLayout.LayoutParams
                            if (index < pauseResumeLayout.childCount - 1) {
                                vLayoutParams.marginEnd = dpSixty
                            }
                            v.layoutParams = vLayoutParams
                        }
                    }
                }

                // 防止ViewParent发生变化
                if (pauseResumeLayout.parent != null) {
                    (pauseResumeLayout.parent as? ViewGroup)?.let {
                        // addView throws if the view still has a parent, so it is detached from
                        // whatever parent it currently has, not only from controllerLayout.
                        if (it.indexOfChild(pauseResumeLayout) != -1) {
                            it.removeView(pauseResumeLayout)
                        }
                    }
                }
                playerWindowLayout?.addView(pauseResumeLayout, layoutParams)
            }

            // The right-side menu is 50 by 60 dp, placed at the bottom end and inset by half of 60
            // dp, which is 30 dp.
            menuRightBottom?.let { menuRightBottom ->
                controllerLayout?.removeView(menuRightBottom)
                val dpFifty = mContext.resources.getDimension(R.dimen.dp_50).toInt()
                val rLayoutParams = RelativeLayout.LayoutParams(dpFifty, dpSixty)
                rLayoutParams.marginEnd = dpSixty / 2
                rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
                // 防止ViewParent发生变化
                if (menuRightBottom.parent != null) {
                    (menuRightBottom.parent as? ViewGroup)?.let {
                        if (it.indexOfChild(menuRightBottom) != -1) {
                            it.removeView(menuRightBottom)
                        }
                    }
                }
                playerWindowLayout?.addView(menuRightBottom, rLayoutParams)
            }

            // The controller and the seek-bar info are stacked above the lock group instead of
            // being pinned to the parent's bottom.
            pcontrollerLayoutParams?.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            pcontrollerLayoutParams?.addRule(RelativeLayout.ABOVE, R.id.player_controller_lock_group)
            pcontrollerLayoutParams?.width = RelativeLayout.LayoutParams.MATCH_PARENT
            controllerLayout?.layoutParams = pcontrollerLayoutParams
            val seekbarLayoutParams = seekbarInfoLayout?.layoutParams as RelativeLayout.LayoutParams
            seekbarLayoutParams.addRule(RelativeLayout.ABOVE, R.id.player_controller_lock_group)
            seekbarInfoLayout?.layoutParams = seekbarLayoutParams
        } else {
            // Small screen hides the channel and schedule parts. The moved views return to
            // controllerLayout only if they are not already there, so repeated calls do not add
            // them twice.
            checkLayoutVisible(false)
            pcontrollerLayoutParams?.removeRule(RelativeLayout.ABOVE)
            pcontrollerLayoutParams?.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            if (pauseResumeLayout?.parent != controllerLayout) {
                playerWindowLayout?.removeView(pauseResumeLayout)
                val pauseResumeLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, dpForty)
                pauseResumeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)

                // Icons shrink to 18 dp with an 8 dp start margin and no end margin, undoing the
                // fullscreen spacing, and their scale is reset to 1.
                val marginDistance = mContext.resources.getDimension(R.dimen.dp_8).toInt()
                for (i in 0 until pauseResumeLayout!!.childCount) {
                    val v = pauseResumeLayout!!.getChildAt(i)
                    val vLayoutParams = v.layoutParams as LinearLayout.LayoutParams
                    vLayoutParams.marginEnd = 0
                    vLayoutParams.marginStart = marginDistance
                    vLayoutParams.width = dpEighteen
                    vLayoutParams.height = dpEighteen
                    v.layoutParams = vLayoutParams
                    v.scaleX = 1f
                    v.scaleY = 1f
                }

                controllerLayout?.addView(pauseResumeLayout, pauseResumeLayoutParams)
            }
            if (menuRightBottom?.parent != controllerLayout) {
                playerWindowLayout?.removeView(menuRightBottom)
                // Back inside the controller, the menu is a 40 dp square at the bottom end.
                val menuRightBottomLayoutParams = RelativeLayout.LayoutParams(dpForty, dpForty)
                menuRightBottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
                menuRightBottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                controllerLayout?.addView(menuRightBottom, menuRightBottomLayoutParams)
            }
        }
        // Backgrounds are reapplied on both the fullscreen and small-screen paths, but not on the
        // push early return.
        changeBottomAndTitleLayoutBg(fullScreenFlag)
    }
    // endregion 🔧 初始化 🔧

    @SuppressLint("ClickableViewAccessibility")
    fun initViews(view: View) {
        // 全局层
        allChannelLayout = view.findViewById(R.id.channel_layout)
        scheduleLayout = view.findViewById(R.id.schedule_layout)
        // 控制层
        titleLayout = view.findViewById(R.id.pc_title_layout)
        controllerLayout = view.findViewById(R.id.pc_controller_layout)
        pauseResumeLayout = view.findViewById(R.id.pause_resume_layout)
        seekbarInfoLayout = view.findViewById(R.id.seekbar_info_layout)
        playerWindowLayout = view.findViewById(R.id.player_window_layout)
        lockLayout = view.findViewById(R.id.player_controller_lock_group)
        mWatermarkUser = view.findViewById(R.id.mWatermarkUser)

        // 标题层
        titleTxt = view.findViewById(R.id.pc_title_txt)
        stateTxt = view.findViewById(R.id.state_txt)

        // 中间层
        volumeSeekBar = view.findViewById(R.id.pc_mid_vol_seek)
        volumeControlLayout = view.findViewById(R.id.volume_control_layout)
        pauseResumeBtn = view.findViewById(R.id.pc_pause_resume_btn)
        last10SecondsBtn = view.findViewById(R.id.last_10_seconds_btn)
        next10SecondsBtn = view.findViewById(R.id.next_10_seconds_btn)
        itvSeekBar = view.findViewById(R.id.pc_live_seek)

        // seekbar底部区
        startTimeTxt = view.findViewById(R.id.pc_start_time_txt)
        endTimeTxt = view.findViewById(R.id.pc_end_time_txt)

        // 底部按钮区
        selectLinkVodBtn = view.findViewById(R.id.pc_mid_menu_linkvod_btn)
        menuRightBottom = view.findViewById(R.id.bottom_right)
        pushBtn = view.findViewById(R.id.pc_mid_menu_push_btn)
        // The push button shows only in the main package variant.
        if (!AppFlags.isMainPackage(activity)) {
            pushBtn?.visibility = View.GONE
        } else {
            pushBtn?.visibility = View.VISIBLE
        }
        lockBtn = view.findViewById(R.id.pc_mid_menu_lock_btn)
        coverLoadingView = view.findViewById(R.id.cover_loading_view)
        parentControlBtn = view.findViewById(R.id.pc_mid_menu_parent_control_btn)
        selectBitrateBtn = view.findViewById(R.id.bt_bitrate_abs)
        // 节目单按钮
        scheduleBtn = view.findViewById(R.id.pc_schedule_btn)
        // 下载按钮
        downloadBtn = view.findViewById(R.id.bt_download)
        fullscreenSwitchBtn = view.findViewById(R.id.fullscreen_switch_btn)

        // 重播按钮区
        completeCoverLayout = view.findViewById(R.id.complete_cover_layout)
        completeReplayBtn = view.findViewById(R.id.complete_replay_btn)
        completeReplayBtn?.setOnClickListener(this)

        // 设置触控事件
        view.findViewById<View>(R.id.layoutMain)?.setOnTouchListener(this)
        selectLinkVodBtn?.setOnClickListener(this)
        lockBtn?.setOnClickListener(this)
        pauseResumeBtn?.setOnClickListener(this)
        last10SecondsBtn?.setOnClickListener(this)
        next10SecondsBtn?.setOnClickListener(this)
        parentControlBtn?.setOnClickListener(this)
        selectBitrateBtn?.setOnClickListener(this)
        scheduleBtn?.setOnClickListener(this)
        downloadBtn?.setOnClickListener(this)
        view.findViewById<View>(R.id.toast_to_downloads)?.setOnClickListener(this)
        backImg = view.findViewById(R.id.pc_title_back_btn)
        fullscreenSwitchBtn?.setOnClickListener(this)
        midLayout = view.findViewById(R.id.pc_mid_layout)
        midLayout?.setOnTouchListener(this)
        pushBtn?.setOnClickListener(this)
        // Seek-bar touches only restart the hide timer. seekBarTouchListener returns false, so the
        // bar still handles the seek.
        itvSeekBar?.setOnTouchListener(seekBarTouchListener)
        if (!AppConfig.parentalControlEnabled) {
            parentControlBtn?.visibility = View.GONE
        }
        // The quality button appears only in the main package and when the RATYPE config value
        // equals "4". The stored level chooses its icon, and any unrecognized code falls back to
        // Bitrate0.
        if (AppFlags.isMainPackage(mContext) && StringUtils.isEqual(ItvContext.getAllData()["cn.drarito.api.config.parm.RATYPE"] as String?, "4")) {
            val current = AppPreferences.getInstance(mContext).getInt("bitrate_sp", QualityLevel.Bitrate0.code)
            val currentItem: QualityLevel = if (current == QualityLevel.Bitrate1.code) {
                QualityLevel.Bitrate1
            } else if (current == QualityLevel.Bitrate2.code) {
                QualityLevel.Bitrate2
            } else {
                QualityLevel.Bitrate0
            }
            switchBitrate(currentItem)
            selectBitrateBtn?.visibility = View.VISIBLE
        } else {
            selectBitrateBtn?.visibility = View.GONE
        }
        initPushCover(view)
    }

    private fun initAnimation() {
        bottomInAnim = AnimationUtils.loadAnimation(mContext, R.anim.bottom_in)
        bottomOutAnim = AnimationUtils.loadAnimation(mContext, R.anim.bottom_out)
        leftOutAnim = AnimationUtils.loadAnimation(mContext, R.anim.left_out)
        leftInAnim = AnimationUtils.loadAnimation(mContext, R.anim.left_in)
        topInAnim = AnimationUtils.loadAnimation(mContext, R.anim.top_in)
        topOutAnim = AnimationUtils.loadAnimation(mContext, R.anim.top_out)
        // Views are made visible at the start of the slide-in so that they animate in.
        topInAnim?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                Logger.debugOnly("topInAnim onAnimationStart")
                isAnimRun = true
                // This condition reduces to "not (live and fullscreen)". The live-fullscreen case
                // is covered by the branch below, so pauseResumeLayout ends up visible in every
                // case.
                if (!((isLiveType() || !mFullScreenFlag) && mFullScreenFlag)) {
                    pauseResumeLayout?.visibility = View.VISIBLE
                }
                seekbarInfoLayout?.visibility = View.VISIBLE
                controllerLayout?.visibility = View.VISIBLE
                titleLayout?.visibility = View.VISIBLE
                if (mFullScreenFlag) {
                    lockBtn?.visibility = View.VISIBLE
                    if (isLiveType()) {
                        pauseResumeLayout?.visibility = View.VISIBLE
                    }
                    menuRightBottom?.visibility = View.VISIBLE
                }
            }

            override fun onAnimationEnd(animation: Animation) {
                Logger.debugOnly("topInAnim onAnimationEnd")
                isAnimRun = false
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        topOutAnim?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                Logger.debugOnly("topOutAnim onAnimationStart")
                isAnimRun = true
                // In fullscreen VOD the centered play strip has no out-animation of its own, so it
                // is hidden at once.
                if (!isLiveType() && mFullScreenFlag) {
                    pauseResumeLayout?.visibility = View.GONE
                }
            }

            // Views go to GONE only after the slide-out finishes; doing it earlier would make them
            // vanish before they animate.
            override fun onAnimationEnd(animation: Animation) {
                titleLayout?.visibility = View.GONE
                if (mFullScreenFlag) {
                    lockBtn?.visibility = View.GONE
                    if (isLiveType()) {
                        pauseResumeLayout?.visibility = View.GONE
                    }
                    menuRightBottom?.visibility = View.GONE
                } else {
                    if (!isLiveType()) {
                        pauseResumeLayout?.visibility = View.GONE
                    }
                }
                controllerLayout?.visibility = View.GONE
                Logger.debugOnly("topOutAnim onAnimationEnd")
                isAnimRun = false
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        leftOutAnim?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                Logger.debugOnly("leftOutAnim onAnimationStart")
                isAnimRun = true
            }

            // The channel list is hidden after its slide-out, but only for content types that show
            // it.
            override fun onAnimationEnd(animation: Animation?) {
                Logger.debugOnly("leftOutAnim onAnimationEnd")
                isAnimRun = false
                if (isShowAllChannel())
                    allChannelLayout?.visibility = View.GONE
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
        leftInAnim?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {
                Logger.debugOnly("leftInAnim onAnimationStart")
                isAnimRun = true
                if (isShowAllChannel()) {
                    allChannelLayout?.visibility = View.VISIBLE
                }
            }

            override fun onAnimationEnd(animation: Animation?) {
                Logger.debugOnly("leftInAnim onAnimationEnd")
                isAnimRun = false
            }

            override fun onAnimationRepeat(animation: Animation?) {}
        })
    }

    // 推送时显示的封面图
    private fun initPushCover(view: View) {
        // Detail types load their own image, while linked-child and schedule items load their
        // parent's. Other types log and pass null to Glide. Without a current video, coverView
        // stays null and stopClientPlay cannot show it.
        val info = VM.currentVideo
        if (info != null) {
            val item = CoverItem()
            val imageUrl: String? = when (info.type) {
                ContentType.VOD, ContentType.LINK_VOD, ContentType.LIVE, ContentType.VIRTUAL_LIVE, ContentType.COD -> {
                    (info as VideoDetailInfo).imageUrl
                }

                ContentType.LINK_VOD_CHILD, ContentType.SCHEDULE -> {
                    info.parent?.imageUrl
                }

                else -> {
                    Logger.w(TAG, "initPushCover() info type is null")
                    null
                }
            }
            coverView = view.findViewById(R.id.channel_cover_view)
            item.logo = view.findViewById(R.id.channel_detail_img)
            item.logo?.let {
                Glide.with(mContext).load(imageUrl).into(it)
            }
        }
    }
    // endregion 🔧 初始化 🔧

    // region 点击事件
    override fun onClick(v: View) {
        val id = v.id
        // The timer restarts before the animation check, so even a click ignored during an
        // animation keeps the overlay up for another 10 s.
        delayHideController()
        if (isAnimRun) {
            return
        }
        when (id) {
            R.id.pc_title_back_btn -> {
                actionBack()
            }

            R.id.pc_mid_menu_lock_btn -> {
                actionLock()
            }

            R.id.pc_pause_resume_btn -> {
                // 如果客户端没连接，并且现在正在loading的话，屏蔽快进操作，防止点击频繁
                if (SMART.isCheckStop() || !PM.isBuffering()) {
                    if (SMART.isCheckStop() && coverLoadingView?.visibility == View.VISIBLE) {
                        return
                    }
                    if (SMART.isCheckStop()) {
                        // push pause
                        if ("playing".equals(v.tag?.toString(), ignoreCase = true)) {
                            SMART.sendPause()
                        } else {
                            SMART.resume()
                        }
                    } else {
                        startOrPause()
                    }
                }
            }

            R.id.bt_bitrate_abs -> {
                dismissDownloadBitrateView()
                showBitrateSelectView()
            }

            R.id.fullscreen_switch_btn -> {
                actionFullscreenSwitch()
            }

            R.id.pc_mid_menu_parent_control_btn -> {
                actionParentControl()
            }

            R.id.pc_mid_menu_push_btn -> {
                actionPush()
            }

            R.id.bt_bitrate_low -> {
                // Each quality button passes its level and PM.position to VM.setVideoSource. It
                // stores the level code under bitrate_sp, so the next initViews restores it, and
                // then updates the icon.
                val bitrate = QualityLevel.Bitrate0
                VM.setVideoSource(bitrate, PM.position)
                // 持久化清晰度
                AppPreferences.getInstance(mContext).putInt("bitrate_sp", bitrate.code)
                switchBitrate(bitrate)
                dismissBitrateSelectView()
            }

            R.id.bt_bitrate_medium -> {
                val bitrate = QualityLevel.Bitrate1
                VM.setVideoSource(bitrate, PM.position)
                // 持久化清晰度
                AppPreferences.getInstance(mContext).putInt("bitrate_sp", bitrate.code)
                switchBitrate(bitrate)
                dismissBitrateSelectView()
            }

            R.id.bt_bitrate_high -> {
                val bitrate = QualityLevel.Bitrate2
                VM.setVideoSource(bitrate, PM.position)
                // 持久化清晰度
                AppPreferences.getInstance(mContext).putInt("bitrate_sp", bitrate.code)
                switchBitrate(bitrate)
                dismissBitrateSelectView()
            }

            R.id.bt_download -> {
                dismissBitrateSelectView()
                showDownloadBitrateView()
            }

            R.id.bt_download_bitrate_low -> {
                // Download indices 0, 1 and 2 match the low, medium and high buttons and the
                // bitrateIndex mapping in showDownloadBitrateView.
                dismissDownloadBitrateView()
                if (ItvContext.isLogin()) {
                    requestDownloadAuthority(0)
                } else {
                    callbackStatus = CALLBACK_DOWNLOAD_ECO
                }
            }

            R.id.bt_download_bitrate_medium -> {
                dismissDownloadBitrateView()
                if (ItvContext.isLogin()) {
                    requestDownloadAuthority(1)
                } else {
                    callbackStatus = CALLBACK_DOWNLOAD_SD
                }
            }

            R.id.bt_download_bitrate_high -> {
                dismissDownloadBitrateView()
                if (ItvContext.isLogin()) {
                    requestDownloadAuthority(2)
                } else {
                    callbackStatus = CALLBACK_DOWNLOAD_HD
                }
            }

            R.id.toast_to_downloads -> {
                val intent = Intent(mContext, DownloadListActivity::class.java)
                activity?.startActivity(intent)
            }

            R.id.complete_replay_btn -> {
                actionReplay()
            }
        }
    }

    private fun actionBack() {
        // Only a WebEntryActivity host reacts; under any other host the back button does nothing.
        if (activity is WebEntryActivity) {
            (activity as WebEntryActivity).onBackPressed()
        }
    }

    private fun actionLock() {
        if (activity is WebEntryActivity) {
            (activity as WebEntryActivity).onLock()
        }
    }

    fun startOrPause() {
        // Playing leads to actionPause, and any other engine state to actionPlay. In this class
        // those only switch the icon and close the popups; a subclass override adds whatever else
        // happens.
        val status = PlayerManager.getInstance().engineState
        if (PlayState.PLAYING == status) {
            actionPause()
        } else {
            actionPlay()
        }
    }

    private fun actionParentControl() {
        // Requires the public parental setting. Linked-child and schedule items lock their parent,
        // and any other type is cast to VideoDetailInfo.
        if (!AppPreferences.getInstance(mContext).isPublicParentalEnabled()) {
            Toast.makeText(mContext, mContext.getString(R.string.use_parental_tip), Toast.LENGTH_LONG).show()
            return
        }
        val info = if (currentPlayInfo?.type === ContentType.LINK_VOD_CHILD || currentPlayInfo?.type === ContentType.SCHEDULE) {
            currentPlayInfo?.parent
        } else {
            currentPlayInfo as VideoDetailInfo?
        }
        info?.let {
            val preferences = AppPreferences.getInstance(mContext)
            // Unlocking needs no password here; only locking goes through the password dialog.
            if (preferences.isParentalLocked(it)) {
                preferences.unsetFlag(it.id)
                checkParentalState()
                Toast.makeText(mContext, mContext.getString(R.string.parental_unlocked_toast), Toast.LENGTH_LONG).show()
            } else {
                // 如果未启用儿童锁，点击以后出现Dialog，提示一下
                showParentControlDialog(it)
            }
        }
    }

    private fun actionReplay() {
        hideCompleteCoverLayout()
        if (activity is BaseWebActivity) {
            (activity as BaseWebActivity).replay()
        }
    }

    private fun actionFullscreenSwitch() {
        // Only the requested orientation changes here. mFullScreenFlag and the layout follow only
        // when setFullScreenFlag is next called.
        if (activity is WebEntryActivity) {
            if (!mFullScreenFlag) {
                (activity as WebEntryActivity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                (activity as WebEntryActivity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
    }

    /**
     * push时候触发
     */
    private fun actionPush() {
        // From small screen it first switches to fullscreen, then waits 500 ms before opening the
        // device picker.
        if (!mFullScreenFlag) {
            fullscreenSwitchBtn?.performClick()
            fullscreenSwitchBtn?.postDelayed({ chooseWhichPush() }, 500)
        } else {
            chooseWhichPush()
        }
    }

    private fun chooseWhichPush() {
        Logger.d(TAG, "action_push:smartPlay connected,check use dlna or smartPlay")
        resultLauncher.launch(Intent(mContext, SelectDeviceActivity::class.java))
    }

    /**
     * Created as a property, so registration happens during construction, before the fragment
     * starts, as registerForActivityResult requires. A result other than OK pushes nothing.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            // A connected device in mode 0 selects DLNA; anything else takes the SMART path.
            if (isInDlna()) {
                dlnaPush()
            } else {
                smartPush()
            }
        }
    }

    // endregion 🔧 点击事件 🔧

    // region 投屏
    open fun dlnaPushSetView(type: ContentType) {
        // Live pushes hide the controller bar. Both cases hide the push, lock and skip buttons,
        // show the volume bar and force landscape after stopClientPlay.
        if (type == ContentType.LIVE) {
            controllerLayout?.visibility = View.GONE
        }
        stopClientPlay()
        pushBtn?.visibility = View.GONE
        lockBtn?.visibility = View.GONE
        volumeControlLayout?.visibility = View.VISIBLE
        last10SecondsBtn?.visibility = View.GONE
        next10SecondsBtn?.visibility = View.GONE
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    /**
     * Strips the overlay down to play/pause and volume. For non-live content the play strip
     * becomes a bottom-centered 60 dp row of 30 dp icons.
     */
    open fun pushSetView() {
        stopClientPlay()
        pushBtn?.visibility = View.GONE
        lockBtn?.visibility = View.INVISIBLE
        scheduleBtn?.visibility = View.GONE
        scheduleLayout?.visibility = View.GONE
        volumeControlLayout?.visibility = View.VISIBLE
        selectBitrateBtn?.visibility = View.GONE
        downloadBtn?.visibility = View.GONE
        parentControlBtn?.visibility = View.GONE
        menuRightBottom?.visibility = View.GONE
        last10SecondsBtn?.visibility = View.GONE
        next10SecondsBtn?.visibility = View.GONE
        allChannelLayout?.visibility = View.GONE
        if (!isLiveType()) {
            // 图标大小和间距
            val layoutHeight: Int = mContext.resources.getDimension(R.dimen.dp_60).toInt()
            val iconSize: Int = mContext.resources.getDimension(R.dimen.dp_30).toInt()
            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, layoutHeight)
            for (i in 0 until pauseResumeLayout!!.childCount) {
                val v = pauseResumeLayout!!.getChildAt(i)
                v.layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
            }
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            pauseResumeLayout?.layoutParams = layoutParams
        }
    }

    private fun dlnaPush() {
        // Linked-child and schedule items push their parent's stream.
        val info: VideoDetailInfo? = if (currentPlayInfo?.type === ContentType.LINK_VOD_CHILD || currentPlayInfo?.type == ContentType.SCHEDULE) {
            currentPlayInfo?.parent
        } else {
            currentPlayInfo as VideoDetailInfo?
        }
        val playUrl = PlayUrl(info, false)
        playUrl.request(object : PlayUrl.PlayCallback {
            override fun playUrlSuccess(urlInfo: PlayUrl.UrlInfo) {
                // A missing domain or path stops here with a toast and no change of state.
                if (urlInfo.mainDomain == null || urlInfo.url == null) {
                    Toast.makeText(mContext, "dlna push fail,url error", Toast.LENGTH_SHORT).show()
                    return
                }
                //推送
                val dlnaInfo: AbsDlnaInfo = DlnaVideoInfo()
                // The joined domain and path go through PlayProxyManager.getM3u8ProxyUrl, and its
                // result is the URL the renderer receives.
                dlnaInfo.pushUrl = PlayProxyManager.getM3u8ProxyUrl(urlInfo.mainDomain + urlInfo.url, 0, 0)
                dlnaPlay(dlnaInfo)
                dlnaPushSetView(currentPlayInfo!!.type!!)
            }

            override fun playUrlFailure(e: VideoException) {
                Toast.makeText(mContext, "dlna push fail", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun dlnaPlay(dlnaVideoInfo: AbsDlnaInfo) {
        // Metadata is built from the info, and the manager and target device come from the
        // Application. A null manager makes this a no-op. This fragment is passed as the position
        // callback.
        val meta = DlnaUtils.getInstance().createMetaData(dlnaVideoInfo)
        val manager = (mContext.applicationContext as Application).dlnaManager
        val device = (mContext.applicationContext as Application).connectedDevice
        manager?.playRemoteUrl(device?.device, dlnaVideoInfo.pushUrl, meta, this)
    }

    private fun smartPush() {
        // The duration string is |VM.duration - VM.currentIndex| for VOD, and for live only after
        // a seek; otherwise it is "0". For example, 3600 and 600 give "3000".
        var duration = "0"
        if (!isLiveType()) {
            duration = Math.abs(VM.duration - VM.currentIndex).toString()
        } else {
            if (isSeek) {
                duration = Math.abs(VM.duration - VM.currentIndex).toString()
            }
        }
        val id: String?
        var pushScheduleId: String? = ""
        var pushStartTime: String? = null
        // Schedule items send their own id as the schedule id, the start time formatted by
        // DateFormats.underscoreDate, and the parent's id as the content id. Linked VOD sends
        // VM.currentVideo's id; other types send their own id with an empty schedule id.
        if (currentPlayInfo is VideoScheduleInfo) {
            pushScheduleId = currentPlayInfo?.id
            pushStartTime = DateFormats.underscoreDate().format((currentPlayInfo as VideoScheduleInfo).startTime)
            id = currentPlayInfo?.parent?.id
        } else {
            id = if (currentPlayInfo?.type == ContentType.LINK_VOD) {
                VM.currentVideo!!.id
            } else {
                currentPlayInfo?.id
            }
        }
        SMART.play(id, pushScheduleId, pushStartTime, duration)
        // 只控制本播放器，是本地化数据
        SMART.setPlayState(PushType.LOCAL)
        pushSetView()
    }

    // endregion 🔧 投屏 🔧

    // region 图标初始化
    fun setTitle() {
        // Does nothing without currentPlayInfo. The title shows only in fullscreen, and types
        // other than detail or schedule keep the previous text.
        if (currentPlayInfo != null) {
            if (mFullScreenFlag) {
                if (currentPlayInfo is VideoDetailInfo) {
                    titleTxt?.text = (currentPlayInfo as VideoDetailInfo).name
                    titleTxt?.text = (currentPlayInfo as VideoDetailInfo).name
                } else if (currentPlayInfo is VideoScheduleInfo) {
                    titleTxt?.text = (currentPlayInfo as VideoScheduleInfo).name
                }
                titleTxt?.visibility = View.VISIBLE
            } else {
                titleTxt?.visibility = View.INVISIBLE
            }
        }
    }

    fun checkBackImgBtn() {
        // The back listener is attached only when the button becomes visible.
        if (mFullScreenFlag) {
            backImg?.visibility = View.VISIBLE
            backImg?.setOnClickListener(this)
        } else {
            backImg?.visibility = View.GONE
        }
    }

    fun checkFullScreenSwitchBtnStatus() {
        if (mFullScreenFlag) {
            fullscreenSwitchBtn?.setImageResource(R.drawable.ic_player_exitfullscreen)
        } else {
            fullscreenSwitchBtn?.setImageResource(R.drawable.ic_player_fullscreen)
        }
    }

    fun checkParentalState() {
        // Hidden when logged out or when the public setting is off. Otherwise the lookup uses the
        // parent for linked-child and schedule items. A locked item shows the unlock icon, because
        // a tap would unlock it.
        if (!ItvContext.isLogin() || !AppPreferences.getInstance(mContext).isPublicParentalEnabled()) {
            parentControlBtn?.visibility = View.GONE
            return
        }

        val info = if (currentPlayInfo?.type === ContentType.LINK_VOD_CHILD || currentPlayInfo?.type === ContentType.SCHEDULE) {
            currentPlayInfo?.parent
        } else {
            currentPlayInfo as VideoDetailInfo?
        }

        currentPlayInfo?.let {
            if (AppPreferences.getInstance(mContext).isParentalLocked(info)) {
                parentControlBtn?.setImageResource(R.drawable.play_parent_unlock_btn_normal)
            } else {
                parentControlBtn?.setImageResource(R.drawable.play_parent_lock_btn_normal)
            }
            parentControlBtn?.visibility = View.VISIBLE
        }
    }

    private fun initVolumeSeekbar() {
        // The bar starts in stream units: max is the stream's highest index and progress its
        // current index. changeVolume later switches it to 0..100, and resumeClientPlay restores
        // the stream maximum.
        mAudioManager = mContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        volumeSeekBar?.max = maxVolume
        volumeSeekBar?.progress = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    // endregion 🔧图标初始化 🔧

    // region Getter/Setter
    private fun setVolume(newProgress: Int?) {
        // Converts bar units to stream units, then reads the stream back so the bar snaps to a
        // value the stream supports; a null argument reuses the current progress. For example, bar
        // max 100, stream max 15 and progress 50 give 50*15/100 = 7, and the bar becomes 7*100/15
        // = 46.
        val seekbar = volumeSeekBar ?: return
        val progress = newProgress ?: seekbar.progress
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress * mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / seekbar.max, 0)
        val index = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * seekbar.max
        seekbar.progress = index / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    }

    /**
     * Title visibility stands for the whole overlay. The hide handler and actionDisplay use it to
     * decide whether to close.
     */
    val isControlVisible: Boolean
        get() = titleLayout?.visibility == View.VISIBLE

    /**
     * checkLayoutVisible uses this so that a fullscreen switch keeps the controls open only if the
     * overlay already was.
     */
    private fun isSmallScreenDisplayLayout(): Boolean {
        return titleLayout?.visibility == View.VISIBLE
    }

    fun isShowAllChannel(): Boolean {
        // Types whose order is at least VIRTUAL_LIVE's, as well as SCHEDULE, have the channel
        // list. A null type counts as order 0.
        return (currentPlayInfo?.type?.order ?: 0) >= ContentType.VIRTUAL_LIVE.order || currentPlayInfo?.type === ContentType.SCHEDULE
    }

    fun isLiveType(): Boolean {
        return currentPlayInfo?.type?.value == ContentType.LIVE.value
    }

    fun isInDlna(): Boolean {
        // False without a host activity. True only when the Application has a connected device in
        // mode 0, which the push paths treat as DLNA.
        val app = activity?.application as Application? ?: return false
        if (app.connectedDevice != null && app.connectedDevice?.mode == 0) {
            return true
        }
        return false
    }

    //endregion

    // region 事件/监听

    fun c2webPlayChannel(contentID: String?) {
        // Asks the web layer through c2webRequest("player_switch") to switch channel. It is
        // ignored for a null id or for a host that is not a BaseWebActivity.
        val activity = activity
        if (contentID == null || activity !is BaseWebActivity) {
            return
        }
        val jsonObject = JSONObject()
        jsonObject.put("channelid", contentID)
        activity.c2webRequest("player_switch", jsonObject.toString())
    }

    fun c2webPlaySchedule(scheduleId: String?, channelId: String?) {
        val activity = activity
        // Same request with a schedule id. A null channel id leaves that key out, because
        // JSONObject.put with a null value removes the key.
        if (scheduleId == null || activity !is BaseWebActivity) {
            return
        }
        val jsonObject = JSONObject()
        jsonObject.put("scheduleid", scheduleId)
        jsonObject.put("channelid", channelId)
        activity.c2webRequest("player_switch", jsonObject.toString())
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // 如果播放结束，则点击无效
        if (completeCoverLayout?.visibility == View.VISIBLE) {
            return true
        }

        // 音量手势
        if (event.action == MotionEvent.ACTION_DOWN) {
            // The start level is kept in percent, because the bar's range differs between local
            // mode (stream units) and push mode (0..100). For example, progress 6 of max 15 gives
            // 40.
            pushVolumeStartProgress = volumeSeekBar?.let { it.progress * 100 / it.max } ?: 0
        }
        // A volume gesture is consumed entirely. During a push, each consumed event queues one
        // forward to the remote screen.
        if (VolumeGestureController.getInstance(mContext).handleTouch(event)) {
            if (SMART.isCheckStop()) {
                pushVolume()
            }
            return true
        } else {
            delayHideController()
            // 判断当前屏幕是否在touch频道列表
            if (allChannelLayout?.visibility == View.VISIBLE
                    && allChannelLayout?.right?.let { event.x < it } == true) {
                return false
            }
            if (scheduleLayout?.visibility == View.VISIBLE) {
                if (event.x < scheduleLayout!!.right && event.x > scheduleLayout!!.left) {
                    return false
                }
            }
            // Acts only on finger up. Taps over the volume bar pass through, taps over a skip or
            // play button click it programmatically, and any other tap toggles the overlay.
            if (event.action == MotionEvent.ACTION_UP) {
                if (volumeControlLayout?.visibility == View.VISIBLE) {
                    if (event.x < volumeControlLayout!!.right && event.x > volumeControlLayout!!.left) {
                        return false
                    }
                }
                // The three button hits are tested only while the back-skip button is visible, and
                // they compare x alone, so a tap anywhere in a button's column counts as a hit.
                if (last10SecondsBtn?.visibility == View.VISIBLE) {
                    if (event.x < last10SecondsBtn!!.right && event.x > last10SecondsBtn!!.left) {
                        last10SecondsBtn?.performClick()
                        return true
                    } else if (event.x < next10SecondsBtn!!.right && event.x > next10SecondsBtn!!.left) {
                        next10SecondsBtn?.performClick()
                        return true
                    } else if (event.x < pauseResumeBtn!!.right && event.x > pauseResumeBtn!!.left) {
                        pauseResumeBtn?.performClick()
                        return true
                    }
                }
                actionDisplay()
            }
        }
        return true
    }

    private fun pushVolume() {
        // Each call posts a message 800 ms ahead without clearing earlier ones, so pushVolumeData
        // reads the bar level as it is at delivery time.
        if (SMART.isCheckStop()) {
            handler.sendEmptyMessageDelayed(PUSH_VOLUME_WHAT, PUSH_VOLUME_TIME)
        }
    }

    private fun pushVolumeData() {
        // Routes by target: DLNA gets a percent through dlnaVolume, a LOCAL push state sets a
        // percent via SMART, an MQTT state sends one volume key, and any other state only logs.
        val state = SMART.getPlayState()
        if (isInDlna()) {
            // A DLNA renderer gets the same percentage, through dlnaVolume.
            volumeSeekBar?.let { dlnaVolume(it.progress * 100 / it.max) }
        } else if (state == PushType.LOCAL) {
            volumeSeekBar?.let {
                SMART.setVolume(it.progress * 100 / it.max)
            }
        } else if (state == PushType.MQTT) {
            // A level below the one at touch start sends VOLUME_DOWN, otherwise VOLUME_UP. For
            // example, start 40 and now 30 gives down, and equal levels give up. A null bar
            // compares the start with itself and so gives up.
            val keyCode = if ((volumeSeekBar?.let { it.progress * 100 / it.max } ?: pushVolumeStartProgress) < pushVolumeStartProgress) KeyCode.VOLUME_DOWN else KeyCode.VOLUME_UP
            val params = SMART.buildRemoteKeyParams(keyCode)
            MqttManager.getInstance().send(params, PushVolumeCallback())
        } else {
            Logger.e(PUSH_TAG, "push type error")
        }
    }

    fun changeVolume(volumeProgress: Int) {
        // Switches the bar to a 0..100 scale, so the percent calculations elsewhere then return
        // the progress unchanged.
        Logger.debugOnly("volumeProgress=$volumeProgress")
        volumeSeekBar?.max = 100
        volumeSeekBar?.progress = volumeProgress
    }

    fun delayHideController() {
        // Removing first turns this into a restart. During a push nothing is scheduled, so the
        // overlay stays up.
        handler.removeMessages(DELAY_HIDE_CONTROLLER_WHAT)
        if (!SMART.isCheckStop()) {
            handler.sendEmptyMessageDelayed(DELAY_HIDE_CONTROLLER_WHAT, DELAY_HIDE_CONTROLLER_TIME)
        }
    }

    fun removeHideController() {
        // Clears pending hides 6 s from now. A hide due sooner still fires, and
        // delayHideController calls made afterwards schedule new ones.
        handler.postDelayed({
            handler.removeMessages(DELAY_HIDE_CONTROLLER_WHAT)
        }, 6000L)
    }

    open fun openPlayControlLayout() {
        // Starts the hide timer, refreshes the back button, title and parental icon, re-adds
        // listeners and decides on the schedule button. topInAnim's start listener then makes the
        // laid-out views visible.
        actionCloseMid()
        delayHideController()
        checkBackImgBtn()
        setTitle()
        addListener()
        checkParentalState()
        // The schedule button needs an unlocked list, a schedule layout from the subclass, and
        // fullscreen.
        if (!banList && hasScheduleLayout() && mFullScreenFlag) {
            scheduleBtn?.setImageResource(R.drawable.ic_schedule_playback)
            scheduleBtn?.visibility = View.VISIBLE
        } else {
            scheduleBtn?.visibility = View.GONE
        }
        menuRightBottom?.visibility = View.VISIBLE
        titleLayout?.startAnimation(topInAnim)
        controllerLayout?.startAnimation(bottomInAnim)
        lockLayout?.startAnimation(bottomInAnim)
        if (mFullScreenFlag && !banList) {
            allChannelLayout?.startAnimation(leftInAnim)
        }
        if (mFullScreenFlag) {
            if (isLiveType()) {
                pauseResumeLayout?.startAnimation(bottomInAnim)
            }
            menuRightBottom?.startAnimation(bottomInAnim)
        }
        // The player window has its opaque backdrop only while the overlay is open; closing sets
        // it to transparent.
        playerWindowLayout?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.player_bg_color))
    }

    open fun closePlayControlLayout() {
        actionCloseMid()
        // Visibility changes come from topOutAnim's end listener, while the schedule panel is
        // hidden at once.
        titleLayout?.startAnimation(topOutAnim)
        controllerLayout?.startAnimation(bottomOutAnim)
        if (!banList && hasScheduleLayout()) {
            scheduleBtn?.setImageResource(R.drawable.ic_schedule_playback)
            scheduleLayout?.visibility = View.GONE
        }
        if (allChannelLayout?.visibility == View.VISIBLE) {
            allChannelLayout?.startAnimation(leftOutAnim)
        }
        lockLayout?.startAnimation(bottomOutAnim)
        if (mFullScreenFlag) {
            if (isLiveType()) {
                pauseResumeLayout?.startAnimation(bottomOutAnim)
            }
            menuRightBottom?.startAnimation(bottomOutAnim)
        }
        removeListener()
        playerWindowLayout?.setBackgroundColor(Color.TRANSPARENT)
    }

    private fun closePlayControlLayoutRightNow() {
        actionCloseMid()
        titleLayout?.visibility = View.GONE
        lockLayout?.visibility = View.GONE
        pauseResumeLayout?.visibility = View.GONE
        menuRightBottom?.visibility = View.GONE
        controllerLayout?.visibility = View.GONE
        scheduleLayout?.visibility = View.GONE
        allChannelLayout?.visibility = View.GONE
        removeListener()
        playerWindowLayout?.setBackgroundColor(Color.TRANSPARENT)
    }

    open fun actionDisplay() {
        // Ignored during a push and while an animation runs; otherwise it flips the overlay
        // according to isControlVisible.
        if (SMART.isCheckStop()) {
            return
        }
        if (isAnimRun) {
            return
        }
        if (isControlVisible) {
            closePlayControlLayout()
        } else {
            openPlayControlLayout()
        }
    }

    abstract fun addListener()
    abstract fun removeListener()

    private fun actionCloseMid() {
        dismissBitrateSelectView()
        dismissDownloadBitrateView()
    }

    fun isShowCompleteCover(): Boolean {
        return completeCoverLayout?.visibility == View.VISIBLE
    }

    fun showCompleteCoverLayout() {
        closePlayControlLayout()
        // The controls always close, but the cover appears only if the showReplay argument allowed
        // it. bringToFront raises it above its siblings.
        if (showReplay) {
            completeCoverLayout?.visibility = View.VISIBLE
            completeCoverLayout?.bringToFront()
        }
    }

    fun hideCompleteCoverLayout() {
        completeCoverLayout?.visibility = View.GONE
    }

    fun showVol() {
        // Calls made while the bar is already visible do nothing, so repeated volume steps do not
        // extend the 1 s hide. Otherwise any pending hide is replaced.
        if (volumeControlLayout?.visibility != View.VISIBLE) {
            actionCloseMid()
            volumeControlLayout?.visibility = View.VISIBLE
            if (handler.hasMessages(DELAY_HIDE_VOLUME_WHAT)) {
                handler.removeMessages(DELAY_HIDE_VOLUME_WHAT)
            }
            handler.sendEmptyMessageDelayed(DELAY_HIDE_VOLUME_WHAT, DELAY_HIDE_VOLUME_TIME)
        }
    }

    fun hideVol() {
        volumeControlLayout?.visibility = View.GONE
    }

    private fun changeBottomAndTitleLayoutBg(isFullScreen: Boolean) {
        // Fullscreen uses a translucent title and transparent bars. Small screen uses black at
        // alpha 178 of 255 and moves the play strip back with translationZ -1.
        if (isFullScreen) {
            titleLayout?.setBackgroundColor(resources.getColor(R.color.tran_30_black))
            pauseResumeLayout?.setBackgroundColor(Color.TRANSPARENT)
            seekbarInfoLayout?.setBackgroundColor(Color.TRANSPARENT)
            menuRightBottom?.setBackgroundColor(Color.TRANSPARENT)
        } else {
            titleLayout?.setBackgroundColor(Color.BLACK)
            titleLayout?.background?.alpha = 178
            pauseResumeLayout?.setBackgroundColor(Color.BLACK)
            pauseResumeLayout?.background?.alpha = 178
            pauseResumeLayout?.translationZ = -1f
            seekbarInfoLayout?.setBackgroundColor(Color.BLACK)
            seekbarInfoLayout?.background?.alpha = 178
            menuRightBottom?.setBackgroundColor(Color.BLACK)
            menuRightBottom?.background?.alpha = 178
        }
        playerWindowLayout?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.player_bg_color))
    }

    private fun checkLayoutVisible(isFullScreen: Boolean) {
        // Fullscreen visibility follows whether the overlay is open, so switching does not pop the
        // controls open. banList hides the channel list and schedule button but keeps the lock,
        // and the schedule icon shows whether its panel is open.
        if (isFullScreen) {
            if (banList) {
                allChannelLayout?.visibility = View.GONE
                scheduleBtn?.visibility = View.GONE
                lockBtn?.visibility = View.VISIBLE
            }
            if (isSmallScreenDisplayLayout()) {
                lockBtn?.visibility = View.VISIBLE
                menuRightBottom?.visibility = View.VISIBLE
                pauseResumeLayout?.visibility = View.VISIBLE
                seekbarInfoLayout?.visibility = View.VISIBLE
                if (isShowAllChannel() && !banList) {
                    allChannelLayout?.visibility = View.VISIBLE
                    scheduleBtn?.visibility = View.VISIBLE
                }
            } else {
                seekbarInfoLayout?.visibility = View.GONE
                menuRightBottom?.visibility = View.GONE
                pauseResumeLayout?.visibility = View.GONE
                allChannelLayout?.visibility = View.GONE
                scheduleBtn?.visibility = View.GONE
                lockBtn?.visibility = View.GONE
            }
            if (scheduleLayout?.visibility == View.VISIBLE) {
                scheduleBtn?.setImageResource(R.drawable.ic_schedule_playback_selected)
            } else {
                scheduleBtn?.setImageResource(R.drawable.ic_schedule_playback)
            }
        } else {
            allChannelLayout?.visibility = View.GONE
            scheduleLayout?.visibility = View.GONE
            scheduleBtn?.visibility = View.GONE
            lockBtn?.visibility = View.GONE
        }
    }

    fun destroy() {
        // Lowers the check-stop flag on the shared SMART singleton, so its callbacks stop treating
        // playback as pushed.
        SMART.setCheckStop(false)
    }

    // ======================== PlayerActivity 调用 ========================
    /**
     * Volume keys: one stream step up or down, shown on the volume bar.
     */
    fun volumeUp() {
        stepVolume(1)
    }

    fun volumeDown() {
        stepVolume(-1)
    }

    private fun stepVolume(step: Int) {
        // Needs both the bar and the audio manager. One stream step is converted to bar units:
        // with bar max 100 and stream max 15 the unit is 6, with bar max 15 it is 1. The target is
        // clamped to 0..max before setVolume.
        val seekbar = volumeSeekBar ?: return
        if (!::mAudioManager.isInitialized) return
        // The bar runs 0..stream max, or 0..100 after changeVolume; one stream step in bar units.
        val unit = maxOf(1, seekbar.max / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
        setVolume((seekbar.progress + step * unit).coerceIn(0, seekbar.max))
        showVol()
    }

    /**
     * Fades the controls out before another video starts; the listener hears the end.
     */
    fun playSwitchAnimation(listener: Animator.AnimatorListener) {
        playAlphaAnimation(1f, 0f, listener)
    }

    /**
     * Fades the controls back in; the listener hears the end.
     */
    fun playReturnAnimation(listener: Animator.AnimatorListener) {
        playAlphaAnimation(0f, 1f, listener)
    }

    private fun playAlphaAnimation(from: Float, to: Float, listener: Animator.AnimatorListener) {
        // A 300 ms fade on the fragment's root view. Without a view the updates do nothing, but
        // the listener still receives the events.
        ValueAnimator.ofFloat(from, to).apply {
            duration = 300
            addUpdateListener { view?.alpha = it.animatedValue as Float }
            addListener(listener)
            start()
        }
    }

    /**
     * Playback failed: the loading cover goes and the button offers play again.
     */
    fun onPlayFailed() {
        coverLoadingView?.visibility = View.GONE
        // The tag changes together with the image, so a later push tap reads "pause".
        pauseResumeBtn?.setImageResource(R.drawable.player_resume_btn_normal)
        pauseResumeBtn?.tag = "pause"
    }

    /**
     * After a failure the replay cover is shown, so the user can start again.
     */
    fun showErrorState() {
        showCompleteCoverLayout()
    }

    /**
     * Back key, before the host closes: open popups and pending timers go.
     */
    fun onBackKey() {
        actionCloseMid()
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * The last position the player reported.
     */
    fun getPlayPosition(): Int {
        // Returns screenOffPosition, which onPosition sets.
        return screenOffPosition
    }

    /**
     * Buffered share in percent, drawn as the seek bar's secondary progress.
     */
    fun setBufferProgress(progress: Int) {
        // For example, a max of 1000 and 25 percent give 250.
        itvSeekBar?.let { it.secondaryProgress = it.max * progress / 100 }
    }

    fun refreshProgress() {
        itvSeekBar?.invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    private val seekBarTouchListener = View.OnTouchListener { _: View?, _: MotionEvent ->
        delayHideController()
        false
    }

    fun actionPushback() {
        // Undoes pushSetView and dlnaPushSetView: restores the buttons, the centered VOD play
        // strip with 60 dp gaps and the parental icon, stops the remote playback, then
        // resumeClientPlay hands control back to the local player.
        pushBtn?.visibility = View.VISIBLE
        lockBtn?.visibility = View.VISIBLE
        dismissBitrateSelectView()
        dismissDownloadBitrateView()
        controllerLayout?.visibility = View.VISIBLE
        volumeControlLayout?.visibility = View.GONE
        if (!banList && isShowAllChannel()) {
            allChannelLayout?.visibility = View.VISIBLE
            scheduleBtn?.visibility = View.VISIBLE
        }
        if (!isLiveType()) {
            last10SecondsBtn?.visibility = View.VISIBLE
            next10SecondsBtn?.visibility = View.VISIBLE
            val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
            val iconSpacing: Int = mContext.resources.getDimension(R.dimen.dp_60).toInt()
            for (i in 0 until pauseResumeLayout!!.childCount) {
                val v = pauseResumeLayout!!.getChildAt(i)
                val index = pauseResumeLayout!!.indexOfChild(v)
                val vLayoutParams = v.layoutParams as LinearLayout.LayoutParams
                if (index < pauseResumeLayout!!.childCount - 1) {
                    vLayoutParams.marginEnd = iconSpacing
                }
                v.layoutParams = vLayoutParams
            }
            pauseResumeLayout?.layoutParams = layoutParams
        }
        menuRightBottom?.visibility = View.VISIBLE
        checkParentalState()
        // DLNA stops the connected device. Otherwise SMART.stop runs when connected or when any
        // device is listed; if neither holds, a stop command goes straight through MQTT.
        if (isInDlna()) {
            (mContext.applicationContext as Application).connectedDevice?.let {
                val device: Device<*, *, *> = it.device
                dlnaStop(device)
            }
        } else {
            if (SMART.isConnected() || SMART.getDeviceList().size > 0) {
                SMART.stop()
            } else {
                // persistMQTT可能还没有连接成功，直接发送命令
                MqttManager.getInstance().send(SMART.buildStopParams(), null)
            }
        }
        resumeClientPlay()
    }

    private fun dlnaStop(device: Device<*, *, *>) {
        val manager = (mContext.applicationContext as Application).dlnaManager
        manager?.stop(device)
    }

    private fun dlnaVolume(progress: Int) {
        val manager = (mContext.applicationContext as Application).dlnaManager
        val device = (mContext.applicationContext as Application).connectedDevice
        manager?.changeVolume(progress, device?.device)
    }

    private fun stopClientPlay() {
        // Raises the check-stop flag that every SMART callback here tests. It also detaches the
        // position listener so local positions stop updating, shows the push cover and locks
        // landscape.
        SMART.setCheckStop(true)
        VM.state.removeOnPositionListener(this)
        VM.saveState(null)
        coverView?.visibility = View.VISIBLE
        // 关闭播放客户端的手机横竖屏监听
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        (activity as? WebEntryActivity)?.orientationDetector?.setDetecting(true)
    }

    private fun resumeClientPlay() {
        // Lowers the flag and restores the bar maximum to stream units, undoing changeVolume's
        // 0..100 scale, before re-adding the position listener and resuming the host's playback.
        coverView?.visibility = View.GONE
        coverLoadingView?.visibility = View.GONE
        SMART.setCheckStop(false)
        delayHideController()
        volumeSeekBar?.max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        VM.state.addOnPositionListener(this)
        (activity as? WebEntryActivity)?.resumePlay()
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        (activity as? WebEntryActivity)?.orientationDetector?.setDetecting(false)
    }
    // endregion 🔧 事件/监听 🔧

    // region 子元素监听器
    // 中间区
    private var showReplay = true
    /**
     * The popup is built once and reused, and clicks on its three buttons come back to onClick. A
     * second tap on the quality button closes it; on opening, the stored level's button gets the
     * selected image.
     */
    private fun showBitrateSelectView() {
        volumeControlLayout?.visibility = View.GONE
        if (selectBitrateUi == null) {
            selectBitrateUi = PopupWindow()
            // Inflated against midLayout only for its layout params; the view is not attached to
            // it.
            val bitrateUiView = LayoutInflater.from(mContext).inflate(R.layout.layout_select_bitrate_pop, midLayout as ViewGroup?, false)
            selectHighQualityBtn = bitrateUiView.findViewById(R.id.bt_bitrate_high)
            selectLowQualityBtn = bitrateUiView.findViewById(R.id.bt_bitrate_low)
            selectMediumQualityBtn = bitrateUiView.findViewById(R.id.bt_bitrate_medium)
            selectLowQualityBtn?.setOnClickListener(this)
            selectMediumQualityBtn?.setOnClickListener(this)
            selectHighQualityBtn?.setOnClickListener(this)
            selectBitrateUi?.contentView = bitrateUiView
            selectBitrateUi?.width = RelativeLayout.LayoutParams.WRAP_CONTENT
            selectBitrateUi?.height = RelativeLayout.LayoutParams.WRAP_CONTENT
        }
        if (selectBitrateUi != null && selectBitrateUi!!.isShowing) {
            selectBitrateUi!!.dismiss()
        } else {
            val current = AppPreferences.getInstance(mContext).getInt("bitrate_sp", QualityLevel.Bitrate0.code)
            if (current == QualityLevel.Bitrate0.code) {
                selectLowQualityBtn?.setImageResource(R.drawable.eco_selected_bg)
                selectMediumQualityBtn?.setImageResource(R.drawable.sd_normal_bg)
                selectHighQualityBtn?.setImageResource(R.drawable.hd_normal_bg)
            } else if (current == QualityLevel.Bitrate1.code) {
                selectMediumQualityBtn?.setImageResource(R.drawable.sd_selected_bg)
                selectLowQualityBtn?.setImageResource(R.drawable.eco_normal_bg)
                selectHighQualityBtn?.setImageResource(R.drawable.hd_normal_bg)
            } else if (current == QualityLevel.Bitrate2.code) {
                selectHighQualityBtn?.setImageResource(R.drawable.hd_selected_bg)
                selectMediumQualityBtn?.setImageResource(R.drawable.sd_normal_bg)
                selectLowQualityBtn?.setImageResource(R.drawable.eco_normal_bg)
            }
            selectBitrateUi?.showAsDropDown(selectBitrateBtn)
        }
    }

    /**
     * Built once, so the size of an existing task is filled in only at first build, next to its
     * bitrateIndex. Errors while reading the task are printed and the popup still opens, shifted
     * 50 px left and 2 px up from the download button.
     */
    private fun showDownloadBitrateView() {
        volumeControlLayout?.visibility = View.GONE
        if (downloadBitrateUi == null) {
            downloadBitrateUi = PopupWindow()
            val bitrateUiView = LayoutInflater.from(mContext).inflate(R.layout.layout_download_bitrate_pop, midLayout as ViewGroup?, false)
            downloadHighQualityBtn = bitrateUiView.findViewById(R.id.bt_download_bitrate_high)
            downloadLowQualityBtn = bitrateUiView.findViewById(R.id.bt_download_bitrate_low)
            downloadMediumQualityBtn = bitrateUiView.findViewById(R.id.bt_download_bitrate_medium)
            downloadLowQualityBtn?.setOnClickListener(this)
            downloadMediumQualityBtn?.setOnClickListener(this)
            downloadHighQualityBtn?.setOnClickListener(this)
            downloadBitrateUi?.contentView = bitrateUiView
            downloadBitrateUi?.width = RelativeLayout.LayoutParams.WRAP_CONTENT
            downloadBitrateUi?.height = RelativeLayout.LayoutParams.WRAP_CONTENT
            try {
                val downloadTaskSimple: DownloadTaskInfo? = OfflineTaskManager.getInstance(mContext).getTask(VM.currentVideo!!.id)
                if (downloadTaskSimple != null) {
                    // The task holds one quality (index 0 eco, 1 sd, 2 hd); its size goes next to that one.
                    val sizeId = when (downloadTaskSimple.bitrateIndex) { 0 -> R.id.eco_size; 1 -> R.id.sd_size; 2 -> R.id.hd_size; else -> 0 }
                    bitrateUiView.findViewById<TextView>(sizeId)?.text = StorageQueryUtil.getUnit(downloadTaskSimple.downloadedBytes, 1000.0f)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (downloadBitrateUi != null && downloadBitrateUi!!.isShowing) {
            downloadBitrateUi?.dismiss()
        } else {
            downloadBitrateUi?.showAsDropDown(downloadBtn, -50, -2)
        }
    }

    private fun dismissBitrateSelectView() {
        // Does nothing when no popup has been built yet.
        if (selectBitrateUi != null) {
            selectBitrateUi?.dismiss()
        }
    }

    private fun dismissDownloadBitrateView() {
        if (downloadBitrateUi != null) {
            downloadBitrateUi?.dismiss()
        }
    }

    private fun switchBitrate(level: QualityLevel) {
        if (QualityLevel.Bitrate0 == level) {
            selectBitrateBtn?.setImageResource(R.drawable.eco_normal_bg)
        } else if (QualityLevel.Bitrate1 == level) {
            selectBitrateBtn?.setImageResource(R.drawable.sd_normal_bg)
        } else if (QualityLevel.Bitrate2 == level) {
            selectBitrateBtn?.setImageResource(R.drawable.hd_normal_bg)
        }
    }

    private fun requestDownloadAuthority(bitrate: Int) {
        // Allows one request at a time through adding. A download-kind URL request runs first, and
        // only its success adds the task for VM.currentVideo with the index. A URL failure takes
        // the same fail path, which reports the error to the player state.
        if (adding) {
            Toast.makeText(mContext, R.string.downloading, Toast.LENGTH_LONG).show()
            return
        }
        adding = true
        val callback: OfflineTaskManager.OfflineTaskCallback = object : OfflineTaskManager.OfflineTaskCallback {
            override fun exists(td: DownloadTaskInfo) {
                adding = false
                Toast.makeText(mContext, R.string.download_exists, Toast.LENGTH_LONG).show()
            }

            override fun fail(e: VideoException) {
                adding = false
                PlayerManager.getInstance().state.notifyError(e)
            }

            override fun success(td: DownloadTaskInfo) {
                adding = false
                Toast.makeText(mContext, R.string.add_download_success, Toast.LENGTH_LONG).show()
            }
        }
        val info: VideoDetailInfo = VM.currentVideo as VideoDetailInfo
        val playUrl = PlayUrl(info, false)
        playUrl.setPk(PlayUrl.PlayKindType.DOWNLOAD.value)
        playUrl.request(object : PlayUrl.PlayCallback {
            override fun playUrlSuccess(urlInfo: PlayUrl.UrlInfo) {
                val manager = OfflineTaskManager.getInstance(mContext)
                manager.addTaskAsync(VM.currentVideo, bitrate, callback)
            }

            override fun playUrlFailure(e: VideoException) {
                callback.fail(e)
            }
        })
    }

    private fun showParentControlDialog(info: VideoDetailInfo) {
        // Any earlier dialog is dismissed and dropped, so only one exists at a time. Confirm
        // checks the input against the stored user password parameter: empty input keeps the
        // dialog open, a mismatch clears the field, and a match toggles the flag for this item's
        // id.
        parentControlDialog?.let {
            if (it.isShowing) it.dismiss()
            parentControlDialog = null
        }
        parentControlDialog = ParentControlDialog(activity, mFullScreenFlag)
        parentControlDialog?.confirmOnClickListener = DialogInterface.OnClickListener { _: DialogInterface, _ ->
            val content = parentControlDialog?.inputContent
            if (StringUtils.isEmpty(content)) {
                Toast.makeText(mContext, mContext.getString(R.string.password_not_null), Toast.LENGTH_LONG).show()
                return@OnClickListener
            }
            val pwd = ItvContext.getParam("cn.drarito.api.config.auth.USER_PWD")
            if (content.toString() == pwd) {
                parentControlDialog?.dismiss()
                val showText: String
                val preferences = AppPreferences.getInstance(mContext)
                val programId = info.id
                if (preferences.isParentalLocked(info)) {
                    preferences.unsetFlag(programId)
                    showText = mContext.getString(R.string.parental_unlocked_toast)
                } else {
                    preferences.setFlag(programId)
                    showText = mContext.getString(R.string.parental_locked_toast)
                }
                Toast.makeText(mContext, showText, Toast.LENGTH_LONG).show()
                checkParentalState()
            } else {
                parentControlDialog?.clearEdit()
                Toast.makeText(mContext, mContext.getString(R.string.password_check_error), Toast.LENGTH_LONG).show()
            }
        }
        parentControlDialog?.cancelOnClickListener = DialogInterface.OnClickListener { dialog: DialogInterface, _ -> dialog.dismiss() }
        parentControlDialog?.setBtnText(mContext.getString(R.string.yes), mContext.getString(R.string.no))
        val message = mContext.getString(R.string.parental_lock_tips)
        parentControlDialog?.setMessage(message)
        parentControlDialog?.show()
    }

    override fun onPosition(duration: Int, position: Int, available: Int) {
        // Each position report also refreshes the playback or time-shift tag.
        screenOffPosition = position
        showVideoWaterTag()
    }

    override fun onPositionFromDlna(position: Int, available: Int, duration: Int) {
        // DLNA reports in the order position, available, duration. The call is posted to the UI
        // thread because onPosition touches views, and the arguments are reordered for onPosition.
        activity?.runOnUiThread { onPosition(duration, position, available) }
    }

    private fun showVideoWaterTag() {
        // VM.url is matched against the two literal values; anything else clears the tag.
        val tag: String = when (VM.url) {
            "Playback" -> mContext.getString(R.string.frag_play_back)
            "TimeShift" -> mContext.getString(R.string.frag_time_shift)
            else -> ""
        }
        stateTxt?.text = tag
    }

    /**
     * Returns true for the three ids handled here and false for any other message. The hide
     * message closes the overlay only if it is open and no push runs, because actionDisplay
     * toggles.
     */
    var handler: MessageHandler = MessageHandler { msg: Message ->
        when (msg.what) {
            DELAY_HIDE_CONTROLLER_WHAT -> {
                if (isControlVisible && !SMART.isCheckStop()) {
                    actionDisplay()
                }
                return@MessageHandler true
            }

            PUSH_VOLUME_WHAT -> {
                pushVolumeData()
                return@MessageHandler true
            }

            DELAY_HIDE_VOLUME_WHAT -> {
                if (volumeControlLayout?.visibility == View.VISIBLE) {
                    volumeControlLayout?.visibility = View.GONE
                }
                return@MessageHandler true
            }
        }
        false
    }

    // endregion 🔧 子元素监听器  🔧

    // ======================== SMART 推送相关 ========================
    override fun onStartChangeBitate() {}
    override fun onEndChangeBitrate() {}

    /**
     * Each STB callback acts only while the check-stop flag marks an active push, so reports that
     * arrive during local playback are ignored.
     */
    override fun onSTBPlaying() {
        if (SMART.isCheckStop()) {
            actionPlay()
            if (coverLoadingView?.visibility == View.VISIBLE) {
                coverLoadingView?.visibility = View.GONE
            }
        }
    }

    override fun onSTBBuffering() {
        if (SMART.isCheckStop()) {
            coverLoadingView?.visibility = View.VISIBLE
        }
    }

    override fun onSTBPause() {
        if (SMART.isCheckStop()) {
            actionPause()
        }
    }

    override fun onSTBPlay() {
        if (SMART.isCheckStop()) {
            actionPlay()
        }
    }

    override fun pushStart() {
    }

    override fun pushEnd() {
        // Resets the push state and asks the user to acknowledge; confirming runs actionPushback.
        if (SMART.isCheckStop()) {
            SMART.setPlayState(PushType.NONE)
            showPushOverDialog()
        }
    }

    override fun onSTBError() {
        Logger.e(PUSH_TAG, "STB disconnect")
    }

    override fun onSTBPosition(position: Int, available: Int, duration: Int) {
        if (SMART.isCheckStop()) {
            // Keeps available minus position as a non-negative distance. The position then goes
            // through onPosition, and the icon follows SMART's last status.
            lastPlayPosition = Math.abs(available - position)
            onPosition(duration, position, available)
            if (SMART.getLastStatus() == SmartManager.STATE_PAUSE) {
                pauseResumeBtn?.setImageResource(R.drawable.player_resume_btn_normal)
            } else if (SMART.getLastStatus() == SmartManager.STATE_PLAYING) {
                pauseResumeBtn?.setImageResource(R.drawable.player_pause_btn_normal)
            }
        }
    }

    override fun onSTBStop() {
        if (SMART.isCheckStop()) {
            SMART.setPlayState(PushType.NONE)
            showPushOverDialog()
        }
    }

    override fun onSTBVolume(value: Int) {
    }

    private fun showPushOverDialog() {
        // Any dismissal lowers the flag, so later STB callbacks stop reaching the UI. Only the
        // confirm button also restores the local player.
        val dialog = OnlyConfirmBtnDialog(activity, true)
        dialog.setBtnText(mContext.getString(R.string.btn_ok), null)
        dialog.confirmOnClickListener = DialogInterface.OnClickListener { dialogInterface: DialogInterface, _ ->
            dialogInterface.cancel()
            actionPushback()
        }
        dialog.setMessage(mContext.getString(R.string.push_disconnect_content))
        dialog.setOnDismissListener { SMART.setCheckStop(false) }
        dialog.show()
    }

    // ======================== watermark 相关 ========================

    //开始水印的线程
    private val watermarkRefreshRunnable: Runnable = object : Runnable {
        // With a zero interval the watermark stays visible and the loop ends. Otherwise a hidden
        // mark reappears at one of three random places and is checked every second. Once it has
        // been shown longer than the duration, it hides and returns after the interval. For
        // example, duration 2 and interval 60 give about 3 s shown, since 2000 ms must be exceeded
        // in 1 s steps, then 60 s hidden.
        override fun run() {
            // 0分钟不间断 浮于视频重上
            if (fingerprintInterval == 0) {
                mWatermarkUser?.visibility = View.VISIBLE
                return
            }
            if (mWatermarkUser?.visibility != View.VISIBLE) {
                startDisplayTime = System.currentTimeMillis()
                mWatermarkUser?.visibility = View.VISIBLE

                // Math.random() stays below 1, so the result is 1, 2 or 3 with equal chance.
                val position = (Math.random() * 3 + 1).toInt()
                when (position) {
                    // Top-start: up to 200 px from the left, and anywhere down the screen height.
                    1 -> {
                        mWatermarkUser?.apply {
                            gravity = Gravity.TOP or Gravity.START
                            val paddingLeft = (Math.random() * 200).toInt()
                            val paddingTop = (Math.random() * screenHeight).toInt()
                            setPadding(paddingLeft, paddingTop, 0, 0)
                        }
                    }

                    // Bottom: 200 px plus a random share of the width minus 400 from the left, and
                    // up to 200 px above the bottom.
                    2 -> {
                        mWatermarkUser?.apply {
                            gravity = Gravity.BOTTOM
                            val paddingLeftRight = (Math.random() * (screenWidth - 400)).toInt()
                            val paddingBottom = (Math.random() * 200).toInt()
                            setPadding(paddingLeftRight + 200, 0, 0, paddingBottom)
                        }
                    }

                    // Top-end: up to 200 px from the right, and anywhere down the screen height.
                    3 -> {
                        mWatermarkUser?.apply {
                            gravity = Gravity.TOP or Gravity.END
                            val paddingRight = (Math.random() * 200).toInt()
                            val paddingTop = (Math.random() * screenHeight).toInt()
                            setPadding(0, paddingTop, paddingRight, 0)
                        }
                    }
                }
            }

            //如果等于显示时间，开始隐藏，并且确定下次显示时间
            if (System.currentTimeMillis() - startDisplayTime > fingerprintDuration * 1000L) {
                mWatermarkUser?.visibility = View.INVISIBLE
                handler.postDelayed(this, fingerprintInterval * 1000L)
            } else {
                handler.postDelayed(this, 1000L)
            }
        }
    }

    // 设置指纹功能
    private fun setFingerprint() {
        // Stops any earlier loop and hides the mark first. Duration defaults to 2 s and interval
        // to 0. The mark runs only when the item (or a schedule's parent) or the global flag
        // enables it, the user id is non-blank and not "ANONYMOUS", and the duration is not 0.
        handler.removeCallbacks(watermarkRefreshRunnable)
        mWatermarkUser?.visibility = View.GONE
        val userId = ItvContext.getParam("cn.drarito.api.config.auth.USER_ID")
        fingerprintDuration = ItvContext.getParamInt("cn.drarito.api.config.parm.FINGERPRINT_DURATION", 2)
        fingerprintInterval = ItvContext.getParamInt("cn.drarito.api.config.parm.FINGERPRINT_INTERVAL", 0)
        var vodInfo = PlayerManager.getInstance().currentVideo
        // 如果是SCHEDULE节目的话，使用父节目的参数
        if (vodInfo != null && ContentType.SCHEDULE == vodInfo.type) {
            vodInfo = vodInfo.parent
        }
        if (vodInfo != null) {
            // 全局参数或节目本身开启指纹时显示
            val js_flag = ItvContext.getParamInt("cn.drarito.api.config.parm.FINGERPRINT", 0)
            val flag = vodInfo.isFingerprint() || js_flag == 1
            if (flag && !StringUtils.isBlank(userId) && "ANONYMOUS" != userId && fingerprintDuration != 0) {
                mWatermarkUser?.text = userId
                startDisplayTime = System.currentTimeMillis()
                handler.post(watermarkRefreshRunnable)
            }
        }
    }

    /**
     * Runs during construction after the handler property above is initialized, so the hide
     * message is queued before any view exists. It then finds isControlVisible false and does
     * nothing.
     */
    init {
        // 启动控制栏自动隐藏
        delayHideController()
    }

    // ======================== abstract 方法 ========================
    abstract fun hasScheduleLayout(): Boolean

    // ======================== 内部类 ========================

    internal inner class PushVolumeCallback : MqttManager.MqttCallback {
        fun onBefore() {

        }

        /**
         * Results of a volume key are only logged; the bar is not adjusted from the receipt.
         */
        override fun onFail() {
            Logger.e(PUSH_TAG, "PushVolumeCallback onFail")
        }

        override fun onStbReceipt() {
            Logger.debugOnly("PushVolumeCallback onSuccess")
        }

        fun onFinish() {
            Logger.debugOnly("PushVolumeCallback onFinish")
        }
    }

    /**
     * Holder for the cover image view that initPushCover loads.
     */
    class CoverItem {
        var logo: ImageView? = null
    }

}
