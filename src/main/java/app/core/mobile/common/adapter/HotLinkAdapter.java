package app.core.mobile.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import cn.drarito.framework.vedio.api.v3.bean.HotLinkInfo;

/**
 * Endless carousel of hot-link images for a Gallery: the count is unbounded and position p shows
 * link p % size, so the home screen can start far into the list and scroll either way.
 */
public class HotLinkAdapter extends BaseAdapter {

    private final Context context;
    private final List<HotLinkInfo> links;

    public HotLinkAdapter(Context context, List<HotLinkInfo> links) {
        this.context = context;
        this.links = links;
    }

    @Override
    public int getCount() {
        return links == null || links.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    @Override
    public HotLinkInfo getItem(int position) {
        return links.get(position % links.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image = (ImageView) convertView;
        if (image == null) {
            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        Glide.with(context).load(getItem(position).getImageUrl()).into(image);
        return image;
    }
}
