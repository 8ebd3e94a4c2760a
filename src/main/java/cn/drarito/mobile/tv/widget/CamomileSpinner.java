/*
 * Spinning ImageView whose background is an AnimationDrawable built from a color, a duration and a
 * direction. Construction sets the drawable either directly or through initFromAttributes for XML.
 * createSpinnerDrawable chooses between the shared SpinnerDrawables animation and a tinted one.
 * The start, stop, one-shot and applyAnimation methods cast the current background to
 * AnimationDrawable, so the background must stay of that type.
 */
package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import cn.drarito.mobile.tv.R;

public class CamomileSpinner extends AppCompatImageView {

    public static final int DEFAULT_DURATION = 60;
    public static final boolean DEFAULT_CLOCKWISE = true;

    /**
     * Read from system resources once at class load, then compared with the requested color to
     * decide whether the default animation can be reused.
     */
    @ColorInt
    public static final int DEFAULT_COLOR = Resources.getSystem()
            .getColor(android.R.color.white, null);

    public int duration;
    public int spinnerColor;
    public boolean clockwise = DEFAULT_CLOCKWISE;

    /**
     * Sets R.drawable.spinner directly without touching the fields, so duration and spinnerColor
     * stay 0 for this instance.
     */
    public CamomileSpinner(Context context) {
        super(context);
        setBackground(ContextCompat.getDrawable(context, R.drawable.spinner));
    }

    public CamomileSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(context, attrs);
    }

    public CamomileSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
    }

    public CamomileSpinner(Context context, @ColorInt int spinnerColor) {
        this(context, spinnerColor, DEFAULT_DURATION);
    }

    public CamomileSpinner(Context context, @ColorInt int spinnerColor, int duration) {
        this(context, spinnerColor, duration, DEFAULT_CLOCKWISE);
    }

    public CamomileSpinner(Context context, @ColorInt int spinnerColor, int duration,
                           boolean clockwise) {
        super(context);

        this.spinnerColor = spinnerColor;
        this.duration = duration;
        this.clockwise = clockwise;

        setSpinnerDrawable(createSpinnerDrawable(context, spinnerColor, duration, clockwise));
    }

    public boolean isOneShot() {
        final AnimationDrawable drawable = (AnimationDrawable) getBackground();
        return drawable.isOneShot();
    }

    public void startSpinning() {
        final AnimationDrawable drawable = (AnimationDrawable) getBackground();
        drawable.start();
    }

    public void stopSpinning() {
        final AnimationDrawable drawable = (AnimationDrawable) getBackground();
        drawable.stop();
    }

    public final AnimationDrawable createSpinnerDrawable(Context context, @ColorInt int spinnerColor,
                                                         int duration, boolean clockwise) {
        AnimationDrawable drawable;
        // Only the exact default combination (white, 60, clockwise) reuses getSpinnerAnimation.
        // Changing any one of them, for example duration 30, builds a tinted animation instead.
        if (spinnerColor == DEFAULT_COLOR && duration == DEFAULT_DURATION
                && clockwise == DEFAULT_CLOCKWISE) {
            drawable = SpinnerDrawables.getSpinnerAnimation(context);
        } else {
            drawable = SpinnerDrawables.createTintedAnimation(context, spinnerColor,
                    duration, clockwise);
        }
        return drawable;
    }

    public final void initFromAttributes(Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        // Missing attributes fall back to the defaults, and the array is recycled in finally even
        // if building the drawable throws.
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.CamomileSpinner, 0, 0);

        try {
            duration = typedArray.getInteger(R.styleable.CamomileSpinner_duration, DEFAULT_DURATION);
            spinnerColor = typedArray.getColor(R.styleable.CamomileSpinner_spinnerColor, DEFAULT_COLOR);
            clockwise = typedArray.getBoolean(R.styleable.CamomileSpinner_clockwise, DEFAULT_CLOCKWISE);

            setSpinnerDrawable(createSpinnerDrawable(context, spinnerColor, duration, clockwise));
        } finally {
            typedArray.recycle();
        }
    }

    public void applyAnimation(Context context, @ColorInt int spinnerColor, int duration,
                               boolean clockwise) {
        // Records the old drawable's one-shot and running state so the replacement behaves the
        // same way: it is stopped before the swap and restarted after.
        boolean isOneShot = isOneShot();
        boolean isRunning = false;
        AnimationDrawable drawable = (AnimationDrawable) getBackground();
        if (drawable.isRunning()) {
            stopSpinning();
            isRunning = true;
        }

        AnimationDrawable animationDrawable = createSpinnerDrawable(context, spinnerColor, duration,
                clockwise);
        // The fields change only when a new drawable was produced, so they keep describing the
        // drawable actually shown.
        if (animationDrawable != null) {
            if (isOneShot) {
                animationDrawable.setOneShot(true);
            }

            this.spinnerColor = spinnerColor;
            this.duration = duration;
            this.clockwise = clockwise;

            setSpinnerDrawable(animationDrawable);
        }

        if (isRunning) {
            startSpinning();
        }
    }

    public final void setSpinnerDrawable(AnimationDrawable animationDrawable) {
        setBackground(animationDrawable);
    }

    public void setOneShot(boolean oneShot) {
        AnimationDrawable animationDrawable = (AnimationDrawable) getBackground();
        animationDrawable.setOneShot(oneShot);
    }

}
