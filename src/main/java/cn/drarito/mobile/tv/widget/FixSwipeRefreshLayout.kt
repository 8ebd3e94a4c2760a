/*
 * Swipe-refresh layout that stops intercepting a gesture once it turns clearly horizontal, so
 * horizontally scrolling children keep it; otherwise the base class decides. The start point and
 * the horizontal flag persist across onInterceptTouchEvent calls within one gesture.
 */
package cn.drarito.mobile.tv.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class FixSwipeRefreshLayout @JvmOverloads constructor(context: Context,attrs:AttributeSet? = null) : SwipeRefreshLayout(context,attrs) {

    private var mPreX = 0f
    private var mPreY = 0f
    private var mIsXMove = false
    /**
     * FIX_SLOP is added in raw pixels on top of this density-scaled slop.
     */
    private var defaultTouchSlop = ViewConfiguration.get(context).scaledTouchSlop

    companion object {
        const val FIX_SLOP = 150
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                mIsXMove = false
                mPreX = ev.x
                mPreY = ev.y
            }
            MotionEvent.ACTION_MOVE -> {
                // Once a gesture is judged horizontal it stays so until the next down or another
                // reset.
                if (mIsXMove) {
                    return false
                }
                val x = ev!!.x
                val y = ev.y
                // Distances are measured from the down position, not the last move. Example: with
                // a slop of 24 px the threshold is 174 px, so dx=200, dy=50 marks the gesture
                // horizontal, while dx=150 still leaves the choice to super.
                val absX = Math.abs(x - mPreX)
                val absY = Math.abs(y - mPreY)
                if (absX > defaultTouchSlop + FIX_SLOP && absX > absY) {
                    mIsXMove = true
                    return false
                }
            }
            else -> {
                // Up, cancel and pointer actions clear the flag before the base class handles
                // them.
                mIsXMove = false
            }
        }

        return super.onInterceptTouchEvent(ev)
    }
}
