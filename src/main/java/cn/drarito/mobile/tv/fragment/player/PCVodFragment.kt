/*
 * Plays on-demand content: position callbacks keep the seek bar's max, progress and time labels in
 * step with the player, and SeekBarChangeHandler turns user drags into one delayed seek. While a
 * drag is pending, isFromUser stops onPosition from moving the bar. The handler clears it when it
 * sends the seek to DLNA, SMART or the local player. The 10-second buttons ignore fast repeated
 * clicks.
 */
package cn.drarito.mobile.tv.fragment.player

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.SeekBar

import cn.drarito.mobile.tv.Application
import cn.drarito.mobile.tv.AppFlags
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.enums.SeekBarType
import cn.drarito.mobile.tv.utils.ClickFilter

import java.lang.ref.WeakReference

import app.player.PlayerManager
import time.TimeUtils

import content.ContentType
import media.PlayState

/**
 * @description 点播播放器
 */
open class PCVodFragment : AbsPControllerFragment() {

    /**
     * True from a user drag until the delayed seek runs, so that position callbacks do not
     * overwrite the dragged progress.
     */
    private var isFromUser = false

    /**
     * 拖拽进度条
     */
    private val seekBarHandlerDelegate = lazy { SeekBarChangeHandler(this) }

    private val seekBarHandler by seekBarHandlerDelegate

    override fun addListener() {
        VM.state.addOnPositionListener(this)
    }

    override fun removeListener() {
        VM.state.removeOnPositionListener(this)
    }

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
     * After the superclass action, pause and play always reach the local player, whether or not
     * SMART is connected.
     */
    override fun actionPause() {
        super.actionPause()
        VM.pause()
    }

    override fun actionPlay() {
        super.actionPlay()
        VM.play()
    }

    override fun dlnaPushSetView(type: ContentType) {
        super.dlnaPushSetView(type)
        menuRightBottom?.visibility = View.GONE
    }

    override fun hasScheduleLayout() = false

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.last_10_seconds_btn -> {
                // 防多次点击
                if (!ClickFilter.isFastClick()) {
                    actionPre10Seconds()
                }
            }
            R.id.next_10_seconds_btn -> {
                // 防多次点击
                if (!ClickFilter.isFastClick()) {
                    actionNext10Seconds()
                }
            }
        }
    }

    /**
     * Drops any queued seek so it cannot run after the fragment is destroyed.
     */
    override fun onDestroy() {
        seekBarHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Max and progress are updated before the null check, so the bar follows the player even
     * without currentPlayInfo. The end label is set only when there is play info and the controls
     * are visible.
     */
    override fun onPosition(duration: Int, position: Int, available: Int) {
        super.onPosition(duration, position, available)
        val playState = PlayerManager.getInstance().engineState
        if (PlayState.PLAYING == playState) {
            pauseResumeBtn?.setImageResource(R.drawable.player_pause_btn_normal)
        } else if (PlayState.PAUSE == playState) {
            pauseResumeBtn?.setImageResource(R.drawable.player_resume_btn_normal)
        }

        startTimeTxt?.text = TimeUtils.formatHmsDefault(position)
        itvSeekBar?.max = duration
        if (!isFromUser) {
            itvSeekBar?.progress = position
        }
        if (currentPlayInfo == null) {
            return
        }
        if (isControlVisible) {
            startTimeTxt?.text = TimeUtils.formatHmsDefault(position)
            endTimeTxt?.text = TimeUtils.formatHmsDefault(duration)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        itvSeekBar?.setSeekBarType(SeekBarType.SEEKBAR_TYPE_VOD)
        // Initial max from the player; each onPosition callback replaces it.
        itvSeekBar?.max = VM.getDuration()
        itvSeekBar?.setOnSeekBarChangeListener(seekBarHandler)
        if (AppFlags.isDownloadEnabled(activity)) {
            downloadBtn?.visibility = View.VISIBLE
        }
    }

    override fun pushSetView() {
        super.pushSetView()
        menuRightBottom?.visibility = View.GONE
    }

    override fun setFullScreenFlag(fullScreenFlag: Boolean) {
        super.setFullScreenFlag(fullScreenFlag)
        // Set after the superclass call, so the schedule button stays hidden whatever flag is
        // passed.
        scheduleBtn?.visibility = View.GONE
    }

    /**
     * 快进、快退拖拽进度条
     */
    class SeekBarChangeHandler(pcVodFragment: PCVodFragment) :
        Handler(Looper.getMainLooper()),
        SeekBar.OnSeekBarChangeListener {

        /**
         * Held weakly so a queued seek does not keep the fragment reachable; if the fragment is
         * gone, nothing happens.
         */
        private val weakReference = WeakReference(pcVodFragment)

        private var userProgress: Int = 0

        /**
         * Clears isFromUser first so callbacks move the bar again. In DLNA mode it seeks on the
         * connected device through the application's dlnaManager; otherwise it uses SMART when
         * connected, or the local player, whose bar jumps to the target at once. Play resumes in
         * every case.
         */
        override fun handleMessage(msg: Message) {
            weakReference.get()?.let { vodFragment ->
                vodFragment.isFromUser = false
                if (vodFragment.isInDlna()) {
                    with(vodFragment.mContext.applicationContext as Application) {
                        dlnaManager?.seek(userProgress, connectedDevice!!.device)
                    }
                } else {
                    if (AbsPControllerFragment.SMART.isConnected()) {
                        AbsPControllerFragment.SMART.seek(userProgress)
                    } else {
                        AbsPControllerFragment.VM.seekTo(userProgress)
                        vodFragment.itvSeekBar?.progress = userProgress
                    }
                }
                vodFragment.actionPlay()
            }
        }

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            weakReference.get()?.let { vodFragment ->
                if (fromUser) {
                    vodFragment.isFromUser = true
                    // At the bar's end the target is 5 below max; with max 3600, progress 3600
                    // gives 3595.
                    userProgress = if (progress >= seekBar.max) {
                        progress - 5
                    } else {
                        (progress)
                    }
                    // Only a value left unchanged for 500 ms is sent as a seek.
                    removeMessages(51)
                    sendEmptyMessageDelayed(51, 500)
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
        }
    }

}
