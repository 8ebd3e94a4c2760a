/*
 * Hosts short-video playback in one container, starting with a ShortsMainFragment built from the
 * launching extras, and can stack a login web page on top of it. switchFragment hides whatever
 * occupies the container, adds or shows the new page, and optionally records a back stack entry.
 * The main page is added without an entry and the login page with one, so back first pops the
 * login page. With no entries left, back tells the main page callVe(-1) and finishes. Opening
 * login registers one local broadcast receiver, which makes the main page refreshAfterOrder when a
 * login success broadcast arrives.
 */
package cn.drarito.mobile.tv.activity.shorts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import cn.drarito.framework.base.util.Logger
import cn.drarito.framework.vedio.api.v3.ItvContext
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.base.BaseShortsDataBindingActivity
import cn.drarito.mobile.tv.databinding.ActivityShortsPlayerBinding
import cn.drarito.mobile.tv.fragment.shorts.ShortsLoginFragment
import cn.drarito.mobile.tv.fragment.shorts.ShortsMainFragment
import cn.drarito.mobile.tv.shorts.utils.ShortsCodeUtils
import cn.drarito.mobile.tv.shorts.web.GlobalShortsData
import cn.drarito.mobile.tv.utils.AppPreferences
import cn.drarito.mobile.tv.utils.LocaleUtil
import cn.drarito.mobile.tv.viewmodel.base.BaseModel
import cn.drarito.video.shorts.model.Item

import config.AppConfig

class ShortsPlayerActivity : BaseShortsDataBindingActivity<ActivityShortsPlayerBinding, BaseModel>() {

    private var loginSuccessBroadcastReceiver: LoginSuccessBroadcastReceiver? = null

    override fun initDataBinding(): ActivityShortsPlayerBinding {
        return ActivityShortsPlayerBinding.inflate(layoutInflater)
    }

    /**
     * Without extras no fragment is added and the container stays empty. Missing ints default to
     * 0, and position and type are forwarded only when GlobalShortsData already holds an item
     * list.
     */
    override fun initData() {
        val extras = intent.extras
        if (extras != null) {
            val authorId = extras.getLong("authorId", 0)
            val type: String? = extras.getString("type")
            val position: Int = extras.getInt("position")
            val itemIndex: Int = extras.getInt("itemIndex")
            val itemEol: Int = extras.getInt("itemEol")

            val fragment = ShortsMainFragment()
            val bundle = Bundle()
            bundle.putLong("authorId", authorId)
            bundle.putInt("itemIndex",itemIndex)
            bundle.putInt("itemEol",itemEol)
            val itemList = GlobalShortsData.itemList
            if (itemList != null) {
                bundle.putInt("position",position)
                bundle.putString("type", type)
            }
            fragment.arguments = bundle
            switchFragment(fragment, false)
        }
    }

    override fun onBackPressed() {
        val backStackEntryCount: Int = supportFragmentManager.backStackEntryCount
        // Entries exist only for pages added with addToStack true, which here means login pages.
        if (backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
        } else {
            (supportFragmentManager.findFragmentById(R.id.shorts_player_content) as? ShortsMainFragment)?.callVe(-1)
            finish()
        }
    }

    /**
     * Example: with the main page showing, opening login hides main, adds the login page and
     * records an entry named ShortsLoginFragment. Popping that entry reverses both steps, so main
     * becomes visible again. The returned commit id is not used by callers here.
     */
    private fun switchFragment(newFragment: Fragment, addToStack: Boolean): Int {
        val transaction = supportFragmentManager.beginTransaction()
        val currentFragment = supportFragmentManager.findFragmentById(R.id.shorts_player_content)
        if (currentFragment != null) {
            transaction.hide(currentFragment)
        }
        if (!newFragment.isAdded) {
            transaction.add(R.id.shorts_player_content, newFragment)
        } else {
            transaction.show(newFragment)
        }
        if (addToStack) {
            transaction.addToBackStack(newFragment.javaClass.simpleName)
        }
        return transaction.commitAllowingStateLoss()
    }

    /**
     * 跳转登录页面
     */
    fun gotoLoginPage(item : Item?){
        registerLoginCallback()
        val loginUrl = ItvContext.getParam("cn.drarito.api.config.domain.MOBILE_LOGIN_URL")
        var uid = ItvContext.getParam("cn.drarito.api.config.auth.USER_ID")
        val action = "ia"
        // Both a null and an empty user id become ANONYMOUS. That value is sent in the URL and
        // also passed to the login page as userId.
        if (uid == null || uid.length == 0) {
            uid = "ANONYMOUS"
        }
        val phone = ItvContext.getParam("cn.drarito.api.config.auth.MOBILE_PHONE")
        val token = ItvContext.getToken()
        val language = AppPreferences.getInstance(this)
            .getString("language", LocaleUtil.getSystemLanguage())
        var url: String
        // The two URLs differ only in the phone parameter. getLoginCode gets the same uid, action,
        // phone (or null) and token that appear in the URL.
        if (phone != null) {
            url = loginUrl + "?pt=2&id=" + uid + "&act=" + action + "&phone=" + phone + "&token=" + token +
                    "&lg=" + language + "&_code=" + ShortsCodeUtils.getLoginCode(uid, action, phone, token)
        } else {
            url = loginUrl + "?pt=2&id=" + uid + "&act=" + action + "&token=" + token +
                    "&lg=" + language + "&_code=" + ShortsCodeUtils.getLoginCode(uid, action, null, token)
        }
        // The device id is appended after the code is computed, so it is not one of getLoginCode's
        // inputs.
        url = url + "&dt=" + AppConfig.getDeviceId()
        // The full URL carries the token and phone number, so only the base address is logged
        Logger.debugOnly("loginUrl=" + loginUrl)
        val fragment = ShortsLoginFragment()
        val bundle = Bundle()
        bundle.putString("loginUrl", url)
        bundle.putString("userId", uid)
        // wid and episodes are set only when an item is given, and episodes only when that item
        // has a series.
        if (item != null) {
            bundle.putLong("wid",item.wow_id)
            if(item.series != null){
                bundle.putInt("episodes",item.episodes)
            }
        }
        fragment.setArguments(bundle)
        switchFragment(fragment, true)
    }

    private fun registerLoginCallback() {
        // One receiver serves every login page opened here; onDestroy unregisters it.
        if (loginSuccessBroadcastReceiver != null) return
        loginSuccessBroadcastReceiver = LoginSuccessBroadcastReceiver()
        // Broadcasts carrying this exact action string from the same process reach the receiver,
        // since LocalBroadcastManager does not deliver outside the app.
        val intentFilter = IntentFilter("shorts_login_success_to_player")
        val localBroadcastManager = LocalBroadcastManager.getInstance(this@ShortsPlayerActivity)
        localBroadcastManager.registerReceiver(loginSuccessBroadcastReceiver!!, intentFilter)
    }

    /**
     * 监听登录成功, 通知视频页面重新加载
     */
    inner class LoginSuccessBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            // Does nothing when no ShortsMainFragment has been added, even if hidden under another page.
            val mainFragment = this@ShortsPlayerActivity.supportFragmentManager.fragments.filterIsInstance<ShortsMainFragment>().firstOrNull()
            mainFragment?.refreshAfterOrder()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The receiver is null when no login page was ever opened in this activity, so there is
        // nothing to unregister.
        if (loginSuccessBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this@ShortsPlayerActivity)
                .unregisterReceiver(loginSuccessBroadcastReceiver!!)
        }
    }
}
