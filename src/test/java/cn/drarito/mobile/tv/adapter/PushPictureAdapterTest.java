/*
 * Reproduces a recycled-view case in PushPictureAdapter. Cell 0 is selected on one holder, that
 * holder is rebound to cell 1, a second holder is bound to cell 0, and then cell 2 is selected.
 * The second holder's view, which now shows the old selection, must end up with the unselected
 * list_bg background. So clearing a selection has to reach whichever view cell 0 is bound to, not
 * only the view it was first marked on.
 */
package cn.drarito.mobile.tv.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cn.drarito.mobile.tv.R;
import cn.drarito.mobile.tv.model.PhotoModel;

/** One picture cell stays selected when the selected cell comes back on another recycled view. */
@RunWith(RobolectricTestRunner.class)
public class PushPictureAdapterTest {
    @Test
    public void aSelectedCellBoundAgainToAnotherViewIsClearedOnTheNextSelection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PushPictureAdapter adapter = new PushPictureAdapter(R.layout.layout_push_gridview_item);
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new GridLayoutManager(activity, 3));
        grid.setAdapter(adapter);
        adapter.setNewData(new ArrayList<>(Arrays.asList(new PhotoModel(), new PhotoModel(), new PhotoModel())));
        // Holders are created and bound by hand rather than through layout, so the test controls
        // exactly which view shows which cell.
        BaseViewHolder first = adapter.onCreateViewHolder(grid, 0);
        BaseViewHolder second = adapter.onCreateViewHolder(grid, 0);

        adapter.onBindViewHolder(first, 0);
        adapter.setSelectView(0, first.itemView);
        // scrolled away and back: cell 0 is bound to the second view, the first shows cell 1
        adapter.onBindViewHolder(first, 1);
        adapter.onBindViewHolder(second, 0);
        // The view passed for cell 2 comes from a fresh, never-bound holder, so only the clearing
        // of the old selection is under test.
        adapter.setSelectView(2, adapter.onCreateViewHolder(grid, 0).itemView);

        assertEquals(activity.getColor(R.color.list_bg), ((ColorDrawable) second.itemView.getBackground()).getColor());
    }
}
