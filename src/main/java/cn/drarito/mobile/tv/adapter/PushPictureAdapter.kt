/*
 * Shows image thumbnails in square cells a third of the screen width wide, with one selected cell
 * highlighted. setSelectView takes a position and its view, resets the background of the view it
 * held before, and paints the new one. convert repaints each cell by comparing its item position
 * with lastPosition, so the highlight follows the data when views are recycled.
 */
package cn.drarito.mobile.tv.adapter

import android.view.View
import android.widget.AbsListView
import android.widget.ImageView

import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.model.PhotoModel
import cn.drarito.mobile.tv.utils.SizeUtil

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class PushPictureAdapter(layoutResId: Int) :
        BaseQuickAdapter<PhotoModel, BaseViewHolder>(layoutResId) {
    private val mScreenWidth: Int by lazy {
        SizeUtil.getScreenWidth(context)
    }
    /**
     * The selected view is held so its highlight can be cleared directly on the next selection;
     * convert() moves it to the view that the selected cell is bound to.
     */
    private var lastSelectView: View? = null
    /**
     * Stays -1 until setSelectView is first called.
     */
    private var lastPosition = -1

    fun setSelectView(position: Int, view: View) {
        if (lastSelectView != null) {
            lastSelectView!!.setBackgroundResource(R.color.list_bg)
        }
        view.setBackgroundResource(R.color.push_pic_select_bg)
        lastSelectView = view
        lastPosition = position
    }

    override fun convert(helper: BaseViewHolder, item: PhotoModel) {
        // With a 1080 px screen width each cell is 360 x 360; integer division drops any
        // remainder, so a 1081 px width also gives 360.
        helper.itemView.layoutParams = AbsListView.LayoutParams((mScreenWidth / 3), (mScreenWidth / 3))
        // A selected cell bound here becomes the held view, so the next setSelectView clears this
        // view rather than one that has since been recycled.
        if (lastPosition == getItemPosition(item)) {
            helper.itemView.setBackgroundResource(R.color.push_pic_select_bg)
            lastSelectView = helper.itemView
        } else {
            helper.itemView.setBackgroundResource(R.color.list_bg)
        }
        Glide.with(context)
                .load(item.path)
                .placeholder(R.drawable.push_bg_music)
                .error(R.drawable.push_bg_music)
                .into(helper.getView<ImageView>(R.id.imageViewGridViewPhoto))
    }
}
