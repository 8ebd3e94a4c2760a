/*
 * Sizes a VideoView from the video dimensions passed to setVideoSize. Landscape video fills the
 * screen width with its height taken from the aspect ratio; anything else uses default
 * measurement.
 */
package cn.drarito.mobile.tv.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.VideoView

import cn.drarito.mobile.tv.utils.SizeUtil

open class ShortsVideoView : VideoView {
    private var mWidth = 0
    private var mHeight = 0
    private var videoWidth = 0
    private var videoHeight = 0

    constructor(context: Context?) : super(context) {
        initScreenSize(context)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initScreenSize(context)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    ) {
        initScreenSize(context)
    }

    /**
     * The screen size is read only from an Activity context. Otherwise mWidth and mHeight stay 0.
     */
    private fun initScreenSize(context: Context?) {
        if (context is Activity) {
            mWidth = SizeUtil.getScreenWidth(context)
            mHeight = SizeUtil.getScreenHeight(context)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Before setVideoSize, both sizes are 0 and the default branch runs. For example, a
        // 1080-pixel-wide screen with 1920x1080 video gives 1080 / 1.777… = 607.5, which becomes
        // 607.
        if (videoWidth > videoHeight) {
            val scaledHeight = (mWidth / (videoWidth.toFloat() / videoHeight.toFloat())).toInt()
            setMeasuredDimension(mWidth, scaledHeight)
        } else {
            setMeasuredDimension(
                getDefaultSize(0, widthMeasureSpec),
                getDefaultSize(0, heightMeasureSpec)
            )
        }
    }

    /**
     * requestLayout re-runs onMeasure with the new video size.
     */
    open fun setVideoSize(width: Int, height: Int) {
        this.videoWidth = width
        this.videoHeight = height
        requestLayout()
    }
}
