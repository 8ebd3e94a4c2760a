/*
 * Callback receiving the player once playback reaches the ended state.
 */
package cn.drarito.mobile.tv.shorts.factory

interface OnCompleteListener {
    fun onCompletion(player: IShortsPlayer?)
}
