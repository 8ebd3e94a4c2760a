/*
 * Sends a login heartbeat and reacts to its outcome: a rejected current token raises a
 * token-invalid broadcast, while a success re-evaluates the user level and, if it changed, clears
 * cached play URLs and asks for playback to restart.
 */
package app.push;

import static app.push.PushConstants.*;

import android.content.Context;
import android.content.Intent;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.aaa.LoginHeartbeatRequest;
import cn.drarito.framework.vedio.exception.VideoException;
import cn.drarito.mobile.tv.AppFlags;
import cn.drarito.mobile.tv.utils.UserLevelJudge;
import json.JsonObject;

public class HeartbeatTask extends BaseTask {
	
	public HeartbeatTask(Context context, JsonObject params) {
		super(context, params);
	}

	@Override
	public void run() {
		new LoginHeartbeatRequest().request(new IRequest.RequestCallback() {
			@Override
			public void failure(IRequest request, Throwable t) {
				if (t instanceof VideoException
						&& ((VideoException) t).getErrorCode() == 2011) {
					LoginHeartbeatRequest heartbeatRequest = (LoginHeartbeatRequest) request;
					final String token = heartbeatRequest.getToken();
					// The token the request carried is compared with the current one, so a reply
					// to a request sent before the token changed is only logged.
					if (ItvContext.getToken().equals(token)) {
						Intent intent = new Intent(ACTION_TOKEN_INVALID);
						context.sendBroadcast(intent);
					} else {
						Logger.d("HeartBeatTask", "2011 user token not equals!");
					}
				}
			}

			@Override
			public void success(IRequest request) {
				// judge user level
				int lastLevel = AppFlags.getProgressValue();
				String mobile = ItvContext
						.getParam("cn.drarito.api.config.auth.USER_ID");
				UserLevelJudge.judgeUser(mobile);
				if (lastLevel != AppFlags.getProgressValue()) {
					// 用户级别变化后清除播放地址缓存并重启播放。
					PlayUrl.forceClear();
					Intent intent = new Intent(ACTION_RESTART_PLAY);
					context.sendBroadcast(intent);
				}
			}
		});
	}

	@Override
	public void cancel() {
		
	}

}
