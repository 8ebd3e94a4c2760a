/*
 * Shows one day of programmes and drives its own state views from the load callback. The schedules
 * list is the only data: success replaces its contents, and getView reads it row by row. start
 * shows the loading view and hides retry and no-data, failure shows retry, and end hides loading.
 * Every view may be null, since show skips null views.
 */
package app.itv.mobile.tv.list;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import time.DateFormats;

/**
 * The programmes of one day, as a list. It is also the load callback of ScheduleDAO.load: while the
 * day loads the loading view shows, a failure shows the retry view, an empty day shows the no-data
 * view, and a loaded day scrolls the list to the programme on air now.
 */
public class ScheduleListAdapter extends BaseAdapter implements ICallback {

    private final Context context;
    private final View loadingView;
    private final ListView listView;
    private final View retryView;
    private final View noDataView;
    private final List<VideoScheduleInfo> schedules = new ArrayList<>();

    public ScheduleListAdapter(Context context, View loadingView, ListView listView, View retryView, View noDataView) {
        this.context = context;
        this.loadingView = loadingView;
        this.listView = listView;
        this.retryView = retryView;
        this.noDataView = noDataView;
    }

    @Override
    public int getCount() {
        return schedules.size();
    }

    @Override
    public VideoScheduleInfo getItem(int position) {
        return schedules.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * One line per programme: its start time (HH:mm) and its name.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are always TextViews built here, so a recycled convertView can be cast and only
        // needs new text.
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
        VideoScheduleInfo schedule = getItem(position);
        // A programme with no start time gets an empty time, so its line begins with the two
        // spaces and the name.
        String start = schedule.getStartTime() == null ? "" : DateFormats.hourMinute().format(schedule.getStartTime());
        row.setText(start + "  " + schedule.getName());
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

    @Override
    public void success(Object result) {
        // Clearing first makes a reload replace the day instead of appending to it. Elements that
        // are not VideoScheduleInfo are skipped, and a result that is not a Collection leaves the
        // list empty, which then shows the no-data view.
        schedules.clear();
        if (result instanceof Collection) {
            for (Object o : (Collection<?>) result) {
                if (o instanceof VideoScheduleInfo) {
                    schedules.add((VideoScheduleInfo) o);
                }
            }
        }
        notifyDataSetChanged();
        show(noDataView, schedules.isEmpty());
        // Only a non-negative index scrolls the list; otherwise the list keeps its position.
        int current = ScheduleDAO.indexCurrent(schedules);
        if (current >= 0 && listView != null) {
            listView.setSelection(current);
        }
    }

    @Override
    public void failure(Throwable e) {
        // Failure leaves the loading view alone; end is what hides it.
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
