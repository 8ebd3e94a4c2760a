package lib.common.mobile.app.manager;

import android.content.Context;
import android.content.Intent;

import cn.drarito.update.core.backstage.UpdateService;

/**
 * Starts an app-update check: UpdateService is started with the trigger action in the extra
 * "action", as UpdateReceiver does for the update broadcasts.
 */
public class UpdateChecker {

    private final Context context;

    public UpdateChecker(Context context) {
        this.context = context;
    }

    public void check(String action) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra("action", action);
        context.startService(intent);
    }
}
