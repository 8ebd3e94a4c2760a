package common.app.core.mobile.adapter.model;

import android.content.Intent;

/**
 * One row of the "My TV" and library menus. type 1 opens intent, type 2 is a setting handled by
 * the screen, type 3 is a server smart service (serviceName, imageUrl, serviceUrl).
 */
public class MenuItem {
    public int type;
    public int titleRes;
    public int iconRes;
    public Intent intent;
    public String serviceName;
    public String imageUrl;
    public String serviceUrl;
    public String subtitle;
    /** The service needs a logged-in user. */
    public boolean isLogin;
    /** The service opens in a browser. */
    public boolean isBrowse;
}
