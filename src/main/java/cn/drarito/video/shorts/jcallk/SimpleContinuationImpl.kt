/*
 * A Continuation for a ClientConfig result that ignores success and prints any failure's stack
 * trace. It runs in an empty coroutine context.
 */
package cn.drarito.video.shorts.jcallk

import cn.drarito.video.shorts.model.ClientConfig
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class SimpleContinuationImpl : Continuation<ClientConfig>() {
    override fun resume(value: ClientConfig) {
        // 成功时无需处理
    }

    override fun resumeWithException(exception: Throwable) {
        // 在这里处理操作失败后的逻辑
        exception.printStackTrace()
    }

    override val context: CoroutineContext
        get() = EmptyCoroutineContext
}
