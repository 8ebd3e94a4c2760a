/*
 * Hosts the short-video section in one activity that swaps four fragments (home feed, create, my
 * page, login) inside R.id.shorts_content with hide/show transactions, and drives the bottom
 * navigation bar. initData first rebuilds or creates the fragments and registers a local sign-in
 * receiver. It then collects the view model's login flow, where parseLoginResult writes each
 * result into LoginManager, preferences and ItvContext before the home tab is clicked. The create
 * and my tabs go through LoginInterceptCoroutinesManager.checkLogin and fall back to the login
 * fragment. onClick, onNewIntent, gotoMyPage, gotoLoginPage and backToShortsMain all rely on the
 * fragments list order: 0 home, 1 create, 2 my, 3 login.
 */
package cn.drarito.mobile.tv.activity.shorts

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import cn.drarito.framework.base.util.Logger
import cn.drarito.framework.vedio.api.v3.ItvContext
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.base.BaseShortsDataBindingActivity
import cn.drarito.mobile.tv.databinding.ActivityShortsNavBinding
import cn.drarito.mobile.tv.fragment.shorts.ShortsCreateFragment
import cn.drarito.mobile.tv.fragment.shorts.ShortsLoginFragment
import cn.drarito.mobile.tv.fragment.shorts.ShortsMainFragment
import cn.drarito.mobile.tv.fragment.shorts.ShortsMyFragment
import cn.drarito.mobile.tv.manager.LoginInterceptCoroutinesManager
import cn.drarito.mobile.tv.manager.LoginManager
import cn.drarito.mobile.tv.shorts.utils.ShortsCodeUtils
import cn.drarito.mobile.tv.shorts.web.GlobalShortsData
import cn.drarito.mobile.tv.utils.AppPreferences
import cn.drarito.mobile.tv.utils.LocaleUtil
import cn.drarito.mobile.tv.viewmodel.ShortsSpRepository
import cn.drarito.mobile.tv.viewmodel.ShortsViewModel
import cn.drarito.mobile.tv.viewmodel.ShortsViewModelFactory
import cn.drarito.video.shorts.ShortsApi
import cn.drarito.video.shorts.cdn.utils.DomainUtils
import cn.drarito.video.shorts.model.Item
import cn.drarito.video.shorts.model.LoginResult

import config.AppConfig

import kotlinx.coroutines.flow.collect

import io.reactivex.rxjava3.disposables.Disposable

/**
 * 这个类把竖屏短视频好几个界面集成在一起
 */
class ShortsNavActivity : BaseShortsDataBindingActivity<ActivityShortsNavBinding, ShortsViewModel>(),
    View.OnClickListener {

    /**
     * The fragment currently shown. switchFragment hides it before showing the next one, so it
     * must always point at the visible fragment or two pages would overlap.
     */
    private var lastFragment: Fragment? = null
    /**
     * Order is fixed: 0 home, 1 create, 2 my, 3 login. Other methods index into it directly, so
     * initFragments must add the fragments in exactly this order.
     */
    var fragments: ArrayList<Fragment> = ArrayList()
    private var localReceiver: BroadcastReceiver? = null
    private var permissionsDisposable: Disposable? = null
    /**
     * Holds wid and openType from the launching intent. They become the home fragment's arguments
     * every time the home tab is clicked.
     */
    private var deepLinkParams: Bundle? = null
    override fun initDataBinding(): ActivityShortsNavBinding {
        return ActivityShortsNavBinding.inflate(layoutInflater)
    }

    /**
     * The view model gets a ShortsSpRepository built on the application context.
     */
    override fun getViewModelFactory(): ViewModelProvider.Factory {
        val repository = ShortsSpRepository(applicationContext)
        return ShortsViewModelFactory(repository)
    }

    private fun initFragments() {
        // After the activity is recreated, the fragment manager already holds the previous
        // fragments. Reusing them keeps a second instance of the same page from being added to the
        // container.
        val restored = supportFragmentManager.fragments
        fragments.add(restored.firstOrNull { it is ShortsMainFragment } ?: ShortsMainFragment())
        fragments.add(restored.firstOrNull { it is ShortsCreateFragment } ?: ShortsCreateFragment())
        fragments.add(restored.firstOrNull { it is ShortsMyFragment } ?: ShortsMyFragment())
        fragments.add(restored.firstOrNull { it is ShortsLoginFragment } ?: ShortsLoginFragment())
        // On a fresh start nothing is added yet, so this is null and the first switchFragment
        // hides nothing. After restoration it points to the page that was visible.
        lastFragment = fragments.firstOrNull { it.isAdded && !it.isHidden }
    }

    private fun gotoCreatePage() {
        // Android 13 (TIRAMISU) and newer ask for READ_MEDIA_VIDEO; older versions ask for
        // READ_EXTERNAL_STORAGE. The answer arrives in activityResultLauncherVideo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activityResultLauncherVideo.launch(Manifest.permission.READ_MEDIA_VIDEO)
        } else
            activityResultLauncherVideo.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Registered as a field initializer, since registerForActivityResult must be called before the
     * activity is started. A granted permission opens ShortsCreateVideoActivity with the current
     * uid; a denial only shows a toast.
     */
    private val activityResultLauncherVideo: ActivityResultLauncher<String> =
        registerForActivityResult<String, Boolean>(
            ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            if (isGranted) {
                // Permissions granted
                // Create an Intent to start another activity
                val intent = Intent(
                    this,
                    ShortsCreateVideoActivity::class.java
                )
                // Pass any data you want to send to the new activity
                intent.putExtra("uid", LoginManager.uid)
                startActivity(intent)
            } else {
                // Permissions denied
                Toast.makeText(
                    this,
                    "Permissions Denied",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return super.dispatchTouchEvent(ev)
    }

    override fun initData() {
        // Must run before the menu listeners are set, because onClick indexes into fragments.
        initFragments()
        this.registerLocalBroadcastReceiver()
        mBinding.apply {
            createMenuIcon.setOnClickListener(this@ShortsNavActivity)
            mainMenuText.setOnClickListener(this@ShortsNavActivity)
            myMenuText.setOnClickListener(this@ShortsNavActivity)
        }
        // launchWhenCreated pauses collection while the lifecycle is below CREATED. Each result is
        // parsed first, so LoginManager.uid is set before the home tab opens. Every emission
        // re-reads the deep link extras and clicks the home tab again.
        lifecycleScope.launchWhenCreated {
            mViewModel.initLoginFlow(this@ShortsNavActivity)
                .collect {
                    parseLoginResult(it)
                    val wid = intent.getStringExtra("wid")
                    val openType = intent.getIntExtra("openType", 0)
                    // openType defaults to 0 when absent. The bundle is built only when wid is
                    // present; otherwise deepLinkParams keeps its previous value, which is null on
                    // the first run.
                    if (wid != null) {
                        deepLinkParams = Bundle()
                        deepLinkParams?.putString("wid", wid)
                        deepLinkParams?.putInt("openType", openType)
                    }
                    mBinding.mainMenuText.performClick()
                }
        }
    }

    /**
     * Applies a login result. It stores the uid in LoginManager and preferences, copies the
     * recognised server settings, hands the result to ShortsApi and sets isLogin. loginFinished is
     * called last, after uid and isLogin are already updated.
     */
    internal fun parseLoginResult(it: LoginResult) {
        LoginManager.uid = it.uid
        Logger.debugOnly("shorts login success uid=${LoginManager.uid}")
        AppPreferences.getInstance(this).putLong("shorts_user_id", LoginManager.uid)
        // Unrecognised keys are ignored. Repeated keys are applied in list order, so the last one
        // wins.
        for (sets in it.settings) {
            // The cdnPolicy value goes through DomainUtils.getBaseUrl before it is stored.
            if (sets.Key == "cdnPolicy") {
                AppPreferences.getInstance(this@ShortsNavActivity)
                    .putString("shorts_cdn_policy", DomainUtils.getBaseUrl(sets.Value))
            } else if (sets.Key == "copyrightPopupTimes") {
                ItvContext.setParam(
                    "cn.drarito.api.shorts.param.COPYRIGHT_POPUP_TIMES",
                    sets.Value
                )
            } else if (sets.Key == "copyrightIntervalDays") {
                ItvContext.setParam(
                    "cn.drarito.api.shorts.param.COPYRIGHT_INTERVAL_DAYS",
                    sets.Value
                )
            }
        }
        ShortsApi.setUpLoginResult(it)
        // Only ia equal to 1 counts as logged in; any other value, such as 0, sets isLogin to
        // false.
        LoginManager.isLogin = it.ia == 1
        LoginInterceptCoroutinesManager.get().loginFinished()
    }

    private fun registerLocalBroadcastReceiver() {
        // LocalBroadcastManager delivers only within this process. The receiver is unregistered in
        // onDestroy.
        val filter = IntentFilter("cn.drarito.action.w2c_user_sign_in_shorts")
        localReceiver = UserSignInBroadcastReceiver()
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(localReceiver as UserSignInBroadcastReceiver, filter)
    }

    /**
     * The home tab always shows fragment 0 with the deep link params. For the create and my tabs,
     * checkLogin receives the login-page lambda first and the tab action second.
     */
    override fun onClick(v: View?) {
        val menuId = v?.id
        when (menuId) {
            R.id.menu_shorts_main -> {
                val frag = fragments[0]
                frag.arguments = deepLinkParams
                switchFragment(frag)
            }

            R.id.menu_shorts_create -> {
                LoginInterceptCoroutinesManager.get().checkLogin({
                    // The safe cast yields null if fragment 0 is not a ShortsMainFragment, and
                    // gotoLoginPage then receives no item.
                    gotoLoginPage((fragments[0] as? ShortsMainFragment)?.anonymous2NormalItem)
                }, {
                    gotoCreatePage()
                })
            }

            R.id.menu_shorts_my -> {
                LoginInterceptCoroutinesManager.get().checkLogin({
                    gotoLoginPage((fragments[0] as? ShortsMainFragment)?.anonymous2NormalItem)
                }, {
                    gotoMyPage()
                })
            }
        }

    }

    /**
     * A menuId extra selects a tab; without it the home tab is chosen. For the my tab, fresh uid
     * and authorId arguments are set. If that fragment is already added, it is shown when hidden
     * and told the upload finished, with no second switch.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent != null) {
            val menuId = intent.getIntExtra("menuId", R.id.menu_shorts_main)
            if (R.id.menu_shorts_my == menuId) {
                val myFragment = fragments[2] as? ShortsMyFragment
                val arguments = Bundle()
                arguments.putLong("uid", LoginManager.uid)
                arguments.putLong("authorId", LoginManager.uid)
                myFragment?.arguments = arguments
                // 我的页面已添加时只刷新上传结果，隐藏时先切换过去
                if (myFragment != null && myFragment.isAdded) {
                    if (myFragment.isHidden) {
                        // performClick goes through onClick, so the login check runs again.
                        findViewById<View>(menuId)!!.performClick()
                    }
                    myFragment.onUploadComplete()
                    return
                }
            }
            // The !! throws if menuId is not a view in this layout.
            findViewById<View>(menuId)!!.performClick()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        localReceiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
        // Clearing GlobalShortsData drops the item and list that gotoShortPlayerActivity stored
        // there.
        permissionsDisposable?.dispose()
        GlobalShortsData.clear()
    }

    private fun gotoMyPage() {
        val myFragment = fragments[2]
        // An existing bundle is reused: authorId and uid are overwritten with the current uid, and
        // its other keys are kept.
        if (myFragment.arguments == null) {
            val arguments = Bundle()
            arguments.putLong("authorId", LoginManager.uid)
            arguments.putLong("uid", LoginManager.uid)
            myFragment.arguments = arguments
        } else {
            myFragment.arguments!!.putLong("authorId", LoginManager.uid)
            myFragment.arguments!!.putLong("uid", LoginManager.uid)
        }
        switchFragment(myFragment)
    }

    /**
     * 切换显示的fragment，并更新底部菜单文字颜色和内容区域的层级
     */
    fun switchFragment(frag: Fragment) {
        // The previous fragment is hidden, not removed, so its state stays. The my fragment's back
        // callback is disabled while it is hidden, so it stops handling back presses.
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        lastFragment?.run {
            fragmentTransaction.hide(this)
            if (this is ShortsMyFragment) {
                onBackPressedCallback.isEnabled = false
            }
        }
        // A fragment is added the first time it is shown and only shown on later switches.
        if (!frag.isAdded) {
            fragmentTransaction.add(R.id.shorts_content, frag)
        } else {
            fragmentTransaction.show(frag)
        }
        lastFragment = frag
        // commitAllowingStateLoss lets the switch run even after state was saved, for example from
        // a flow collector or a broadcast. The change can then be lost if the activity is
        // restored.
        fragmentTransaction.commitAllowingStateLoss()

        // Only the home and my pages recolour the tab texts; the create and login pages leave the
        // colours unchanged.
        val isHome = frag is ShortsMainFragment
        if (isHome) {
            mBinding.mainMenuText.setTextColor(
                ContextCompat.getColor(
                    this,
                    R.color.push_pic_select_bg
                )
            )
            mBinding.myMenuText.setTextColor(ContextCompat.getColor(this, R.color.white))

        } else if (frag is ShortsMyFragment) {
            mBinding.myMenuText.setTextColor(ContextCompat.getColor(this, R.color.push_pic_select_bg))
            mBinding.mainMenuText.setTextColor(ContextCompat.getColor(this, R.color.white))
        }
        // Home content is raised to z 8 and every other page stays at 0. These are the same two
        // levels plusShortsNavigationViewZ and revertShortsNavigationViewZ give the nav view.
        if (isHome)
            mBinding.contentFragment.translationZ = 8f
        else
            mBinding.contentFragment.translationZ = 0f
    }

    fun showShortsNavigationView() {
        mBinding.navView.visibility = View.VISIBLE
    }

    /**
     * GONE also frees the space the bar occupied, unlike INVISIBLE.
     */
    fun hideShortsNavigationView() {
        mBinding.navView.visibility = View.GONE
    }

    /**
     * Puts the nav view at the same z 8 the home content receives in switchFragment.
     */
    fun plusShortsNavigationViewZ() {
        mBinding.navView.translationZ = 8f
    }

    fun revertShortsNavigationViewZ() {
        mBinding.navView.translationZ = 0f
    }

    /**
     * Reruns the login flow when the sign-in broadcast arrives. For an anonymous-to-normal switch,
     * it can also rebroadcast shorts_login_success_to_player and forwards the intent to the home
     * fragment when that page is showing.
     */
    inner class UserSignInBroadcastReceiver() : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Both extras are nullable Booleans, null when intent is null, which is why they are
            // compared with == true.
            val anonymous2NormalLogin = intent?.getBooleanExtra("anonymous2NormalLogin", false)
            val needSendLoginSuccessBroadcast =
                intent?.getBooleanExtra("needSendLoginSuccessBroadcast", false)
            if (anonymous2NormalLogin == true) {
                lifecycleScope.launchWhenCreated {
                    Logger.d(
                        "nt-iptv",
                        "Receive w2c_user_sign_in broadcast start shorts login,anonymous2NormalLogin = true"
                    )
                    mViewModel.initLoginFlow(this@ShortsNavActivity)
                        .collect {
                            parseLoginResult(it)
                            if (needSendLoginSuccessBroadcast == true) {
                                Logger.d(
                                    "nt-iptv",
                                    "send shorts_login_success_to_player to ShortsPlayerActivity or other needBroadcast activity"
                                )
                                LocalBroadcastManager.getInstance(this@ShortsNavActivity)
                                    .sendBroadcast(Intent("shorts_login_success_to_player"))
                            }
                            // lastFragment is checked at each emission, so the home fragment gets
                            // the intent only if it is showing at that moment. intent is non-null
                            // on this path, because anonymous2NormalLogin can only be true when it
                            // is.
                            if (lastFragment is ShortsMainFragment) {
                                (lastFragment as ShortsMainFragment).handleBroadcast(intent!!)
                            }

                        }
                }
            } else {
                lifecycleScope.launchWhenCreated {
                    // A plain sign-in only refreshes the stored login state.
                    Logger.d("nt-iptv", "Receive w2c_user_sign_in broadcast start shorts login")
                    mViewModel.initLoginFlow(this@ShortsNavActivity)
                        .collect {
                            parseLoginResult(it)
                        }
                }
            }
        }
    }

    /**
     * 打开登陆界面的入口
     * @param item 匿名用户要继续观看的短剧，可为空；不为空时把 wid 和集数交给登陆界面
     */
    fun gotoLoginPage(item: Item?) {
        // The URL combines the configured login address, uid, action, token, language, a
        // ShortsCodeUtils code and the device id. A null or empty user id becomes ANONYMOUS.
        var loginUrl = ItvContext.getParam("cn.drarito.api.config.domain.MOBILE_LOGIN_URL")
        val userId = ItvContext.getParam("cn.drarito.api.config.auth.USER_ID")
        var userAct = "ia"
        val uid = if (userId.isNullOrEmpty()) {
            "ANONYMOUS"
        } else {
            userId
        }
        var url: String
        val mobilePhone = ItvContext.getParam("cn.drarito.api.config.auth.MOBILE_PHONE")
        val token = ItvContext.getToken()
        // Uses the saved language preference and falls back to the system language.
        val language = AppPreferences.getInstance(this@ShortsNavActivity)
            .getString("language", LocaleUtil.getSystemLanguage())
        // When a phone number exists, it is added to both the query and the code. Otherwise the
        // code is computed with a null phone and the query has no phone parameter.
        if (mobilePhone != null) {
            url =
                "$loginUrl?pt=2&id=$uid&act=$userAct&phone=$mobilePhone&token=$token&lg=$language&_code=${
                    ShortsCodeUtils.getLoginCode(
                        uid,
                        userAct,
                        mobilePhone,
                        token
                    )
                }&dt=${AppConfig.getDeviceId()}"
        } else {
            //没拿到手机号码时 URL 不带 phone 参数
            url =
                "$loginUrl?pt=2&id=$uid&act=$userAct&token=$token&lg=$language&_code=${
                    ShortsCodeUtils.getLoginCode(
                        uid,
                        userAct,
                        null,
                        token
                    )
                }&dt=${AppConfig.getDeviceId()}"
        }
        // Only the base address is logged, not the full URL with the token.
        Logger.debugOnly("loginUrl=$loginUrl")
        val loginFragment = fragments[3]
        // The first call creates a bundle carrying wid and episodes. Later calls update loginUrl
        // and userId in the bundle but set wid and episodes as ShortsLoginFragment fields, so a
        // wid already in the bundle stays there.
        if (loginFragment.arguments == null) {
            val arguments = Bundle()
            arguments.putString("loginUrl", url)
            arguments.putString("userId", uid)
            if (item != null) {
                arguments.putLong("wid", item.wow_id)
                // episodes is sent only when the item belongs to a series.
                if (item.series != null) {
                    arguments.putInt("episodes", item.episodes)
                }
            }
            loginFragment.arguments = arguments
        } else {
            loginFragment.arguments!!.putString("loginUrl", url)
            loginFragment.arguments!!.putString("userId", uid)
            if (item != null) {
                (loginFragment as? ShortsLoginFragment)?.anonymous2NormalWid = item.wow_id
                if (item.series != null) {
                    (loginFragment as? ShortsLoginFragment)?.anonymous2NormalEpisodes = item.episodes
                }
            }
        }
        switchFragment(loginFragment)
    }

    /**
     * 进入播放器的入口
     * @param item 播放器需要展示的item
     * @param type 与 position、itemList 同时不为空时传给播放器
     * @param position 与 type、itemList 同时不为空时传给播放器
     * @param itemList 传原有的列表数据到播放器，可为空
     * @param itemIndex 为空时传 0
     * @param itemEol 为空时传 0
     */
    fun gotoShortPlayerActivity(
        item: Item,
        type: String?,
        position: Int?,
        itemList: ArrayList<Item>?,
        itemIndex: Int?,
        itemEol: Int?,
    ) {
        // The item and list go through GlobalShortsData, not the intent; only scalars go into the
        // extras. For example, a null itemIndex and itemEol are sent as 0 and 0.
        val intent = Intent(this@ShortsNavActivity, ShortsPlayerActivity::class.java)
        val arguments = Bundle()
        arguments.putLong("uid", LoginManager.uid)
        arguments.putLong("authorId", LoginManager.uid)
        GlobalShortsData.item = item
        // If any of the three is null, position, type and the list are all skipped, and
        // GlobalShortsData.itemList keeps whatever it held before.
        if (itemList != null && position != null && type != null) {
            arguments.putInt("position", position)
            GlobalShortsData.itemList = itemList
            arguments.putString("type", type)
        }
        arguments.putInt("itemIndex", itemIndex ?: 0)
        arguments.putInt("itemEol", itemEol ?: 0)
        intent.putExtras(arguments)
        startActivity(intent)
    }

    /**
     * 从创建界面返回短剧首页，并显示底部导航
     */
    fun backToShortsMain() {
        // Does nothing unless the create page is current. Otherwise it switches to fragment 0 and
        // makes the nav view visible again.
        if (lastFragment is ShortsCreateFragment) {
            val frag = fragments[0]
            switchFragment(frag)
            mBinding.navView.visibility = View.VISIBLE
        }
    }
}
