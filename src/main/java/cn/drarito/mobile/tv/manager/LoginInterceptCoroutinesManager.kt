/*
 * Gates an action behind login. checkLogin runs the next action at once when LoginManager.isLogin
 * is set; otherwise it runs the login action and suspends on a channel until loginFinished sends
 * the login state. The channel has no buffer, so a send lands only when a check is already waiting
 * at receive, and the received value is written back to LoginManager.isLogin. All work is launched
 * in one main-dispatcher scope, and onDestroy can cancel pending waits.
 */
package cn.drarito.mobile.tv.manager

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import cn.drarito.framework.base.util.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

class LoginInterceptCoroutinesManager private constructor() : DefaultLifecycleObserver,
    CoroutineScope by MainScope() {
    private val channel: Channel<Boolean> = Channel()

    companion object {
        // Created lazily on the first get() call and then kept in this static field.
        private var sMInstance: LoginInterceptCoroutinesManager? = null
        private val instance: LoginInterceptCoroutinesManager?
            get() {
                if (sMInstance == null) {
                    sMInstance = LoginInterceptCoroutinesManager()
                }
                return sMInstance
            }

        fun get(): LoginInterceptCoroutinesManager {
            return instance!!
        }
    }

    fun checkLogin(loginAction: () -> Unit, nextAction: () -> Unit) {
        launch {
            if (LoginManager.isLogin) {
                nextAction.invoke()
            } else {
                loginAction.invoke()
                val result = channel.receive()
                LoginManager.isLogin = result
                Logger.debugOnly("收到消息：$result")
                // A false result leaves nextAction unrun.
                if (result) {
                    nextAction.invoke()
                }
            }
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        Logger.debugOnly("LoginInterceptCoroutinesManager onDestroy")
        // Cancels pending checks and sends; this singleton's scope still runs new launches
        // afterwards.
        coroutineContext.cancelChildren()
    }

    fun loginFinished() {
        launch {
            async {
                Logger.debugOnly("发送消息：${LoginManager.isLogin}")
                channel.trySend(LoginManager.isLogin)
            }
        }
    }
}
