package cn.drarito.mobile.tv.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import cn.drarito.mobile.tv.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *  Helpers for spinner spin image & colors
 *
 */
public class SpinnerDrawables {

    /**
     * Source frames are loaded once from the first caller's context and kept for the process;
     * later calls reuse them.
     */
    public static List<Drawable> frameCache;

    public static final int FRAME_COUNT = 12;
    public static final int DEFAULT_FRAME_DURATION = 60;

    /**
     * Each call returns fresh copies, so animations with different tints never change the cached
     * sources or each other.
     */
    public static AnimationDrawable createTintedAnimation(
            Context context, @ColorInt int tintColor,
            int frameDuration,
            boolean reversed) {

        if (frameCache == null) {
            frameCache = new ArrayList<>(FRAME_COUNT);

            Drawable d0 = ContextCompat.getDrawable(context, R.drawable.spinner_0);
            Drawable d1 = ContextCompat.getDrawable(context, R.drawable.spinner_1);
            Drawable d2 = ContextCompat.getDrawable(context, R.drawable.spinner_2);
            Drawable d3 = ContextCompat.getDrawable(context, R.drawable.spinner_3);
            Drawable d4 = ContextCompat.getDrawable(context, R.drawable.spinner_4);
            Drawable d5 = ContextCompat.getDrawable(context, R.drawable.spinner_5);
            Drawable d6 = ContextCompat.getDrawable(context, R.drawable.spinner_6);
            Drawable d7 = ContextCompat.getDrawable(context, R.drawable.spinner_7);
            Drawable d8 = ContextCompat.getDrawable(context, R.drawable.spinner_8);
            Drawable d9 = ContextCompat.getDrawable(context, R.drawable.spinner_9);
            Drawable d10 = ContextCompat.getDrawable(context, R.drawable.spinner_10);
            Drawable d11 = ContextCompat.getDrawable(context, R.drawable.spinner_11);

            Collections.addAll(frameCache, d0, d1, d2, d3, d4, d5, d6, d7, d8, d9, d10, d11);
        }

        AnimationDrawable animation = new AnimationDrawable();
        List<Drawable> frames = new ArrayList<>(FRAME_COUNT);

        for (Drawable resource : frameCache) {
            // mutate gives each copy its own state; without it the colour filter could spread to
            // other drawables sharing the same constant state.
            Drawable newDrawable = resource.getConstantState().newDrawable().mutate();
            // MULTIPLY scales each frame channel by the tint, e.g. white 255 with a tint channel
            // of 128 gives 128, and transparent pixels stay transparent.
            newDrawable.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
            frames.add(newDrawable);
        }
        // When reversed is true the frames keep resource order spinner_0 to spinner_11; when false
        // they play from spinner_11 down to spinner_0.
        if (!reversed) Collections.reverse(frames);
        for (Drawable frame : frames) {
            // One full turn lasts 12 times frameDuration, e.g. 720 ms at the 60 ms default.
            animation.addFrame(frame, frameDuration);
        }
        return animation;
    }



    /**
     * Get a color from a theme attribute
     *
     * @param defaultColor a default color in case the color is not found
     *
     * @return a color
     */
    @ColorInt
    public static int obtainThemeColor(Context context, @AttrRes int attr, int defaultColor) {
        // The TypedArray must be recycled; the finally block does this after the colour has been
        // read.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[]{attr});
        try {
            // Index 0 because only one attribute is requested; defaultColor is returned when the
            // theme does not define it.
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }



    /**
     * Get the AnimationDrawable defined by {@link R.drawable#spinner}
     *
     * @param context An activity from the current context
     *
     * @return the spinner animation drawable
     */
    public static AnimationDrawable getSpinnerAnimation(Context context) {
        // The cast needs R.drawable.spinner to be an animation list, or a ClassCastException is
        // thrown.
        return (AnimationDrawable) ContextCompat.getDrawable(context, R.drawable.spinner);
    }

    /**
     * Create a tinted animation used to spin a progress indicator.
     * Animation frame duration is set to {@value DEFAULT_FRAME_DURATION}.
     *
     * @param context An activity from the current context
     * @param tintColor The color to use when tinting the source drawable
     *
     * @return An animation drawable with 12 frames
     */
    public static AnimationDrawable createSpinnerAnimation(Context context, @ColorInt int tintColor) {
        return createTimedSpinnerAnimation(context, tintColor, DEFAULT_FRAME_DURATION);
    }

    /**
     * Create a timed-tinted animation used to spin a progress indicator.
     *
     * @param context An activity from the current context
     * @param tintColor The color to use when tinting the source drawable
     * @param frameDuration The animation duration
     *
     * @return An animation drawable with 12 frames
     */
    public static AnimationDrawable createTimedSpinnerAnimation(Context context, @ColorInt int tintColor, int frameDuration) {
        // Passes reversed as true, so the frames play in resource order.
        return createTintedAnimation(context, tintColor, frameDuration, true);
    }

    /**
     * Retrieve a color int from a resource
     *
     * @param context An activity from the current context
     * @param colorRes A color from resources
     *
     * @return a color int
     */
    @ColorInt
    public static int resolveColorRes(Context context, @ColorRes int colorRes) {
        return ContextCompat.getColor(context, colorRes);

    }

    /**
     * Retrieve a color int from current theme
     * Default color is 0 (transparent)
     *
     * @param context An activity from the current context
     * @param colorAttr A color attribute
     *
     * @return a color int
     */
    @ColorInt
    public static int resolveThemeColor(Context context, @AttrRes int colorAttr) {
        // A default of 0 is fully transparent in ARGB.
        return obtainThemeColor(context, colorAttr, 0);
    }
}
