/*
 * Handles a single-list fetch failure by printing its stack trace.
 */
package cn.drarito.mobile.tv.viewmodel

fun ShortsViewModel.singleListError(e: Throwable) {
    e.printStackTrace()
}
