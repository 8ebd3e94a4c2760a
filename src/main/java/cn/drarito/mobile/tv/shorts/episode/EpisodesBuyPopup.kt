/*
 * Shows a bottom sheet that loads an episode purchase page in a WebView and passes the page's
 * order results to a ShortsOrderCallback supplied by the host. onCreate binds the layout,
 * configures the WebView and its shorts_client JavaScript bridge, then loads a URL built from the
 * order domain plus the item's ids, the user id and a fresh session id. The bridge's callback
 * object is handed this popup and can reach openUrl and w2cCloseWebViewWithParams. Those two
 * methods forward results to the callback together with the same sid.
 */
package cn.drarito.mobile.tv.shorts.episode

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.databinding.DataBindingUtil
import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.databinding.ShortsEpisidesBuyPopupBinding
import cn.drarito.mobile.tv.manager.LoginManager
import cn.drarito.mobile.tv.shorts.enums.OrderType
import cn.drarito.mobile.tv.shorts.web.EpisodesBuyJSCallbackImpl
import cn.drarito.mobile.tv.shorts.web.ShortsJsInterface
import cn.drarito.mobile.tv.utils.LocaleUtil
import cn.drarito.mobile.tv.utils.SizeUtil
import cn.drarito.mobile.tv.web.helper.WOpenUrl
import cn.drarito.video.shorts.ShortsApi
import cn.drarito.video.shorts.model.Item
import com.lxj.xpopup.core.BottomPopupView
import java.util.UUID

/**
 * shorts弹出提示购买的popup
 *
 * @param context Context
 *
 */
@SuppressLint("ViewConstructor")
class EpisodesBuyPopup(
    context: Context,
    val item: Item,
    private val shortsOrderCallback: ShortsOrderCallback,
) :
    BottomPopupView(context) {

    /**
     * Null until onCreate binds popupImplView, which is why every WebView access uses safe calls.
     */
    private var binding: ShortsEpisidesBuyPopupBinding? = null

    companion object {
        /**
         * Evaluated once, when the companion object is first used, and later suffixed with the
         * query that generateBuyUrl builds after the trailing sub?.
         */
        val BUY_URL_PATH =
            ShortsApi.loginResult?.domain?.order + "sub?"
    }

    private fun configWebView() {
        // Page scripts reach the bridge under the name shorts_client, and the callback object is
        // given this popup so page messages can come back to it.
        binding?.webView?.addJavascriptInterface(
            ShortsJsInterface(EpisodesBuyJSCallbackImpl(this)),
            "shorts_client"
        )
        // Returning true consumes every long press, so the WebView's default long-press handling
        // never runs.
        binding?.webView?.setOnLongClickListener { true }
        binding?.webView?.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return super.shouldOverrideUrlLoading(view, url)
            }

            // Load errors are only logged and nothing is shown to the user; the overload below
            // covers the older error callback.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                Logger.debugOnly(
                    EpisodesBuyPopup::class.java.simpleName,
                    "onReceivedError $request"
                )
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?,
            ) {
                Logger.debugOnly(
                    EpisodesBuyPopup::class.java.simpleName,
                    "onReceivedError errorCode=$errorCode"
                )
            }
        })
        binding?.webView?.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
            }

            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult?
            ): Boolean {
                return super.onJsAlert(view, url, message, result)
            }
        })
        // Caching is set to LOAD_NO_CACHE, so each time the popup opens, the purchase page is
        // fetched again instead of being served from cache.
        val settings = binding?.webView?.settings
        settings?.javaScriptEnabled = true
        settings?.domStorageEnabled = true
        settings?.databaseEnabled = true
        settings?.minimumFontSize = 1
        settings?.minimumLogicalFontSize = 1
        settings?.allowFileAccess = true //设置可以访问文件
        settings?.allowContentAccess = true
        settings?.cacheMode = WebSettings.LOAD_NO_CACHE
        settings?.setSupportZoom(false)
        settings?.builtInZoomControls = false
    }

    /**
     * Regenerated on each generateBuyUrl call and passed to both callback methods, tying an order
     * result to the page load that produced it.
     */
    private var sid: String? = null

    /**
     * For wow_id 7, series 3 and episodes 12, this yields buyUrlPath followed by
     * wid=7&series=3&episodes=12&uid=…&sid=…&language=…, and the values are appended without
     * encoding.
     */
    private fun generateBuyUrl(buyUrlPath: String): String {
        sid = UUID.randomUUID().toString()
        return buyUrlPath +
                "wid=" +
                item.wow_id +
                "&series=" +
                item.series +
                "&episodes=" +
                item.episodes +
                "&uid=" +
                LoginManager.uid +
                "&sid=" +
                sid +
                "&language=" +
                LocaleUtil.getSystemLanguage()
    }

    /**
     * The binding must exist before configWebView, and the bridge and clients must be installed
     * before loadUrl so that the first page can already use them.
     */
    override fun onCreate() {
        super.onCreate()
        binding = DataBindingUtil.bind(popupImplView)
        configWebView()
        val tempBuyUrl = BUY_URL_PATH
        val url = generateBuyUrl(tempBuyUrl)
        Logger.debugOnly(
            EpisodesBuyPopup::class.java.simpleName,
            "buyPopUrl=$url"
        )
        binding?.webView?.loadUrl(url)
    }

    /**
     * Only type 1 is forwarded as a normal order, and every other type is ignored.
     */
    fun openUrl(wOpenUrl: WOpenUrl) {
        if (wOpenUrl.type == 1) {
            shortsOrderCallback.onNormalOrder(wOpenUrl.url, sid)
        }
    }

    /**
     * An episodes order is forwarded only when the ordered int array is present, and the popup is
     * not dismissed here; any other or null orderType dismisses the popup.
     */
    fun w2cCloseWebViewWithParams(params: Bundle?, orderType: OrderType?) {
        if (orderType == OrderType.SHORTS_EPISODES_ORDER) {
            val orderedArray = params?.getIntArray("ordered")
            if (orderedArray != null) {
                val crc = params?.getString("crc")
                shortsOrderCallback.onVirtuallyOrder(crc, sid, orderedArray)
            }
        } else {
            smartDismiss()
        }
    }

    override fun getImplLayoutId() = R.layout.shorts_episides_buy_popup

    /**
     * The fixed sheet height of 620 dp is converted to pixels for the current screen density.
     */
    override fun getPopupHeight() = SizeUtil.dp2px(context, 620f)

    /**
     * Implemented by the host, onNormalOrder receives an order URL and onVirtuallyOrder receives
     * the crc and the ordered episode numbers.
     */
    interface ShortsOrderCallback {
        fun onNormalOrder(orderUrl: String?, sid: String?)

        fun onVirtuallyOrder(crc: String?, sid: String?, orderedArray: IntArray)
    }
}
