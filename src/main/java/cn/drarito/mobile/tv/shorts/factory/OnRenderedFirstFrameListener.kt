/*
 * Callback receiving the possibly null Surface of a first frame.
 */
package cn.drarito.mobile.tv.shorts.factory

import android.view.Surface

interface OnRenderedFirstFrameListener {
    fun onRenderedFirstFrame(surface: Surface?)
}
