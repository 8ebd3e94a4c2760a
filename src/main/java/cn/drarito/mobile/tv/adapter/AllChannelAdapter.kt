/*
 * Binds one row per WChannel, showing its channel number and its logo loaded by Glide, and
 * highlights one checked row by scaling it to 1.2 and tinting its background. The checked row is
 * tracked only by position. setCheckedContentId moves that position and records the ContentID of
 * the row it leaves, so revertToPreviousChecked can find that row again by id, scroll to it and
 * check it. scrollToPosition scrolls to a row by id and moves the checked position without
 * redrawing any row.
 */
package cn.drarito.mobile.tv.adapter

import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.web.WChannel

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class AllChannelAdapter(layoutResId: Int, data: MutableList<WChannel>) :
        BaseQuickAdapter<WChannel, BaseViewHolder>(layoutResId, data) {
    private var checkedPosition = 0
    private var previousCheckedId: String? = null
    private val offsetTop: Int by lazy {
        context.resources.getDimension(R.dimen.dp_100).toInt()
    }

    /**
     * Does nothing until setCheckedContentId has run once. The loop does not stop at the first
     * match, so every matching row is scrolled to and checked in turn; if a ContentID repeats, the
     * last matching row ends up checked.
     */
    fun revertToPreviousChecked(recycleLayoutManager: LinearLayoutManager?) {
        // Read once: setCheckedContentId changes the field while looping
        val previousCheckedId = this.previousCheckedId
        if (previousCheckedId != null) {
            val size = data.size
            for (i in 0 until size) {
                if (previousCheckedId == data[i].ContentID) {
                    recycleLayoutManager?.scrollToPositionWithOffset(i, offsetTop)
                    setCheckedContentId(i)
                }
            }
        }
    }

    /**
     * Unlike setCheckedContentId, this sets checkedPosition without calling notifyItemChanged and
     * leaves previousCheckedId unchanged. The old and new rows keep their look until they are
     * bound again. With duplicate ids, the last match wins.
     */
    fun scrollToPosition(id: String?, recycleLayoutManager: LinearLayoutManager?) {
        if (id != null) {
            val size = data.size
            for (i in 0 until size) {
                if (id == data[i].ContentID) {
                    checkedPosition = i
                    recycleLayoutManager?.scrollToPositionWithOffset(i, offsetTop)
                }
            }
        }
    }

    /**
     * The old row is notified and its ContentID stored before checkedPosition is overwritten.
     * getItem(checkedPosition) needs that position to be inside data, so with the initial position
     * 0 the list must not be empty.
     */
    fun setCheckedContentId(position: Int) {
        notifyItemChanged(checkedPosition)
        previousCheckedId = getItem(checkedPosition).ContentID
        checkedPosition = position
        notifyItemChanged(position)
    }

    override fun convert(helper: BaseViewHolder, item: WChannel) {
        helper.getView<TextView>(R.id.item_channel_number).text = item.ChannelNumber
        val channelLogo = helper.getView<ImageView>(R.id.item_channel_logo)
        Glide.with(context).load(item.LogoURI).into(channelLogo)
        if (checkedPosition == helper.position) {
            helper.itemView.scaleX = 1.2f
            helper.itemView.scaleY = 1.2f
            helper.itemView.setBackgroundColor(context.resources
                    .getColor(R.color.channel_item_selected_color))
        } else {
            helper.itemView.scaleX = 1f
            helper.itemView.scaleY = 1f
            helper.itemView.setBackgroundColor(context.resources
                    .getColor(R.color.transparent))
        }
    }
}
