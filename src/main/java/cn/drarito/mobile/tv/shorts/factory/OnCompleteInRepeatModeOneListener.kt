/*
 * Callback fired when a single-item repeat loop wraps to its start.
 */
package cn.drarito.mobile.tv.shorts.factory

interface OnCompleteInRepeatModeOneListener {
    fun onCompleteInRepeatModeOne()
}
