/*
 * Binds saved view-history entries to list rows and handles their clicks, long presses and bulk
 * deletion, sending each delete to the server through ViewHistoryRetrofitRequest. convert lays out
 * each row by content type and attaches fresh click listeners that capture the row position at
 * bind time. In edit mode, clicks toggle row selection; otherwise they open the player or a detail
 * screen. Both delete paths report the remaining item count through countListener, so the owning
 * screen can keep its count display in step.
 */
package cn.drarito.mobile.tv.adapter;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import time.DateFormats;
import util.StringUtils;
import model.HistoryAction;
import content.ContentType;
import cn.drarito.mobile.tv.utils.DialogHelper;
import callback.PlayContinueCallback.ContinueTag;
import cn.drarito.mobile.tv.widget.MessageDialog;

import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.ChannelDetailActivity;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.activity.VODDetailActivity;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import handler.MessageHandler;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Row adapter for ViewHistoryInfo items; edit mode, the selection set and the edit bar come from
 * BaseQuickEditAdapter.
 */
public class ViewHistoryListAdapter extends BaseQuickEditAdapter<ViewHistoryInfo> {

    /**
     * Receives the current list size as the message's what value after every deletion.
     */
    public final MessageHandler countListener;

    public ViewHistoryListAdapter(int layoutResId, List<ViewHistoryInfo> data, View editBar, MessageHandler countListener) {
        super(layoutResId, data, editBar);
        this.countListener = countListener;
    }

    /**
     * Binds one history row: image panel shape, image, edit-mode controls, title, bookmark text,
     * view time and listeners.
     */
    @Override
    public void convert(@NonNull BaseViewHolder helper, ViewHistoryInfo item) {
        VideoDetailInfo detailInfo = item.getVideoInfo();
        ImageView list_item_img = helper.getView(R.id.list_item_img);
        FrameLayout img_panel= (FrameLayout) list_item_img.getParent();
        // Stores the panel's inflated layout params on first bind only, so a recycled row changed
        // to the VOD shape can later be restored for live content.
        if (img_panel.getTag(R.id.list_item_img) == null)
            img_panel.setTag(R.id.list_item_img, img_panel.getLayoutParams());
        switch (detailInfo.getType()) {
            case LIVE:
            case VIRTUAL_LIVE:
            case COD:
                // Live, virtual live and COD rows go back to the layout params saved on first
                // bind.
                img_panel.setLayoutParams((ViewGroup.LayoutParams) img_panel.getTag(R.id.list_item_img));
                helper.setImageResource(R.id.history_detail_btn, R.drawable.live_list_detail_btn_normal);
                break;
            case SCHEDULE:
            case VOD:
            case LINK_VOD:
            case LINK_VOD_CHILD:
                // VOD-style rows get a portrait panel 1.2 times as tall as it is wide, e.g. a
                // width of 100 px gives 120 px, placed to the right of the checkbox.
                int width=(int) getContext().getResources().getDimension(R.dimen.vod_img_banner_width);
                int height= (int) (width*1.2);
                RelativeLayout.LayoutParams framparams=new RelativeLayout.LayoutParams(width,height);
                framparams.addRule(RelativeLayout.RIGHT_OF,R.id.check);
                img_panel.setLayoutParams(framparams);
                helper.setImageResource(R.id.history_detail_btn,R.drawable.vod_list_detail_btn_normal);
                break;
        }
        String img_path = detailInfo.getImageUrl();
        // A row with no image URL clears any pending Glide load and image, so a recycled view does
        // not keep showing another entry's picture.
        if (!StringUtils.isEmpty(img_path))
            Glide.with(getContext()).load(img_path).into(list_item_img);
        else {
            Glide.with(getContext()).clear(list_item_img);
            list_item_img.setImageDrawable(null);
        }

        final CheckBox cb_check = helper.getView(R.id.check);
        // The position is captured here and reused by every listener created below, so it reflects
        // the list as it stood at bind time.
        final int position = getItemPosition(item);
        // Edit mode shows the checkbox, ticked from selectedPositions, and hides the detail
        // button; normal mode does the reverse.
        if (isEditMode()) {
            cb_check.setVisibility(View.VISIBLE);
            cb_check.setChecked(selectedPositions.contains(position));
            helper.setGone(R.id.history_detail_btn, true);
        } else {
            helper.setVisible(R.id.history_detail_btn, true);
            cb_check.setVisibility(View.GONE);
        }
        //设置平台信息
        helper.setText(R.id.history_item_platform_txt, String.format("Platform:%1$s", item.getPlatform()));

        //based on the type to show different view
        int bookmarkTime = item.getBookmark();
        // Negative bookmarks are clamped to zero, so formatBookmarkTime never sees a negative
        // value from this path.
        if (bookmarkTime < 0) bookmarkTime = 0;

        if (detailInfo.getType() == ContentType.LIVE
                || detailInfo.getType() == ContentType.VIRTUAL_LIVE
                || detailInfo.getType() == ContentType.COD) {


            // Live-style rows prefix the channel number when one is present.
            if (detailInfo.getNumber() != null)
                helper.setText(R.id.history_item_name, detailInfo.getNumber() + " " + detailInfo.getName());
            else
                helper.setText(R.id.history_item_name, detailInfo.getName());

        } else {
            helper.setText(R.id.history_item_name, detailInfo.getName());
        }

        // The detail button and the whole row share ItemClickListener, which branches on the
        // clicked view's id.
        helper.getView(R.id.history_detail_btn).setOnClickListener(new ItemClickListener(position));

        // 设置观看时间位置
        if (detailInfo.getType().value == ContentType.VOD.value) {
            // The record text is shown only when the type's value equals VOD's value; the link
            // types additionally prefix the bookmark index.
            helper.setVisible(R.id.history_item_record_txt, true);
            if (detailInfo.getType() == ContentType.LINK_VOD || detailInfo.getType() == ContentType.LINK_VOD_CHILD) {
                helper.setText(R.id.history_item_record_txt, String.format("Viewing Records:%1$s", item.getBookmarkIndex() + " " + formatBookmarkTime(bookmarkTime)));
            } else
                helper.setText(R.id.history_item_record_txt, String.format("Viewing Records:%1$s", formatBookmarkTime(bookmarkTime)));
        } else {
            // Other types hide the record text entirely, so it takes no space.
            helper.setGone(R.id.history_item_record_txt, true);
        }

        // The view time is formatted with the shared date-time formatter.
        helper.setText(R.id.history_item_time, DateFormats.dateTime().format(item.getViewTime()));

        helper.itemView.setOnLongClickListener(new ItemLongClickListener(position));
        helper.itemView.setOnClickListener(new ItemClickListener(position));
    }

    /**
     * Formats a position given in seconds as HH:MM:SS.
     *
     * @param bookmark position in seconds
     */
    public String formatBookmarkTime(int bookmark) {
        // Builds the text as hours, minutes and seconds, each padded to two digits except hours
        // above 9, which print in full, e.g. 36000 gives "10:00:00".
        StringBuilder bookmarkFormat = new StringBuilder();

        // Example: 3725 gives hour 1, so "01:" is written.
        int hour = bookmark / 3600;
        if (hour == 0) bookmarkFormat.append("00:");
        else if (hour > 9) bookmarkFormat.append(hour).append(":");
        else bookmarkFormat.append("0").append(hour).append(":");

        // For 3725 the remainder is 125 seconds; an exact hour such as 7200 returns "02:00:00"
        // early.
        int min_sec = bookmark % 3600;
        if (min_sec == 0) {
            return bookmarkFormat.append("00:00").toString();
        } else {
            // 125 / 60 gives 2 minutes, written as "02:".
            int min = min_sec / 60;
            if (min == 0) {
                bookmarkFormat.append("00:");
            } else if (min > 9) {
                bookmarkFormat.append(min).append(":");
            } else {
                bookmarkFormat.append("0").append(min).append(":");
            }
        }

        // 125 % 60 gives 5 seconds, written as "05", so 3725 becomes "01:02:05".
        int sec = min_sec % 60;
        bookmarkFormat.append((sec > 9) ? String.valueOf(sec) : ("0" + sec));

        return bookmarkFormat.toString();
    }

    /**
     * Bulk delete for the selected positions: sends one server delete per item, then drops them
     * all from the local list.
     */
    @Override
    public void deleteItems(Set<Integer> positions) {
        List<ViewHistoryInfo> deleteItems = new ArrayList<>(positions.size());
        // Items are looked up before anything is removed, because removing by index would shift
        // the positions still to be read.
        for (int i : positions) deleteItems.add(getData().get(i));

        IRequest.RequestCallback deleteCallback = new IRequest.RequestCallback() {
            @Override
            public void success(IRequest request) {

            }

            @Override
            public void failure(IRequest request, Throwable t) {
                // A server failure is only printed; the item is still removed locally below.
                System.out.println("delete server view history failure");
            }
        };

        for (ViewHistoryInfo deleteInfo : deleteItems) {
            // Each request uses the DELETE action with the entry's video info, and the loop pauses
            // 20 ms on the calling thread before sending the next one.
            new ViewHistoryRetrofitRequest(HistoryAction.DELETE, null, deleteInfo.getVideoInfo(), 0).request(deleteCallback);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Local removal runs right after the requests are sent, without waiting for their
        // callbacks.
        getData().removeAll(deleteItems);
        countListener.sendEmptyMessage(getData().size());
        // A full refresh is needed because several rows may have been removed at once.
        notifyDataSetChanged();
    }

    /**
     * 绑定的监听器
     */
    public class ItemLongClickListener implements View.OnLongClickListener {
        public final int position;

        public ItemLongClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            AlertDialog dialog = DialogHelper.createConfirmDialog(getContext(), new MessageDialog.DialogClickListener() {
                @Override
                public void rightBtnClick(DialogInterface dlg) {
                    // The right button just dismisses the dialog.
                    dlg.cancel();
                }

                @Override
                public void leftBtnClick(DialogInterface dlg) {
                    // Uses the position captured at bind time, so it depends on the list not
                    // having shifted since that row was bound.
                    ViewHistoryInfo delItem = getData().get(position);
                    if (delItem != null) {
                        new ViewHistoryRetrofitRequest(HistoryAction.DELETE, null, delItem.getVideoInfo(), 0).request(new IRequest.RequestCallback() {
                            @Override
                            public void success(IRequest request) {
                                Toast.makeText(getContext(), R.string.delete_success, Toast.LENGTH_SHORT).show();
                                //删除缓存中的数据
                                selectedPositions.remove(position);
                                toggleSelection(-1);
                                removeAt(position);
                                countListener.sendEmptyMessage(getData().size());
                            }

                            @Override
                            public void failure(IRequest request, Throwable t) {
                                Toast.makeText(getContext(), R.string.delete_fail, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        Toast.makeText(getContext(), R.string.delete_fail, Toast.LENGTH_SHORT).show();
                    }

                    // The dialog closes as soon as the request is sent; success or failure is
                    // reported later by toast.
                    dlg.cancel();
                }
            });

            dialog.setMessage(getContext().getResources().getString(R.string.delete));
            dialog.show();
            // Returning true consumes the long press, so the row's normal click does not also
            // fire.
            return true;
        }
    }


    /**
     * Handles taps on both the row and its detail button; edit mode turns any tap into a selection
     * toggle.
     */
    public class ItemClickListener implements View.OnClickListener {
        public final int position;

        public ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            if (isEditMode()) {
                toggleSelection(position);
                // Only this row is redrawn, so convert refreshes its checkbox state.
                notifyItemChanged(position);
            } else {
                int viewId = v.getId();
                ViewHistoryInfo viewHistoryInfo = getData().get(this.position);
                if (viewHistoryInfo != null) {
                    if (viewId == R.id.history_list_item) {
                        // A tap on the row opens the player with the entry's video and a tag
                        // asking the player to offer to continue from the bookmark.
                        Intent playIntent = new Intent(getContext(), PlayerActivity.class);
                        playIntent.putExtra("PARM_VEDIO", viewHistoryInfo.getVideoInfo());
                        playIntent.putExtra("continueTag", ContinueTag.SHOWCONFIMCONTINUE);
                        getContext().startActivity(playIntent);
                    } else if (viewId == R.id.history_detail_btn) {
                        VideoBaseInfo info = viewHistoryInfo.getVideoInfo();
                        Intent intent = null;
                        // VOD and link types open VODDetailActivity; any other type falls to the
                        // default branch and opens ChannelDetailActivity.
                        switch (info.getType()) {
                            default:
                                intent = new Intent(getContext(), ChannelDetailActivity.class);
                                intent.putExtra("channelInfo", info);

                                break;
                            case VOD:
                            case LINK_VOD:
                            case LINK_VOD_CHILD:
                                intent = new Intent(getContext(), VODDetailActivity.class);
                                intent.putExtra("vodInfo", info);

                                break;
                        }
                        getContext().startActivity(intent);
                    }
                } else {
                    // A missing entry at this position shows a "not exist" message instead of
                    // navigating.
                    Toast.makeText(getContext(), R.string.not_exist, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

}
