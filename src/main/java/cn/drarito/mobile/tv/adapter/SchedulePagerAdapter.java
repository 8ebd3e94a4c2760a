/*
 * One page per date of a single video's schedule. Each bind creates a ScheduleListAdapter on the
 * page's ListView and asks ScheduleDAO to load vedioInfo's schedule for that date into it. The
 * list adapter also gets the loading, retry and no-data views, and the retry listener repeats the
 * same load.
 */
package cn.drarito.mobile.tv.adapter;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.itv.mobile.tv.list.ScheduleListAdapter;

import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.widget.ItvLoadingView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.Date;
import java.util.List;

public class SchedulePagerAdapter extends BaseQuickAdapter<Date, BaseViewHolder> {

    /**
     * The video that every page shares; only the date differs from page to page.
     */
    public final VideoDetailInfo vedioInfo;

    public SchedulePagerAdapter(int layoutResId, VideoDetailInfo vedioInfo, @Nullable List<Date> data) {
        super(layoutResId, data);
        this.vedioInfo = vedioInfo;
    }

    @Override
    public void convert(@NonNull BaseViewHolder holder, Date item) {
        ListView listView = holder.getView(R.id.list_view);
        ItvLoadingView loadingView = holder.getView(R.id.loading);
        View retryView = holder.getView(R.id.retry);
        View noDataView = holder.getView(R.id.no_data);
        ScheduleListAdapter adapter = new ScheduleListAdapter(getContext(), loadingView, listView, retryView, noDataView);
        listView.setAdapter(adapter);
        ScheduleDAO.load(vedioInfo, item, adapter);
        retryView.setOnClickListener(new ScheduleRetryListener(item, adapter));
    }

    /**
     * An inner class rather than a static one, because onClick reads the outer vedioInfo.
     */
    public class ScheduleRetryListener implements View.OnClickListener {

        public final Date date;
        public final ICallback callback;

        public ScheduleRetryListener(Date date, ICallback callback) {
            this.date = date;
            this.callback = callback;
        }

        @Override
        public void onClick(View v) {
            ScheduleDAO.load(vedioInfo, date, callback);
        }
    }

}
