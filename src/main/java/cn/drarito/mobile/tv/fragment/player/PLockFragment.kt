/*
 * Shows a lock overlay whose unlock icon hides itself after 3 seconds without a touch or key. Each
 * tap on the root layout or a key press shows the icon and restarts that timer. Tapping the icon
 * asks the host activity to unlock. All timing goes through message 0 on lockHandler.
 */
package cn.drarito.mobile.tv.fragment.player

import android.view.View
import android.widget.ImageView

import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.activity.WebEntryActivity
import cn.drarito.mobile.tv.base.BaseDataBindingFragment
import cn.drarito.mobile.tv.databinding.FragPlayerLockBinding
import cn.drarito.mobile.tv.viewmodel.base.BaseModel

import handler.MessageHandler

class PLockFragment : BaseDataBindingFragment<FragPlayerLockBinding, BaseModel>(),
    View.OnClickListener {

    private var showLockIV: ImageView? = null

    /**
     * Any message that reaches this callback hides the icon. Only message 0 is ever sent, so its
     * delayed send works as the auto-hide timer.
     */
    private val lockHandler: MessageHandler = MessageHandler {
        showLockIV?.visibility = View.GONE
        false
    }

    private fun showUnLock() {
        showLockIV?.visibility = View.VISIBLE
        // Removing the pending message restarts the timer. Taps at 0 s and 2 s hide the icon at 5
        // s, not at 3 s.
        lockHandler.removeMessages(0)
        lockHandler.sendEmptyMessageDelayed(0, 3000)
    }

    /**
     * A key pressed while the screen is locked (the host consumes it) shows the unlock icon, as a
     * tap does.
     */
    fun onKeyWhileLocked() {
        showUnLock()
    }

    private fun unLock() {
        // With any other host activity, tapping the icon does nothing.
        if (activity is WebEntryActivity) {
            (activity as WebEntryActivity).onUnLock()
        }
    }

    override fun initData() {
        showLockIV = mBinding.showLockBtn
        mBinding.showLockBtn.setOnClickListener(this)
        mBinding.rootLayout.setOnClickListener(this)
        // Starts the first countdown, so the icon hides 3 s after setup even with no touch.
        lockHandler.sendEmptyMessageDelayed(0, 3000)
    }

    override fun initDataBinding(): FragPlayerLockBinding = FragPlayerLockBinding.inflate(layoutInflater)

    override fun onClick(v: View) {
        when (v.id) {
            R.id.showLockBtn -> {
                unLock()
            }

            R.id.frag_play_lock -> {
                showUnLock()
            }
        }
    }
}
