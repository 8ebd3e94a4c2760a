/*
 * Pairs a string code with an integer now value, compared by value.
 */
package cn.drarito.video.shorts.model

data class Extra(
    val _code: String,
    val now: Int
)
