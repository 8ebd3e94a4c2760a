/*
 * Refreshes the fragment's feed one second after start and then ends the pull-to-refresh
 * indicator.
 */
package cn.drarito.mobile.tv.fragment.shorts

import android.os.CountDownTimer
import cn.drarito.framework.vedio.api.v3.ItvContext

class RefreshCountDownTimer(fragment: ShortsMainFragment) : CountDownTimer(1000,1000) {
    private val fragment = fragment
    override fun onTick(millisUntilFinished: Long) {
    }

    /**
     * onTick is empty, so this single callback does all the work once the second elapses.
     */
    override fun onFinish() {
        fragment.shortsViewModel.fetchFeeds(
            fragment.code(),
            fragment.tid,
            1,
            ItvContext.getToken()
        )
        fragment.mBinding.refreshLayout.isRefreshing = false
    }
}
