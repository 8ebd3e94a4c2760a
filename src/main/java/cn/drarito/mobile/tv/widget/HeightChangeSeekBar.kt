/*
 * Seek bar whose minimum and maximum height can be set on all API levels. From Android Q the
 * platform setters are used; earlier, the values are written by reflection into ProgressBar's
 * fields, four superclasses up. It also keeps the parent from intercepting a drag that starts on
 * the bar.
 */
package cn.drarito.mobile.tv.widget

import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * Desc 可设置最大/最小高度的自定义Seekbar
 **/
class HeightChangeSeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : AppCompatSeekBar(context, attrs, defStyle) {

    /**
     * 通过反射设置父类的父类的父类的父类中的字段
     * @param filed 字段名
     * @param value 字段值
     */
    private fun reflexSetValue(filed: String, value: Int) {
        try {
            // The chain goes AppCompatSeekBar, SeekBar, AbsSeekBar, ProgressBar, so the field is
            // looked up on ProgressBar. Any lookup or access failure is caught and printed, which
            // leaves the height unchanged.
            val field = HeightChangeSeekBar::class.java.superclass.superclass.superclass.superclass
                .getDeclaredField(filed)
            field.isAccessible = true
            field.set(this, value)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                // Asking the parent not to intercept on down keeps a scrolling container from
                // taking over the drag; performClick runs on each press, and super still handles
                // every event.
                parent.requestDisallowInterceptTouchEvent(true)
                performClick()
            }
            else -> {
            }
        }
        return super.onTouchEvent(event)
    }

    override fun setMaxHeight(maxHeight: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            super.setMaxHeight(maxHeight)
        } else {
            // requestLayout is needed because a field write does not trigger a new measure by
            // itself.
            reflexSetValue("mMaxHeight", maxHeight)
            requestLayout()
        }
    }

    override fun setMinHeight(minHeight: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            super.setMinHeight(minHeight)
        } else {
            reflexSetValue("mMinHeight", minHeight)
            requestLayout()
        }
    }
}
