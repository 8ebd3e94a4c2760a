package cn.drarito.framework.vedio.api.v3.request.aaa;

import java.util.Map;

import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import com.alibaba.fastjson.JSONObject;

/**
 * Asks the AAA server for the MSISDN registration parameters of this device: the transaction id
 * (tid), the register URL, the header-enrichment URL that answers with the phone number, and the
 * polling interval (seconds) and count for GetMSISDNRequest. A nonzero ErrorInfo.ErrorCode is
 * reported as VideoException 657 with that code.
 */
public class GetParaRequest extends AbsAaaRequest {

    private final String para;
    private final Map<String, String> extraParams;

    private String tid;
    private String registerUrl;
    private String heUrl;
    private int pollingInterval;
    private int pollingNum;

    /**
     * @param para        names the parameter set to fetch (sent as "para")
     * @param extraParams more query parameters, or null
     */
    public GetParaRequest(String para, Map<String, String> extraParams) {
        this.para = para;
        this.extraParams = extraParams;
    }

    @Override
    public String setPath() {
        return getClass().getSimpleName();
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> params = super.setParm();
        if (para != null) {
            params.put("para", para);
        }
        if (extraParams != null) {
            params.putAll(extraParams);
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
        tid = response.getString("tid");
        registerUrl = response.getString("RegisterUrl");
        heUrl = response.getString("HeUrl");
        pollingInterval = response.getIntValue("PollingInterval");
        pollingNum = response.getIntValue("PollingNum");
        getCallback().success(this);
    }

    public String getTid() {
        return tid;
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    public String getHeUrl() {
        return heUrl;
    }

    public int getPollingInterval() {
        return pollingInterval;
    }

    public int getPollingNum() {
        return pollingNum;
    }
}
