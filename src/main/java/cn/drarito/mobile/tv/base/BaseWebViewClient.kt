/*
 * Navigation client that logs page lifecycle events and funnels main-frame load errors into the
 * older error callback. It asks the user whether to continue past certificate errors. It keeps
 * http and https navigation inside the same WebView. Link requests reach the URL-based
 * shouldOverrideUrlLoading, which loads web schemes itself and only logs other schemes.
 */
package cn.drarito.mobile.tv.base

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi

import cn.drarito.framework.base.util.Logger

open class BaseWebViewClient : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        Logger.debugOnly("BaseWebViewClient", "onPageFinished url=$url")
        super.onPageFinished(view, url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        Logger.debugOnly("BaseWebViewClient", "onPageStarted url=$url")
        super.onPageStarted(view, url, favicon)
    }

    @RequiresApi(23)
    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        Logger.debugOnly("BaseWebViewClient", "webView onReceivedError M")
        // Only main-frame failures are forwarded; errors from subresources such as images are
        // logged and dropped.
        if (request.isForMainFrame){
            onReceivedError(view, error.errorCode, error.description.toString(), request.url.toString())
        }
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        Logger.debugOnly("BaseWebViewClient", "webView onReceivedError")
        super.onReceivedError(view, errorCode, description, failingUrl)
    }

    override fun onLoadResource(view: WebView?, url: String?) {
        super.onLoadResource(view, url)
    }

    @SuppressLint("WebViewClientOnReceivedSslError")
    override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // The decision is deferred: the handler stays pending until the user picks continue
        // (proceed) or go back (cancel).
        AlertDialog.Builder(view.context)
                .setTitle("提示")
                .setMessage("当前网站安全证书已过期或不可信\n是否继续浏览?")
                .setPositiveButton("继续浏览") { di, _ ->
                    di?.dismiss()
                    handler.proceed()
                }
                .setOnCancelListener {
                    handler.cancel()
                }
                .setNegativeButton("返回上一页") { di, _ ->
                    di?.dismiss()
                    handler.cancel()
                }.create().show()
    }

    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? {
        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return shouldOverrideUrlLoading(view, request.url.toString())
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        Logger.debugOnly("BaseWebViewClient", "shouldOverrideUrlLoading url=$url")
        // A URL with no scheme is not intercepted; returning false lets WebView load it normally.
        val scheme: String = Uri.parse(url).scheme ?: return false
        // 如果是http或https 在当前 WebView 中加载
        if ("http" == scheme || "https" == scheme) {
            view.loadUrl(url)
        } else {
            Logger.w(BaseWebChromeClient::class.java.simpleName,"非http/https,scheme=${scheme}")
        }
        // True is returned for every URL that has a scheme, so WebView never handles those loads
        // itself. Non-web schemes are therefore only logged and never opened.
        return true
    }
}
