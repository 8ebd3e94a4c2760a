package cn.drarito.mobile.tv.shorts.episode

/**
 * @property index Int
 * @property selected Boolean
 * @constructor
 */
data class EpisodesGroup(
    val index: Int,
    var selected: Boolean,
    val episodesCount: Int
)
