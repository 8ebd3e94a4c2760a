/*
 * Queries the network area type from the "NetArea" path, but only sends the request while the
 * static needRequest flag is set. A non-zero ResultCode sets the flag again so that a later
 * request() call retries. A successful reply stores NetAreaType and clears the flag, which blocks
 * further sends.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import json.JsonObject;

public class NetAreaRetrofitRequest extends AbsEpgRetrofitRequest {
	private int netAreaType;
	/**
	 * The flag is static, so every instance shares it. It starts false, so request() sends nothing
	 * until setNeedRequest(true) is called.
	 */
	private static boolean needRequest;
	
	@Override
	public String setPath() {
		return "NetArea";
	}

	@Override
	public void onSuccess(JsonObject root) {
		super.onSuccess(root);
		int code = root.getIntValue("ResultCode");
		if(code != 0) {
			VideoException e = VideoException.createException(651, getErrorHeader(), code);
			needRequest = true;
			getCallback().failure(this, e);
			return;
		}
		
		netAreaType = root.getIntValue("NetAreaType");
		needRequest = false;
		getCallback().success(this);
	}
	
	public int getNetAreaType() {
		return netAreaType;
	}

	@Override
	public void request(IRequest.RequestCallback callback) {
		// When the flag is false, the callback gets neither success nor failure.
		if(needRequest) {
			super.request(callback);
		}
	}

	/**
	 * 设置信息中是否需要请求内外部网
	 * @param b true 表示需要请求内外部网，false 表示不需要请求
	 */
	public static void setNeedRequest(boolean b) {
		needRequest = b;
	}

	/**
	 * 判断信息是否需要请求内外部网
	 * @return true 表示需要请求，false 表示不需要请求
	 */
	public static boolean needRequest() {
		return needRequest;
	}
}
