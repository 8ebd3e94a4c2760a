/*
 * Sets isFetching back to false; no other state changes.
 */
package cn.drarito.mobile.tv.viewmodel

internal fun ShortsViewModel.onFetchCompleted() {
    isFetching = false
}
