/*
 * Shows a loading indicator that inflates a layout and pulses its loadingView with an endless
 * horizontal stretch and fade. The pulse starts on construction, restarts whenever visibility
 * becomes VISIBLE and is cleared for any other visibility.
 */
package cn.drarito.mobile.tv.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.FrameLayout

import cn.drarito.mobile.tv.R

class ShortsLoadingLine : FrameLayout {
    /**
     * The shorter constructors chain into the three-argument one, so inflation and animation setup
     * happen once.
     */
    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    private var loadingView: View? = null
    constructor(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        val view =  LayoutInflater.from(context).inflate(R.layout.layout_shorts_loading_line, null);
        loadingView = view.findViewById(R.id.loadingView)
        startAnimation()
        addView(view)
    }

    private fun startAnimation() {
        // The scale runs X from 0.3 to 1 with Y fixed, pivoting on the centre, while the alpha
        // fades from 1 to 0.2. Both repeat infinitely, and the set applies one 500 ms duration and
        // a shared interpolator.
        val scaleAnimation = ScaleAnimation(0.3F, 1F, 1F, 1F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F)
        val anim = AlphaAnimation(1F, 0.2F)
        scaleAnimation.repeatCount = Animation.INFINITE
        anim.repeatCount = Animation.INFINITE
        val animSet = AnimationSet(true)
        animSet.addAnimation(scaleAnimation)
        animSet.addAnimation(anim)
        animSet.duration = 500
        loadingView?.startAnimation(animSet)
    }

    /**
     * This also fires when an ancestor's visibility changes, with visibility holding that change.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        if(visibility == View.VISIBLE) {
            startAnimation()
        } else {
            loadingView?.clearAnimation()
        }
    }
}
