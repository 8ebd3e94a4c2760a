/*
 * Immutable value holding a player's screen rectangle, content ids, play URL, time window and
 * session options.
 */
package cn.drarito.mobile.tv.web

/**
 * Only showreplay has a default (true); every other property must be passed.
 */
data class WOpenPlayerInfo(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val fullscreen: Boolean,
    val cid: String,
    val title: String,
    val playurl: String,
    val controltype: Int,
    val bookmark: Int,
    val sid: String,
    val starttime: Int,
    val endtime: Int,
    val sessionid: String,
    val banlist: Boolean,
    val showreplay: Boolean = true
)
