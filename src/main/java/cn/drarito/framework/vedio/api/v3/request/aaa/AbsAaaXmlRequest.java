package cn.drarito.framework.vedio.api.v3.request.aaa;

import cn.drarito.framework.vedio.api.v3.request.AbsAaaRequest;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import util.StringUtils;

/**
 * Base for AAA requests that POST an XML command (getRequestBody) to the AAA domain plus setPath()
 * and read an XML reply. The reply text goes to onSuccess(String).
 */
public abstract class AbsAaaXmlRequest extends AbsAaaRequest {

    @Override
    public void request(RequestCallback callback) {
        this.callback = callback;
        if (StringUtils.isEmpty(buildRequestUrl())) {
            onFailure(new UnknownHostException("Url is null"));
            return;
        }
        doPOSTRequest(new HashMap<>(), getRequestBody());
    }

    /**
     * Reads the reply as text and hands it to onSuccess(String); a failed read goes to onFailure.
     */
    @Override
    public void onSuccess(ResponseBody response) {
        String body;
        try {
            body = response.string();
        } catch (IOException e) {
            onFailure(e);
            return;
        }
        onSuccess(body);
    }

    /**
     * The XML reply; subclasses parse it and answer the callback.
     */
    public void onSuccess(String body) {
    }

    /**
     * First digit of the display code of errors this request reports.
     */
    public int getErrorHeader() {
        return 2;
    }

    public abstract RequestBody getRequestBody();

    @Override
    public abstract String setPath();
}
