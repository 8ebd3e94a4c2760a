package cn.drarito.framework.base.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Dimension conversions.
 */
public class DimenUtils {

    /**
     * dp to pixels with the display metrics of the context.
     */
    public static float dp2Px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
