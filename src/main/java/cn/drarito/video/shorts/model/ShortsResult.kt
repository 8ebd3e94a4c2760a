/*
 * Pairs an integer code with a non-null description string.
 */
package cn.drarito.video.shorts.model

data class ShortsResult(
    val code: Int,
    val desc: String
)
