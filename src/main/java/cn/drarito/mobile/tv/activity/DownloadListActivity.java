/*
 * Shows the stored offline download tasks in a list, with lines for free space and total size, an
 * edit mode for multi-select deletion, and a one-second refresh of rows still downloading.
 * OfflineTaskManager supplies the tasks. DownloadListAdapter renders them and reports deletions
 * through the shared MessageHandler, whose callback resets the screen when the list empties or
 * redraws running rows in place. onCreate must build the adapter before onResume, since
 * updateSizeInfo, refreshList and setEditMode all read it. onResume starts the poll and onPause
 * cancels it.
 */
package cn.drarito.mobile.tv.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.drarito.framework.base.util.StorageQueryUtil;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.adapter.DownloadListAdapter;
import cn.drarito.mobile.tv.base.BaseActivity;
import cn.drarito.mobile.tv.utils.OfflineTaskManager;
import cn.drarito.mobile.tv.utils.AppPreferences;

import com.jaldelio.playProxy.OfflineTaskStatus;

import java.util.List;
import java.util.Locale;

import app.device.NetworkUtils;

import download.DownloadTaskInfo;

import handler.MessageHandler;

import util.StringUtils;

/**
 * 下载列表界面
 *
 */
public class DownloadListActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Being negative, it never equals the item counts (zero or more) that the adapter sends as
     * message codes after a deletion.
     */
    public static final int REFRESH_MESSAGE = -666;
    public ListView listView;
    /**
     * Loaded in onCreate and read by position in the refresh poll; refreshList hands the adapter a
     * newly loaded list and does not replace this field.
     */
    public List<DownloadTaskInfo> taskList;
    public DownloadListAdapter adapter;
    public TextView title;
    public TextView downloadNoData;
    public MessageHandler handler = new MessageHandler(new Handler.Callback() {
        // Position of the last running row seen on the previous poll, or -1 before any; the next
        // poll redraws that row so its progress or finished state appears.
        public int selectedPos = -1;

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // The adapter sends the remaining item count after a deletion, so 0 means the list
                // is now empty: show the empty notice, leave edit mode and reload.
                case 0:
                    downloadNoData.setVisibility(View.VISIBLE);
                    setEditMode(false);
                    updateSizeInfo();
                    refreshList();
                    return true;
                case REFRESH_MESSAGE:
                    updateSizeInfo();
                    if (listView != null) {
                        // refresh the screen list
                        int firstVisibleItemPoint = listView.getFirstVisiblePosition();
                        int lastVisiblePosition = listView.getLastVisiblePosition();
                        // refresh the last item logically for progress displaying
                        for (int i = firstVisibleItemPoint; i <= lastVisiblePosition; i++) {
                            try {
                                DownloadTaskInfo downloadedItem = taskList.get(i);
                                // Only the row tracked from the previous poll is examined here; if
                                // it has finished it is redrawn once so its final state shows, and
                                // the loop ends.
                                if (selectedPos != i) {
                                    continue;
                                }
                                if (downloadedItem.getTask().getStatus() == OfflineTaskStatus.finished) {
                                    // only refresh the item when it is currently on screen
                                    if (selectedPos >= firstVisibleItemPoint && selectedPos <= lastVisiblePosition) {
                                        // Passing the row's existing child view makes getView
                                        // rebind it in place instead of rebuilding the list; the
                                        // child index is the list position minus the first visible
                                        // position.
                                        View p = listView.getChildAt(selectedPos - firstVisibleItemPoint);
                                        adapter.getView(selectedPos, p, null);
                                    }
                                    break;
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Each visible running row redraws the previously tracked row and then
                        // becomes the tracked one. If rows 3 and 5 are running, row 3 is redrawn
                        // this pass and row 5 on the next. An exception on a row, such as a
                        // position past the end of taskList, only skips that row.
                        for (int i = firstVisibleItemPoint; i <= lastVisiblePosition; i++) {
                            try {
                                DownloadTaskInfo downloadedItem = taskList.get(i);
                                if (downloadedItem.getTask().getStatus() == OfflineTaskStatus.running) {
                                    if (selectedPos >= firstVisibleItemPoint && selectedPos <= lastVisiblePosition) {
                                        View p = listView.getChildAt(selectedPos - firstVisibleItemPoint);
                                        adapter.getView(selectedPos, p, null);
                                    }
                                    selectedPos = i;
                                }
                            } catch (Exception e) {
                            }
                        }
                        // Re-arms the one-second poll. The chain stops when listView is null or
                        // when the activity pauses.
                        handler.sendEmptyMessageDelayed(DownloadListActivity.REFRESH_MESSAGE, 1000);
                    }
                    break;
                default:
                    // A non-zero item count after a deletion only updates the size lines.
                    updateSizeInfo();
                    break;
            }
            return false;
        }
    });

    @Override
    public void finish() {
        super.finish();
        // Placed after super.finish so the sliding animation replaces the default exit transition.
        overridePendingTransition(R.anim.sliding_right_in, R.anim.sliding_right_out);
    }

    public final void initTitleBar() {
        findViewById(R.id.title_back).setVisibility(View.VISIBLE);
        findViewById(R.id.title_back).setOnClickListener(this);
        findViewById(R.id.download_edit).setOnClickListener(this);
    }

    public final void bindViews() {
        this.listView = findViewById(R.id.myfavorite_content_viewpager_list);
        this.title = findViewById(R.id.my_tv_title_txt);
        this.downloadNoData = findViewById(R.id.download_nodata);

    }

    public final void refreshList() {
        List<DownloadTaskInfo> items = OfflineTaskManager.getInstance(DownloadListActivity.this).loadTasks();
        // When isEmptyList reports the loaded list empty, the adapter keeps its previous items and
        // the list view is left as it was.
        if (!StringUtils.isEmptyList(items)) {
            this.adapter.setItems(items);
            // Setting the adapter again, rather than notifying it, makes the list view rebuild
            // every row.
            listView.setAdapter(adapter);
        }
    }

    public final void updateSizeInfo() {
        TextView view = findViewById(R.id.freeText);
        view.setText(String.format(Locale.ENGLISH, getString(R.string.free_size_txt), StorageQueryUtil.queryFreeSize()));
        float totalSize = 0;
        List<DownloadTaskInfo> records = OfflineTaskManager.getInstance(DownloadListActivity.this).loadTasks();
        if (!StringUtils.isEmptyList(records)) {
            //判空
            findViewById(R.id.download_edit).setVisibility(adapter.getCount() != 0 ? View.VISIBLE : View.GONE);
            downloadNoData.setVisibility(View.GONE);
            // The getter summed depends on each task's bitrate index: 0 uses getDownloadedBytes, 1
            // getLastTime, 2 getDuration, and any other index adds nothing. For example, tasks
            // with index 0 and 2 add the first's getDownloadedBytes to the second's getDuration.
            for (DownloadTaskInfo fileInfo : records) {
                switch (fileInfo.getBitrateIndex()) {
                    case 0:
                        totalSize += fileInfo.getDownloadedBytes();
                        break;
                    case 1:
                        totalSize += fileInfo.getLastTime();
                        break;
                    case 2:
                        totalSize += fileInfo.getDuration();
                        break;
                }
            }
            TextView sizeText = findViewById(R.id.fileText);
            sizeText.setText(String.format(Locale.ENGLISH, getString(R.string.file_size_txt), StorageQueryUtil.getUnit(totalSize, 1000)));
        } else {
            // No tasks: show a size of 0 and the empty notice, and hide the edit button.
            TextView sizeText = findViewById(R.id.fileText);
            sizeText.setText(String.format(Locale.ENGLISH, getString(R.string.file_size_txt), StorageQueryUtil.getUnit(0, 1000)));
            downloadNoData.setVisibility(View.VISIBLE);
            findViewById(R.id.download_edit).setVisibility(View.GONE);
        }
    }

    public final void setEditMode(boolean editMode) {
        ImageView btn = findViewById(R.id.download_edit);
        // Icon and bars are chosen from the adapter's mode before it changes, so editMode is
        // expected to be the opposite of the current mode, as onClick passes it. Leaving edit mode
        // restores the edit icon and bottom bar; entering it shows the cancel icon and the edit
        // bar.
        if (adapter.isEditMode()) {
            btn.setImageResource(R.drawable.btn_edit);
            findViewById(R.id.editBar).setVisibility(View.GONE);
            findViewById(R.id.bottomBar).setVisibility(View.VISIBLE);
        } else {
            btn.setImageResource(R.drawable.btn_cancel);
            findViewById(R.id.editBar).setVisibility(View.VISIBLE);
            findViewById(R.id.bottomBar).setVisibility(View.GONE);
        }
        // The adapter clears its selection only when the mode actually changes.
        adapter.setEditMode(editMode);
        findViewById(R.id.download_edit).setVisibility(adapter.getCount() != 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_back) {
            //back
            finish();
        } else if (id == R.id.btn_select_all) {
            adapter.selectAll();
        } else if (id == R.id.btn_delete) {
            //deletion
            adapter.deleteSelected(true);
        } else if (id == R.id.download_edit) {
            //change edit mode
            setEditMode(!adapter.isEditMode());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_list);
        bindViews();
        initTitleBar();
        // Tasks load before the adapter is built, and the adapter receives this activity's handler
        // so its deletion messages reach handleMessage.
        this.taskList = OfflineTaskManager.getInstance(DownloadListActivity.this).loadTasks();
        this.adapter = new DownloadListAdapter(this, this.taskList, findViewById(R.id.editBar), this.handler);
        title.setText(getString(R.string.title_download));
        // On a mobile-data connection with the wifi_only_key preference on, a long toast shows the
        // wifi_only_tips text; nothing else here depends on it.
        if (NetworkUtils.isMobileConnected(this)) {
            if (AppPreferences.getInstance(this).getBoolean("wifi_only_key", false)) {
                Toast.makeText(this, R.string.wifi_only_tips, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSizeInfo();
        refreshList();
        // After sizes and list are reloaded, the first poll runs one second after each resume.
        handler.sendEmptyMessageDelayed(REFRESH_MESSAGE, 1000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only refresh messages are removed; a pending deletion count message is still delivered.
        handler.removeMessages(REFRESH_MESSAGE);
    }

}
