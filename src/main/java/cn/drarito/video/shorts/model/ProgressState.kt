/*
 * Sealed, so a when over it must cover progress, success and error.
 */
package cn.drarito.video.shorts.model

sealed class ProgressState {
    data class Progress(val progress: Int) : ProgressState()
    data class Success(val code: Int) : ProgressState()
    data class Error(val throwable: Throwable) : ProgressState()
}
