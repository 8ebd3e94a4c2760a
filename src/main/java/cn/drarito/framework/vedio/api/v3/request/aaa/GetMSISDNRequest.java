package cn.drarito.framework.vedio.api.v3.request.aaa;

import java.util.Map;

import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import com.alibaba.fastjson.JSONObject;

/**
 * Asks the AAA server for the phone number (MSISDN) found for a registration transaction (the tid
 * from GetParaRequest). An empty MSISDN means the number is not known yet. A nonzero
 * ErrorInfo.ErrorCode is reported as VideoException 657 with that code.
 */
public class GetMSISDNRequest extends AbsAaaRequest {

    private final String tid;
    private String msisdn;

    public GetMSISDNRequest(String tid) {
        this.tid = tid;
    }

    @Override
    public String setPath() {
        return getClass().getSimpleName();
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> params = super.setParm();
        if (tid != null) {
            params.put("tid", tid);
        }
        return params;
    }

    @Override
    public void onSuccess(JSONObject response) {
        JSONObject errorInfo = response.getJSONObject("ErrorInfo");
        int code = errorInfo == null ? 0 : errorInfo.getIntValue("ErrorCode");
        if (code != 0) {
            VideoException e = new VideoException(657, code);
            e.setServerErrorMessage(errorInfo.getString("ErrorMsg"));
            getCallback().failure(this, e);
            return;
        }
        msisdn = response.getString("MSISDN");
        getCallback().success(this);
    }

    public String getMSISDN() {
        return msisdn;
    }
}
