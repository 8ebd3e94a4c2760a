/*
 * Callback through which the episode popup hands back the tapped Item.
 */
package cn.drarito.mobile.tv.shorts.episode

import cn.drarito.video.shorts.model.Item

interface OnEpisodesItemClickListener {
    fun onEpisodeItemClick(item: Item)
}
