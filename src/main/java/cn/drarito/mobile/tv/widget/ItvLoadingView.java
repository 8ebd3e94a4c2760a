/*
 * Provides a full-size loading overlay: a ring and a spinner image rotate counter-clockwise at
 * different speeds behind centred text that reads LOADING or a percentage. The animations follow
 * the view's state: attaching or becoming visible starts them, and detaching or hiding stops them.
 * setProgress drives both the text and the visibility.
 */
package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.drarito.mobile.tv.R;

public class ItvLoadingView extends FrameLayout {

    public Animation spinnerAnimation;
    public ImageView spinnerImage;
    public Animation ringAnimation;
    public ImageView ringImage;
    public TextView progressText;

    public ItvLoadingView(Context context) {
        super(context, null);
        init();
    }

    public ItvLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ItvLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(Color.TRANSPARENT);

        // One full counter-clockwise turn per second, repeating forever at constant speed. The
        // pivot is the parent's centre, which matches the image's own centre because the image
        // fills this frame.
        spinnerAnimation = new RotateAnimation(0.0f, -360.0f,
                Animation.RELATIVE_TO_PARENT, .5f, Animation.RELATIVE_TO_PARENT, .5f);
        spinnerAnimation.setDuration(1000);
        spinnerAnimation.setRepeatCount(Animation.INFINITE);
        spinnerAnimation.setInterpolator(new LinearInterpolator());

        spinnerImage = new ImageView(getContext());
        spinnerImage.setLayoutParams(
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER));
        spinnerImage.setImageResource(R.drawable.loading_1);

        progressText = new TextView(getContext());
        progressText.setLayoutParams(
                new FrameLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT,
                        Gravity.CENTER));
        progressText.setTextColor(Color.WHITE);
        progressText.setTypeface(Typeface.DEFAULT_BOLD);
        progressText.setGravity(Gravity.CENTER);
        // setTextSize takes sp, which the platform scales by density, so the size is passed as is.
        progressText.setTextSize(15);
        progressText.setText("LOADING");

        ringAnimation = new RotateAnimation(0.0f, -360.0f,
                Animation.RELATIVE_TO_PARENT, .5f, Animation.RELATIVE_TO_PARENT, .5f);
        // The ring turns more slowly, once per 2.3 seconds, so the two layers move against each
        // other.
        ringAnimation.setDuration(2300);
        ringAnimation.setRepeatCount(Animation.INFINITE);
        ringAnimation.setInterpolator(new LinearInterpolator());

        ringImage = new ImageView(getContext());
        ringImage.setLayoutParams(
                new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        Gravity.CENTER));
        ringImage.setImageResource(R.drawable.loading_2);


        // Adding order sets stacking: the ring is drawn at the bottom, the spinner over it and the
        // text on top.
        addView(ringImage);
        addView(spinnerImage);
        addView(progressText);
    }

    private void startAnimations() {
        // Only the spinner's animation is checked and both layers start together, so repeated
        // calls from attach, visibility and setVisibility do not restart the rotation.
        if (spinnerImage != null && spinnerImage.getAnimation() == null) {
            ringImage.startAnimation(ringAnimation);
            spinnerImage.startAnimation(spinnerAnimation);
        }
    }

    private void stopAnimations() {
        // Mirrors the start guard, and both layers stop together.
        if (spinnerImage != null && spinnerImage.getAnimation() != null) {
            ringImage.clearAnimation();
            spinnerImage.clearAnimation();
        }
    }

    /**
     * Multiplies dp by density and rounds half up, subtracting 5 first at 240 dpi. For example, 15
     * at density 1.5 and 240 dpi gives (10 * 1.5) + 0.5, which becomes 15.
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
        startAnimations();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimations();
    }

    /**
     * Also runs when an ancestor's visibility changes, so hiding a parent stops the rotation too.
     */
    @Override
    public void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            startAnimations();
        } else {
            stopAnimations();
        }
    }

    public void setProgress(int progress) {
        // Values from 0 to 99 show as a percentage and make the view visible, so 42 reads 42%. A
        // value of 100 or more, or a negative one, hides the view with GONE.
        if (0 <= progress && progress < 100) {
            this.progressText.setText(progress + "%");
            this.setVisibility(View.VISIBLE);
        } else {
            this.setVisibility(View.GONE);
        }
    }

    /**
     * This override and onVisibilityChanged may both run for one change, and the start and stop
     * guards turn the second call into a no-op.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE) {
            startAnimations();
        } else {
            stopAnimations();
        }
    }
}
