/*
 * Ends series loading on the given model and prints the error.
 */
package cn.drarito.mobile.tv.viewmodel

fun ShortsViewModel.seriesListError(model: ShortsViewModel, e: Throwable) {
    model._seriesFetchLoading.postValue(false)
    e.printStackTrace()
}
