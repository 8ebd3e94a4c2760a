/*
 * Shows a row of radio-button dots whose size and spacing come from XML attributes or defaults.
 * setPointCount rebuilds the row, and setCheckedItem checks one dot by position.
 */
package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import cn.drarito.mobile.tv.R;

public class IteratorRadioGroup extends RadioGroup {
    public static final int DEFAULT_DOT_SIZE = 20;
    public static final int DEFAULT_DOT_MARGIN = 10 ;
    /**
     * Both values are pixels: the XML path resolves dimensions to pixels, and the one-argument
     * constructor uses the defaults as raw pixels.
     */
    public final int dotSize;
    public final int dotMargin;
    public LayoutInflater inflater;

    public IteratorRadioGroup(Context context) {
        super(context);
        dotSize = DEFAULT_DOT_SIZE;
        dotMargin = DEFAULT_DOT_MARGIN;
        initInflater();
    }

    public IteratorRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IteratorRadioGroup, 0, 0);
        dotSize = a.getDimensionPixelSize(R.styleable.IteratorRadioGroup_pointSize, DEFAULT_DOT_SIZE);
        dotMargin = a.getDimensionPixelSize(R.styleable.IteratorRadioGroup_pointMargin, DEFAULT_DOT_MARGIN);
        a.recycle();

        initInflater();
    }

    private RadioButton getButton(int index) {
        if (index < 0 || index >= getChildCount()) return  null;
        // The point_button layout's root must be a RadioButton, or this cast fails.
        return (RadioButton) getChildAt(index);
    }

    private void initInflater() {
        this.inflater = LayoutInflater.from(getContext());
    }

    public void setPointCount(int count) {
        // Existing dots are discarded first, so the count replaces the row rather than adding to
        // it. A count of zero or less leaves the group empty.
        removeAllViews();

        for (int index = 0; index < count; index++) {
            // Inflating with a null root drops the layout's own root params, so the square size
            // and margin below decide the layout. With the defaults, each 20 px dot plus its 10 px
            // margin takes 30 px.
            View indicator = inflater.inflate(R.layout.point_button, null);
            RadioGroup.LayoutParams params = new LayoutParams(dotSize, dotSize);
            params.rightMargin = dotMargin;
            addView(indicator, params);
        }

    }

    public void setCheckedItem(int pos) {
        if (pos < 0 || pos >= getChildCount()) return;

        RadioButton indicator = getButton(pos);
        if (indicator != null) indicator.setChecked(true);
    }
}
