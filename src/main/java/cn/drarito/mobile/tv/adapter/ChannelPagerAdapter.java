/*
 * Pages of channel groups. Each bound page gets a new VedioListAdapter, which receives the page's
 * loading, retry and no-data views and is passed to VedioListDAO.load as the callback for that
 * GroupInfo. The retry listener repeats the same load into the same adapter, and tapping an entry
 * opens PlayerActivity with the chosen video.
 */
package cn.drarito.mobile.tv.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;

import config.AppConfig;
import callback.PlayContinueCallback.ContinueTag;
import app.itv.mobile.tv.list.VedioListAdapter;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioListDAO;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.activity.PlayerActivity;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public class ChannelPagerAdapter extends BaseQuickAdapter<GroupInfo, BaseViewHolder> {

    public ChannelPagerAdapter(int layoutResId, List<GroupInfo> data) {
        super(layoutResId, data);
    }

    @Override
    public void convert(@NonNull BaseViewHolder holder, GroupInfo item) {
        ItvLoadingView loadingView = holder.getView(R.id.loading);
        View retryView = holder.getView(R.id.retry);
        View noDataView = holder.getView(R.id.no_data);
        // A new list adapter is made on every bind, so each rebind of a page starts a new load
        // instead of reusing the earlier result.
        VedioListAdapter adapter = new VedioListAdapter(getContext(), loadingView,
                retryView, noDataView);
        ListView listView = holder.getView(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setSelection(AppConfig.DEFAULT_SELECTION);
        listView.setOnItemClickListener(onItemClickListener);
        VedioListDAO.load(item, adapter);

        // The retry view carries the page's position as its tag.
        retryView.setTag(getItemPosition(item));
        retryView.setOnClickListener(new ChannelRetryListener(item, adapter));
    }

    /**
     * Shared by all pages: the tapped entry is cast to VideoDetailInfo and sent to PlayerActivity
     * as PARM_VEDIO, with ContinueTag.SHOWCONFIMCONTINUE under continueTag.
     */
    public final AdapterView.OnItemClickListener onItemClickListener = (parent, view, position, id) -> {
        VideoDetailInfo vedioInfo = (VideoDetailInfo) parent.getItemAtPosition(position);
        Intent intent = new Intent(getContext(), PlayerActivity.class);
        intent.putExtra("PARM_VEDIO", vedioInfo);
        intent.putExtra("continueTag", ContinueTag.SHOWCONFIMCONTINUE);
        getContext().startActivity(intent);
    };

    /**
     * Static and holding only the group and its callback, so a retry reloads into the same list
     * adapter without a reference to the pager.
     */
    public static class ChannelRetryListener implements View.OnClickListener{

        public final GroupInfo group;
        public final ICallback callback;

        public ChannelRetryListener(GroupInfo group, ICallback callback) {
            this.group = group;
            this.callback = callback;
        }

        @Override
        public void onClick(View v) {
            VedioListDAO.load(group, callback);
        }
    }

}
