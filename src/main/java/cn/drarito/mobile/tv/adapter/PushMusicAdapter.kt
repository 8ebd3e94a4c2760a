/*
 * Shows one text row per PhotoModel: its title in a row that fills the width and has a fixed
 * height.
 */
package cn.drarito.mobile.tv.adapter

import android.widget.AbsListView

import cn.drarito.mobile.tv.R
import cn.drarito.mobile.tv.model.PhotoModel

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class PushMusicAdapter(layoutResId: Int) :
        BaseQuickAdapter<PhotoModel, BaseViewHolder>(layoutResId) {
    override fun convert(helper: BaseViewHolder, item: PhotoModel) {
        // 动态设置每个item的高度，并且宽度填充满
        val layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 195)
        helper.itemView.layoutParams = layoutParams
        helper.setText(R.id.txtPushMusicItem, item.title)
    }
}
