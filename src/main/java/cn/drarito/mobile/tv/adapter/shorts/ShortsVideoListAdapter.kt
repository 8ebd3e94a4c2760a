/*
 * Binds each LocalMedia item to a list row. The row shows the media duration as formatted text,
 * and a cover image that Glide loads, centre-crops and shows with a placeholder until the image is
 * ready.
 */
package cn.drarito.mobile.tv.adapter.shorts

import android.net.Uri
import android.widget.ImageView
import cn.drarito.mobile.tv.R
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.luck.picture.lib.entity.LocalMedia
import java.util.ArrayList
import time.TimeUtils
import uriutils.UriUtils

class ShortsVideoListAdapter(layoutResId: Int, data: ArrayList<LocalMedia>) :
    BaseQuickAdapter<LocalMedia, BaseViewHolder>(layoutResId, data) {

    override fun convert(helper: BaseViewHolder, item: LocalMedia) {
        // 时长
        helper.setText(R.id.shorts_item_vp_duration, TimeUtils.formatElapsed(item.duration))
        val imageView = helper.getView<ImageView>(R.id.shorts_item_vp_cover)
        // Paths that UriUtils treats as content URIs are parsed into a Uri before loading. Any
        // other path goes to Glide as a plain string. Both branches use the same crop and
        // placeholder.
        if (UriUtils.isContentUri(item.path)) {
            Glide.with(context)
                .load(Uri.parse(item.path))
                .centerCrop()
                .placeholder(com.luck.picture.lib.R.drawable.ps_ic_placeholder)
                .into(imageView)
        } else {
            Glide.with(context)
                .load(item.path)
                .centerCrop()
                .placeholder(com.luck.picture.lib.R.drawable.ps_ic_placeholder)
                .into(imageView)
        }
    }
}
