/*
 * Adapts Kotlin's Continuation for subclasses by routing resumeWith to resume on success and to
 * resumeWithException on failure.
 */
package cn.drarito.video.shorts.jcallk

abstract class Continuation<T> : kotlin.coroutines.Continuation<T> {

    abstract fun resume(value: T)

    abstract fun resumeWithException(exception: Throwable)

    override fun resumeWith(result: Result<T>) {
        val ex = result.exceptionOrNull()
        if (ex == null) {
            resume(result.getOrThrow())
        } else {
            resumeWithException(ex)
        }
    }
}
