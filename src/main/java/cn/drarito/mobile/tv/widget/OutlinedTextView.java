package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import cn.drarito.mobile.tv.R;

/**
 * A TextView whose text has an outline (attributes outlineColor and outlineWidth), so subtitles stay
 * readable over any video frame. With a width of 0 it draws like a plain TextView.
 */
public class OutlinedTextView extends AppCompatTextView {

    private int outlineColor = Color.BLACK;
    private float outlineWidth = 0f;
    /** Set while the outline pass swaps the text color, so that swap does not ask for a redraw. */
    private boolean drawingOutline = false;

    public OutlinedTextView(Context context) {
        this(context, null);
    }

    public OutlinedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public OutlinedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.OutlinedTextView);
            outlineColor = a.getColor(R.styleable.OutlinedTextView_outlineColor, outlineColor);
            outlineWidth = a.getDimension(R.styleable.OutlinedTextView_outlineWidth, outlineWidth);
            a.recycle();
        }
    }

    public void setOutlineColor(int color) {
        outlineColor = color;
        invalidate();
    }

    public void setOutlineWidth(float width) {
        outlineWidth = width;
        invalidate();
    }

    @Override
    public void invalidate() {
        if (!drawingOutline) {
            super.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (outlineWidth > 0) {
            // First pass: the stroked text in the outline color; the second pass fills it on top.
            drawingOutline = true;
            ColorStateList textColors = getTextColors();
            TextPaint paint = getPaint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(outlineWidth);
            setTextColor(outlineColor);
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.FILL);
            setTextColor(textColors);
            drawingOutline = false;
        }
        super.onDraw(canvas);
    }
}
