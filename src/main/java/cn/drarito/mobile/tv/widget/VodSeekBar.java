/*
 * Seek bar fixed to a 0–100 range by every constructor.
 */
package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

public class VodSeekBar extends AppCompatSeekBar {
    public static final int PROGRESS_STEP = 1;

    public VodSeekBar(Context context) {
        super(context);
        configureSeekBar(context);
    }

    public VodSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configureSeekBar(context);
    }

    public VodSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        configureSeekBar(context);
    }

    public final void configureSeekBar(Context context) {
        // Replaces any max set in XML, then raises progress and secondary progress by
        // PROGRESS_STEP, so a bar starting at 0 shows 1 of 100.
        setMax(100);
        incrementProgressBy(PROGRESS_STEP);
        incrementSecondaryProgressBy(PROGRESS_STEP);
    }
}
