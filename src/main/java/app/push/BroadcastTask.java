/*
 * Turns a program-offline or restart-play push message into a matching Android broadcast, carrying
 * the program identifier and the message text as extras.
 */
package app.push;

import static app.push.PushConstants.*;

import android.content.Context;
import android.content.Intent;

import util.StringUtils;
import json.JsonObject;

public class BroadcastTask extends BaseTask {

	public Intent intent = null;

	public BroadcastTask(Context context, JsonObject params) {
		super(context, params);
	}

	@Override
	public void run() {
		try {
			String actionCode = params.getString(KEY_ACTION_CODE);
			if (CODE_PROGRAM_OFFLINE.equals(actionCode)) {
				intent = new Intent(ACTION_PROGRAM_OFFLINE);
			} else if (PushConstants.CODE_RESTART_PLAY.equals(actionCode)) {
				intent = new Intent(PushConstants.ACTION_RESTART_PLAY);
			}
			String programId = params.getString(KEY_PROGRAM_ID);
			String scheduleId = params.getString(KEY_SCHEDULE_ID);
			// Schedule id takes precedence: with ScheduleId "s9" and ProgramId "p1" the extra is
			// "s9"; only an empty schedule id falls back to the program id.
			intent.putExtra(KEY_PROGRAM_ID, StringUtils.isEmpty(scheduleId) ? programId : scheduleId);
			intent.putExtra(KEY_MSG, params.getString(KEY_MSG));
			this.context.sendBroadcast(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void cancel() {
	}

}
