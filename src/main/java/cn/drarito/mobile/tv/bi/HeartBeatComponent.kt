/*
 * Sends an online-status heartbeat on a timer. start() records the session start in seconds and a
 * random session id, but only when they are unset. It then replaces any running Timer with a new
 * one whose ReportTask fires at once and then at each configured interval. Each tick posts to the
 * main thread, fills PlayerManager's status bean with the elapsed seconds and the id, and sends it
 * with an empty callback. stop() cancels the timer and clears the start time and the id, so the
 * next start() begins a new session.
 */
package cn.drarito.mobile.tv.bi

import android.os.Handler
import android.os.Looper
import cn.drarito.framework.base.util.Logger
import cn.drarito.framework.vedio.api.v3.ItvContext
import cn.drarito.framework.vedio.api.v3.bean.OnlineStatusBean
import cn.drarito.framework.vedio.api.v3.request.IRequest
import cn.drarito.framework.vedio.api.v3.request.epg.OnlineStatusRetrofitRequest
import player.PlayerManager
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

object HeartBeatComponent {

    private val mainHandler = Handler(Looper.getMainLooper())

    private var heartBeatTimer: Timer? = null

    /**
     * 在线开始时间（秒）;start方法检查为0时更新；stop方法主动清除。
     */
    private var startTime: Long = 0

    private var pid:String? = null

    private var reportTask: TimerTask? = null

    fun start() {
        if (startTime == 0L) {
            startTime = System.currentTimeMillis() / 1000
        }

        if (pid == null) {
            pid = UUID.randomUUID().toString()
        }
        // The interval is read from config in seconds with a default of 300, so 300 becomes 300000
        // ms for the Timer.
        val heartBeatPeriod = ItvContext.getParamInt(
            "cn.drarito.api.config.parm.ONLINE_HEARTINTERVAL",
            300
        ) * 1000L

        // The old task and timer are cancelled first, so repeated start() calls leave one
        // schedule, while startTime and pid carry over and the duration keeps counting.
        reportTask?.cancel()
        heartBeatTimer?.cancel()
        heartBeatTimer = Timer("HeartBeatComponentTimer")
        val task = ReportTask()
        reportTask = task
        heartBeatTimer?.schedule(task, 0, heartBeatPeriod)
        Logger.d(this::class.java.simpleName, "heartBeatTimer schedule per $heartBeatPeriod ms")
    }

    fun stop() {
        reportTask?.cancel()
        heartBeatTimer?.cancel()
        heartBeatTimer = null
        reportTask = null
        startTime = 0
        pid = null
    }

    class ReportTask : TimerTask() {
        override fun run() {
            mainHandler.post {
                val onlineStatusBean: OnlineStatusBean = PlayerManager.getInstance().onlineStatus
                onlineStatusBean.onlineDuration =
                    System.currentTimeMillis() / 1000 - startTime
                onlineStatusBean.pid = pid
                Logger.d(
                    HeartBeatComponent::class.java.simpleName,
                    "request OnlineStatus onlineStatusBean=$onlineStatusBean"
                )
                OnlineStatusRetrofitRequest(onlineStatusBean)
                    .request(IRequest.RequestCallback.EMPTY)
            }
        }
    }
}
