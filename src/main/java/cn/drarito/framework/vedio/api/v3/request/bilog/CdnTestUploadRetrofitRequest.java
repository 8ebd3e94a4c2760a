/*
 * Wraps a caller-built JSON object for the bilog base request: getJson returns the object given to
 * the constructor unchanged, and setPath supplies the CdnSpeed path.
 */
package cn.drarito.framework.vedio.api.v3.request.bilog;

import android.content.Context;

import cn.drarito.framework.vedio.api.v3.request.AbsBilogRetrofitRequest;

import org.json.JSONObject;

public class CdnTestUploadRetrofitRequest extends AbsBilogRetrofitRequest {

    private JSONObject json;

    public CdnTestUploadRetrofitRequest(Context context, JSONObject json) {
        super(context);
        this.json = json;
    }

    @Override
    public String setPath() {
        return "CdnSpeed";
    }

    @Override
    public JSONObject getJson() {
        return json;
    }
}
