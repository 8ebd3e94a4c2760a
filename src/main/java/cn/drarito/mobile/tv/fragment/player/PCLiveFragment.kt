/*
 * Drives the live TV playback controller: a channel list, a programme schedule list, and a seek
 * bar whose range is the current programme's duration in seconds. onViewCreated sets this up only
 * when the current item is a VideoDetailInfo. It wires the listeners, derives the shared canSeek
 * flag from the current schedule, then applies the seek bar's drag state and its times. onPosition
 * then refreshes the bar on every player tick, unless a user drag is pending. SeekBarChange
 * debounces drags and turns the dragged position into a delay behind live, which it sends to SMART
 * or VM.
 */
package cn.drarito.mobile.tv.fragment.player

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.player.PlayerManager

import cn.drarito.framework.base.util.Logger
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.adapter.AllChannelAdapter
import cn.drarito.mobile.tv.adapter.ScheduleAdapter
import cn.drarito.mobile.tv.base.BaseWebActivity
import cn.drarito.mobile.tv.utils.ChannelManager

import com.chad.library.adapter.base.BaseQuickAdapter

import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date

import time.DateFormats
import time.ServerClock

import com.chad.library.adapter.base.listener.OnItemClickListener

import model.ChannelType
import media.PlayState

open class PCLiveFragment : AbsPControllerFragment(), View.OnClickListener,
    OnItemClickListener {
    /**
     * Null until showChannelLayout builds it, so every use goes through safe calls.
     */
    var allChannelAdapter: AllChannelAdapter? = null

    /**
     * Holds the fragment only through a WeakReference, so pending seek messages don't keep a
     * destroyed fragment alive.
     */
    private val seekBarHandler = SeekBarChange(this)
    private var scheduleRecyclerView: RecyclerView? = null
    private var recycleLayoutManager: LinearLayoutManager? = null
    /**
     * True from the first user drag event until the debounced seek message runs; while it is set,
     * onPosition leaves the bar untouched.
     */
    private var isOnSeek = false
    /**
     * Formatted start time of the current programme, passed as the label for the available
     * progress; it keeps the default until setSeekBarInfo gets a non-null schedule.
     */
    private var sTime: String = "00:00:00"
    /**
     * The item that was playing before the last list click; scrollToUnParentPosition restores it.
     */
    var lastUnParentVideo: VideoBaseInfo? = null
    /**
     * Assigned only by setSeekBarInfo with a non-null schedule; handleMessage checks isInitialized
     * before reading it.
     */
    private lateinit var startTime: Date
    /**
     * 可以进行拖拽
     */
    val setSeekCanDragged: Unit
        get() {
            // Reading this property applies the state as a side effect, which is why callers
            // evaluate it as a bare expression; without a seek bar it does nothing.
            val itvSeekBar = itvSeekBar ?: return
            // The bounds are saved and reapplied because a newly set progress drawable would
            // otherwise not keep the bar's current size.
            val bounds = itvSeekBar.progressDrawable.bounds
            // Dragging is allowed only when the channel type is not TYPE_MULTI and the companion
            // canSeek is true; otherwise the bar is disabled and uses the unfocused drawable.
            if (PM.getChannelType() != ChannelType.TYPE_MULTI && canSeek) {
                itvSeekBar.isEnabled = true
                itvSeekBar.isFocusable = true
                itvSeekBar.isFocusableInTouchMode = true
                itvSeekBar.progressDrawable = ContextCompat.getDrawable(
                    mContext,
                    R.drawable.live_seekbar_progress
                )
                itvSeekBar.progressDrawable.bounds = bounds
            } else {
                itvSeekBar.isEnabled = false
                itvSeekBar.isFocusable = false
                itvSeekBar.isFocusableInTouchMode = false
                itvSeekBar.progressDrawable = ContextCompat.getDrawable(
                    mContext,
                    R.drawable.live_seekbar_unfocus_progress
                )
                itvSeekBar.progressDrawable.bounds = bounds
            }
        }

    /**
     * Left empty because onViewCreated hides the 10-second buttons for live content.
     */
    override fun actionPre10Seconds() {
    }

    override fun actionNext10Seconds() {
    }

    override fun actionDisplay() {
        // Re-evaluates the drag state each time the controller is shown, since canSeek may have
        // changed in the meantime.
        this.setSeekCanDragged
        super.actionDisplay()
    }

    override fun actionPause() {
        super.actionPause()
        // While SMART is connected, only the base class handles the pause, and the local VM is
        // left alone.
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
        if (v.id == R.id.pc_schedule_btn) {
            showSchedule()
        }
    }

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Remembered before switching, so scrollToUnParentPosition can later revert to it.
        lastUnParentVideo = (currentPlayInfo)
        if (adapter is AllChannelAdapter) {
            val item = allChannelAdapter?.getItem(position)
            val channelId = if (item != null) item.ContentID else null
            allChannelAdapter?.setCheckedContentId(position)
            // A channel switch closes the schedule panel and resets its button icon, keeping both
            // in step with showSchedule's toggle.
            scheduleLayout?.visibility = View.GONE
            scheduleBtn?.setImageResource(R.drawable.ic_schedule_playback)
            c2webPlayChannel(channelId)
        } else if (adapter is cn.drarito.mobile.tv.adapter.ScheduleAdapter) {
            // Only the playback subclass compares items against the adapter's currentStartTime;
            // plain live mode uses the VM schedule instead.
            if (this is PCScheduleFragment) {
                //直播回看
                val item = adapter.getItem(position)
                val currentStartTime = adapter.currentStartTime
                adapter.changeCheckedSchedule(position)
                // With currentStartTime 1000, an item covering 900 to 1200 holds the playing
                // point, so its parent channel plays live. An item ending at or before 1000 that
                // isUse replays itself. Items that start after 1000 do nothing.
                if (item.startTimestamp <= currentStartTime && item.endTimestamp > currentStartTime) {
                    //属于当前正在播放的节目项
                    val parentChannelId = item.parent?.id
                    c2webPlayChannel(parentChannelId)
                } else if (item.endTimestamp <= currentStartTime && item.isUse) {
                    val id = item.id
                    val parent = item.parent
                    c2webPlaySchedule(id, if (parent != null) parent.id else null)
                    // The controller closes half a second after a replay starts.
                    handler.runDelayed({
                        closePlayControlLayout()
                    }, 500)
                }
            } else {
                //直播
                val vmSchedule = VM.schedule
                // The reference time is the start of the VM schedule in seconds, or the current
                // epoch second when VM has no schedule.
                val time: Int = if (vmSchedule != null) vmSchedule.startTimestamp else (System.currentTimeMillis() / 1000).toInt()
                val tag: Any = adapter.getItem(position)
                val item = if (tag is VideoScheduleInfo) tag else null
                // Only programmes that started before the reference time can be replayed. With
                // time 1000, an item starting at 1000 is ignored, and one starting at 800 plays if
                // isUse.
                if (item != null && item.startTimestamp != time && item.startTimestamp < time) {
                    if (item.isUse) {
                        val id = item.id
                        val parent = item.parent
                        c2webPlaySchedule(id, if (parent != null) parent.id else null)
                        handler.runDelayed({
                            closePlayControlLayout()
                        }, 500)
                    }
                }
            }
        }
    }

    override fun onPosition(duration: Int, position: Int, available: Int) {
        super.onPosition(duration, position, available)
        if (!isOnSeek) {
            itvSeekBar?.max = duration
            itvSeekBar?.setAvailableProgress(available, sTime)
            // For 3 seconds after the last user drag, the bar keeps the user's value instead of
            // the player's position, so it doesn't jump back.
            itvSeekBar?.setCurrentProgress(checkPlayerProgress(position))
        }
        // The play/pause icon follows the engine on every tick; states other than PLAYING and
        // PAUSE leave it unchanged.
        val playState = PlayerManager.getInstance().engineState
        if (PlayState.PLAYING == playState) {
            pauseResumeBtn?.setImageResource(R.drawable.player_pause_btn_normal)
        } else if (PlayState.PAUSE == playState) {
            pauseResumeBtn?.setImageResource(R.drawable.player_resume_btn_normal)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All of the controller setup is skipped for other item types.
        if (currentPlayInfo is VideoDetailInfo) {
            scheduleBtn?.setOnClickListener(this)
            showChannelLayout(this, currentPlayInfo?.id)
            itvSeekBar?.setOnSeekBarChangeListener(seekBarHandler)
            val firstTimeLabel =
                ContextCompat.getDrawable(mContext, R.drawable.live_seekbar_first_time)
            val secondTimeLabel =
                ContextCompat.getDrawable(mContext, R.drawable.live_seekbar_second_time)
            itvSeekBar?.setProgressLabelBackground(firstTimeLabel)
            itvSeekBar?.setSecondaryProgressLabelBackground(secondTimeLabel)

            last10SecondsBtn?.visibility = View.GONE
            next10SecondsBtn?.visibility = View.GONE

            // If there is no current schedule, canSeek keeps whatever value any earlier instance
            // left, because it lives in the companion.
            val currentSchedule = (currentPlayInfo as VideoDetailInfo).currentSchedule
            currentSchedule?.let {
                canSeek = it.isDisp && !it.isOwnCreate && it.isUse
            }
            // Must run after canSeek is set, because the getter reads it.
            setSeekCanDragged
            setSeekBarInfo()
        }
    }

    override fun hasScheduleLayout(): Boolean {
        return true
    }

    override fun removeListener() {
        BaseWebActivity.VMListener.removeOnPositionListener(this)
    }

    override fun addListener() {
        BaseWebActivity.VMListener.addOnPositionListener(this)
    }

    fun scrollToUnParentPosition() {
        // Assigns lastUnParentVideo as it stands, which is null if no list click has happened yet;
        // the title and parental check are then refreshed for the restored item.
        currentPlayInfo = lastUnParentVideo
        allChannelAdapter?.revertToPreviousChecked(
            recycleLayoutManager
        )
        setTitle()
        checkParentalState()
    }

    /**
     * Each call creates a new layout manager and adapter; the listener receives the channel
     * clicks, and the list scrolls to channelId.
     */
    open fun showChannelLayout(listener: OnItemClickListener, channelId: String?) {
        val recyclerView =
            allChannelLayout?.findViewById<RecyclerView>(R.id.channel_recycle_view)
        recycleLayoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
        recyclerView?.layoutManager =
            recycleLayoutManager
        allChannelAdapter =
            AllChannelAdapter(
                R.layout.item_all_channel,
                ChannelManager.getInstance().channels
            ).apply { setOnItemClickListener(listener) }
        if (recyclerView != null) {
            recyclerView.adapter = allChannelAdapter
        }
        allChannelAdapter?.scrollToPosition(channelId, recycleLayoutManager)
    }

    @SuppressLint("ClickableViewAccessibility")
    open fun showSchedule() {
        if (scheduleLayout?.visibility == View.VISIBLE) {
            scheduleBtn?.setImageResource(R.drawable.ic_schedule_playback)
            scheduleLayout?.visibility = View.GONE
        } else {
            scheduleLayout?.visibility = View.VISIBLE
            scheduleBtn?.setImageResource(R.drawable.ic_schedule_playback_selected)
            scheduleRecyclerView =
                scheduleLayout?.findViewById<RecyclerView>(R.id.schedule_recycle_view)
            // Touching the list restarts the controller's auto-hide timer; returning false lets
            // the list still scroll.
            scheduleRecyclerView?.setOnTouchListener { v: View?, event: MotionEvent? ->
                delayHideController()
                false
            }
            val layoutManager = LinearLayoutManager(mContext, RecyclerView.VERTICAL, false)
            scheduleRecyclerView?.layoutManager = layoutManager
            val hisVideos =
                ScheduleDAO.webGetCacheWithoutOwnCreateAndNoDisp()
            val isPCScheduleFragment = this is PCScheduleFragment
            val videoScheduleAdapter: cn.drarito.mobile.tv.adapter.ScheduleAdapter
            // The playback subclass passes -1 as the adapter's reference time, while live mode
            // passes the same time that onItemClick computes.
            if (isPCScheduleFragment) {
                videoScheduleAdapter = cn.drarito.mobile.tv.adapter.ScheduleAdapter(
                    R.layout.schedule_list_item,
                    hisVideos, -1
                )
            } else {
                val vmSchedule = VM.schedule
                val time: Int =
                    if (vmSchedule != null) vmSchedule.startTimestamp else (System.currentTimeMillis() / 1000).toInt()
                videoScheduleAdapter = cn.drarito.mobile.tv.adapter.ScheduleAdapter(
                    R.layout.schedule_list_item,
                    hisVideos,
                    time
                )
            }
            scheduleRecyclerView?.adapter = videoScheduleAdapter
            videoScheduleAdapter.setOnItemClickListener(this)
            if (isPCScheduleFragment) {
                // The adapter is already attached when a null cache returns here, so the panel is
                // shown but not scrolled.
                if (hisVideos == null) return
                // indexOf gives -1 when the current item isn't in the cache, and that value is
                // passed on as is.
                val checkedIndex = hisVideos.indexOf(currentPlayInfo)
                videoScheduleAdapter.changeCheckedSchedule(checkedIndex)
                layoutManager.scrollToPositionWithOffset(
                    checkedIndex,
                    mContext.resources.getDimension(R.dimen.dp_100).toInt()
                )
            } else {
                if (hisVideos == null) return
                layoutManager.scrollToPositionWithOffset(
                    hisVideos.indexOf(VM.schedule),
                    mContext.resources.getDimension(R.dimen.dp_100).toInt()
                )
            }
        }
    }

    /**
     * 计算当前时间和播放开始时间差值
     *
     * @param startTime [VideoScheduleInfo.getStartTime]
     */
    private fun calculate(startTime: Date, progress: Int): Int {
        // The result is the seconds elapsed since startTime minus progress, that is, how far
        // behind live the target is. With a start at 10:00:00, a time of 10:30:00 and progress
        // 1500, it returns 1800 - 1500 = 300.
        return ((System.currentTimeMillis() - startTime.time).toInt() / 1000) - progress
    }

    /**
     * 通过间隔时间来控制是否直接使用progress
     */
    private fun checkPlayerProgress(playerProgress: Int): Int {
        // The 3000 ms window is measured from lastFromUserTime, which handleMessage also
        // refreshes, so the window restarts after each seek.
        return if (System.currentTimeMillis() - seekBarHandler.lastFromUserTime <= 3000) {
            seekBarHandler.userProgress
        } else playerProgress
    }

    fun setSeekBarInfo(scheduleInfo: VideoScheduleInfo?) {
        //生成开始和结束时间
        if (scheduleInfo != null) {
            startTime = scheduleInfo.startTime
            sTime = DateFormats.hourMinuteSecond().format(startTime)
            startTimeTxt?.text = sTime
            // The duration is in seconds. With timestamps 3600 to 7200 the max is 3600, and with a
            // server second of 5000 the progress is 1400 for both the available and the current
            // position.
            val duration = scheduleInfo.endTimestamp - scheduleInfo.startTimestamp
            val calendar = Calendar.getInstance()
            calendar.time = startTime
            calendar.add(Calendar.SECOND, duration)
            endTimeTxt?.text = DateFormats.hourMinuteSecond().format(calendar.time)
            itvSeekBar?.max = duration
            // The server clock keeps the live edge consistent with the schedule's server
            // timestamps.
            val nowSecond = ServerClock.getServerSecondsInt()
            val progress = nowSecond - scheduleInfo.startTimestamp
            itvSeekBar?.setAvailableProgress(progress, sTime)
            itvSeekBar?.setCurrentProgress(progress, sTime)
        }
    }

    private fun setSeekBarInfo() {
        // Copied to a local so the smart cast to VideoDetailInfo holds.
        val currentPlayInfo = currentPlayInfo
        if (currentPlayInfo is VideoDetailInfo) {
            setSeekBarInfo(currentPlayInfo.currentSchedule)
        }
    }

    /**
     * Runs on the main looper, so handleMessage can touch the views directly.
     */
    class SeekBarChange(pcLiveFragment: PCLiveFragment) :
        Handler(Looper.getMainLooper()),
        SeekBar.OnSeekBarChangeListener {
        private val weakReference: WeakReference<PCLiveFragment>
        var userProgress = 0
        var lastFromUserTime: Long = 0

        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            val fragment = weakReference.get()
            if (fragment != null) {
                if (fromUser) {
                    fragment.isOnSeek = true
                    lastFromUserTime = System.currentTimeMillis()
                    userProgress = progress
                    // Each drag event cancels the pending message 51 and schedules it again, so
                    // the seek happens only once 1 second passes with no movement.
                    removeMessages(51)
                    sendEmptyMessageDelayed(51, 1000)
                }
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}
        override fun onStopTrackingTouch(seekBar: SeekBar) {}
        override fun handleMessage(msg: Message) {
            val fragment = weakReference.get()
            if (fragment != null) {
                fragment.isOnSeek = false
                // Refreshing this keeps checkPlayerProgress showing the user's position for 3 more
                // seconds while the player catches up.
                lastFromUserTime = System.currentTimeMillis()
                //播放器定位到指定位置
                val itvSeekBar = fragment.itvSeekBar
                val availableProgress = itvSeekBar?.secondaryProgress
                // isOnSeek is already cleared, so without a start time the drag is simply dropped.
                if (!fragment::startTime.isInitialized) return
                var delay = fragment.calculate(fragment.startTime, userProgress)
                Logger.debugOnly("itvapp.live", "live delay=$delay")
                // Landing within 5 seconds of live counts as live: the delay becomes 0 and the bar
                // snaps to the secondary (available) progress, or to 0 if there is no bar.
                if (delay < 5) {
                    delay = 0
                    userProgress = availableProgress ?: 0
                }
                fragment.isSeek = true
                // The seek goes to the connected SMART device if there is one, otherwise to the
                // local VM, mirroring actionPlay and actionPause.
                if (AbsPControllerFragment.SMART.isConnected()) {
                    AbsPControllerFragment.SMART.seek(delay)
                } else {
                    AbsPControllerFragment.VM.seekTo(delay)
                }
                // Playback resumes after each seek, even if it was paused before the drag.
                fragment.actionPlay()
            }
        }

        init {
            weakReference = WeakReference(pcLiveFragment)
        }
    }

    companion object {
        /**
         * Shared by every instance; onViewCreated writes it from the current schedule, and
         * setSeekCanDragged reads it.
         */
        var canSeek = true
    }
}
