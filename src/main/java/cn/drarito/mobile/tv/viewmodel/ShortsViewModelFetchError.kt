/*
 * Prints the throwable's stack trace and changes no view-model state.
 */
package cn.drarito.mobile.tv.viewmodel

internal fun onFetchError(e: Throwable) {
    e.printStackTrace()
}
