/*
 * A RecyclerView adapter for VideoBaseInfo tiles, with TileHolder building each tile's views in
 * code. onBindViewHolder sets the name and loads a poster only for VideoDetailInfo items with a
 * non-empty image URL; otherwise it clears the poster. The click handler reads the listener when
 * the tile is tapped, so a listener set after binding still takes effect.
 */
package cn.drarito.mobile.tv.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;

/**
 * Tiles of a horizontal row: poster (for detail items) and name. A tap hands the tile's video to
 * the ItemClickListener, if one is set.
 */
public class HomeDataAdapter extends RecyclerView.Adapter<HomeDataAdapter.TileHolder> {

    private final Context context;
    private final List<VideoBaseInfo> items;
    /**
     * May be null; taps are then ignored.
     */
    private ItemClickListener listener;

    public HomeDataAdapter(Context context, List<VideoBaseInfo> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public TileHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every view type gets the same kind of tile.
        return new TileHolder(context);
    }

    @Override
    public void onBindViewHolder(@NonNull TileHolder holder, int position) {
        VideoBaseInfo item = items.get(position);
        holder.name.setText(item.getName());
        // Only VideoDetailInfo carries an image URL; other VideoBaseInfo items get no poster.
        String imageUrl = item instanceof VideoDetailInfo ? ((VideoDetailInfo) item).getImageUrl() : null;
        if (imageUrl != null && imageUrl.length() > 0) {
            Glide.with(context).load(imageUrl).into(holder.poster);
        } else {
            // Clearing cancels any earlier load and drops the old drawable, so a recycled tile
            // shows no stale poster.
            Glide.with(context).clear(holder.poster);
            holder.poster.setImageDrawable(null);
        }
        holder.itemView.setOnClickListener(v -> {
            // The listener is read at tap time, not at bind time.
            if (listener != null) {
                listener.onItemClick(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list gives zero tiles.
        return items == null ? 0 : items.size();
    }

    /**
     * Converts dp to pixels, truncated; for example, 144 dp at density 2.0 gives 288 px.
     */
    private static int dp(Context context, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());
    }

    /**
     * One tile, built in code: a 16:9 poster above a single-line name.
     */
    public static class TileHolder extends RecyclerView.ViewHolder {
        /**
         * Kept in the holder so binding reaches the views without lookups.
         */
        final ImageView poster;
        final TextView name;

        TileHolder(Context context) {
            super(new LinearLayout(context));
            LinearLayout tile = (LinearLayout) itemView;
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            // One width serves both the tile and the poster.
            int width = dp(context, 144);
            int margin = dp(context, 4);
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);
            tile.setLayoutParams(params);

            poster = new ImageView(context);
            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The poster height is width × 9 / 16 in integer arithmetic: 288 px gives 162 px, and
            // 300 px gives 168 px.
            tile.addView(poster, new LinearLayout.LayoutParams(width, width * 9 / 16));

            name = new TextView(context);
            name.setSingleLine(true);
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            tile.addView(name);
        }
    }

    public interface ItemClickListener {
        void onItemClick(@NonNull VideoBaseInfo item);
    }
}
