/*
 * Lists RemoteTarget entries and shows each name in blue when enabled and in white otherwise. For
 * mode 0 the name comes from the device details' friendlyName, and the icon switches between the
 * focus and normal DLNA drawables. For mode 1 the name comes from the service's username, and the
 * same icon is used in both states.
 */
package cn.drarito.mobile.tv.adapter

import android.graphics.Color

import cn.drarito.mobile.tv.R

import app.upnp.RemoteTarget

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

class SelectDeviceAdapter(layoutResId: Int, devices: MutableList<RemoteTarget>) :
        BaseQuickAdapter<RemoteTarget, BaseViewHolder>(layoutResId, devices) {
    override fun convert(helper: BaseViewHolder, item: RemoteTarget) {
        // Any other mode sets nothing, so a recycled row keeps the text, colour and icon of the
        // entry it last showed.
        when (item.mode) {
            0 -> {
                helper.setText(R.id.item_device_name, item.device.details.friendlyName)
                if (item.enabled) {
                    helper.setTextColor(R.id.item_device_name, Color.parseColor("#0090ff"))
                    helper.setImageResource(R.id.item_device_icon, R.drawable.ic_dlna_focus)
                } else {
                    helper.setTextColor(R.id.item_device_name, Color.parseColor("#FFFFFF"))
                    helper.setImageResource(R.id.item_device_icon, R.drawable.ic_dlna_normal)
                }
            }
            1 -> {
                helper.setText(R.id.item_device_name, item.service.username)
                if (item.enabled) {
                    helper.setTextColor(R.id.item_device_name, Color.parseColor("#0090ff"))
                    helper.setImageResource(R.id.item_device_icon, R.drawable.ic_smart_normal)
                } else {
                    helper.setTextColor(R.id.item_device_name, Color.parseColor("#FFFFFF"))
                    helper.setImageResource(R.id.item_device_icon, R.drawable.ic_smart_normal)
                }
            }
        }
    }
}
