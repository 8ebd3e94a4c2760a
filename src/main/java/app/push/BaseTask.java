/*
 * Base for push tasks: stores the message JSON and the Android context that subclasses use in run.
 */
package app.push;

import android.content.Context;

import json.JsonObject;

public abstract class BaseTask implements Task {
    public JsonObject params;
    public Context context;

    public BaseTask(Context context, JsonObject params) {
        this.params = params;
        this.context = context;
    }
}
