/*
 * Picks which player controller fragment to create for a piece of content, based only on its
 * content type. Callers must handle a null result, which means nothing can be played.
 */
package cn.drarito.mobile.tv.web.helper

import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo
import cn.drarito.mobile.tv.fragment.player.AbsPControllerFragment
import cn.drarito.mobile.tv.fragment.player.PCLinkVodFragment
import cn.drarito.mobile.tv.fragment.player.PCLiveFragment
import cn.drarito.mobile.tv.fragment.player.PCScheduleFragment
import cn.drarito.mobile.tv.fragment.player.PCVodFragment
import content.ContentType

/**
 * @说明 fragment工厂
 */
object FragmentFactory {

    /**
     * 构建对应的Fragment
     * @param playInfo VideoBaseInfo
     * @return AbsPControllerFragment?
     */
    fun build(playInfo: VideoBaseInfo?): AbsPControllerFragment? {
        // A null playInfo or a null type returns null before the type switch is reached.
        playInfo?.type ?: return null
        return when (playInfo.type) {
            ContentType.LIVE,
            ContentType.VIRTUAL_LIVE-> PCLiveFragment()
            ContentType.SCHEDULE-> PCScheduleFragment()
            // Both series parents and their episodes share the link-VOD controller; any type not
            // listed here (COD, for example) falls through to the plain VOD fragment.
            ContentType.LINK_VOD_CHILD,
            ContentType.LINK_VOD -> PCLinkVodFragment()
            else -> PCVodFragment()
        }
    }
}
