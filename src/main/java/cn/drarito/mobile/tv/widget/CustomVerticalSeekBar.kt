/*
 * Vertical seek bar from the verticalseekbar library that ignores touch while it is not focusable.
 */
package cn.drarito.mobile.tv.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.h6ah4i.android.widget.verticalseekbar.VerticalSeekBar

/**
 * Desc 自定义垂直进度条，主要屏蔽touch事件，从消息拦截
 **/
class CustomVerticalSeekBar @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null,
                                                      defStyle: Int = 0
) : VerticalSeekBar(context, attrs, defStyle) {

    /**
     * Returning true without calling super consumes the touch, so the thumb cannot be dragged;
     * making the view focusable restores normal handling.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        //禁止seekbar
        return if (!isFocusable) {
            true
        } else super.onTouchEvent(event)
    }
}
