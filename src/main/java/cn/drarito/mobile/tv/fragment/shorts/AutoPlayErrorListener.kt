/*
 * Logs a player error and stops the reporting player, if one was passed.
 */
package cn.drarito.mobile.tv.fragment.shorts

import cn.drarito.framework.base.util.Logger
import cn.drarito.mobile.tv.shorts.factory.IShortsPlayer
import cn.drarito.mobile.tv.shorts.factory.OnErrorListener

class AutoPlayErrorListener : OnErrorListener{
    override fun onError(player: IShortsPlayer?, what: Int, extra: Int) {
        Logger.d("ShortsMainFragment", "ShortsPlayer onError")
        // A null player is skipped, so only the log line remains.
        player?.stop()
    }
}
