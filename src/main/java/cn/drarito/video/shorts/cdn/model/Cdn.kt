/*
 * Pairs a CDN name with an integer weight.
 */
package cn.drarito.video.shorts.cdn.model

data class Cdn(
    val name: String,
    val weight: Int
)
