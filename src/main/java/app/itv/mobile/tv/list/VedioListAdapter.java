package app.itv.mobile.tv.list;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;

/**
 * The videos of one group, as a list. It is also the load callback of VedioListDAO.load: while the
 * group loads the loading view shows, a failure shows the retry view, and an empty result shows the
 * no-data view. getItem is the VideoBaseInfo of the row.
 */
public class VedioListAdapter extends BaseAdapter implements ICallback {

    private final Context context;
    private final View loadingView;
    private final View retryView;
    private final View noDataView;
    private final List<VideoBaseInfo> videos = new ArrayList<>();

    public VedioListAdapter(Context context, View loadingView, View retryView, View noDataView) {
        this.context = context;
        this.loadingView = loadingView;
        this.retryView = retryView;
        this.noDataView = noDataView;
    }

    @Override
    public int getCount() {
        return videos.size();
    }

    @Override
    public VideoBaseInfo getItem(int position) {
        return videos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * One line per video: its number (when it has one) and its name.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(context);
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    context.getResources().getDisplayMetrics());
            row.setPadding(padding, padding, padding, padding);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        VideoBaseInfo video = getItem(position);
        row.setText(video.getNumber() == null ? video.getName() : video.getNumber() + " " + video.getName());
        return row;
    }

    @Override
    public void start() {
        show(loadingView, true);
        show(retryView, false);
        show(noDataView, false);
    }

    @Override
    public void loading() {
    }

    /**
     * The result is the group's list; the favourites group comes as a map whose keys are the videos.
     */
    @Override
    public void success(Object result) {
        videos.clear();
        if (result instanceof Collection) {
            for (Object o : (Collection<?>) result) {
                if (o instanceof VideoBaseInfo) {
                    videos.add((VideoBaseInfo) o);
                }
            }
        } else if (result instanceof Map) {
            for (Object o : ((Map<?, ?>) result).keySet()) {
                if (o instanceof VideoBaseInfo) {
                    videos.add((VideoBaseInfo) o);
                }
            }
        }
        notifyDataSetChanged();
        show(noDataView, videos.isEmpty());
    }

    @Override
    public void failure(Throwable e) {
        show(retryView, true);
    }

    @Override
    public void end() {
        show(loadingView, false);
    }

    private static void show(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
