/*
 * Sends a JSON report to the report domain by POST. request() takes the body from getJson, builds
 * the URL with encodeUrl from the shared parameters plus u, net_type and local_ip, and posts the
 * JSON as a UTF-8 application/json body. Unlike the base request(), it needs a Context and skips
 * the LocalCache checks. A reply that parses as JSON ends in callback success, because
 * onSuccess(JSONObject) reports it without reading it.
 */
package cn.drarito.framework.vedio.api.v3.request;

import android.content.Context;

import cn.drarito.framework.vedio.api.v3.ItvContext;

import java.net.UnknownHostException;
import java.util.Map;

import app.device.NetworkType;
import app.device.NetworkUtils;

import org.json.JSONObject;

import util.StringUtils;


public abstract class AbsBilogRetrofitRequest extends AbsRetrofitRequest {

    protected Context ctx;

    /**
     * Local IP, looked up on the first setParm call and reused afterwards. A null lookup result is
     * retried on the next call and is sent as the text null.
     */
    private String ip = null;

    public AbsBilogRetrofitRequest(Context context) {
        ctx = context;
    }

    @Override
    public String buildRequestUrl() {
        String domain = setDomain();
        Map<String, String> params = setParm();
        if (params == null || params.isEmpty() || StringUtils.isEmpty(domain)) {
            return null;
        }
        return encodeUrl(domain + setPath(), params);
    }

    @Override
    public void request(RequestCallback callback) {
        if (ctx == null) {
            throw new NullPointerException("context is null");
        }
        this.callback = callback;
        final JSONObject jsonObject = getJson();
        // There is nothing to report, so success is given at once and no request is sent.
        if (jsonObject == null || jsonObject.length() == 0) {
            getCallback().success(this);
            return;
        }
        String url = buildRequestUrl();
        if (StringUtils.isEmpty(url)) {
            getCallback().failure(this, new UnknownHostException());
            return;
        }
        try {
            byte[] requestBody = jsonObject.toString().getBytes("UTF-8");
            // doPOSTRequest calls buildRequestUrl again, so setParm runs a second time; the
            // headers map is empty.
            doPOSTRequest(new java.util.HashMap<>(), okhttp3.RequestBody.create(okhttp3.MediaType.parse("application/json; charset=utf-8"), requestBody));
        } catch (Exception e) {
            // Errors here go to the callback directly, bypassing onFailure and its offline
            // handling.
            getCallback().failure(this, e);
        }
    }

    @Override
    public void onSuccess(com.alibaba.fastjson.JSONObject json) {
        getCallback().success(this);
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> params = super.setParm();
        params.put("u", ItvContext.getToken());
        params.put("net_type", String.valueOf(NetworkType.getNetworkType(ctx)));
        if (ip == null) {
            ip = NetworkUtils.getLocalIp();
        }
        params.put("local_ip", String.valueOf(ip));
        return params;
    }

    public String setDomain() {
        return ItvContext.getReportDomain30();
    }

    public abstract JSONObject getJson();

    public abstract String setPath();

}
