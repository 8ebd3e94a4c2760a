package lib.common.mobile.app;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.AppFlags;
import util.StringUtils;

/**
 * Device and edition checks. Edition features follow the package name the same way AppFlags does:
 * the MPT client (multi-account, top search bar) and the main client (no remote button).
 */
public class DeviceUtils {

    /**
     * MPT terminal id, from the MPT parameter request.
     */
    public static String tid;

    /**
     * MPT registration URL; empty until the parameter request has answered.
     */
    public static String registerUrl;

    private static boolean msisdnLogin = false;

    /**
     * True when the app runs on a TV box (television UI mode).
     */
    public static boolean isStb(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * True when a login page is configured, so logins go to that page instead of the login dialog.
     */
    public static boolean useLoginPage(Context context) {
        return !StringUtils.isEmpty(ItvContext.getParm("cn.drarito.api.config.param.LOGIN_URL"));
    }

    /**
     * True when some app can take a shared text.
     */
    public static boolean isSupported(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * True while the session has no user or the anonymous one.
     */
    public static boolean isAnonymous(Context context) {
        String userId = ItvContext.getParm("cn.drarito.api.config.auth.USER_ID");
        return StringUtils.isEmpty(userId) || "ANONYMOUS".equalsIgnoreCase(userId);
    }

    /**
     * The MPT client shows a search button in the top bar instead of the remote button.
     */
    public static boolean isTopSearchEnabled(Context context) {
        return AppFlags.isMptPackage(context);
    }

    /**
     * The MPT client keeps several accounts (IPTV and phone-number accounts) and switches between
     * them.
     */
    public static boolean isMultiAccount(Context context) {
        return AppFlags.isMptPackage(context);
    }

    /**
     * Clients other than the main one show the short "My TV" menu.
     */
    public static boolean isSimpleMode(Context context) {
        return !AppFlags.isMainPackage(context);
    }

    /**
     * The main client has no remote-control button.
     */
    public static boolean isRemoteDisabled(Context context) {
        return AppFlags.isMainPackage(context);
    }

    /**
     * Marks that the current login is the phone-number (MSISDN) account.
     */
    public static void setMsisdnLogin(boolean value) {
        msisdnLogin = value;
    }
}
