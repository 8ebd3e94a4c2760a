/*
 * Builds the home catalog one group per list row: getView makes a vertical row with the group name
 * over a three-column grid, then asks VedioListDAO.load for that group's videos. When the load
 * succeeds it fills the grid with a VideoGridAdapter. Every row's grid shares the one click
 * listener, so a tap reaches the listener with the tapped grid as parent. The nested
 * FullHeightGridView is what lets a whole grid show inside a list row without scrolling on its
 * own.
 */
package app.core.mobile.common.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.VedioListDAO;

/**
 * Home catalog: one row per child group, with the group name above a grid of its videos. Each
 * row loads its group's videos through VedioListDAO; a tap on a video goes to the listener given
 * here, whose adapter's getItem is the tapped VideoBaseInfo.
 */
public class GroupListAdapter2 extends BaseAdapter {

    /**
     * Grid column count; with the 8dp spacing, each row of the grid holds three tiles side by
     * side.
     */
    private static final int COLUMNS = 3;

    private final Context context;
    private final List<GroupInfo> groups;
    private final AdapterView.OnItemClickListener listener;

    public GroupListAdapter2(Context context, List<GroupInfo> groups, AdapterView.OnItemClickListener listener) {
        this.context = context;
        this.groups = groups;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null group list counts as empty, so getItem is never asked for a position when groups
        // is null.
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
        // A fresh row every time: each row starts its own list load, which a recycled row would
        // otherwise receive late.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The same 8dp value pads the row and spaces the grid cells; the cast truncates, e.g. 8dp
        // at density 1.33 is 10.64 and becomes 10 pixels.
        int padding = dp(context, 8);
        row.setPadding(padding, padding, padding, padding);

        GroupInfo group = getItem(position);
        TextView name = new TextView(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        name.setText(group.getName());
        row.addView(name);

        GridView grid = new FullHeightGridView(context);
        grid.setNumColumns(COLUMNS);
        grid.setHorizontalSpacing(padding);
        grid.setVerticalSpacing(padding);
        grid.setOnItemClickListener(listener);
        row.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The load runs each time getView builds a row, so a row scrolled back into view loads its
        // group again. Only a List result gets an adapter; any other result leaves the grid empty.
        // The list is handed to the grid adapter as it comes.
        VedioListDAO.load(group, new ICallback.AbsCallback() {
            @Override
            public void success(Object result) {
                if (result instanceof List) {
                    grid.setAdapter(new VideoGridAdapter(context, (List<VideoBaseInfo>) result));
                }
            }
        });
        return row;
    }

    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * A grid that takes the height of all its rows, since it sits inside a list row.
     */
    private static class FullHeightGridView extends GridView {

        FullHeightGridView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width spec passes through unchanged. For the height, AT_MOST with the largest
            // size a MeasureSpec can hold (30 bits, which is Integer.MAX_VALUE >> 2) lets the grid
            // measure every row instead of clipping to the list row.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        }
    }

    /**
     * Poster and name of each video of one group.
     */
    private static class VideoGridAdapter extends BaseAdapter {

        private final Context context;
        private final List<VideoBaseInfo> videos;

        VideoGridAdapter(Context context, List<VideoBaseInfo> videos) {
            this.context = context;
            this.videos = videos;
        }

        @Override
        public int getCount() {
            return videos == null ? 0 : videos.size();
        }

        @Override
        public VideoBaseInfo getItem(int position) {
            return videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout tile = new LinearLayout(context);
            tile.setOrientation(LinearLayout.VERTICAL);
            ImageView poster = new ImageView(context);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The poster fills the tile's width at a fixed 64dp height, so tiles line up whatever
            // the image size.
            tile.addView(poster, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 64)));
            TextView name = new TextView(context);
            name.setSingleLine(true);
            tile.addView(name);

            VideoBaseInfo video = getItem(position);
            name.setText(video.getName());
            // Only a VideoDetailInfo with a non-null image URL gets a poster. Tiles are created
            // fresh each time, so any other video shows a blank poster rather than an earlier
            // tile's image.
            if (video instanceof VideoDetailInfo && ((VideoDetailInfo) video).getImageUrl() != null) {
                Glide.with(context).load(((VideoDetailInfo) video).getImageUrl()).into(poster);
            }
            return tile;
        }
    }
}
