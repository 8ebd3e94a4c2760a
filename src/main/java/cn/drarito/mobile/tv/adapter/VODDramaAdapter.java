package cn.drarito.mobile.tv.adapter;

import androidx.core.content.ContextCompat;

import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.mobile.tv.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import n.b.a.d_2;
import n.b.a.e_2;

/**
 * Episode list. An episode number is drawn sky blue when its id is in selectedIds.
 */
public class VODDramaAdapter extends BaseQuickAdapter<VideoDetailInfo, BaseViewHolder> {

    /**
     * Ids are only added here, never removed.
     */
    public final Set<String> selectedIds = new HashSet<>();
    /**
     * -1 means no episode is selected.
     */
    public int selectedPosition = -1;

    public VODDramaAdapter(int layoutResId, @e_2 List<VideoDetailInfo> data) {
        super(layoutResId, data);
    }

    public void addSelectedId(String id) {
        selectedIds.add(id);
    }

    @Override
    public void convert(@d_2 BaseViewHolder helper, VideoDetailInfo item) {
        helper.m(R.id.drama_number, String.valueOf(item.getIndex()));
        if (selectedIds.contains(item.getId())) {
            helper.n(R.id.drama_number, ContextCompat.getColor(N(), R.color.sky_blue));
        } else {
            helper.n(R.id.drama_number, ContextCompat.getColor(N(), R.color.series_item_text_bg));
        }
    }

    public VideoDetailInfo getSelectedItem() {
        // Any position outside the data, including -1, gives null.
        if (selectedPosition < O().size() && selectedPosition >= 0) {
            return O().get(selectedPosition);
        } else {
            return null;
        }
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }
}
