/*
 * Pages of VOD groups. Each bind creates a VedioListAdapter with the page's loading, retry and
 * no-data views, attaches it to the page's ListView when one exists, and loads the GroupInfo into
 * it through VedioListDAO. The retry listener repeats that load, and tapping an entry opens
 * PlayerActivity with the chosen video.
 */
package cn.drarito.mobile.tv.adapter;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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

public class VODPagerAdapter extends BaseQuickAdapter<GroupInfo, BaseViewHolder> {

    public VODPagerAdapter(int layoutResId, @Nullable List<GroupInfo> data) {
        super(layoutResId, data);
    }

    @Override
    public void convert(@NonNull BaseViewHolder holder, GroupInfo item) {
        ItvLoadingView loadingView = holder.getView(R.id.loading);
        View retryView = holder.getView(R.id.retry);
        View noDataView = holder.getView(R.id.no_data);
        VedioListAdapter adapter = new VedioListAdapter(getContext(), loadingView,
                retryView, noDataView);
        ListView listView = holder.getView(R.id.list_view);
        // The null checks allow page layouts without a list or retry view; the load below still
        // runs into the adapter either way.
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(onItemClickListener);
        }
        VedioListDAO.load(item, adapter);
        if (retryView != null)
            retryView.setOnClickListener(new VodRetryListener(item, adapter));
    }

    /**
     * The tapped entry is cast to VideoDetailInfo and sent to PlayerActivity as PARM_VEDIO, with
     * ContinueTag.SHOWCONFIMCONTINUE under continueTag.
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
    public static class VodRetryListener implements View.OnClickListener{

        public final GroupInfo group;
        public final ICallback callback;

        public VodRetryListener(GroupInfo group, ICallback callback) {
            this.group = group;
            this.callback = callback;
        }

        @Override
        public void onClick(View v) {
            VedioListDAO.load(group, callback);
        }
    }
}
