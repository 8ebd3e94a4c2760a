/*
 * Reports video width, height, unapplied rotation degrees and pixel aspect ratio.
 */
package cn.drarito.mobile.tv.shorts.factory

interface OnVideoSizeChangedListener {
    fun onVideoSizeChanged(
        width: Int, height: Int,
        unappliedRotationDegrees: Int,
        pixelWidthHeightRatio: Float
    )
}
