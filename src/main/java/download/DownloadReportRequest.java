/*
 * Describes the request for one download or playback report. It merges the superclass's base
 * parameters with the caller's map and targets the fixed DEFAULT_DOMAIN under the playaction path.
 */
package download;

import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;

import java.util.Map;

public class DownloadReportRequest extends AbsEpgRetrofitRequest {
    public static final String DEFAULT_DOMAIN = "http://download.report";
    public Map<String, String> params;

    public DownloadReportRequest(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public void onFailure(Throwable throwable, String s) {
    }

    /**
     * Caller entries are put after the base map, so they replace any base entry with the same key.
     * A null or empty params map leaves the base map unchanged.
     */
    @Override
    public Map<String, String> setParm() {
        Map<String, String> map = super.setParm();
        if (params != null && params.size() > 0) {
            map.putAll(params);
        }
        return map;
    }

    @Override
    public String setDomain() {
        return DEFAULT_DOMAIN;
    }

    @Override
    public String setPath() {
        return "playaction";
    }
}
