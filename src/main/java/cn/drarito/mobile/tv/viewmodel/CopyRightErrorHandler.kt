package cn.drarito.mobile.tv.viewmodel

/**
 * Failures are only printed; no view-model state changes here.
 */
fun ShortsViewModel.copyRightError(e: Throwable) {
    e.printStackTrace()
}
