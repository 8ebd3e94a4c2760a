/*
 * Lists schedule entries with name and formatted start time, and styles each one by how it relates
 * to currentStartTime (in seconds): live, upcoming, checked, or past. Past entries are styled as
 * playable only when isUse is true. changeCheckedSchedule moves the checked row and redraws the
 * old row, the new row and the live row, because the live row's colour depends on whether anything
 * is checked. When the adapter is attached, an empty view with a localized no-data text is
 * installed.
 */
package cn.drarito.mobile.tv.adapter

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo
import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.utils.LocaleUtil

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

import time.DateFormats

class ScheduleAdapter(layoutResId: Int, schedules: MutableList<VideoScheduleInfo>?, currentStartTime: Int) :
        BaseQuickAdapter<VideoScheduleInfo, BaseViewHolder>(layoutResId, schedules) {
    /**
     * -1 means no reference time; convert then replaces it with the current clock in seconds. It
     * is fixed at the first bind and is not advanced after that.
     */
    var currentStartTime: Int = -1
        private set
    private var mCheckedPosition = -1
    /**
     * Set in convert to the adapter position of the most recently bound live row. It starts at 0,
     * so row 0 is redrawn if changeCheckedSchedule runs before any live row is bound.
     */
    private var liveIndex = 0

    init {
        this.currentStartTime = currentStartTime
    }

    /**
     * The live row is also redrawn because its colour switches from the live colour to the played
     * colour once mCheckedPosition becomes 0 or more.
     */
    fun changeCheckedSchedule(checkedPosition: Int) {
        notifyItemChanged(mCheckedPosition)
        mCheckedPosition = checkedPosition
        notifyItemChanged(mCheckedPosition)
        notifyItemChanged(liveIndex)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The text comes from the saved-locale context rather than from the adapter context, so it
        // follows the language the app has stored.
        setEmptyView(R.layout.layout_recycle_empty_view)
        val emptyLayout: View? = emptyLayout
        if (emptyLayout != null) {
            val emptyTxt = emptyLayout.findViewById<TextView>(R.id.rc_empty_text)
            if (emptyTxt != null) {
                emptyTxt.text = LocaleUtil.getSavedLocaleContext(context).resources.getText(R.string.no_data)
            }
        }
    }

    override fun convert(helper: BaseViewHolder, item: VideoScheduleInfo) {
        helper.setText(R.id.scheduleName, item.name)
        helper.setText(R.id.scheduleStartTime, DateFormats.dateFormat().format(item.startTime))
        if (currentStartTime == -1) {
            // Milliseconds are divided by 1000 and then truncated to Int, e.g. 1,700,000,123,456
            // ms becomes 1,700,000,123 s.
            currentStartTime = (System.currentTimeMillis() / 1000).toInt()
        }
        // && binds tighter than ||, so an entry is live if it starts exactly at the reference time
        // or the reference falls in [start, end). With start 100 and end 200, a reference of 150
        // is live but 200 is not.
        if (currentStartTime == item.startTimestamp || item.startTimestamp <= currentStartTime && item.endTimestamp > currentStartTime) {
            liveIndex = helper.adapterPosition
            // Once any row is checked, the live row drops to the played colour, so only the
            // checked row uses the live colour.
            if (mCheckedPosition >= 0) {
                helper.setTextColor(R.id.scheduleName, context.resources.getColor(R.color.schedule_played_color))
                helper.setTextColor(R.id.scheduleStartTime, context.resources.getColor(R.color.schedule_played_color))
            } else {
                helper.setTextColor(R.id.scheduleName, context.resources.getColor(R.color.schedule_live_color))
                helper.setTextColor(R.id.scheduleStartTime, context.resources.getColor(R.color.schedule_live_color))
            }
            helper.setVisible(R.id.scheduleStatue, true)
            helper.setImageResource(R.id.scheduleStatue, R.drawable.ic_schedule_live)
        } else {
            // Upcoming entries hide the status icon; only past entries go on to the checked and
            // isUse tests.
            if (currentStartTime < item.startTimestamp) {
                helper.setTextColor(R.id.scheduleName, context.resources.getColor(R.color.schedule_not_played_color))
                helper.setTextColor(R.id.scheduleStartTime, context.resources.getColor(R.color.schedule_not_played_color))
                helper.setVisible(R.id.scheduleStatue, false)
            } else if (mCheckedPosition == helper.adapterPosition) {
                helper.setTextColor(R.id.scheduleName, context.resources.getColor(R.color.schedule_live_color))
                helper.setTextColor(R.id.scheduleStartTime, context.resources.getColor(R.color.schedule_live_color))
                helper.setImageResource(R.id.scheduleStatue, R.drawable.ic_schedule_playback_selected)
                helper.setVisible(R.id.scheduleStatue, true)
            } else {
                // Past entries whose isUse is false are styled like upcoming ones, with no icon.
                if (item.isUse) {
                    helper.setTextColor(R.id.scheduleName, context.resources.getColor(R.color.schedule_played_color))
                    helper.setTextColor(R.id.scheduleStartTime, context.resources.getColor(R.color.schedule_played_color))
                    helper.setImageResource(R.id.scheduleStatue, R.drawable.ic_schedule_playback)
                    helper.setVisible(R.id.scheduleStatue, true)
                } else {
                    helper.setTextColor(R.id.scheduleName, context.resources.getColor(R.color.schedule_not_played_color))
                    helper.setTextColor(R.id.scheduleStartTime, context.resources.getColor(R.color.schedule_not_played_color))
                    helper.setVisible(R.id.scheduleStatue, false)
                }
            }
        }
    }
}
