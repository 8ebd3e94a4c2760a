package cn.drarito.mobile.tv.utils;

import android.app.Activity;
import android.content.Intent;

import cn.drarito.mobile.tv.activity.LoginActivity;

/**
 * Opens screens that several pages lead to.
 */
public class Navigator {

    /**
     * The native login screen, which also lists the accounts of the set-top boxes found.
     */
    public static void openLogin(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }
}
