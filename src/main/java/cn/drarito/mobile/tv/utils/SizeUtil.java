package cn.drarito.mobile.tv.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

/**
 * Screen sizes, density and dp conversion.
 */
public class SizeUtil {

    /**
     * Display density of the activity (pixels per dp).
     */
    public static float getDensity(Activity activity) {
        return activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Screen width in pixels, in the current orientation.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Screen height in pixels, in the current orientation.
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * dp to pixels, rounded.
     */
    public static int dp2px(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * dp to pixels, rounded.
     */
    public static int dp2px(Context context, int dp) {
        return dp2px(context, (float) dp);
    }

    /**
     * Height of the status bar in pixels (the system's status_bar_height); 0 if not defined.
     */
    public static int getStatusBarHeight(Context context) {
        return getSystemDimen(context, "status_bar_height");
    }

    /**
     * Height of the navigation bar in pixels (the system's navigation_bar_height); 0 if not defined.
     */
    public static int getNavigationBarHeight(Context context) {
        return getSystemDimen(context, "navigation_bar_height");
    }

    private static int getSystemDimen(Context context, String name) {
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }
}
