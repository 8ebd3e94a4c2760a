/*
 * Stand-in for XPopup's com.lxj.xpopup.util.XPopupUtils (com.github.li-xiaojun:XPopup 2.x, not
 * served by any registry). Only getAppHeight(Context) is called.
 */
package com.lxj.xpopup.util;

import android.content.Context;

/**
 * Size helpers for popups.
 */
public class XPopupUtils {

    private XPopupUtils() {
    }

    /**
     * The height in pixels of the window area the app can use: the display height
     * less the system bars the platform takes off it.
     */
    public static int getAppHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
