/*
 * WebView subclass that applies shared defaults when constructed, follows a host lifecycle and
 * hands itself back to WebViewPool when destroyed. A caller attaches it with setLifecycleOwner.
 * Resume and stop then map to onResume and onPause. Destroy detaches the observer before onDestroy
 * recycles the view. release stops loading, resets both clients, clears history and removes the
 * view from its parent.
 */
package cn.drarito.mobile.tv.base

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.utils.WebUtil
import cn.drarito.mobile.tv.utils.WebViewPool

class BaseWebView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null) : WebView(context, attrs), LifecycleEventObserver {

    private val TAG = "BaseWebView"

    /**
     * Reports no back step when the previous history entry is about:blank, so a blank placeholder
     * page is never navigated back to. For example, history [about:blank, page] at index 1 checks
     * index 0 and returns false.
     */
    override fun canGoBack(): Boolean {
        val copyBackForwardList = copyBackForwardList()
        var index = copyBackForwardList.currentIndex
        index--
        if (index >= 0) {
            val item = copyBackForwardList.getItemAtIndex(index)
            if ("about:blank" == item?.url){
                return false
            }
        }
        return super.canGoBack()
    }

    fun onDestroy() {
        settings.javaScriptEnabled = false
        // 回收到 WebViewPool
        WebViewPool.instance.recycle(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when(event){
            Lifecycle.Event.ON_RESUME -> {
                Logger.d(TAG, "onStateChanged -> ON_RESUME")
                onResume()
            }
            Lifecycle.Event.ON_STOP -> {
                Logger.d(TAG, "onStateChanged -> ON_STOP")
                onPause()
            }
            Lifecycle.Event.ON_DESTROY -> {
                Logger.d(TAG, "onStateChanged -> ON_DESTROY")
                // Removing the observer first stops later events from reaching a view that is
                // being pooled.
                source.lifecycle.removeObserver(this)
                onDestroy()
            }
            else -> {
                Logger.d(TAG, "onStateChanged -> else")
            }
        }
    }

    /**
     * 从 ViewTree 中移除
     */
    fun release(){
        (parent as ViewGroup?)?.removeView(this)
        this.stopLoading()
        this.setCustomWebViewClient(null)
        this.setCustomWebChromeClient(null)
        this.clearHistory()
    }

    init {
        // Remote debugging of web contents is turned on only when the app is built debuggable.
        WebView.setWebContentsDebuggingEnabled(0 != (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE))
        // 不显示滚动条
        this.isVerticalScrollBarEnabled = false
        this.isHorizontalScrollBarEnabled = false
        // Returning true consumes every long click, so WebView's own long-press handling never
        // runs.
        this.setOnLongClickListener(OnLongClickListener { true })

        WebUtil.defaultSettings(context, this)

    }

    fun setCustomWebViewClient(client: BaseWebViewClient?){
        if (null == client){
            // A null client is replaced by a plain WebViewClient rather than being passed through.
            super.setWebViewClient(WebViewClient())
        }else{
            super.setWebViewClient(client)
        }
    }

    fun setCustomWebChromeClient(client: BaseWebChromeClient?){
        super.setWebChromeClient(client)
    }

    fun setLifecycleOwner(owner: LifecycleOwner){
        owner.lifecycle.addObserver(this)
    }

    /**
     * Prefers the originally requested URL, which may differ from the current one after redirects,
     * and falls back to the current URL when none is recorded.
     */
    override fun getUrl(): String? {
        val originalUrl = super.getOriginalUrl()
        return originalUrl ?: super.getUrl()
    }
}
