/*
 * Callbacks for screen unlock, screen on and screen off events.
 */
package cn.drarito.mobile.tv.callback

interface ScreenStatusListener {
    /**
     * 用户解锁屏幕
     */
    fun onUserPresent()

    /**
     * 开屏
     */
    fun onScreenOn()

    /**
     * 锁屏
     */
    fun onScreenOff()
}
