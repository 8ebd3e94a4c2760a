/*
 * Forwards three custom broadcast actions to UpdateService with the action string in the "action"
 * extra. Any other action, a null intent or a null AppState.Settings2 starts nothing.
 */
package cn.drarito.update.core.backstage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import config2.AppState;

public class UpdateReceiver extends BroadcastReceiver {

    /**
     * Each call sends a new start intent that carries the action under the "action" key.
     */
    public final void startUpdateService(Context context, String action) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra("action", action);
        context.startService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppState.Settings2 == null) return;
        if (intent == null) return;
        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return;
        // Only exact matches count, and the matched string is passed on unchanged.
        if (action.equals("cn.drarito.intent.action.BOOTCOMPLETED")) {
            startUpdateService(context, "cn.drarito.intent.action.BOOTCOMPLETED");
        } else if (action.equals("cn.drarito.intent.action.UPDATESTART")) {
            startUpdateService(context, "cn.drarito.intent.action.UPDATESTART");
        } else if (action.equals("cn.drarito.intent.action.UPGRADEMAIN")) {
            startUpdateService(context, "cn.drarito.intent.action.UPGRADEMAIN");
        }
    }
}
