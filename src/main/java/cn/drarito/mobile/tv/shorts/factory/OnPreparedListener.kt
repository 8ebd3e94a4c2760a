/*
 * Signals, with the player, that preparation has reached ready.
 */
package cn.drarito.mobile.tv.shorts.factory

interface OnPreparedListener {
    fun onPrepared(player: IShortsPlayer?)
}
