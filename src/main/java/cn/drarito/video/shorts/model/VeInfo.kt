/*
 * Data holder whose fields are all read-only except coords, which can be set later and starts
 * null.
 */
package cn.drarito.video.shorts.model

data class VeInfo(
    val b: Long,
    val d: Long,
    val de: String,
    val nt: Int,
    val nw: Int,
    val sa: String,
    val ts: Long,
    val uid: Long,
    val w: Long,
    val wid: Long,
    val nn: String,
    val ns: Int,
    var coords: String? = null
)
