/*
 * Fetches subtitle entries for a content id from the "Subtitle" endpoint and parses "SubtitleList"
 * with SubtitleInfo.createFromJson. Callers read the result through getList after the success
 * callback. Any exception during parsing leaves the list null, but success is still reported.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import java.util.List;
import java.util.Map;

import util.StringUtils;

import json.JsonArray;
import json.JsonObject;

/**
 * 获取字幕相关接口
 */
public class SubtitleRetrofitRequest extends AbsEpgRetrofitRequest {
    private String id;
    private List<SubtitleInfo> subtitleList = null;

    /**
     * 取得视频字幕信息
     */
    public SubtitleRetrofitRequest(String id) {
        super();
        // The id is stored before the emptiness check, so an empty id still throws
        // NullPointerException from the constructor.
        this.id = id;
        if (StringUtils.isEmpty(id)) {
            throw new NullPointerException();
        }
    }

    @Override
    public void onSuccess(JsonObject data) {
        int resultCode = data.getIntValue("ResultCode");
        // A non-zero ResultCode becomes error 651 carrying that code, and subtitleList is left as
        // it was.
        if (resultCode != 0) {
            VideoException ve = VideoException.createException(651, this.getErrorHeader(), resultCode);
            this.getCallback().failure(this, ve);
        } else {
            try {
                JsonArray array = data.getJsonArray("SubtitleList");
                this.subtitleList = SubtitleInfo.createFromJson(array);
            } catch (Exception e) {
                // Parsing errors are swallowed: callers get success with a null list and must
                // check for null.
                this.subtitleList = null;
            }
            this.getCallback().success(this);
        }
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> map = super.setParm();
        map.put("id", id);
        return map;
    }

    public List<SubtitleInfo> getList() {
        return subtitleList;
    }

    @Override
    public String setPath() {
        return "Subtitle";
    }
}
