/*
 * Shows or hides a window's status and navigation bars. changeSystemUiVisibility sets the legacy
 * decor-view flags. restoreFullScreenMode reapplies full screen only when asked: on API 30 and
 * above it uses the WindowInsetsController, and below that it falls back to those flags.
 */
package cn.drarito.mobile.tv.utils

import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

/**
* 更改系统栏位的显示与隐藏，这里是隐藏状态栏和导航栏
* @param fullScreenFlag 当前是否是全屏
*/
 fun changeSystemUiVisibility(window: Window,fullScreenFlag: Boolean) {
    if (fullScreenFlag) {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            // With IMMERSIVE_STICKY, a swipe shows the bars only briefly, and they hide again
            // without the flags being reset.
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    } else {
        // Setting VISIBLE clears every flag at once, so the layout flags are dropped together with
        // the hide flags.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }
}

/**
 * 重置全屏模式
 * @param fullScreenFlag 当前是否是全屏
 */
fun restoreFullScreenMode(window: Window,fullScreenFlag: Boolean) {
    // When fullScreenFlag is false, nothing is changed.
    if (fullScreenFlag) { // 必须要保持之前的全屏模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) window.insetsController?.apply {
            // 重新隐藏所有系统栏
            hide(WindowInsets.Type.systemBars())
            systemBarsBehavior =
                WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else {
            // Passing true selects the full-screen flag set.
            changeSystemUiVisibility(window,true)
        }
    }
}
