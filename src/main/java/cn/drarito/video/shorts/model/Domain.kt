/*
 * Groups nine service host strings by area; only my_www may be null.
 */
package cn.drarito.video.shorts.model

data class Domain(
    val bi: String,
    val interactive: String,
    val log: String,
    val video: String,
    val user: String,
    val preference: String,
    val share: String,
    val my_www: String?,
    val order: String
)
