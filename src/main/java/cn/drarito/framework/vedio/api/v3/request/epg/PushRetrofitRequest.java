/*
 * Sends a push or pull action for a content id to the "push" path on the report domain. The
 * PushAction enum maps each constant to the action string sent as "action" alongside "cid".
 * onSuccess reports success for ResultCode 0 and a VideoException for any other code.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import java.util.Map;

import json.JsonObject;

public class PushRetrofitRequest extends AbsEpgRetrofitRequest {
	private String cid, action;
	
	/**
	 * Each constant carries the exact action string sent to the server: PUSH sends "Push" and PULL
	 * sends "Pull".
	 */
	public static enum PushAction {
		PUSH("Push"),
		PULL("Pull"),
		;
		
		String sAction;
		PushAction(String s) {
			sAction = s;
		}
	};
	
	public PushRetrofitRequest(String cid, PushAction action) {
		this.cid = cid;
		// The enum's string is copied here, so a null action throws NullPointerException in the
		// constructor.
		this.action = action.sAction;
	}

	@Override
	public String setPath() {
		return "push";
	}
	
	@Override
	public String setDomain() {
		// Sends to the report domain from ItvContext instead of the base class's domain.
		return ItvContext.getReportDomain();
	}

	@Override
	public void onSuccess(JsonObject root) {
		int resultCode = root.getIntValue("ResultCode");
		if (resultCode != 0) {
			VideoException e = VideoException.createException(651, getErrorHeader(), resultCode);
			getCallback().failure(this, e);
			return;
		}

		getCallback().success(this);
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> parm = super.setParm();
		parm.put("cid", cid);
		parm.put("action", action);
		return parm;
	}

}
