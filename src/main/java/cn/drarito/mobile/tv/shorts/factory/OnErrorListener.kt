/*
 * Receives playback errors as two integer codes: what and extra.
 */
package cn.drarito.mobile.tv.shorts.factory

interface OnErrorListener {
    fun onError(player: IShortsPlayer?, what: Int, extra: Int)
}
