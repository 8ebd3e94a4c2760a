/*
 * Hosts the web portal, which starts from a bundled asset page, together with a video player whose
 * controls live in swappable fragments. Web callbacks (w2c*) open deep-linked shorts, start advert
 * loading and force portrait. Player callbacks handle buffering, completion and errors.
 * Orientation changes switch between full and small screen through the shared fullScreenFlag,
 * currentFragment and currentPlayInfo state held by BaseWebActivity. Lifecycle methods pause or
 * save playback and resume it, unless the smart check is active or a completion cover is showing.
 */
package cn.drarito.mobile.tv.activity

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import cn.drarito.framework.base.util.Logger
import cn.drarito.framework.base.util.Utils
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo
import cn.drarito.framework.vedio.api.v3.dao.ICallback
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO
import cn.drarito.framework.vedio.exception.VideoException
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.activity.shorts.ShortsNavActivity
import cn.drarito.mobile.tv.base.BaseWebActivity
import cn.drarito.mobile.tv.fragment.player.AbsPControllerFragment
import cn.drarito.mobile.tv.fragment.player.PLockFragment
import cn.drarito.mobile.tv.fragment.player.PlaybackEndFragment
import cn.drarito.mobile.tv.manager.ErrorMsgManager
import cn.drarito.mobile.tv.shorts.enums.OrderType
import cn.drarito.mobile.tv.utils.AdvertLoader
import cn.drarito.mobile.tv.utils.AppPreferences
import cn.drarito.mobile.tv.utils.DownloadCache
import cn.drarito.mobile.tv.utils.LocaleUtil
import cn.drarito.mobile.tv.utils.SmartManager
import cn.drarito.mobile.tv.utils.VolumeGestureController
import cn.drarito.mobile.tv.utils.changeSystemUiVisibility
import cn.drarito.mobile.tv.utils.restoreFullScreenMode
import cn.drarito.mobile.tv.web.WConfig
import cn.drarito.mobile.tv.web.WSetting
import cn.drarito.mobile.tv.web.helper.FragmentFactory
import cn.drarito.mobile.tv.widget.AbsIosDialog
import cn.drarito.mobile.tv.widget.OnlyConfirmBtnDialog
import cn.drarito.mobile.tv.widget.PrivacyDialog
import cn.drarito.mobile.tv.widget.UpdateDialog
import cn.drarito.video.shorts.model.Item
import adverts.AdInfo
import adverts.AdLoadListener
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import org.json.JSONObject
import util.StringUtils
import orientation.OrientationDetector
import config.AppConfig
import content.ContentType
import app.player.PlayQualityReport
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Volume gestures reach this activity only while it is full screen: switch2FullScreen registers it
 * as the listener and switch2SmallScreen clears it. Advert results come back through onAdvertsLoad
 * after w2cSyncConfig starts a load.
 */
class WebEntryActivity : BaseWebActivity(), VolumeGestureController.VolumeListener, AdLoadListener {

    /**
     * Kept so showPrivacyPolicyDialog can skip building a second dialog while one is already
     * showing.
     */
    private var privacyDialog: PrivacyDialog? = null
    /**
     * Created in onCreate with auto-rotate off and null before that, so the enable and disable
     * calls use safe calls.
     */
    var orientationDetector: OrientationDetector? = null
    var views: ArrayList<View>? = null

    companion object {

        const val TARGET_HTML = "index.html#/"
        const val DEFAULT_RES_HEAD_URL = "file:///android_asset/default/"
    }

    /**
     * The bundled index page with its hash route, plus pt= client type and dt= device id as query
     * parameters; getUrl and setUrl let the base class read or replace it.
     */
    private var entryUrl: String? =
        "$DEFAULT_RES_HEAD_URL$TARGET_HTML?pt=${AppConfig.getClientType()}&dt=${AppConfig.getDeviceId()}"

    override fun getUrl(): String? = entryUrl

    override fun setUrl(url: String?) {
        entryUrl = url
    }

    /**
     * Keeps the deep link from opening again when the web page syncs its settings more than once
     * in the same activity instance.
     */
    private var deepLinkDone = false
    override fun w2cSyncSetting(wSetting: WSetting) {
        super.w2cSyncSetting(wSetting)

        // deepLink open case
        val wid = intent.getStringExtra("wid")
        val uid = intent.getStringExtra("uid")
        // Both extras must be present and non-empty; if either is missing, nothing opens and the
        // flag stays false, so a later sync still checks again.
        if (wid != null && wid.isNotEmpty() && uid != null && uid.isNotEmpty() && !deepLinkDone) {
            deepLinkDone = true
            Logger.d(
                "BaseWebActivity",
                "deeplink open short wid=$wid,uid=$uid"
            )

            deepLinkOpenShort(wid, uid)
        }
    }

    /**
     * Each config sync starts a new advert load, with this activity as both context and listener.
     */
    override fun w2cSyncConfig(wConfig: WConfig) {
        super.w2cSyncConfig(wConfig)
        AdvertLoader.getInstance().loadAdvert(this, this)
    }

    // Offers the update dialog at most once per day when a newer version is available
    private fun checkAppUpdate() {
        // The date is written only from the dialog's dismiss listener. If no newer version is
        // found, nothing is stored and the check runs again on the next onCreate.
        val lastShownDate = AppPreferences.getInstance(this).getString("lastShownDate", "")
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val currentDate = dateFormat.format(Date())
        if (currentDate != lastShownDate) {
            val appUpdateManager = AppUpdateManagerFactory.create(this)

            val appUpdateInfoTask = appUpdateManager.appUpdateInfo

            appUpdateInfoTask.addOnSuccessListener {
                val availableVersionCode = it.availableVersionCode()

                Logger.debugOnly("appUpdateInfoTask Success,availableVersionCode=$availableVersionCode.startUpdateFlowForResult")

                // Only a strictly higher Play version code than the installed one shows the
                // dialog; an equal code shows nothing.
                if (availableVersionCode > Utils.getVersionCode(this)) {
                    val updateDialog = UpdateDialog(this)
                    updateDialog.confirmOnClickListener = DialogInterface.OnClickListener { dialog, which ->
                        dialog.cancel()
                        goToGooglePlay()
                    }
                    // Recording the date on dismiss means it is saved however the dialog closes,
                    // so it is offered again the next day at the earliest.
                    updateDialog.setOnDismissListener {
                        AppPreferences.getInstance(this)
                            .putString("lastShownDate", currentDate)
                    }
                    updateDialog.show()
                }
            }
        }
    }

    override fun w2cCloseWebViewWithParams(params: Bundle?, orderType: OrderType?) {
    }

    /**
     * Passes wid and uid on to ShortsNavActivity under the same extra keys they were read from.
     */
    private fun deepLinkOpenShort(wid: String, uid: String) {
        Logger.d("BaseWebActivity", "w2cOpenShort()")

        val intent = Intent(this, ShortsNavActivity::class.java)
        intent.putExtra("wid", wid)
        intent.putExtra("uid", uid)
        startActivity(intent)
    }
    override fun w2cPlayShort(
        item: Item,
        type: String?,
        position: Int?,
        itemList: ArrayList<Item>?,
        itemIndex: Int?,
        itemEol: Int?
    ) {

    }

    /**
     * The tag is the fragment's simple class name, the same tag showPlaybackEndDialog uses. An end
     * dialog that is added but not visible counts as not shown.
     */
    private fun isPlaybackEndShow(): Boolean {

        if (supportFragmentManager.findFragmentByTag(PlaybackEndFragment::class.java.simpleName) is PlaybackEndFragment
        ) {
            val playbackEndFragment =
                supportFragmentManager.findFragmentByTag(PlaybackEndFragment::class.java.simpleName) as PlaybackEndFragment?
            return playbackEndFragment!!.isVisible
        }
        return false
    }

    private fun showPlaybackEndDialog(
        currentPlayback: VideoScheduleInfo,
        nextPlayback: VideoScheduleInfo?
    ) {
        // The next-playback callback is asynchronous and can arrive after the activity is
        // destroyed; in that case no transaction is started.
        if (!supportFragmentManager.isDestroyed) {
            val transaction: FragmentTransaction = supportFragmentManager.beginTransaction()
            val prev: Fragment? =
                supportFragmentManager.findFragmentByTag(PlaybackEndFragment::class.java.simpleName)
            // Removing any earlier end dialog in the same transaction keeps at most one on screen.
            if (prev != null) {
                transaction.remove(prev)
            }
            // Putting it on the back stack lets a back press pop the dialog. nextPlayback may be
            // null and is passed on as is.
            transaction.addToBackStack(null)
            val fragment = PlaybackEndFragment()
            val args = Bundle()
            args.putSerializable("currentPlayback", currentPlayback)
            args.putSerializable("nextPlayback", nextPlayback)
            fragment.arguments = args
            fragment.show(transaction, PlaybackEndFragment::class.java.simpleName)
        }
    }

    private fun showPrivacyPolicyDialog() {
        if (privacyDialog?.isShowing() == true) {
            return
        }
        // A fresh dialog is built each time none is showing, and it loads content relative to
        // getResUrl().
        privacyDialog = PrivacyDialog(this)
        privacyDialog!!.show(getResUrl())
    }

    fun disableDetector() {
        Logger.debugOnly("Rotate", "--disableDetector--")
        orientationDetector?.disable()
        // Besides stopping sensor rotation, this pins the activity to portrait.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    fun enableDetector() {
        Logger.debugOnly("Rotate", "--enableDetector--")
        // Only turns sensor rotation back on; requestedOrientation set by disableDetector is left
        // as it was.
        orientationDetector?.enable()
    }

    override fun hideVolume() {
        // Only controller fragments have a volume overlay; the lock fragment and others are
        // ignored.
        if (currentFragment is AbsPControllerFragment) {
            (currentFragment as AbsPControllerFragment).hideVol()
        }
    }

    override fun isShowCover(): Boolean {
        // For a controller fragment this is its completion cover. Otherwise it is whether the
        // playback-end dialog is visible. onPause and onResume use it so finished content is not
        // paused or restarted.
        return if (currentFragment is AbsPControllerFragment) {
            (currentFragment as AbsPControllerFragment).isShowCompleteCover()
        } else {
            isPlaybackEndShow()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Reapplies the system bar flags for the current mode when another activity returns a
        // result, before the base class handles that result.
        changeSystemUiVisibility(window, fullScreenFlag)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onAdvertsLoad(infoList: MutableList<AdInfo>?) {

        Log.i("BaseWebActivity", "advert info load success")

        // Only the first advert in the list is used. An empty or null list takes the cleanup
        // branch instead.
        if (infoList != null && infoList.size > 0) {
            val advertInfo = infoList[0]
            // The material downloads asynchronously; the cached info is replaced only after the
            // download succeeds.
            DownloadCache.getInstance().loadAsync(this, advertInfo.materialPath) {
                Log.i("BaseWebActivity", "advert file download success")

                val cachedAdvert = AdvertLoader.getInstance().loadCachedAdvert(this)
                // The old file is deleted before the new info is saved, because loadCachedAdvert
                // would return the new entry once it is saved. For example, a cached path A and a
                // new path B delete A; the same path A deletes nothing.
                if (cachedAdvert != null && cachedAdvert.materialPath != advertInfo.materialPath) {
                    // delete rubbish file
                    Log.i("BaseWebActivity", "advert delete rubbish file")
                    DownloadCache.getInstance().deleteCachedFile(this, cachedAdvert.materialPath)
                }
                // save info
                AdvertLoader.getInstance().saveAdvertInfo(this, advertInfo)
            }
        } else {
            val cachedAdvert = AdvertLoader.getInstance().loadCachedAdvert(this)
            if (cachedAdvert != null) {
                // delete rubbish file
                Log.i("BaseWebActivity", "no advert,advert delete rubbish file")
                DownloadCache.getInstance().deleteCachedFile(this, cachedAdvert.materialPath)
                // With no adverts served, both the cached file and the stored advert info under
                // this key are dropped.
                AppPreferences.getInstance(this).removeKey("Advert_Info_Key")
            }
        }
    }

    override fun onBackPressed() {
        // Handle back press
        if (SmartManager.getInstance().isCheckStop) {
            (currentFragment as AbsPControllerFragment).actionPushback()
            return
        }
        // In full screen, back only requests portrait. The resulting configuration change runs
        // switch2SmallScreen, and the activity stays open.
        if (this.fullScreenFlag) {
            requestedOrientation =
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            return
        }
        super.onBackPressed()
    }

    override fun onBuffer(buffer: Int) {
        // Any value below 100 shows the loading view and 100 or more hides it, for example 40
        // shows it and 100 hides it.
        if (buffer < 100) {
            loadingView?.visibility = View.VISIBLE
        } else {
            loadingView?.visibility = View.GONE
        }
    }

    override fun onComplete(info: VideoBaseInfo?, delayTime: Int) {
        // Stored before the type checks, so live completions record the delay too.
        liveDelayTime = delayTime

        if (info is VideoScheduleInfo) {
            Logger.d(
                "BaseWebActivity",
                "WebEntryActivity onComplete，scheduleName=${info.name},type=${info.type},isPlayBack=${info.isPlayback}"
            )
        } else {
            Logger.d("BaseWebActivity", "WebEntryActivity onComplete name=${info?.name},type=${info?.type}")
        }
        // Only on-demand content and schedules get end handling, channels none. Playback schedules
        // fetch the next item and show the end dialog. Other VOD shows the complete cover.
        if (info != null && info.type != null && info.type.baseType != ContentType.LIVE) {

            // Unlocks with an immediate commit, so the controller fragment already exists when the
            // cover is shown below.
            if (currentFragment is PLockFragment) {
                onUnLock(true)
            }
            if (info is VideoScheduleInfo && info.isPlayback) {
                // The next item is looked up asynchronously. The end dialog shows even when
                // success delivers no next playback.
                ScheduleDAO.nextPlayback(info, object : ICallback.NextPlaybackCallBack() {
                    override fun success(nextPlayback: VideoScheduleInfo?) {
                        showPlaybackEndDialog(info, nextPlayback)
                    }

                })
            } else {
                // Builds the fragment for currentPlayInfo and commits it at once, so the
                // AbsPControllerFragment check below sees it.
                if (currentFragment == null) {
                    currentFragment = FragmentFactory.build(currentPlayInfo)
                    switchFragment(currentFragment!!, true)
                }
                if (currentFragment is AbsPControllerFragment) {
                    (currentFragment as AbsPControllerFragment).showCompleteCoverLayout()
                }
            }
        }

        // Every completion, live included, reports {"status":"complete"} to the web page under the
        // "player_status" request.
        val jsonObject = JSONObject()
        jsonObject.put("status", "complete")
        c2webRequest("player_status", jsonObject.toString())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = newConfig.orientation

        // Landscape goes full screen and portrait goes back to small screen, but only once a
        // player view exists. Either way, the controller fragment then refreshes its back button,
        // title and full-screen switch.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Logger.d(
                "BaseWebActivity",
                "WebEntryActivity ORIENTATION_LANDSCAPE"
            )
            if (playerView != null) {
                switch2FullScreen()
            }
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Logger.d(
                "BaseWebActivity",
                "WebEntryActivity ORIENTATION_PORTRAIT"
            )
            if (playerView != null) {
                switch2SmallScreen()
            }
        }
        if (currentFragment is AbsPControllerFragment) {
            (currentFragment as AbsPControllerFragment).checkBackImgBtn()
            (currentFragment as AbsPControllerFragment).setTitle()
            (currentFragment as AbsPControllerFragment).checkFullScreenSwitchBtnStatus()
        }
    }

    /**
     * Auto-rotate starts off, and the daily update check runs each time the activity is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orientationDetector = OrientationDetector(this)
        orientationDetector!!.setAutoRotate(false)
        checkAppUpdate()
    }

    /**
     * Null errors are ignored. Otherwise playback state is saved with null, as for live content in
     * onPause. The message uses the saved-locale context, is rendered from HTML, and has one
     * button that only dismisses.
     */
    override fun onError(exception: VideoException?) {
        if (exception == null) return
        VM.saveState(null)
        val context = LocaleUtil.getSavedLocaleContext(
            this
        )
        val iosDialog: AbsIosDialog = OnlyConfirmBtnDialog(
            this@WebEntryActivity,
            fullScreenFlag
        )
        val errorMsg =
            ErrorMsgManager.getErrorMsg(exception, context)
        iosDialog.setBtnText(context.getString(R.string.btn_ok), null)
        iosDialog.confirmOnClickListener = DialogInterface.OnClickListener { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
        }
        val text = StringUtils.fromHtml(errorMsg)
        iosDialog.setMessage(text)
        iosDialog.show()
    }

    override fun onPause() {
        super.onPause()
        // Playback keeps running while the smart check is active
        if (!SmartManager.getInstance().isCheckStop && !isShowCover()) {
            // Live content saves its state rather than pausing, and onResume restarts it through
            // resumePlay. On-demand content uses plain pause and play.
            if (isLiveType()) {
                VM.saveState(null)
            } else {
                VM.pause()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!SmartManager.getInstance().isCheckStop && !isShowCover()) {
            if (isLiveType()) {
                resumePlay()
            } else {
                VM.play()
            }
        }
        // Resuming can bring back the system bars, so the flags are reapplied for the current
        // mode.
        changeSystemUiVisibility(window, fullScreenFlag)
        // The portal asks for privacy-policy consent until it is accepted; the dialog guards
        // against a second copy when the screen resumes while it shows.
        showPrivacyPolicyDialog()
    }

    override fun onScreenOff() {
        Logger.debugOnly("onScreenOff")
    }

    override fun onScreenOn() {
        Logger.debugOnly("onScreenOn")
    }

    /**
     * The public variant commits the fragment switch without commitNow, unlike the unlock done
     * inside onComplete.
     */
    fun onUnLock() {
        onUnLock(false)
    }

    override fun onUserPresent() {
        Logger.debugOnly("userPresent")
        // When the screen is unlocked in full screen while a completion cover shows, configChanged
        // is reset to false.
        if (fullScreenFlag && isShowCover()) {
            configChanged = false
        }
        reBack2App()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Regaining focus, for example after a dialog closes, restores the full-screen mode
            // that matches fullScreenFlag.
            restoreFullScreenMode(window, fullScreenFlag)
        }
    }

    override fun showVolumeProgress(volumeProgress: Int) {
        // Updates the controller fragment's volume level, then shows its overlay; other fragments
        // get nothing.
        if (currentFragment is AbsPControllerFragment) {
            (currentFragment as AbsPControllerFragment).changeVolume(volumeProgress)
            (currentFragment as AbsPControllerFragment).showVol()
        }
    }

    fun switch2FullScreen() {
        changeSystemUiVisibility(window, true)
        fullScreenFlag = true
        if (currentFragment is AbsPControllerFragment) {
            (currentFragment as AbsPControllerFragment).setFullScreenFlag(true)
        }
        // The margins are zero.
        adjustSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0)
        // Registers for volume gestures only in full screen; switch2SmallScreen removes the
        // listener again.
        VolumeGestureController.getInstance(this)
            .setListener(this)
    }

    fun switch2SmallScreen() {
        changeSystemUiVisibility(window, false)
        this.fullScreenFlag = false
        if (currentFragment is AbsPControllerFragment) {
            (currentFragment as AbsPControllerFragment).setFullScreenFlag(false)
        }
        // The saved small-screen layout restores width, height, start margin and top margin. If
        // none is saved, the player keeps its full-screen size.
        val originalLayoutParams: ViewGroup.MarginLayoutParams? =
            smallScreenLayoutParams
        if (originalLayoutParams != null) {
            adjustSize(
                originalLayoutParams.width,
                originalLayoutParams.height,
                originalLayoutParams.marginStart,
                originalLayoutParams.topMargin
            )
        }
        // Hides any visible volume overlay before dropping the listener, so no indicator is left
        // on screen.
        VolumeGestureController.getInstance(this).notifyHideVolume()
        VolumeGestureController.getInstance(this).clearListener()
    }

    fun onLock() {
        // Replaces the current controls with the lock fragment; onUnLock rebuilds controls from
        // currentPlayInfo.
        val pLockFragment = PLockFragment()
        switchFragment(pLockFragment)
    }

    private fun isLiveType(): Boolean {
        // Checks the exact LIVE value, whereas onComplete compares the base type.
        return currentPlayInfo != null && currentPlayInfo!!.type != null && currentPlayInfo!!.type.value == ContentType.LIVE.value
    }

    private fun onUnLock(commitNow: Boolean) {
        // If no fragment can be built for currentPlayInfo, nothing is switched and the lock
        // fragment stays.
        val fragment: Fragment? = FragmentFactory.build(currentPlayInfo)
        if (fragment != null) {
            val bundle = Bundle()
            // The new controls get the current screen mode, ban-list flag and play info through
            // their arguments.
            bundle.putBoolean("fullScreenFlag", fullScreenFlag)
            bundle.putBoolean("banList", banList)
            bundle.putSerializable("currentPlayInfo", currentPlayInfo)
            fragment.arguments = bundle
            switchFragment(fragment, commitNow)
        }
    }

    fun resumePlay() {
        // Restarts from currentParams and currentPlayInfo, marked as an ACTIVE play source.
        VM.startPlay(
            currentParams,
            currentPlayInfo, PlayQualityReport.PlaySource.ACTIVE
        )
    }

    private fun reBack2App() {
    }

    override fun w2cOrientationPortrait() {
        // runOnUiThread makes sure the view and window changes happen on the main thread.
        runOnUiThread { switch2SmallScreen() }
    }
}
