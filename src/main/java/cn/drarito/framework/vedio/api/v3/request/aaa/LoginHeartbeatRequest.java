package cn.drarito.framework.vedio.api.v3.request.aaa;

import java.util.Map;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import com.alibaba.fastjson.JSONObject;

/**
 * Login heartbeat: tells the AAA server that the user token in use is still alive. A nonzero
 * ErrorInfo.ErrorCode in the reply is reported as a VideoException with that code as its error
 * code (2011: the token is no longer valid, another login took it over). getToken gives the token
 * the heartbeat was sent for.
 */
public class LoginHeartbeatRequest extends AbsAaaRequest {

    private final String token;

    public LoginHeartbeatRequest() {
        this.token = ItvContext.getToken();
    }

    public String getToken() {
        return token;
    }

    @Override
    public String setPath() {
        return "HLoginStatusHeartbeat.ashx";
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> params = super.setParm();
        params.put("UserToken", token);
        return params;
    }

    @Override
    public void onSuccess(JSONObject response) {
        JSONObject errorInfo = response.getJSONObject("ErrorInfo");
        int code = errorInfo == null ? 0 : errorInfo.getIntValue("ErrorCode");
        if (code != 0) {
            VideoException e = VideoException.createException(code, 2, code);
            e.setServerErrorMessage(errorInfo.getString("ErrorMsg"));
            getCallback().failure(this, e);
            return;
        }
        getCallback().success(this);
    }
}
