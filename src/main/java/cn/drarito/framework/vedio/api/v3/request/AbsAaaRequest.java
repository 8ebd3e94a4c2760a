/*
 * Builds URLs for requests to the AAA domain from ItvContext. setParm extends the shared
 * parameters from AbsRetrofitRequest with Devid when the client type is "1" and with rpf set to
 * json. buildRequestUrl then packs them with encodeUrl onto the domain plus the subclass path, and
 * returns null when the parameters are empty or the domain is missing.
 */
package cn.drarito.framework.vedio.api.v3.request;

import cn.drarito.framework.vedio.api.v3.ItvContext;

import config.AppConfig;

import java.util.Map;

import util.StringUtils;

public abstract class AbsAaaRequest extends AbsRetrofitRequest {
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
    public Map<String, String> setParm() {
        Map<String, String> params = super.setParm();
        String clientType = AppConfig.getClientType();
        if ("1".equals(clientType)) {
            params.put("Devid", AppConfig.getAccountName());
        }
        params.put("rpf", "json");
        return params;
    }

    @Override
    public String setDomain() {
        return ItvContext.getAAADomain();
    }

    public abstract String setPath();
}
