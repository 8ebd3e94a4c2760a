package cn.drarito.mobile.tv.fragment.shorts

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.WebView
import android.widget.ImageView

import androidx.activity.OnBackPressedCallback
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import cn.drarito.framework.base.util.Logger
import cn.drarito.framework.vedio.api.v3.ItvContext
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.activity.shorts.ShortsMyActivity
import cn.drarito.mobile.tv.activity.shorts.ShortsNavActivity
import cn.drarito.mobile.tv.activity.shorts.ShortsPlayerActivity
import cn.drarito.mobile.tv.base.BaseJSDataBindingFragment
import cn.drarito.mobile.tv.base.BaseWebChromeClient
import cn.drarito.mobile.tv.base.BaseWebViewClient
import cn.drarito.mobile.tv.databinding.FragmentShortsLoginBinding
import cn.drarito.mobile.tv.shorts.web.ShortsJsInterface
import cn.drarito.mobile.tv.utils.WebUtil
import cn.drarito.mobile.tv.viewmodel.base.BaseModel
import cn.drarito.video.shorts.ShortsApi

import crypto.CryptoUtil

/**
 * Shows a web login page in a WebView, gives that page a JavaScript bridge named "shorts_client",
 * and, when the page reports a sign-in, stores the credentials in ItvContext and sends a local
 * broadcast carrying the anonymous-upgrade details.
 */
@SuppressLint("SetJavaScriptEnabled")
class ShortsLoginFragment : BaseJSDataBindingFragment<FragmentShortsLoginBinding, BaseModel>() {

    /**
     * Read from the arguments, but w2cUserSignIn forces it to true whenever the host is
     * ShortsPlayerActivity, and it stays true for later sign-ins.
     */
    private var needSendLoginSuccessBroadcast: Boolean = false
    private var hasNetError: Boolean = false
    /**
     * True only when the "userId" argument equals "ANONYMOUS" ignoring case, so a missing userId
     * leaves it false.
     */
    private var anonymous2NormalLogin = false
    var anonymous2NormalWid: Long = 0
    var anonymous2NormalEpisodes = -1

    override fun initDataBinding(): FragmentShortsLoginBinding {
        return FragmentShortsLoginBinding.inflate(layoutInflater)
    }

    override fun initData() {
        // The bridge is registered before loadUrl runs further down, so the first page load can
        // already reach "shorts_client".
        mBinding.shortsLoginWebview.addJavascriptInterface(ShortsJsInterface(this), "shorts_client")
        mBinding.shortsLoginWebview.isVerticalScrollBarEnabled = false
        mBinding.shortsLoginWebview.isHorizontalScrollBarEnabled = false
        mBinding.shortsLoginWebview.webViewClient = object : BaseWebViewClient() {

            private val rotateAnimation: Animation = AnimationUtils.loadAnimation(activity, R.anim.net_error_rotate)
            // The !! throws during initData if the error layout lacks this view.
            private val loadingIndicator: ImageView = mBinding.errorLayout.findViewById(R.id.error_layout_refresh_btn)!!

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // onPageFinished still fires after a failed load, so this flag keeps the error
                // layout on screen instead of letting it be replaced by the broken page.
                if (!hasNetError) {
                    view?.visibility = View.VISIBLE
                    mBinding.errorLayout.visibility = View.GONE
                }
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                // Stops the spin left over from a previous retry when that retry fails too.
                if (loadingIndicator.animation != null) {
                    loadingIndicator.clearAnimation()
                }
                hasNetError = true
                view?.visibility = View.GONE
                mBinding.errorLayout.visibility = View.VISIBLE
                // Each error installs a fresh listener that clears the flag, spins the indicator
                // and reloads after 1000 ms, so a successful reload can hide the error layout
                // again.
                loadingIndicator.setOnClickListener {
                    hasNetError = false
                    loadingIndicator.startAnimation(rotateAnimation)
                    view?.postDelayed({
                        view.reload()
                    }, 1000)
                }
            }
        }
        mBinding.shortsLoginWebview.webChromeClient = BaseWebChromeClient()
        WebUtil.defaultSettings(requireContext(), mBinding.shortsLoginWebview)
        addBackPressedCallback()
        arguments?.let {
            val loginUrl = it.getString("loginUrl")
            anonymous2NormalLogin = "ANONYMOUS".equals(it.getString("userId"), true)
            needSendLoginSuccessBroadcast = it.getBoolean("needSendLoginSuccessBroadcast", false)
            // Defaults are 0 for wid and -1 for episodes when the arguments lack them, and both
            // are forwarded unchanged in the sign-in broadcast.
            anonymous2NormalWid = it.getLong("wid", 0)
            Logger.d("nt-iptv", "anonymous2NormalWid=$anonymous2NormalWid")
            anonymous2NormalEpisodes = it.getInt("episodes", -1)
            // Without a "loginUrl" argument nothing is loaded and the WebView stays blank.
            if (loginUrl != null) {
                mBinding.shortsLoginWebview.loadUrl(loginUrl)
            }
        }
    }


    /**
     * Assigned only by addBackPressedCallback, so removeBackPressedCallback throws
     * UninitializedPropertyAccessException if it runs before any add.
     */
    private lateinit var onBackPressedCallback: OnBackPressedCallback

    private fun addBackPressedCallback() {
        // WebView history is used up first; only when there is none left does back leave the page,
        // with the action chosen by the host activity type.
        onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (mBinding.shortsLoginWebview.canGoBack()) {
                    mBinding.shortsLoginWebview.goBack()
                } else {
                    if (activity is ShortsNavActivity) {
                        gotoShortsMainFragment()
                    } else if (activity is ShortsPlayerActivity) {
                        (activity as ShortsPlayerActivity).onBackPressed()
                    } else if (activity is ShortsMyActivity) {
                        activity?.supportFragmentManager?.popBackStack()
                    }
                }
            }
        }
        // Tied to this fragment's lifecycle, so the dispatcher also drops the callback when the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    private fun gotoShortsMainFragment() {
        activity?.let {
            // Posting to the UI thread lets this be called from threads that may not touch views,
            // such as a JavaScript bridge callback.
            it.runOnUiThread {
                if (it is ShortsNavActivity) {
                    // Returns the navigation host to its first fragment rather than popping the
                    // back stack.
                    it.switchFragment(it.fragments[0])
                } else if (it is ShortsPlayerActivity) {
                    it.onBackPressed()
                } else {
                    activity?.onBackPressed()
                }
            }
        }
    }

    private fun removeBackPressedCallback() {
        onBackPressedCallback.remove()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // A hidden fragment must not consume back presses, so the callback is removed, and a new
        // one is created when the fragment is shown again.
        if (hidden) {
            removeBackPressedCallback()
        } else {
            addBackPressedCallback()
        }
    }

    override fun w2cCloseWebView() {
        super.w2cCloseWebView()
        gotoShortsMainFragment()
    }

    override fun w2cUserSignIn(userName: String, password: String, mobilePhone: String?, token: String?) {
        super.w2cUserSignIn(userName, password, mobilePhone, token)
        Logger.d("nt-iptv", "ShortsLoginFragment:w2cUserSignIn(userName=$userName)")
        ItvContext.setParam("cn.drarito.api.config.auth.USER_ID", userName)
        // A null phone is stored as the literal text "null", both in ItvContext and in
        // ShortsApi.mp.
        val phone = mobilePhone ?: "null"
        ItvContext.setParam("cn.drarito.api.config.auth.MOBILE_PHONE", phone)
        ShortsApi.mp = phone
        ItvContext.setParam("cn.drarito.api.config.auth.USER_TOKEN", token ?: "")
        val encryptedPwd = CryptoUtil.encrypt("YOUR_PASSWORD_KEY", password)
        // If encryption returns null, USER_PWD is not written and any earlier value stays in
        // place.
        if (encryptedPwd != null) {
            ItvContext.setParam("cn.drarito.api.config.auth.USER_PWD", encryptedPwd)
        }
        //将接收到的登录信息，发送给IPTV端
        Logger.d("nt-iptv", "ShortsLoginFragment:start send localBroadcast w2c_user_sign_in")
        val intent = Intent("cn.drarito.action.w2c_user_sign_in_iptv")
        if (activity is ShortsPlayerActivity) {
            needSendLoginSuccessBroadcast = true
        }
        intent.putExtra("needSendLoginSuccessBroadcast", needSendLoginSuccessBroadcast)
        intent.putExtra("anonymous2NormalLogin", anonymous2NormalLogin)
        intent.putExtra("anonymous2NormalWid", anonymous2NormalWid)
        intent.putExtra("anonymous2NormalEpisodes", anonymous2NormalEpisodes)
        // A LocalBroadcastManager broadcast only reaches receivers registered in this app process.
        LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent)
    }
}
