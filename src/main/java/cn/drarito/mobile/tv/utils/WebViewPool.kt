/*
 * Hands out BaseWebView instances through a lazily created, double-checked singleton. getWebView
 * builds a new view on each call under a private lock, wrapping the context in a
 * MutableContextWrapper and attaching new chrome and view clients. recycle releases and destroys a
 * view instead of storing it. maxSize only provides init's default count.
 */
package cn.drarito.mobile.tv.utils

import android.content.Context
import android.content.MutableContextWrapper
import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.base.BaseWebChromeClient
import cn.drarito.mobile.tv.base.BaseWebView
import cn.drarito.mobile.tv.base.BaseWebViewClient

/**
 * WebView对象池
 */
class WebViewPool private constructor() {

    companion object {
        private const val TAG = "WebViewPool"
        val instance: WebViewPool
            get() = _instance ?: synchronized(this) {
                _instance ?: WebViewPool().also { _instance = it }
            }

        /**
         * Volatile makes the instance written inside synchronized visible to the unsynchronized
         * first read in the getter.
         */
        @Volatile
        private var _instance: WebViewPool? = null
    }

    /**
     * This empty array serves only as the monitor for the synchronized blocks.
     */
    private val lock = ByteArray(0)
    private var maxSize = 1

    fun getWebView(context: Context): BaseWebView {
        synchronized(lock){
            return BaseWebView(MutableContextWrapper(context)).also {
                Logger.d(TAG, "getWebView from create $it")
                (it.context as MutableContextWrapper).baseContext = context
                it.webChromeClient = BaseWebChromeClient()
                it.webViewClient = BaseWebViewClient()
            }
        }
    }

    fun init(context: Context, initSize: Int = maxSize) {
        // 创建的实例不会被保留
        for (i in 0 until initSize) {
            BaseWebView(MutableContextWrapper(context)).also {
                it.webChromeClient = BaseWebChromeClient()
                it.webViewClient = BaseWebViewClient()
            }
        }
    }

    /**
     * The view must not be used after this call, because destroy is final.
     */
    fun recycle(webView: BaseWebView) {
        Logger.d(TAG, "$webView recycle")
        webView.release()
        webView.destroy()
    }


    fun setMaxPoolSize(size: Int) {
        synchronized(lock){
            this.maxSize = size
        }
    }
}
