/*
 * Plays back a scheduled programme, with the seek bar counted in seconds from the programme's
 * start and labelled with its start and end times. Position callbacks refresh the pause/resume
 * icon and the bar. User drags go through ScheduleSeekBarChangeHandler, which turns them into one
 * delayed seek and, for three seconds after a drag, has onPosition show the dragged value instead
 * of the player's. Picking a channel switches the content and resets the bar.
 */
package cn.drarito.mobile.tv.fragment.player

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.SeekBar

import androidx.core.content.ContextCompat

import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.adapter.AllChannelAdapter
import cn.drarito.mobile.tv.enums.SeekBarType
import cn.drarito.mobile.tv.utils.SmartManager
import cn.drarito.mobile.tv.web.WChannel
import cn.drarito.mobile.tv.web.helper.VideoInfoHelper

import com.chad.library.adapter.base.BaseQuickAdapter

import app.player.PlayerManager
import java.lang.ref.WeakReference
import java.util.Calendar

import time.DateFormats

import media.PlayState

import com.chad.library.adapter.base.listener.OnItemClickListener

/**
 * @description 节目回放播放器
 */
class PCScheduleFragment : PCLiveFragment(), View.OnClickListener, OnItemClickListener {

    /**
     * 拖拽进度条
     */
    private val seekBarHandlerDelegate = lazy { ScheduleSeekBarChangeHandler(this) }

    /**
     * Created on first access: in onViewCreated when it becomes the bar's listener, and in
     * onPosition.
     */
    private val seekBarHandler
            by seekBarHandlerDelegate

    /**
     * Start-time label sent with every progress update; it keeps its default until setSeekBarInfo
     * finds a VideoScheduleInfo.
     */
    private var sTime = "00:00:00"

    override fun addListener() {
        VM.state.addOnPositionListener(this)
    }

    override fun removeListener() {
        VM.state.removeOnPositionListener(this)
    }

    /**
     * 设置进度条中的开始时间和结束时间
     */
    private fun setSeekBarInfo() {
        (currentPlayInfo as? VideoScheduleInfo)?.let {
            sTime = DateFormats.hourMinuteSecond().format(it.startTime)

            startTimeTxt?.text = sTime
            // The length in seconds. It becomes both the end-time offset and the seek bar max, so
            // progress is measured in seconds from the start. For example, a start of 23:50:00
            // with duration = 1200 gives an end of 00:10:00, because Calendar rolls over the day.
            val duration = it.endTimestamp - it.startTimestamp
            val calendar = Calendar.getInstance()
            calendar.time = it.startTime
            calendar.add(Calendar.SECOND, duration)
            endTimeTxt?.text = DateFormats.hourMinuteSecond().format(calendar.time)

            // Progress is reset to zero, so a newly chosen entry starts at its beginning.
            itvSeekBar?.setCurrentProgress(0, sTime)
            itvSeekBar?.max = duration
        }
    }

    /**
     * Clamped at 0, so a progress of 6 seeks to 0.
     */
    override fun actionPre10Seconds() {
        itvSeekBar?.run {
            VM.seekTo(
                maxOf(
                    (progress - 10),
                    0
                )
            )
        }
    }

    /**
     * Clamped to max, so with max 1200 and progress 1195 it seeks to 1200.
     */
    override fun actionNext10Seconds() {
        itvSeekBar?.run {
            VM.seekTo(
                minOf(
                    (progress + 10),
                    this.max
                )
            )
        }
    }

    /**
     * The superclass action always runs; the local player is paused only when there is no SMART
     * connection.
     */
    override fun actionPause() {
        super.actionPause()
        if (!SMART.isConnected()) {
            VM.pause()
        }
    }

    override fun actionPlay() {
        super.actionPlay()
        if (!SMART.isConnected()) {
            VM.play()
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.last_10_seconds_btn -> actionPre10Seconds()
            R.id.next_10_seconds_btn -> actionNext10Seconds()
        }
    }

    /**
     * Only AllChannelAdapter items are handled here, and the current item is saved in
     * lastUnParentVideo first. If the item is not a WChannel, the title and bar stay unchanged,
     * but the schedule layout is still hidden and c2webPlayChannel gets a null ID.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        lastUnParentVideo = currentPlayInfo
        if (adapter is AllChannelAdapter) {
            val wChannel = allChannelAdapter?.getItem(position) as? WChannel
            allChannelAdapter?.setCheckedContentId(position)
            wChannel?.run {
                currentPlayInfo = VideoInfoHelper.createVideoInfo(wChannel)
                setTitle()
                setSeekBarInfo()
            }
            scheduleLayout?.visibility = View.GONE
            c2webPlayChannel(wChannel?.ContentID)
        } else {
            super.onItemClick(adapter, view, position)
        }
    }

    /**
     * Without SMART, states other than PLAYING and PAUSE leave the icon as it is. With SMART, any
     * status other than playing shows the resume icon.
     */
    override fun onPosition(duration: Int, position: Int, available: Int) {
        /**
         * 修改图标
         */
        if (!SMART.isConnected()) {
            val playState = PlayerManager.getInstance().engineState
            if (PlayState.PLAYING == playState) {
                pauseResumeBtn?.setImageResource(R.drawable.player_pause_btn_normal)
            } else if (PlayState.PAUSE == playState) {
                pauseResumeBtn?.setImageResource(R.drawable.player_resume_btn_normal)
            }
        } else {
            if (SMART.getLastStatus() == SmartManager.STATE_PLAYING) {
                pauseResumeBtn?.setImageResource(R.drawable.player_pause_btn_normal)
            } else {
                pauseResumeBtn?.setImageResource(R.drawable.player_resume_btn_normal)
            }
        }
        itvSeekBar?.setCurrentProgress(seekBarHandler.checkPlayerProgress(position), sTime)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        scheduleBtn?.setOnClickListener(this)
        showChannelLayout(this, currentPlayInfo?.parent?.id)
        last10SecondsBtn?.visibility = View.VISIBLE
        next10SecondsBtn?.visibility = View.VISIBLE
        itvSeekBar?.setSeekBarType(SeekBarType.SEEKBAR_TYPE_SCHEDULE)
        itvSeekBar?.setOnSeekBarChangeListener(seekBarHandler)
        val drawable = ContextCompat.getDrawable(mContext, R.drawable.live_seekbar_first_time)
        itvSeekBar?.setProgressLabelBackground(drawable)
        (currentPlayInfo as? VideoScheduleInfo)?.let {
            // Seeking needs isDisp and isUse set and isOwnCreate unset; other info types leave
            // canSeek unchanged.
            canSeek = it.isDisp && !it.isOwnCreate && it.isUse
        }
        setSeekCanDragged
        setSeekBarInfo()
    }

    /**
     * 快进、快退拖拽进度条
     */
    class ScheduleSeekBarChangeHandler(pcScheduleFragment: PCScheduleFragment) :
        Handler(Looper.getMainLooper()),
        SeekBar.OnSeekBarChangeListener {

        /**
         * Held weakly so a queued seek message does not keep the fragment reachable; if the
         * fragment is gone, handleMessage does nothing.
         */
        private val weakReference = WeakReference(pcScheduleFragment)

        /**
         * 拖动后3秒之内播放器反馈的进度无效，依旧使用拖动后seekbar的进度
         */
        var lastFromUserTime = 0L
            set(value) {
                field = value
            }

        var userProgress: Int = 0

        /**
         * Example: after a drag at t=10000 ms, a report at 11500 ms returns userProgress. A report
         * at 13500 ms is 3500 ms later, past 3000, so the player's value is used.
         */
        fun checkPlayerProgress(playerProgress: Int): Int {
            return if (System.currentTimeMillis() - lastFromUserTime > 3 * 1000) {
                playerProgress
            } else {
                userProgress
            }
        }

        /**
         * Restarts the 3-second window from the moment of the seek. It seeks through SMART when
         * connected, otherwise through the local player, then resumes play.
         */
        override fun handleMessage(msg: Message) {
            weakReference.get()?.let { fragment ->
                this.lastFromUserTime = System.currentTimeMillis()
                fragment.isSeek = true
                if (AbsPControllerFragment.SMART.isConnected()) {
                    AbsPControllerFragment.SMART.seek(userProgress)
                } else {
                    AbsPControllerFragment.VM.seekTo(userProgress)
                }
                fragment.actionPlay()
            }
        }

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (fromUser) {
                this.lastFromUserTime = System.currentTimeMillis()
                // A drag to the very end seeks 5 seconds before it; with max 1200, progress 1200
                // becomes 1195.
                userProgress = if (progress >= seekBar.max) {
                    progress - 5
                } else {
                    (progress)
                }
                // Each change cancels the pending seek and schedules a new one, so changes at 0,
                // 300 and 600 ms give a single seek at about 1600 ms with the last value.
                removeMessages(51)
                sendEmptyMessageDelayed(51, 1000)
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
        }
    }

}
