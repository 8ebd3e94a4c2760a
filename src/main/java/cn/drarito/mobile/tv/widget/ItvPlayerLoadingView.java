/*
 * Shows a compact player buffering indicator laid out as a row: a text label followed by a spinner
 * image that rotates while the view is attached and visible. The spinner's size is scaled from the
 * display density, and attach, detach and visibility changes start and stop its single animation.
 */
package cn.drarito.mobile.tv.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import cn.drarito.mobile.tv.utils.SizeUtil;

import cn.drarito.mobile.tv.R;

public class ItvPlayerLoadingView extends LinearLayout {

    public Animation spinnerAnimation;
    public ImageView spinner;
    public TextView label;
    public float density = -1;

    public ItvPlayerLoadingView(Context context) {
        super(context, null);
        init();
    }

    public ItvPlayerLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ItvPlayerLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(Color.TRANSPARENT);

        if (density == -1) {
            // The cast requires the view to be built with an Activity context, and any other
            // context fails with a ClassCastException.
            density = SizeUtil.getDensity((Activity) getContext());
        }

        // Written as a negation so that zero, negative and NaN densities all fall back to 1.
        if (!(density > 0)) {
            density = 1;
        }

        // Turns clockwise from 0 to 359 degrees once per second around the spinner's own centre,
        // repeating forever.
        spinnerAnimation = new RotateAnimation(0.0f, 359.0f,
                Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        spinnerAnimation.setDuration(1000);
        spinnerAnimation.setRepeatCount(Animation.INFINITE);
        spinnerAnimation.setInterpolator(new LinearInterpolator());

        spinner = new ImageView(getContext());
        // The spinner is a square of 40 density-scaled pixels, truncated: density 1.5 gives 60 px
        // and density 1.33 gives 53 px.
        spinner.setLayoutParams(
                new LinearLayout.LayoutParams(
                        (int) (density * 40.0f),
                        (int) (density * 40.0f),
                        17.0f));
        spinner.setImageResource(R.drawable.player_loading);

        label = new TextView(getContext());
        label.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT,
                        17.0f));
        label.setTextColor(ContextCompat.getColor(getContext(), R.color.player_loading_txt_color));
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setTextSize(15);
        // The 10 px right padding is not scaled by density and keeps the label off the spinner
        // that follows it.
        label.setPadding(0, 0, 10, 0);
        label.setText(getResources().getString(R.string.player_loading_text));

        // Label first and spinner second puts the text before the icon, from start to end, in the
        // default horizontal orientation.
        addView(label);
        addView(spinner);
    }

    private void startAnimation() {
        // The guard lets the several hooks below call this repeatedly without restarting the
        // rotation.
        if (spinner != null && spinner.getAnimation() == null) {
            spinner.startAnimation(spinnerAnimation);
        }
    }

    private void stopAnimation() {
        if (spinner != null && spinner.getAnimation() != null) {
            spinner.clearAnimation();
        }
    }

    /**
     * Converts dp to pixels by density with half-up rounding, first taking 5 off at 240 dpi. For
     * example, 20 at density 2.0 and 320 dpi gives 40.5, which is truncated to 40.
     */
    public int dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float scale = metrics.density;

        float dpi = metrics.densityDpi;

        if (dpi == 240) dp = dp - 5;
        return (int) (dp * scale + .5f);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    /**
     * Also runs when an ancestor's visibility changes, so hiding a container stops the spinner.
     */
    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }
}
