/*
 * Sizes RecyclerView item gaps from a drawable resource and leaves the drawing to the base
 * DividerItemDecoration.
 */
package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

public class DrawableDividerItemDecoration extends DividerItemDecoration {

    public int orientation;
    public Drawable divider;

    public DrawableDividerItemDecoration(Context context, int orientation, int resId) {
        super(context, orientation);
        this.orientation = orientation;
        this.divider = ContextCompat.getDrawable(context, resId);
        setDrawable(this.divider != null ? this.divider : null);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (divider == null) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        // Each item gets the divider's full size on both sides along the list axis, so neighbours
        // end up two sizes apart: a 2 px tall divider in a vertical list leaves 4 px between
        // items. Without a drawable, items get no offset.
        if (orientation == DividerItemDecoration.VERTICAL) {
            outRect.set(0, divider.getIntrinsicHeight(), 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(divider.getIntrinsicWidth(), 0, divider.getIntrinsicWidth(), 0);
        }
    }
}
