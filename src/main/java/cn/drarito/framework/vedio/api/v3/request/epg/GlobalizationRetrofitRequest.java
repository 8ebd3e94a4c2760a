/*
 * Requests the set of language names from the "Globalization" path, optionally for a given
 * version, and keeps the whole response object. onSuccess runs the base handler first, then stores
 * the response and reports success only when ResultCode is 0.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import java.util.Map;

import util.StringUtils;

import json.JsonObject;

/**
 * 
 * @ClassName: GlobalizationRetrofitRequest
 * @Description: 获取当前语言版本的语言名称集合
 *
 */
public class GlobalizationRetrofitRequest extends AbsEpgRetrofitRequest {
	private JsonObject globalization;
	private String ver;

	public GlobalizationRetrofitRequest(String ver) {
		super();
		this.ver = ver;
	}

	@Override
	public void onSuccess(JsonObject lJsonObject) {
		super.onSuccess(lJsonObject);
		if(lJsonObject != null) {
			int resultCode = lJsonObject.getIntValue("ResultCode");
			// A null response or a non-zero ResultCode stores nothing, and this method then calls
			// neither success nor failure on the callback.
			if (resultCode == 0) {
				globalization = lJsonObject;
				getCallback().success(this);
			} 
		}
	}

	@Override
	public Map<String, String> setParm() {
		Map<String, String> parms = super.setParm();
		// The version is sent only when it is non-empty, so a null or empty version leaves the
		// "ver" parameter out.
		if(!StringUtils.isEmpty(ver)) {
			parms.put("ver", ver);
		}
		return parms;
	}

	@Override
	public void onFailure(Throwable e) {
		super.onFailure(e);
	}

	@Override
	public void onFailure(Throwable e, String message) {

	}

	/**
	 * Holds the raw response from the last reply with ResultCode 0, or null before one.
	 */
	public JsonObject getGlobalization() {
		return globalization;
	}

	@Override
	public String setPath() {
		return "Globalization";
	}
}
