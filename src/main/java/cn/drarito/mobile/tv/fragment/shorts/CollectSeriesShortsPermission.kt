package cn.drarito.mobile.tv.fragment.shorts

import android.view.ViewGroup
import cn.drarito.framework.base.util.Logger
import cn.drarito.video.shorts.ShortsApi
import kotlinx.coroutines.flow.Flow
import retrofit2.Response

internal suspend fun ShortsMainFragment.collectSeriesShortsPermission(
    flow: Flow<Response<String?>?>,
    authorId: Long,
    authorName: String,
    position: Int,
    rootView: ViewGroup?
) {
    flow.collect { result: Response<String?>? ->
        val copyright: String? = result?.body()
        copyRightMap[authorId] = copyright
        if (copyright != null && copyright.isNotEmpty()) {
            val copyrightPopupTimesSettings = ShortsApi.loginResult?.settings
                ?.firstOrNull { it.Key == "copyrightPopupTimes" }
            // A missing setting or value gives a limit of 0, so only a dismiss count of 0 passes
            // the next check.
            val copyrightPopupTimes = copyrightPopupTimesSettings?.Value?.toInt() ?: 0
            val userDismissCount = shortsViewModel.getCopyrightDismissCount(authorId)
            // With a limit of 2 and 1 dismissal, the dialog shows and the flag is (1 + 1) >= 2, so
            // true; with 3 dismissals it falls to the else branch.
            if (userDismissCount <=  copyrightPopupTimes) {
                Logger.d("ShortsMainFragment", "author_id=$authorId,[authorName=$authorName] userDismissCount=$userDismissCount,<= copyrightPopupTimes=$copyrightPopupTimes showCopyrightDialog")
                showCopyrightDialog(
                    copyright,
                    authorId,
                    position,
                    rootView,
                    (userDismissCount + 1) >= copyrightPopupTimes
                )
            } else {
                // Past the limit, position 0 still shows the dialog but with the flag false, while
                // other positions pass true.
                if (position == 0) {
                    Logger.d("ShortsMainFragment", "author_id=$authorId,[authorName=$authorName] userDismissCount=$userDismissCount,> copyrightPopupTimes=$copyrightPopupTimes,but not filter, is homepage recommendation to play shorts,show copyright again. ")
                    showCopyrightDialog(copyright, authorId, position, rootView, false)
                } else {
                    Logger.d("ShortsMainFragment", "author_id=$authorId,[authorName=$authorName] userDismissCount=$userDismissCount,> copyrightPopupTimes=$copyrightPopupTimes,author is same to homepage recommendation's author,show copyright again. ")
                    showCopyrightDialog(copyright, authorId, position, rootView, true)
                }
            }
        } else {
            Logger.d("ShortsMainFragment", "author_id=$authorId,[authorName=$authorName] request ok copyright = null,direct play")
            autoPlayVideo(position, rootView)
        }
    }
}
