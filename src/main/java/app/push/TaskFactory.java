/*
 * Builds a task from a push message's JSON, or returns null when none applies.
 */
package app.push;

import json.JsonObject;

public interface TaskFactory {
    public Task createTask(JsonObject params);
}
