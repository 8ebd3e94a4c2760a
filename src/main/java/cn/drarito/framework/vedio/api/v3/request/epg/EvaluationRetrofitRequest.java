/*
 * Sends a like or unlike for one content ID to the EPG likeOn endpoint. A non-zero ResultCode
 * becomes a VideoException built from code 651, the error header and the server code, and any
 * other result reports success.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import java.util.Map;

import json.JsonObject;

public class EvaluationRetrofitRequest extends AbsEpgRetrofitRequest {

    private String contentId;
    private EvaluationAction action;

    public EvaluationRetrofitRequest(String contentId, EvaluationAction action) {
        this.contentId = contentId;
        this.action = action;
    }


    @Override
    public void onSuccess(JsonObject body) {
        int errCode = body.getIntValue("ResultCode");
        if (errCode != 0) {
            VideoException exception = VideoException
                    .createException(651,
                            getErrorHeader(),
                            errCode);
            getCallback().failure(this, exception);
            return;
        }
        getCallback().success(this);
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> parm = super.setParm();
        parm.put("id", contentId);
        // The enum's toString yields its lowercase wire value, so LIKE is sent as action=like and
        // UNLIKE as action=unlike.
        parm.put("action", action.toString());
        return parm;
    }

    @Override
    public String setPath() {
        return "likeOn";
    }


    public enum EvaluationAction {
        LIKE("like"),
        UNLIKE("unlike");
        private String action;

        private EvaluationAction(String action) {
            this.action = action;
        }

        @Override
        public String toString() {
            return action;
        }
    }
}
