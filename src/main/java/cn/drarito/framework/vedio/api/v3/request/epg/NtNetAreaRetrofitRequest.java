/*
 * Queries the network area type from the same "NetArea" path, but sends on every request() call
 * and uses no shared flag. onSuccess runs the base handler, then stores NetAreaType and reports
 * success for ResultCode 0, or reports a VideoException otherwise.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import json.JsonObject;

public class NtNetAreaRetrofitRequest extends  AbsEpgRetrofitRequest {

	/**
	 * Stays 0 until a successful reply; a failed reply keeps the last stored value.
	 */
	private int netAreaType = 0;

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
            getCallback().failure(this, e);
            return;
        }
        netAreaType = root.getIntValue("NetAreaType");
        getCallback().success(this);
	}

	@Override
	public void request(IRequest.RequestCallback callback) {
		super.request(callback);
	}
	
	public int getNetAreaType(){
        return netAreaType;
	}

}
