/*
 * Grid cells for GroupInfo are built in code: a vertical LinearLayout with a 64 dp image above a
 * one-line name. convertView is reused when given. Binding finds the image as child 0 and the name
 * as child 1, so getView relies on the order the cell's views are added.
 */
package cn.drarito.mobile.tv.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import util.StringUtils;

/**
 * Group grid of the VOD browser: each cell shows the group's image, if it has one, above its name.
 */
public class GroupGridAdapter extends BaseAdapter {

    private final Context context;
    private final List<GroupInfo> groups;

    public GroupGridAdapter(Context context, List<GroupInfo> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public int getCount() {
        // A null list gives an empty grid. getItem still expects a non-null list and a position in
        // range.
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
        // A recycled view is taken to be a cell built by this method; any other view type would
        // fail this cast.
        LinearLayout cell = (LinearLayout) convertView;
        if (cell == null) {
            cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Converts 64 dp to pixels, truncated; for example, 128 px at density 2.0. The image
            // is square.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
                    context.getResources().getDisplayMetrics());
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The image must stay child 0 and the name child 1, because the binding code below
            // casts by index.
            cell.addView(image, new LinearLayout.LayoutParams(size, size));
            TextView name = new TextView(context);
            name.setGravity(Gravity.CENTER);
            name.setSingleLine(true);
            cell.addView(name);
        }
        GroupInfo group = getItem(position);
        ImageView image = (ImageView) cell.getChildAt(0);
        if (StringUtils.isEmpty(group.getImageUrl())) {
            // Loading a null model cancels any earlier Glide request for this view. The drawable
            // is then cleared, so a recycled cell does not show another group's image.
            Glide.with(context).load((String) null).into(image);
            image.setImageDrawable(null);
        } else {
            Glide.with(context).load(group.getImageUrl()).into(image);
        }
        ((TextView) cell.getChildAt(1)).setText(group.getName());
        return cell;
    }
}
