/*
 * Episode cells. Each cell shows the item's index, in sky blue if its id was added to selectedIds
 * and in the default series colour otherwise. Separately, the caller stores a selectedPosition,
 * and getSelectedItem returns the data at that position. Neither setter refreshes bound cells; a
 * cell shows the colour on its next bind.
 */
package cn.drarito.mobile.tv.adapter;

import androidx.core.content.ContextCompat;

import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.mobile.tv.R;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VODDramaAdapter extends BaseQuickAdapter<VideoDetailInfo, BaseViewHolder> {

    public final Set<String> selectedIds = new HashSet<>();
    /**
     * -1 means no episode is selected.
     */
    public int selectedPosition = -1;

    public VODDramaAdapter(int layoutResId, @Nullable List<VideoDetailInfo> data) {
        super(layoutResId, data);
    }

    public void addSelectedId(String id) {
        selectedIds.add(id);
    }

    @Override
    public void convert(@NotNull BaseViewHolder helper, VideoDetailInfo item) {
        helper.setText(R.id.drama_number, String.valueOf(item.getIndex()));
        if (selectedIds.contains(item.getId())) {
            helper.setTextColor(R.id.drama_number, ContextCompat.getColor(getContext(), R.color.sky_blue));
        } else {
            helper.setTextColor(R.id.drama_number, ContextCompat.getColor(getContext(), R.color.series_item_text_bg));
        }
    }

    public VideoDetailInfo getSelectedItem() {
        // Any position out of range, including -1 or one past a list that has since shrunk, gives
        // null.
        if (selectedPosition < getData().size() && selectedPosition >= 0) {
            return getData().get(selectedPosition);
        } else {
            return null;
        }
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }
}
