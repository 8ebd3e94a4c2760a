/*
 * Shows one configured web page inside an app screen, choosing the address by the integer `action`
 * extra. `onCreate` runs `initView`, which reads `action` and binds the buttons, before
 * `initWebFrame`, which configures the WebView and loads the address from `initURL`. `initURL`
 * adds device, account and session query parameters, including the Base64 `data` value built by
 * `createUkey`. The WebView and chrome clients share the `loading`, `reload` and `frameWebView`
 * views. They swap the spinner, the retry view and the page between page start, error, progress
 * and finish.
 */
package cn.drarito.mobile.tv.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import android.widget.Toast

import config.AppConfig

import cn.drarito.framework.vedio.api.v3.ItvContext
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.base.BaseActivity
import cn.drarito.mobile.tv.utils.AppPreferences
import cn.drarito.mobile.tv.widget.CamomileSpinner

import crypto.Base64Helper
import crypto.CryptoUtil

import util.StringUtils

import java.io.IOException
import java.nio.charset.StandardCharsets

/**
 * 网页Activity
 *
 */
class WebFrameActivity : BaseActivity(), View.OnClickListener {
    /**
     * Assigned in `initWebFrame`, so every `!!` use below assumes `onCreate` has already run.
     */
    private var frameWebView: WebView? = null
    /**
     * 页面类型，取值见 ACTION_* 常量
     */
    private var action = 0

    /**
     * Spinner shown while a page loads and hidden at 100% progress, on finish or on error.
     */
    private var loading: CamomileSpinner? = null
    /**
     * Retry view, shown only after a load error; clicking it reloads the page.
     */
    private var reload: View? = null
    /**
     * Set only by the smart-service branch of `initURL`. Until then it is null, and that null is
     * what gets sent as the Referer header.
     */
    private var serviceUrl: String? = null

    /**
     * 直播台网页初始化
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebFrame() {
        frameWebView = findViewById(R.id.content)
        //声明WebSettings子类
        val webSettings = frameWebView!!.settings
        //如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
        webSettings.javaScriptEnabled = true
        // 缓存模式如下：
        // LOAD_CACHE_ONLY: 不使用网络，只读取本地缓存数据
        // LOAD_DEFAULT: （默认）根据cache-control决定是否从网络上取数据。
        // LOAD_NO_CACHE: 不使用缓存，只从网络获取数据.
        // LOAD_CACHE_ELSE_NETWORK，只要本地有，无论是否过期，或者no-cache，都使用缓存中的数据。
        webSettings.cacheMode = WebSettings.LOAD_NO_CACHE

        // Uses the app's user agent, so the server sees requests as coming from this client rather
        // than a plain browser.
        webSettings.userAgentString = AppConfig.getUserAgent()
        webSettings.allowFileAccessFromFileURLs = false
        webSettings.allowUniversalAccessFromFileURLs = false
        // A transparent background lets the layout behind the WebView show through while the view
        // is hidden or loading.
        frameWebView?.setBackgroundColor(0)
        frameWebView?.background?.alpha = 0

        // Compatibility mode lets an HTTPS page load some HTTP sub-resources instead of blocking
        // all of them.
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

        // Cookies are accepted so server sessions set by these pages persist across navigations
        // inside this WebView.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.acceptCookie()
        cookieManager.acceptThirdPartyCookies(frameWebView)
        frameWebView?.loadUrl(initURL())


        // 设置Web视图
        frameWebView?.webViewClient = object : WebViewClient() {
            // Per-page error flag: `onPageStarted` clears it, `onReceivedError` sets it, and
            // `onPageFinished` reads it to decide whether to reveal the page.
            var isError = false

            // Links that are not http or https are handed to the system as a VIEW intent; if no
            // app can open them, a toast asks the user to install one. Web links are loaded again
            // in this WebView with an added Referer header. Returning true stops the WebView from
            // also loading the link on its own.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    try {
                        val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
                        startActivity(intent)

                    } catch (e: Exception) {
                        Toast.makeText(this@WebFrameActivity.applicationContext,
                            getString(R.string.share_please_install),
                            Toast.LENGTH_SHORT).show()
                    }

                } else {
                    if (url.startsWith("weixin://wap/pay?")) {
                        val intent = Intent()
                        intent.action = Intent.ACTION_VIEW
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                        return true
                    }
                    // 加载时加入请求头Referer
                    val extraHeaders = HashMap<String, String?>()
                    extraHeaders["Referer"] = serviceUrl
                    view.loadUrl(url, extraHeaders)
                }
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                request.url.toString()
                return super.shouldOverrideUrlLoading(view, request)
            }

            // Each new page hides the retry view and the old page and shows the spinner, so stale
            // content never shows during a load.
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                reload?.visibility = View.GONE
                frameWebView?.visibility = View.GONE
                loading?.visibility = View.VISIBLE
                this.isError = false

                // 授权许可页面隐藏标题栏，显示授权许可标题和底部栏
                if (action == ACTION_LICENSE) {
                    // On licence pages this replaces the normal title bar with the licence title
                    // and the agree/decline bar, again on every page start.
                    findViewById<View>(R.id.title_bar)!!.visibility = View.GONE
                    findViewById<View>(R.id.title_license)!!.visibility = View.VISIBLE
                    findViewById<View>(R.id.license_bottom_layout)!!.visibility = View.VISIBLE
                }
            }

            // The page is shown only if no error came in since `onPageStarted`; after an error the
            // retry view set in `onReceivedError` stays visible.
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if (!this.isError) {
                    frameWebView?.visibility = View.VISIBLE
                }
                if (null != loading) {
                    loading!!.visibility = View.GONE
                }
            }


            // Shows the retry view, hides both the page and the spinner, and marks the page as
            // failed so `onPageFinished` keeps it hidden.
            override fun onReceivedError(view: WebView, errorCode: Int, description: String,
                                         failingUrl: String) {
                this.isError = true
                reload?.visibility = View.VISIBLE
                frameWebView?.visibility = View.GONE
                if (null != loading) {
                    loading!!.visibility = View.GONE
                }
            }


            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                super.onReceivedSslError(view, handler, error)
                handler.cancel() // 证书错误时取消加载
            }


            // Serves the font file from the app's assets whenever a request URL ends with that
            // file name, so it is not downloaded. If the asset cannot be opened, the request falls
            // back to the default handling. Only the part before `?` is logged.
            override fun shouldInterceptRequest(view: WebView, url: String): WebResourceResponse? {
                Log.d("itvapp", "shouldInterceptRequest " + url.substringBefore("?"))
                var res: WebResourceResponse?
                if (url.endsWith("pyidaungsu_2_5_regular.ttf")) {
                    try {
                        Log.d("itvapp", "use font pyidaungsu_2_5_regular")
                        res = WebResourceResponse("application/x-font-ttf", "UTF8", assets.open(
                            "pyidaungsu_2_5_regular.ttf"))
                    } catch (e: IOException) {
                        e.printStackTrace()
                        res = super.shouldInterceptRequest(view, url)
                    }

                } else {
                    res = super.shouldInterceptRequest(view, url)
                }
                return res
            }
        }



        frameWebView?.setWebChromeClient(object : WebChromeClient() {
            // The spinner tracks progress: hidden at exactly 100 and shown for every other value,
            // so a new load brings it back.
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                if (newProgress == 100) {
                    if (null != loading) {
                        loading!!.visibility = View.GONE
                    }
                } else {
                    if (null != loading) {
                        loading!!.visibility = View.VISIBLE
                    }
                }
                super.onProgressChanged(view, newProgress)
            }

            // A title that begins with the current page URL is treated as having no real title,
            // and the title text is cleared; otherwise the page title is shown.
            override fun onReceivedTitle(view: WebView, title: String) {
                super.onReceivedTitle(view, title)
                val webFrameTitle = findViewById<TextView>(R.id.title)!!
                val loadUrl = view.url
                if (!title.startsWith(loadUrl!!)) {
                    webFrameTitle.text = title
                } else {
                    webFrameTitle.text = ""
                }
            }
        })
    }

    /**
     * Accepting the licence stores that it was accepted and opens the home screen, as the node
     * screen that opened this page has already finished.
     */
    private fun agree() {
        AppPreferences.getInstance(this).putBoolean("declare_show", false)
        startActivity(Intent(this, MainActivity::class.java))
    }

    /**
     * Back first walks the WebView history and closes the screen only when there is no history
     * left. Agree records acceptance, opens the home screen and then closes. Decline and close
     * just close.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.btn_back) {
            if (frameWebView!!.canGoBack()) {
                frameWebView!!.goBack()
            } else {
                this@WebFrameActivity.finish()
            }
        } else if (v.id == R.id.retry) {
            // Shows the spinner right away; `onPageStarted` then resets the error state for the
            // reloaded page.
            reload?.visibility = View.GONE
            loading?.visibility = View.VISIBLE
            frameWebView?.reload()
        } else if (v.id == R.id.agree) {
            agree()
            this@WebFrameActivity.finish()
        } else if (v.id == R.id.decline || v.id == R.id.close) {
            this@WebFrameActivity.finish()
        }
    }

    /**
     * 初始化控件
     */
    private fun initView() {
        // A missing extra yields 0, which equals `ACTION_REGISTER`, so a screen started without
        // `action` is treated as the register page.
        action = intent.getIntExtra(ACTION, 0)
        loading = findViewById<View>(R.id.loading) as CamomileSpinner
        reload = findViewById(R.id.retry)
        findViewById<View>(R.id.btn_back)!!.setOnClickListener(this)
        if (null != reload) {
            reload!!.setOnClickListener(this)
        }
        findViewById<View>(R.id.agree)!!.setOnClickListener(this)
        findViewById<View>(R.id.decline)!!.setOnClickListener(this)
        findViewById<View>(R.id.close)!!.setOnClickListener(this)
    }


    /**
     * 初始化URL
     *
     * @return url
     */
    private fun initURL(): String {
        // Builds the page address for the current `action`. Only the first matching branch is
        // used, and if none matches, an empty string is returned.
        val sb = StringBuilder()
        val oderDomain = ItvContext.getParam("cn.drarito.api.config.parm.PACKAGE_ORDER_URL")
        var domain = if (!StringUtils.isEmpty(ItvContext.getSelfDomain())) {
            if (ItvContext.getSelfDomain().endsWith("/")) {
                ItvContext.getSelfDomain()
            } else {
                ItvContext.getSelfDomain() + "/"
            }
        } else {
            null
        }
        // Register needs a non-empty register domain, but login appends the login parameter
        // without checking it.
        if (action == ACTION_REGISTER && !StringUtils.isEmpty(ItvContext.getRegisterDomain())) {
            sb.append(ItvContext.getRegisterDomain())
        } else if (action == ACTION_LOGIN) {
            sb.append(ItvContext.getParam("cn.drarito.api.config.param.LOGIN_URL"))
        } else if (!StringUtils.isEmpty(oderDomain) && action == ACTION_ORDER) {
            sb.append(oderDomain)
        } else if (!StringUtils.isEmpty(ItvContext.getParam("cn.drarito.api.config.parm.PACKAGE_ORDER_URL")) && action == ACTION_ACCOUNT) {
            sb.append(ItvContext.getParam("cn.drarito.api.config.parm.PACKAGE_ORDER_URL"))

            // license对应的url
        } else if (action == ACTION_LICENSE && !StringUtils.isEmpty(ItvContext.getParam(
                "cn.drarito.api.config.parm.LICENSE_URL"))) {
            // Licence, help and search return the configured address directly, skipping the query
            // parameters and logging below.
            return ItvContext.getParam("cn.drarito.api.config.parm.LICENSE_URL")

            // 帮助对应的url
        } else if (action == ACTION_HELP && !StringUtils.isEmpty(ItvContext.getParam(
                "cn.drarito.api.config.param.HELP_URL"))) {
            return ItvContext.getParam("cn.drarito.api.config.param.HELP_URL")

            // 是否走后台提供的搜索服务
        } else if (action == ACTION_SEARCH && !StringUtils.isEmpty(ItvContext.getParam(
                "cn.drarito.api.config.param.SEARCH_URL"))) {
            return ItvContext.getParam("cn.drarito.api.config.param.SEARCH_URL")
        } else if (action == ACTION_COMMUNITY && !StringUtils.isEmpty(ItvContext.getParam(
                "cn.drarito.api.config.domain.COMMUNITY"))) {
            sb.append(ItvContext.getParam("cn.drarito.api.config.domain.COMMUNITY"))
        } else if (action == ACTION_ABOUT && domain != null) {
            sb.append(domain)
            sb.append("about")
        } else if (action == ACTION_MYPROFILE && domain != null) {
            sb.append(domain)
            sb.append("profile")
            Log.v("ceshi", domain!!)

            // 忘记密码
        } else if (action == ACTION_FORGET_PASSWORD && domain != null) {
            sb.append(domain)
            sb.append("getpwd")
        } else if (action == ACTION_SMART_SERVICE) {
            // The smart-service address comes from the starting intent and is also kept in
            // `serviceUrl` for the Referer header.
            val bundle = intent.extras
            if (bundle != null) {
                serviceUrl = bundle.getString(SERVICE_URL)
            }
            sb.append(serviceUrl)

            // 账户管理
        } else if (!StringUtils.isEmpty(ItvContext.getParam("cn.drarito.api.config.domain.ACCOUNT_URL")) &&
            (action == ACTION_ACCOUNT_SECURITY)) {
            sb.append(ItvContext.getParam("cn.drarito.api.config.domain.ACCOUNT_URL"))
            // 更多选项
        } else if (!StringUtils.isEmpty(ItvContext.getParam("cn.drarito.api.config.param.MORE_OPTIONS")) &&
            (action == ACTION_MORE_OPTIONS)) {
            sb.append(ItvContext.getParam("cn.drarito.api.config.param.MORE_OPTIONS"))
        }
        if (sb.isNotEmpty()) {
            if (sb.lastIndexOf("/") + 1 == sb.length) {
                sb.deleteCharAt(sb.lastIndexOf("/"))
            }
            val separator = if (sb.indexOf("?") != -1) "&" else "?"
            sb.append(separator)
            sb.append("lg=" + AppConfig.getLanguageName())
            sb.append("&dt=" + AppConfig.getDeviceId())
            sb.append("&pt=" + AppConfig.getClientType())
            // The session token is appended as the `u` parameter, which is why the log line below
            // drops the query string.
            sb.append("&u=" + ItvContext.getToken())
            sb.append("&nat=" + AppConfig.netAreaType)
            sb.append("&ec=" + if (AppConfig.isCacheEnabled()) "1" else "0")
            // `data` carries the Base64 string from `createUkey`.
            sb.append("&data=" + createUkey())
            sb.append("&version=" + AppConfig.getStbVersion())
            val nodeId = ItvContext.getParam("cn.drarito.api.config.parm.NODE_ID")
            // Node, city and check-key parameters are added only when configured, so a minimal
            // address ends at `version`.
            if (!StringUtils.isEmpty(nodeId)) {
                sb.append("&oid=$nodeId")
            }
            val cityId = ItvContext.getParam("cn.drarito.api.config.auth.CITY_ID")
            if (!StringUtils.isEmpty(cityId)) {
                sb.append("&ctid=$cityId")
            }
            val checkKey = ItvContext.getParam("cn.drarito.api.config.auth.CHECK_KEY")
            if (!StringUtils.isEmpty(checkKey)) {
                sb.append("&checkkey=$checkKey")
            }
            // 订购页面附加 play kind
            if (action == ACTION_ORDER) {
                val playKind = intent.getStringExtra(PLAY_KIND)
                if (!StringUtils.isEmpty(playKind)) {
                    sb.append(
                        "&pk=$playKind")
                }
            }
        }
        // 只记录不含查询参数的地址，避免令牌写入日志
        Log.d("itvapp", "WebFrameActivity url=" + sb.toString().substringBefore("?"))
        return sb.toString()
    }

    /**
     * 构建Data
     * Data是Base64处理过的信息
     *
     * @return 加密字符串
     */
    private fun createUkey(): String {
        // Builds "ukey=<sign>&pt=<client type>&dt=<device id>", adding "&id=<content id>" when the
        // intent has a content id. The result is UTF-8 encoded and turned into Base64.
        var sb = StringBuilder()
        val account = AppConfig.getAccountName()
        val userId = ItvContext.getParam("cn.drarito.api.config.auth.USER_ID")
        val phoneNumber = phoneNumber

        // The signature is built from the account name, the user id and the phone number, with
        // null as the third argument.
        val encodeCode = CryptoUtil.sign(account, userId, null, phoneNumber)
        sb.append("ukey=")
        sb.append(encodeCode)
        sb.append("&pt=")
        sb.append(AppConfig.getClientType())
        val deviceId = AppConfig.getDeviceId()
        sb.append("&dt=")
        sb.append(deviceId)
        val id = intent.getStringExtra(CONTENT_ID)
        if (!StringUtils.isEmpty(id)) {
            sb.append("&id=")
            sb.append(id)
        }
        val client =
            sb.toString().toByteArray(StandardCharsets.UTF_8)
        val base64 = Base64Helper.encodeToString(client, 0)
        // Carriage returns and line feeds are stripped, and `trim` drops leading or trailing
        // characters up to space. This leaves a single-line value for the query string.
        var base64String = base64.replace("\r", "")
        base64String = base64String.replace("\n", "")
        sb = StringBuilder(base64String)
        return sb.toString().trim { it <= ' ' }
    }


    /**
     * 获取电话号码
     *
     * @return 电话号码
     */
    private val phoneNumber: String
        get() {
            // Falls back to the four-letter text "null", not a null reference, when
            // `AppConfig.MSISDN` is empty. That text is what `createUkey` passes on to the
            // signature.
            var phoneNumber = "null"
            if (!StringUtils.isEmpty(AppConfig.MSISDN)) {
                phoneNumber = AppConfig.MSISDN
            }
            return phoneNumber
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `initView` must run before `initWebFrame`, because `initURL` reads `action`, and the
        // WebView callbacks use `loading` and `reload`, all of which `initView` sets.
        setContentView(R.layout.activity_webframe)
        initView()
        initWebFrame()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (null != frameWebView) {
            // Drops the chrome client, which captures this activity, before destroying the
            // WebView.
            frameWebView!!.webChromeClient = null
            frameWebView!!.destroy()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The hardware back key first goes back through the WebView history, like the on-screen
        // back button. Only when there is no history does the default handling run.
        if (keyCode == KeyEvent.KEYCODE_BACK && frameWebView!!.canGoBack()) {
            frameWebView!!.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The `ACTION_*` values are the integers passed under the `ACTION` extra. They are matched in
     * `initURL` and, for the licence page, in `onPageStarted`.
     */
    companion object {
        /**
         * 注册
         */
        const val ACTION_REGISTER = 0
        /**
         * 充值（购买各类服务）
         */
        const val ACTION_ORDER = 2
        /**
         * 续费
         */
        const val ACTION_ACCOUNT = 1
        /**
         * 授权许可
         */
        const val ACTION_LICENSE = 3
        /**
         * 登录
         */
        const val ACTION_LOGIN = 10
        /**
         * 用户信息
         */
        const val ACTION_MYPROFILE = 4
        /**
         * 账户安全
         */
        const val ACTION_ACCOUNT_SECURITY = 11
        /**
         * 更多选项
         */
        const val ACTION_MORE_OPTIONS = 13
        /**
         * 关于
         */
        const val ACTION_ABOUT = 5
        /**
         * 定制服务
         */
        const val ACTION_SMART_SERVICE = 8
        /**
         * 搜索
         */
        const val ACTION_SEARCH = 9
        /**
         * 帮助
         */
        const val ACTION_HELP = 12
        /**
         * 忘记密码
         */
        const val ACTION_FORGET_PASSWORD = 6
        /**
         * 社区
         */
        const val ACTION_COMMUNITY = 7
        /**
         * 系统类型
         */
        const val ACTION = "action"

        private const val CLIENT_INTERFACE_NAME = "client"
        /**
         * Intent extra keys: `CONTENT_ID` is read by `createUkey`, `PLAY_KIND` by order pages, and
         * `SERVICE_URL` by the smart-service branch of `initURL`.
         */
        const val CONTENT_ID = "contentID"
        const val PLAY_KIND = "playkind"
        const val SERVICE_NAME = "ServiceName"
        const val SERVICE_URL = "ServiceUrl"
    }
}
