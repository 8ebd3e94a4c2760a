package common.app.core.lib.util;

import android.content.Context;

import lib.common.client.app.util.UserSession;
import lib.common.mobile.app.account.AccountStore;

/**
 * The signed-in user's data kept on the phone. clear() runs after a logoff: no account stays
 * current (the saved accounts remain for switching) and the object the user was working with is
 * dropped.
 */
public class UserDataManager {

    private static UserDataManager instance;

    private final Context context;

    private UserDataManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized UserDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserDataManager(context);
        }
        return instance;
    }

    public void clear() {
        AccountStore.logout(context);
        UserSession.getInstance().setCurrent(null);
    }
}
