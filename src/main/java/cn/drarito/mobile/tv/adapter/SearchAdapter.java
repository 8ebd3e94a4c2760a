/*
 * Binds search results. VOD, LINK_VOD, LINK_VOD_CHILD and SCHEDULE items show their name, their
 * description and a resized poster, while every other type shows its number and name. Each row
 * loads its image with Glide and shows the lock icon for parentally locked items. Its detail
 * button opens VODDetailActivity or ChannelDetailActivity, split by the same types.
 */
package cn.drarito.mobile.tv.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.drarito.mobile.tv.utils.AppPreferences;
import util.StringUtils;

import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.ChannelDetailActivity;
import cn.drarito.mobile.tv.activity.VODDetailActivity;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import com.bumptech.glide.Glide;

import java.util.List;

public class SearchAdapter extends BaseQuickAdapter<VideoDetailInfo, BaseViewHolder> {

    public SearchAdapter(int layoutResId, @Nullable List<VideoDetailInfo> data) {
        super(layoutResId, data);
    }

    @Override
    public void convert(@NonNull BaseViewHolder helper, final VideoDetailInfo item) {

        switch (item.getType()) {
            case VOD:
            case LINK_VOD:
            case LINK_VOD_CHILD:
            case SCHEDULE:
                helper.setText(R.id.list_item_name, item.getName());
                // 在此处需要获取海报的宽高以便动态设置 只设置父容器的 图片会自适应
                helper.setText(R.id.list_item_vod_detail, item.getDesc());
                // The poster's parent container is resized, not the image itself.
                FrameLayout posterContainer = (FrameLayout) helper.getView(R.id.list_item_img).getParent();
                int width = (int) getContext().getResources().getDimension(R.dimen.vod_img_banner_width);
                // The height is 1.2 times the width: a 100px banner width gives 120px, and the
                // cast drops any fraction.
                int height = (int) (width * 1.2);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
                posterContainer.setLayoutParams(layoutParams);
                break;
            default:
                // Other types show number, space and name, for example "5 News".
                helper.setText(R.id.list_item_name, item.getNumber() + " " + item.getName());
        }
        if (!StringUtils.isEmpty(item.getImageUrl())) {
            Glide.with(getContext()).load(item.getImageUrl()).into((ImageView) helper.getView(R.id.list_item_img));
        } else {
            // Clearing the Glide request and the drawable keeps a recycled row from showing the
            // previous item's poster.
            ImageView imageView = helper.getView(R.id.list_item_img);
            Glide.with(getContext()).clear(imageView);
            imageView.setImageDrawable(null);
        }
        // Both branches set the lock icon explicitly because rows are recycled between items.
        if (AppPreferences.getInstance(getContext()).isParentalLocked(item)) {
            helper.setVisible(R.id.control_img, true);
        } else {
            helper.setGone(R.id.control_img, true);
        }
        // The listener captures this row's item; the next bind replaces it.
        helper.getView(R.id.list_item_btn_detail).setOnClickListener(v -> {
            Intent intent = new Intent();
            // Uses the same type split as the binding above, so VOD-like rows open the VOD detail
            // screen.
            switch (item.getType()) {
                case VOD:
                case LINK_VOD:
                case LINK_VOD_CHILD:
                case SCHEDULE:
                    intent.setClass(getContext(), VODDetailActivity.class);
                    intent.putExtra("vodInfo", item);
                    break;
                default:
                    intent.setClass(getContext(), ChannelDetailActivity.class);
                    intent.putExtra("channelInfo", item);
            }
            getContext().startActivity(intent);
        });
    }
}
