/*
 * Lists GroupInfo entries, writing each group's name into item_bd_name and its id into
 * item_bd_url, with no state beyond the data list.
 */
package cn.drarito.mobile.tv.adapter

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo
import cn.drarito.mobile.tv.R

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class BackDoorAdapter(layoutResId: Int, data: ArrayList<GroupInfo>) :
        BaseQuickAdapter<GroupInfo, BaseViewHolder>(layoutResId, data) {
    override fun convert(helper: BaseViewHolder, item: GroupInfo) {
        helper.setText(R.id.item_bd_name, item.name)
        helper.setText(R.id.item_bd_url, item.id)
    }
}
