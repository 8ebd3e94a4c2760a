/*
 * Logs page console output and answers JavaScript dialogs without showing any UI. Alerts are
 * confirmed at once and confirms are cancelled, so page scripts never wait on the user.
 */
package cn.drarito.mobile.tv.base

import android.webkit.ConsoleMessage
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

import cn.drarito.framework.base.util.Logger

open class BaseWebChromeClient : WebChromeClient() {

    private val TAG = "BaseWebChromeClient"

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?) : Boolean {
        Logger.d(TAG, "onConsoleMessage() -> ${consoleMessage?.message()}")
        return super.onConsoleMessage(consoleMessage)
    }

    override fun onJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        Logger.d(TAG, "onJsAlert -> $message")
        result?.confirm()
        return true
    }

    override fun onJsConfirm(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        Logger.d(TAG, "onJsConfirm -> $message")
        // Cancelling makes the page's confirm() return false, so every confirmation is treated as
        // declined.
        result?.cancel()
        return true
    }
}
