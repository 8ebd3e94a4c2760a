/*
 * Image view that counts taps and opens the dialog from DialogHelper.createBackDoorDialog on the
 * tenth one, logging attach and detach through Logger.debugOnly.
 */
package cn.drarito.mobile.tv.widget

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatImageView
import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.utils.DialogHelper

class BackDoorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AppCompatImageView(context, attrs, defStyleAttr) {

    // 点击次数
    private var count = 0

    override fun onAttachedToWindow() {
        Logger.debugOnly("BackDoorView", "BackDoorView onAttachedToWindow")
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        Logger.debugOnly("BackDoorView", "BackDoorView onDetachedFromWindow")
        super.onDetachedFromWindow()
    }

    /**
     * Only ACTION_DOWN counts, once per tap; the dialog opens when the count reaches exactly 10,
     * and later taps push it past 10, so it does not open again until reInit resets it to 0. The
     * context must be an Activity for the cast to succeed, and returning false means the view
     * never consumes a gesture.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null && event.action == MotionEvent.ACTION_DOWN) {
            count++
            if (count == 10) {
                val backDoorDialog = DialogHelper.createBackDoorDialog(context as Activity)
                backDoorDialog?.show()
            }
        }
        return false
    }

    fun reInit() {
        count = 0
    }
}
