/*
 * Stand-in for XPopup's com.lxj.xpopup.util.XPopupUtils (com.github.li-xiaojun:XPopup 2.x, not
 * served by any registry), under the obfuscated name h_2 the app uses. Only A(Context) is called.
 */
package com.lxj.xpopup.util;

import android.content.Context;

/**
 * Size helpers for popups.
 */
public class h_2 {

    private h_2() {
    }

    /**
     * The height in pixels of the window area the app can use (getAppHeight): the display height
     * less the system bars the platform takes off it.
     */
    public static int A(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
