/*
 * Wraps a caller-built JSON object for the bilog base request under the ClientAction path, the
 * same path the heartbeat request uses; getJson returns it unchanged and onFailure only passes the
 * error to the base class.
 */
package cn.drarito.framework.vedio.api.v3.request.bilog;

import android.content.Context;

import cn.drarito.framework.vedio.api.v3.request.AbsBilogRetrofitRequest;

import org.json.JSONObject;

public class TerminalStatusRetrofitRequest extends AbsBilogRetrofitRequest {

    private JSONObject json;

    public TerminalStatusRetrofitRequest(Context context, JSONObject json) {
        super(context);
        this.json = json;
    }

    @Override
    public void onFailure(Throwable e) {
        super.onFailure(e);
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
