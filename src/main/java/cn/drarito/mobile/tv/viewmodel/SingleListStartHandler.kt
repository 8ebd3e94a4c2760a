/*
 * Marks the given model as fetching, just as singleListFlow's onStart does.
 */
package cn.drarito.mobile.tv.viewmodel

fun ShortsViewModel.singleListStart(model: ShortsViewModel) {
    model.isFetching = true
}
