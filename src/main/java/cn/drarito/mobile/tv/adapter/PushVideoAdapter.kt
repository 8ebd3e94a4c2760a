/*
 * Shows video entries as square cells, each a third of the screen width on a side, with the title
 * and a thumbnail that Glide loads from item.path. The video background drawable is shown while
 * loading and when loading fails.
 */
package cn.drarito.mobile.tv.adapter

import android.widget.AbsListView
import android.widget.ImageView

import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.model.PhotoModel
import cn.drarito.mobile.tv.utils.SizeUtil

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class PushVideoAdapter(layoutResId: Int) :
        BaseQuickAdapter<PhotoModel, BaseViewHolder>(layoutResId) {
    /**
     * Read once on first use and reused for every cell, so a later change in screen width does not
     * resize cells.
     */
    private val mScreenWidth: Int by lazy {
        SizeUtil.getScreenWidth(context)
    }

    override fun convert(helper: BaseViewHolder, item: PhotoModel) {
        helper.itemView.layoutParams = AbsListView.LayoutParams((mScreenWidth / 3), (mScreenWidth / 3))
        helper.setText(R.id.textViewVideoTitle, item.title)
        val photo = helper.getView<ImageView>(R.id.imageViewGridViewPhoto)
        // The same drawable is passed to both placeholder and error.
        Glide.with(context)
                .load(item.path)
                .placeholder(R.drawable.push_bg_video)
                .error(R.drawable.push_bg_video)
                .into(photo)
    }
}
