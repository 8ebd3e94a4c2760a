/*
 * A list adapter over GroupInfo that builds each row in code as a padded 16 sp TextView and reuses
 * convertView when one is given.
 */
package cn.drarito.mobile.tv.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;

/**
 * Top level of the three-level VOD browser: one text row per group name.
 */
public class GroupListAdapter extends BaseAdapter {

    private final Context context;
    private final List<GroupInfo> groups;

    public GroupListAdapter(Context context, List<GroupInfo> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public int getCount() {
        // A null list gives zero rows. getItem expects a non-null list and a position in range.
        return groups == null ? 0 : groups.size();
    }

    @Override
    public GroupInfo getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is taken to be a TextView built here.
        TextView row = (TextView) convertView;
        if (row == null) {
            row = new TextView(context);
            // 14 dp of padding on every side, truncated to pixels; for example, 42 px at density
            // 3.0.
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                    context.getResources().getDisplayMetrics());
            row.setPadding(padding, padding, padding, padding);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The text is set on every call because a reused row still shows the previous group's
        // name.
        row.setText(getItem(position).getName());
        return row;
    }
}
