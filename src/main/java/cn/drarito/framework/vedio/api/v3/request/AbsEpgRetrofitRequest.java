/*
 * Base for EPG requests. The URL is the EPG domain, then "api/", then the subclass path. The query
 * adds mc, u, ec, hs and cc to the shared parameters, with the two boolean settings sent as "1" or
 * "0".
 */
package cn.drarito.framework.vedio.api.v3.request;

import cn.drarito.framework.vedio.api.v3.ItvContext;

import config.AppConfig;

import java.util.Map;

import util.StringUtils;

public abstract class AbsEpgRetrofitRequest extends AbsRetrofitRequest {

    protected int code = 0;

    @Override
    public String buildRequestUrl() {
        String domain = setDomain();
        Map<String, String> params = setParm();
        if (params == null || params.isEmpty() || StringUtils.isEmpty(domain)) {
            return null;
        }
        // The domain must end with a slash, since nothing is inserted before api/.
        return encodeUrl(domain + "api/" + setPath(), params);
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> params = super.setParm();
        params.put("mc", String.valueOf(AppConfig.getUpdateMode()));
        params.put("u", ItvContext.getToken());
        params.put("ec", AppConfig.isCacheEnabled() ? "1" : "0");
        params.put("hs", String.valueOf(AppConfig.getRetryCount()));
        params.put("cc", AppConfig.isBackgroundUpdate() ? "1" : "0");
        return params;
    }

    @Override
    public void onFailure(Throwable error) {
        super.onFailure(error);
        // The code is set after super.onFailure, so callbacks that run inside it still see the
        // previous code.
        this.code = 999;
    }

    public void onFailure(Throwable exception, String message) {
    }

    public int getErrorHeader() {
        return 2;
    }

    @Override
    public String setDomain() {
        return ItvContext.getEpgDomain();
    }

    public abstract String setPath();
}
