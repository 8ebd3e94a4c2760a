/*
 * Runs once the player renders its first frame and switches the page from its loading state to
 * live playback. It hides the cover image and the loading line, and asks the hosting activity to
 * restore its navigation view's Z order when that activity is a ShortsNavActivity. It then binds
 * the seek bar and the position text to the fragment and makes the root view toggle play and
 * pause.
 */
package cn.drarito.mobile.tv.fragment.shorts

import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.activity.shorts.ShortsNavActivity
import cn.drarito.mobile.tv.shorts.factory.IShortsPlayer
import cn.drarito.mobile.tv.shorts.factory.OnRenderedFirstFrameListener
import cn.drarito.mobile.tv.widget.ShortsLoadingLine

class FirstFrameListener(
    private val ivCover: ImageView?,
    private val fragment: ShortsMainFragment,
    private val shortsSeekBar: SeekBar?,
    private val rootView: ViewGroup?,
    private val loadingLine: ShortsLoadingLine?,
    private val player: IShortsPlayer
) : OnRenderedFirstFrameListener {
    override fun onRenderedFirstFrame(surface: Surface?) {
        // The cover stays visible until a real frame exists, so the screen is never blank in
        // between.
        ivCover?.visibility = View.GONE

        val activity = fragment.activity
        val shortsNavActivity =
            if (activity is ShortsNavActivity) activity else null
        // Any other activity type, or a detached fragment, skips this step.
        shortsNavActivity?.revertShortsNavigationViewZ()

        fragment.attachPositionToSeekBar(
            shortsSeekBar,
            rootView?.findViewById<TextView>(R.id.it_video_position)
        )

        loadingLine?.visibility = View.GONE
        shortsSeekBar?.visibility = View.VISIBLE
        // Raising Z keeps the seek bar drawn above sibling views in the root layout.
        shortsSeekBar?.translationZ = 8f

        // The click listener is set only here, so taps before the first frame do not start or
        // pause the player.
        rootView?.setOnClickListener {
            if (player.isPlaying()) {
                player.pause()
            } else {
                player.start()
            }
        }
    }
}
