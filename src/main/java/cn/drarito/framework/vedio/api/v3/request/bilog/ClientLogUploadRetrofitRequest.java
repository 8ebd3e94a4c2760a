/*
 * Wraps a caller-built JSON object for the bilog base request, handing it back unchanged through
 * getJson, while the context goes to the base constructor.
 */
package cn.drarito.framework.vedio.api.v3.request.bilog;

import android.content.Context;

import cn.drarito.framework.vedio.api.v3.request.AbsBilogRetrofitRequest;

import org.json.JSONObject;

public class ClientLogUploadRetrofitRequest extends AbsBilogRetrofitRequest {

    private JSONObject json;

    public ClientLogUploadRetrofitRequest(Context context, JSONObject json) {
        super(context);
        this.json = json;
    }

    @Override
    public String setPath() {
        return "";
    }

    @Override
    public JSONObject getJson() {
        return json;
    }
}
