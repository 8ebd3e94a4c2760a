/*
 * Maps each incoming push message to a task by its ActionCode, after dropping expired messages,
 * and records created tasks by message id so a later revoke message can cancel them. The caller
 * runs the returned task; createTask only builds and registers it.
 */
package app.push;

import static app.push.PushConstants.*;

import android.content.Context;
import android.os.Handler;

import cn.drarito.framework.base.util.Logger;
import json.JsonObject;

import java.util.HashMap;
import java.util.Map;

public class PushDispatcher implements TaskFactory {
	public static final String TAG = "itvapp.PushService";
	
	public final Context context;
	/**
	 * Keyed by MsgId; a message reusing an id replaces the earlier entry.
	 */
	public final Map<String, Task> tasks = new HashMap<String, Task>();
	public String msgId = "";

	public PushDispatcher(Context context) {
		this.context = context;
	}

	@Override
	public Task createTask(JsonObject params) {
		Task task = null;
		String actionCode = params.getString("ActionCode");
		msgId = params.getString("MsgId");
		long activeEndTime = params.getLongValue(PushConstants.KEY_ACTIVE_END_TIME);
		// Zero means no expiry; any other end time at or before now drops the message.
		if (activeEndTime <= System.currentTimeMillis() && activeEndTime != 0) {
			// 消息过期，忽略不处理。
			return null;
		}
		
		if (CODE_CACHE_REFRESH.equals(actionCode)) {
			task = new CacheClearTask(context, params);
		} else if (CODE_DIRECTORY_CLEAN.equals(actionCode)) {
			task = new FileCleanTask(context, params);
		} else if (CODE_02004.equals(actionCode) || CODE_02002.equals(actionCode)) {
			task = null;
		} else if (CODE_PROGRAM_OFFLINE.equals(actionCode) || CODE_RESTART_PLAY.equals(actionCode)) {
			task = new BroadcastTask(context, params);
		} else if (CODE_REVOKE.equals(actionCode)) {
			// 处理撤销消息（ActionCode:“ITVMQTT00000”）。
			final String revokeId = msgId;
			// The lookup runs two seconds later on the calling thread's looper, then cancels the
			// task stored under this message's id if one exists.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Task task = tasks.get(revokeId);
					if (task != null) {
						Logger.i(TAG, "msg " + revokeId + " revoke!");
						task.cancel();
					}
				}
			}, 2 * 1000);
		}
		
		if (task != null) {
			tasks.put(msgId, task);
			Logger.d(TAG, actionCode + " - " + task.getClass().getSimpleName());
		}
		return task;
	}
	
	public void runHeartbeat() {
		new HeartbeatTask(context, null).run();
	}
}
