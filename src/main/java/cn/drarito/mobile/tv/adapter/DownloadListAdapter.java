/*
 * Binds download tasks to list rows and turns row taps into download actions. Each row shows a
 * thumbnail, name, description and bitrate icons; unfinished tasks also show downloaded and total
 * size with a progress bar. In edit mode a check box replaces the status icon and taps toggle
 * selection through SelectableBaseAdapter. Outside edit mode a tap pauses a running or ready task,
 * resumes a paused or failed one, or opens a finished one in OfflinePlayerActivity. Deletions go
 * through OfflineTaskManager, then the remaining item count is sent to the activity's
 * MessageHandler.
 */
package cn.drarito.mobile.tv.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.drarito.framework.base.util.StorageQueryUtil;
import cn.drarito.framework.vedio.api.v3.request.Globalization;
import cn.drarito.framework.vedio.exception.VideoException;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.base.BaseActivity;
import cn.drarito.mobile.tv.offline.OfflinePlayerActivity;
import cn.drarito.mobile.tv.utils.DialogHelper;
import cn.drarito.mobile.tv.utils.OfflineTaskManager;

import com.jaldelio.playProxy.OfflineTaskStatus;

import download.DownloadTaskInfo;

import java.text.Format;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import handler.MessageHandler;

import util.StringUtils;

import time.DateFormats;

public class DownloadListAdapter extends SelectableBaseAdapter {
    /**
     * Replaced wholesale by setItems; positions from getView, deleteItems and the click listeners
     * all index into whichever list is current.
     */
    public List<DownloadTaskInfo> items;
    public final LayoutInflater inflater;
    public final MessageHandler handler;

    public DownloadListAdapter(Context context, List<DownloadTaskInfo> items, View bar, MessageHandler handler) {
        super(context, bar);
        this.items = items;
        this.handler = handler;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids shift after deletions.
        return position;
    }

    @Override
    public void deleteItems(Set<Integer> set) {
        // Items are gathered first and removed together by removeAll, because index-by-index
        // removal shifts later positions: removing 1 then 3 from five items would drop original
        // item 4 instead of 3.
        List<DownloadTaskInfo> deletedItems = new ArrayList<>(set.size());
        //delete all of selected
        for (int position : set) {
            DownloadTaskInfo delItem = items.get(position);
            OfflineTaskManager.getInstance(context).deleteTask(delItem);
            deletedItems.add(delItem);

        }
        this.items.removeAll(deletedItems);
        // The message code is the remaining count, which the activity reads as an empty list when
        // it is 0.
        this.handler.sendEmptyMessage(items.size());
    }

    @SuppressLint("StringFormatMatches")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row inflates its layout once and stores its views in a ViewHolder tag; a recycled
        // row reuses them. Any view state not set below therefore carries over from the row it
        // last showed.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.download_list_item, null);
            holder.checkBox = convertView.findViewById(R.id.check);
            holder.thumbnail = convertView.findViewById(R.id.list_item_img);
            holder.nameText = convertView.findViewById(R.id.vod_name);
            holder.descText = convertView.findViewById(R.id.desc_content);
            holder.downloadSizeText = convertView.findViewById(R.id.download_size);
            holder.sizeText = convertView.findViewById(R.id.size);
            holder.statusIcon = convertView.findViewById(R.id.btn_status);
            holder.downloadingLayout = convertView.findViewById(R.id.downloading_mode);
            holder.progressBar = convertView.findViewById(R.id.download_progress);
            holder.downloadIcon = convertView.findViewById(R.id.download_icon);
            holder.bitrateIcon = convertView.findViewById(R.id.bitrate_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // In edit mode the check box mirrors selectedPositions; the status switch below may hide
        // the status icon again.
        if (isEditMode()) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(selectedPositions.contains(position));
            holder.statusIcon.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.statusIcon.setVisibility(View.VISIBLE);
        }
        DownloadTaskInfo data = items.get(position);
        float total = 0;
        // The bitrate index picks both the icons and the getter that supplies this row's total
        // size, the same mapping as the activity's updateSizeInfo. Any other index keeps total at
        // 0 and leaves the recycled icons.
        switch (data.getBitrateIndex()) {
            case 0:
                total = data.getDownloadedBytes();
                holder.downloadIcon.setImageResource(R.drawable.download_eco);
                holder.bitrateIcon.setImageResource(R.drawable.eco);
                break;
            case 1:
                total = data.getLastTime();
                holder.downloadIcon.setImageResource(R.drawable.download_sd);
                holder.bitrateIcon.setImageResource(R.drawable.sd);
                break;
            case 2:
                total = data.getDuration();
                holder.downloadIcon.setImageResource(R.drawable.download_hd);
                holder.bitrateIcon.setImageResource(R.drawable.hd);
                break;
        }
        OfflineTaskStatus status = data.getTask().getStatus();
        // A null status skips this block, so these views keep whatever the recycled row had.
        if (status != null) {
            switch (status) {
                case finished:
                    holder.downloadingLayout.setVisibility(View.GONE);
                    holder.descText.setVisibility(View.VISIBLE);
                    holder.statusIcon.setVisibility(View.GONE);
                    holder.bitrateIcon.setVisibility(View.VISIBLE);
                    break;
                case running:
                case ready:
                    // Downloaded size is progress times total, rounded: progress 0.25 of a total
                    // of 4000 shows 1000. Running and ready rows activate the bar; paused and
                    // failed rows deactivate it and use the dark icon.
                    holder.downloadSizeText.setText(StorageQueryUtil.getUnit(Math.round(data.getTask().getProgress() * total), 1000));
                    holder.sizeText.setText(StorageQueryUtil.getUnit(total, 1000));
                    holder.downloadingLayout.setVisibility(View.VISIBLE);
                    holder.descText.setVisibility(View.GONE);
                    holder.progressBar.setActivated(true);
                    holder.statusIcon.setImageResource(R.drawable.btn_pause_normal);
                    holder.bitrateIcon.setVisibility(View.GONE);
                    break;
                case paused:
                case failed:
                    holder.downloadSizeText.setText(StorageQueryUtil.getUnit(Math.round(data.getTask().getProgress() * total), 1000));
                    holder.sizeText.setText(StorageQueryUtil.getUnit(total, 1000));
                    holder.downloadingLayout.setVisibility(View.VISIBLE);
                    holder.descText.setVisibility(View.GONE);
                    holder.progressBar.setActivated(false);
                    holder.statusIcon.setImageResource(R.drawable.btn_pause_dark);
                    holder.bitrateIcon.setVisibility(View.GONE);
                    break;
            }
        }

        // Empty or null loads no image and clears whatever the recycled row was showing.
        String imgUrl = data.getQuality();
        if (!StringUtils.isNullOrEmpty(imgUrl)) {
            com.bumptech.glide.Glide.with(context)
                    .load(imgUrl)
                    .into(holder.thumbnail);
        } else {
            com.bumptech.glide.Glide.with(context)
                    .load((String) null)
                    .into(holder.thumbnail);
            holder.thumbnail.setImageDrawable(null);
        }
        holder.nameText.setText(data.getFileName());
        // When getStartTime is positive, the download_desc text also receives it formatted as a
        // date; otherwise download_desc_notime is used. Both get getFileSize in the same format
        // plus the total size.
        Format dateFormat = DateFormats.isoDate();
        if (data.getStartTime() > 0) {
            holder.descText.setText(String.format(context.getString(R.string.download_desc), dateFormat.format(data.getFileSize()), dateFormat.format(data.getStartTime()), StorageQueryUtil.getUnit(total, 1000)));
        } else {
            holder.descText.setText(String.format(context.getString(R.string.download_desc_notime), dateFormat.format(data.getFileSize()), StorageQueryUtil.getUnit(total, 1000)));
        }
        // Progress is scaled by 100 and truncated, so 0.257 sets the bar to 25.
        holder.progressBar.setProgress((int) (data.getTask().getProgress() * 100.0));

        // A new listener on every bind captures this position, so a tap acts on the position the
        // row was last bound to.
        convertView.setOnClickListener(new ItemClickListener(position));
        return convertView;
    }

    /**
     * Returns the adapter's live list itself, not a copy.
     */
    public static List getItems(DownloadListAdapter adapter) {
        return adapter.items;
    }

    public void setItems(List<DownloadTaskInfo> items) {
        this.items = items;
    }

    /**
     * Caches one row's views so a recycled row skips its findViewById lookups.
     */
    public class ViewHolder {
        public CheckBox checkBox;
        public ImageView thumbnail;
        public TextView nameText;
        public TextView descText;
        public TextView sizeText;
        public TextView downloadSizeText;
        public ProgressBar progressBar;
        public View downloadingLayout;
        public ImageView statusIcon;
        public ImageView downloadIcon;
        public ImageView bitrateIcon;
    }


    /**
     * Handles taps on one row, with the position fixed when getView bound it.
     */
    public class ItemClickListener implements View.OnClickListener {
        public final int position;

        public ItemClickListener(int position) {
            this.position = position;
        }

        /* open download video*/
        public final void openItem(DownloadTaskInfo info) {
            // expired videos cannot be played, show an error instead
            if (info.getStartTime() != 0 && info.getStartTime() <= System.currentTimeMillis()) {
                // A nonzero getStartTime at or before now blocks playback: the dialog shows the
                // localized text for code 202057 with a VideoException of internal code 655 and
                // display code 202057.
                String message = Globalization.getInstance().obtaionCode(context, String.valueOf(202057));
                DialogHelper.showPlayError((BaseActivity) context, null, new VideoException(655, 202057), message);
                return;
            }
            Intent intent = new Intent(context, OfflinePlayerActivity.class);
            intent.putExtra("GUID", info.getTitle());
            context.startActivity(intent);
        }

        @Override
        public void onClick(View v) {
            // In edit mode a tap only toggles the row's selection and redraws so its check box
            // updates.
            if (isEditMode()) {
                toggleSelection(position);
                notifyDataSetChanged();
            } else {
                DownloadTaskInfo data = (DownloadTaskInfo) getItems(DownloadListAdapter.this).get(position);
                if (data != null) {
                    //action play
                    OfflineTaskStatus status = data.getTask().getStatus();
                    // Status changes go through OfflineTaskManager; a null status does nothing,
                    // and the activity's poll shows later progress.
                    if (status != null) {
                        switch (status) {
                            case running:
                            case ready:
                                OfflineTaskManager.getInstance(context).pauseTask(data);
                                break;
                            case failed:
                            case paused:
                                OfflineTaskManager.getInstance(context).resumeTask(data);
                                break;
                            case finished:
                                openItem(data);
                                break;
                        }
                    }
                    notifyDataSetChanged();
                }
            }
        }

    }
}
