/*
 * Shows a non-cancelable privacy-policy dialog that loads a terms page, derived from the given
 * index URL, in a WebView, and returns early once the user has accepted. After the page loads,
 * injected JavaScript watches the page's 'questions' element and calls scroll_bottom through the
 * "webview_privacy" bridge when it is scrolled near its end; that call enables the accept button.
 * Accepting stores 1 under "private_policy_key" in AppPreferences and dismisses the dialog, so
 * every later show call does nothing.
 */
package cn.drarito.mobile.tv.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button

import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.utils.AppPreferences
import cn.drarito.mobile.tv.utils.LocaleUtil

class PrivacyDialog(var act: Activity) {
    var alert: AlertDialog? = null
    private var btnAccept: Button? = null

    /**
     * The script tests the first element with class 'questions', and the +10 makes landing within
     * 10 pixels of the end count as the bottom. For example, scrollTop 1500 plus height 800 gives
     * 2300, and 2310 > 2305 fires for a scrollHeight of 2305.
     */
    private val webViewClient: WebViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            view.evaluateJavascript("\n" +
                    "var myDiv = document.getElementsByClassName('questions')[0];\n" +
                    "var windowHeight = document.body.clientHeight;\n" +
                    "myDiv.addEventListener(\"scroll\", onMyDivScroll, true);\n" +
                    "function onMyDivScroll() {\n" +
                    "    var currentScrollHeight = parseInt(myDiv.scrollTop + windowHeight);\n" +
                    "    var totalScrollHeight = parseInt(myDiv.scrollHeight);\n" +
                    "    // if (currentScrollHeight == totalScrollHeight)\n" +
                    "    if (currentScrollHeight + 10 > totalScrollHeight)\n" +
                    "    {\n" +
                    "\t\twebview_privacy.scroll_bottom();\n" +
                    "    }\n" +
                    "}\n") { }
        }
    }

    @SuppressLint("JavascriptInterface")
    private fun showDialog(indexUrl: String) {
        //判断是否同意了隐私政策协议 默认为0
        if (AppPreferences.getInstance(act).getInt("private_policy_key", 0) == 1) {
            return
        }
        // "/index.html" is 11 characters, so cutIndex + 11 keeps the URL up to it and drops
        // anything after it. For example, "a/index.html?x=1" becomes "a/index.html", and the page
        // loaded is "a/index.html#/term".
        val cutIndex = indexUrl.indexOf("/index.html", ignoreCase = false)
        val cutIndexUrl = indexUrl.substring(0, cutIndex + 11)
        val privacyPageUrl = "$cutIndexUrl#/term"
        val inflater = act.layoutInflater
        val privacyLayout = inflater.inflate(R.layout.dialog_privacy_policy, null, false)
        val webView: WebView = privacyLayout.findViewById(R.id.webviewPrivacy)!!
        btnAccept = privacyLayout.findViewById(R.id.buttonAccept)
        btnAccept?.text = LocaleUtil.getSavedLocaleContext(act).resources.getText(R.string.privacy_btn_text)
        // The button stays disabled until the injected script reports a scroll to the bottom.
        btnAccept?.isEnabled = false
        val webViewSetting = webView.settings
        webViewSetting.javaScriptEnabled = true
        webViewSetting.domStorageEnabled = true
        webViewSetting.databaseEnabled = true
        webViewSetting.minimumFontSize = 1
        webViewSetting.minimumLogicalFontSize = 1
        webViewSetting.allowFileAccess = true
        webViewSetting.allowContentAccess = true
        webViewSetting.cacheMode = WebSettings.LOAD_NO_CACHE
        webViewSetting.setSupportZoom(false)
        webViewSetting.builtInZoomControls = false
        webView.webViewClient = webViewClient
        // The bridge name must match the "webview_privacy" object the injected script calls. Only
        // methods marked @JavascriptInterface are reachable from the page.
        webView.addJavascriptInterface(this, "webview_privacy")
        webView.loadUrl(privacyPageUrl)

        val builder = AlertDialog.Builder(act)
        builder.setView(privacyLayout)
        // With cancel disabled, back or an outside tap cannot close the dialog, so the accept
        // button is the only way out.
        builder.setCancelable(false)
        alert = builder.create()
        alert?.show()

        // The window size is set after show(), once the dialog window exists: 90% of the display
        // width and 85% of its height.
        val params: WindowManager.LayoutParams? = alert?.window?.attributes
        params?.width = (act.resources.displayMetrics.widthPixels * 0.9).toInt() //设置dialog的宽度为当前手机宽度的90%
        params?.height = (act.resources.displayMetrics.heightPixels * 0.85).toInt() //设置dialog的高度为当前手机高度的85%
        alert?.window?.attributes = params

        // Tapping accept persists the flag before dismissing, so the early return in showDialog
        // skips every later call.
        btnAccept?.setOnClickListener {
            //点击同意，保存同意状态
            AppPreferences.getInstance(act)
                .putInt("private_policy_key", 1)
            alert?.dismiss()
        }
    }

    fun show(indexUrl: String) {
        showDialog(indexUrl)
    }

    fun isShowing(): Boolean {
        return alert != null && alert!!.isShowing
    }

    /**
     * WebView calls bridge methods on a background thread, so the button is enabled via
     * runOnUiThread.
     */
    @JavascriptInterface
    fun scroll_bottom() {
        act.runOnUiThread {
            btnAccept?.isEnabled = true
        }
    }
}
