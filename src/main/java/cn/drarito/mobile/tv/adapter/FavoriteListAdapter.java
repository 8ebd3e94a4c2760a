/*
 * Binds favourite VideoDetailInfo rows. VOD-like types show their name and description; every
 * other type shows its number and name and opens channel details. Edit mode and selection come
 * from BaseQuickEditAdapter's isEditMode, selectedPositions and toggleSelection: in edit mode a
 * row tap toggles its check, otherwise it starts PlayerActivity. deleteItems takes rows out
 * locally at once, then asks the server to delete each item, and puts back any row whose request
 * fails.
 */
package cn.drarito.mobile.tv.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import callback.PlayContinueCallback.ContinueTag;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.FavoriteRetrofitRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.ChannelDetailActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.VODDetailActivity;
import cn.drarito.mobile.tv.utils.AppPreferences;
import handler.MessageHandler;
import model.HistoryAction;
import util.StringUtils;

/**
 * Favorites list with the edit bar of BaseQuickEditAdapter. A row plays its content; the detail
 * button opens the VOD or channel details. Deleting sends one delete request per item, removes
 * the rows and reports the new count to countListener (0 = list empty).
 */
public class FavoriteListAdapter extends BaseQuickEditAdapter<VideoDetailInfo> {

    /**
     * Receives the number of remaining items as the message's what value after each delete or
     * restore.
     */
    public final MessageHandler countListener;

    public FavoriteListAdapter(int layoutResId, List<VideoDetailInfo> data, View editBar, MessageHandler countListener) {
        super(layoutResId, data, editBar);
        this.countListener = countListener;
    }

    @Override
    public void convert(@NonNull BaseViewHolder helper, VideoDetailInfo item) {
        // The position is found at bind time, and the click lambdas below use it for selection.
        final int position = getItemPosition(item);
        switch (item.getType()) {
            case VOD:
            case LINK_VOD:
            case LINK_VOD_CHILD:
            case SCHEDULE:
                helper.setText(R.id.list_item_name, item.getName());
                helper.setText(R.id.list_item_vod_detail, item.getDesc());
                break;
            default:
                // For example, number 5 and name News show as "5 News", with an empty description.
                helper.setText(R.id.list_item_name, item.getNumber() + " " + item.getName());
                helper.setText(R.id.list_item_vod_detail, "");
        }
        if (!StringUtils.isEmpty(item.getImageUrl())) {
            Glide.with(getContext()).load(item.getImageUrl()).into((ImageView) helper.getView(R.id.list_item_img));
        } else {
            ImageView imageView = helper.getView(R.id.list_item_img);
            Glide.with(getContext()).clear(imageView);
            imageView.setImageDrawable(null);
        }
        // setGone hides the lock icon unless AppPreferences reports this item as parentally
        // locked.
        helper.setGone(R.id.control_img, !AppPreferences.getInstance(getContext()).isParentalLocked(item));

        CheckBox check = helper.getView(R.id.check);
        // In edit mode the checkbox mirrors selectedPositions and the detail button is hidden;
        // outside edit mode it is the reverse.
        if (isEditMode()) {
            check.setVisibility(View.VISIBLE);
            check.setChecked(selectedPositions.contains(position));
            helper.setGone(R.id.list_item_btn_detail, true);
        } else {
            check.setVisibility(View.GONE);
            helper.setGone(R.id.list_item_btn_detail, false);
        }

        // Listeners are set on every bind because a recycled view holder gets a different item and
        // position.
        helper.getView(R.id.list_item_btn_detail).setOnClickListener(v -> openDetail(item));
        helper.itemView.setOnClickListener(v -> {
            if (isEditMode()) {
                toggleSelection(position);
                // Only this row is rebound, which is enough to refresh its checkbox.
                notifyItemChanged(position);
            } else {
                Intent intent = new Intent(getContext(), PlayerActivity.class);
                intent.putExtra("PARM_VEDIO", item);
                intent.putExtra("continueTag", ContinueTag.SHOWCONFIMCONTINUE);
                getContext().startActivity(intent);
            }
        });
    }

    public void openDetail(VideoDetailInfo item) {
        Intent intent = new Intent();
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
    }

    @Override
    public void deleteItems(Set<Integer> positions) {
        // Collected first: the positions refer to the list before any row is removed.
        List<VideoDetailInfo> deleted = new ArrayList<>(positions.size());
        for (int i : positions) {
            deleted.add(getData().get(i));
        }
        getData().removeAll(deleted);
        // The count is sent before any server reply. For example, deleting 2 of 5 favourites sends
        // 3.
        countListener.sendEmptyMessage(getData().size());
        notifyDataSetChanged();
        for (VideoDetailInfo info : deleted) {
            // Each deleted item gets its own request; a success changes nothing further locally.
            new FavoriteRetrofitRequest(HistoryAction.DELETE, null, info).request(new IRequest.RequestCallback() {
                @Override
                public void success(IRequest request) {
                }

                @Override
                public void failure(IRequest request, Throwable t) {
                    System.out.println("delete server favorite failure");
                    // Still a favourite on the server, so its row comes back.
                    addData(info);
                    // The count is sent again after the row comes back. In the example above, one
                    // failed delete sends 4 after the earlier 3. addData appends the row at the
                    // end, not at its old place.
                    countListener.sendEmptyMessage(getData().size());
                }
            });
        }
    }
}
