/*
 * Callback that hands one piece of subtitle text, possibly null.
 */
package cn.drarito.mobile.tv.shorts.subtitle

interface SubtitleCallBack {
    fun handleSubtitle(subtitle: CharSequence?): Unit
}
