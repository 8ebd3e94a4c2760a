/*
 * Wraps a caller-built JSON object for the bilog base request under the ClientAction path; getJson
 * returns the object given to the constructor unchanged.
 */
package cn.drarito.framework.vedio.api.v3.request.bilog;

import android.content.Context;

import cn.drarito.framework.vedio.api.v3.request.AbsBilogRetrofitRequest;

import org.json.JSONObject;

public class HeartBeatRetrofitRequest extends AbsBilogRetrofitRequest {

    private JSONObject json;

    public HeartBeatRetrofitRequest(Context context, JSONObject json) {
        super(context);
        this.json = json;
    }

    @Override
    public String setPath() {
        return "ClientAction";
    }

    @Override
    public JSONObject getJson() {
        return json;
    }
}
