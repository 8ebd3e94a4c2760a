/*
 * Fetches the episodes of a series by id from the "SubSeriesDetail" endpoint, always with limit
 * and skip set to 0. Each entry of "SubSeriesDetails" becomes a LINK_VOD_CHILD VideoDetailInfo,
 * with its index taken from VolID and its subtitles parsed from SubTitleDetails. The entries are
 * appended to list, which callers read after the success callback.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import util.StringUtils;

import content.ContentType;

import json.JsonArray;
import json.JsonObject;

/**
 * 取得连续剧信息
 */
public class SeriesRetrofitRequest extends AbsEpgRetrofitRequest {
    private String id = null;
    /**
     * Created once per request object and appended to in onSuccess without being cleared.
     */
    private List<VideoDetailInfo> list = new ArrayList<>();

    public SeriesRetrofitRequest(String id) {
        super();
        // An empty id fails fast at construction, before any request is made.
        if (StringUtils.isEmpty(id)) {
            throw new NullPointerException();
        }
        this.id = id;
    }

    @Override
    public void onSuccess(JsonObject data) {
        int resultCode = data.getIntValue("ResultCode");
        // A non-zero ResultCode becomes error 651 carrying that code, and list is not touched.
        if (resultCode != 0) {
            VideoException exception = VideoException.createException(651, this.getErrorHeader(), resultCode);
            this.getCallback().failure(this, exception);
        } else {
            JsonArray array = data.getJsonArray("SubSeriesDetails");
            // A missing array still reports success, with list unchanged.
            if (array != null) {
                for (int i = 0; i < array.size(); i++) {
                    JsonObject object = array.getJsonObject(i);
                    VideoDetailInfo info = new VideoDetailInfo();
                    info.setId(StringUtils.nullToEmpty(object.getString("ContentID")));
                    info.setType(ContentType.LINK_VOD_CHILD);
                    info.setName(StringUtils.nullToEmpty(object.getString("Name")));
                    info.setDesc(StringUtils.nullToEmpty(object.getString("Desc")));

                    info.setIndex(object.getIntValue("VolID"));
                    info.setLength(object.getIntValue("Length"));
                    info.setForcedWatermark(object.getBooleanValue("IsForcedWatermark"));
                    info.setPassAuth(object.getIntValue("IsParentalControl") == 1);

                    info.setSubtitle(SubtitleInfo.createFromJson(object.getJsonArray("SubTitleDetails")));
                    list.add(info);
                }
            }
            this.getCallback().success(this);
        }
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> map = super.setParm();
        map.put("id", this.id);
        // Fixed zero paging values are sent for every series request.
        map.put("limit", "0");
        map.put("skip", "0");
        return map;
    }

    public String getId() {
        return id;
    }

    public List<VideoDetailInfo> getList() {
        return list;
    }

    @Override
    public String setPath() {
        return "SubSeriesDetail";
    }
}
