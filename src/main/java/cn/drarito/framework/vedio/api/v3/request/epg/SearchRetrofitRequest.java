/*
 * Sends a keyword search (k, kt, limit, skip) to the "Search" endpoint and parses the "VideoList"
 * array into VideoDetailInfo entries, which callers read through getList after the success
 * callback. When the array is missing or empty, list stays null even though success is reported.
 * An unrecognised VideoType or a JsonException ends parsing with a failure callback instead of
 * success.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.text.TextUtils;

import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import util.StringUtils;

import content.ContentType;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

/**
 * 搜索相关
 */
public class SearchRetrofitRequest extends AbsEpgRetrofitRequest {
    /**
     * limit and skip stay 0 when the two-argument constructor is used.
     */
    private int _limit = 0;
    private int _skip = 0;
    private int _kt = 1;
    /**
     * Left null when the keyword is empty; setParm then sends an empty string.
     */
    private String _k;

    private List<VideoDetailInfo> list = null;

    public SearchRetrofitRequest(String k, int kt) {
        if (!TextUtils.isEmpty(k)) {
            this._k = k;
        }
        this._kt = kt;
    }

    /**
     * 限制返回的个数
     *
     * @param limit 返回记录个数
     * @param skip  跳过上次位置
     */
    public SearchRetrofitRequest(String k, int limit, int skip, int kt) {
        this(k, kt);
        this._limit = limit;
        this._skip = skip;
    }

    @Override
    public void onSuccess(JsonObject data) {
        int resultCode = data.getIntValue("ResultCode");
        // A non-zero ResultCode becomes error 651 carrying that code.
        if (resultCode != 0) {
            VideoException exception = VideoException.createException(651, this.getErrorHeader(), resultCode);
            this.getCallback().failure(this, exception);
        } else {
            try {
                JsonArray array = data.getJsonArray("VideoList");
                if (array != null) {
                    int size = array.size();
                    if (size <= 0) {
                        this.getCallback().success(this);
                        return;
                    }
                    // A fresh list is made on each successful parse. An aborted parse leaves the
                    // entries added so far in it.
                    list = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        JsonObject object = array.getJsonObject(i);

                        VideoDetailInfo info = new VideoDetailInfo();
                        info.setId(StringUtils.nullToEmpty(object.getString("ContentID")));
                        info.setName(StringUtils.nullToEmpty(object.getString("Name")));
                        info.setRating(object.getIntValue("Rating"));
                        info.setForcedWatermark(object.getBooleanValue("IsForcedWatermark"));
                        info.setImageUrl(StringUtils.nullToEmpty(object.getString("ImageURI")));
                        info.setDesc(StringUtils.nullToEmpty(object.getString("Desc")));
                        info.setLength(object.getIntValue("Length"));
                        // A flag value of 1 sets passAuth; any other value clears it. The next two
                        // flags follow the same rule.
                        info.setPassAuth(object.getIntValue("IsParentalControl") == 1);
                        info.setFingerprint(object.getIntValue("IsFingerprint") == 1);
                        info.setEncryption(object.getIntValue("IsEncryption") == 1);

                        int type = object.getIntValue("VideoType");
                        // VideoType 0, 1 and 2 map to VOD, LINK_VOD and LINK_VOD_CHILD
                        // respectively.
                        switch (type) {
                            case 0:
                                info.setType(ContentType.VOD);
                                break;
                            case 1:
                                info.setType(ContentType.LINK_VOD);
                                break;
                            case 2:
                                info.setType(ContentType.LINK_VOD_CHILD);
                                break;
                            default:
                                // An unknown VideoType is reported through the failure callback.
                                this.getCallback().failure(this, VideoException.createException(651, this.getErrorHeader(), type));
                                return;
                        }
                        list.add(info);
                    }
                }
            } catch (JsonException e) {
                this.getCallback().failure(this, e);
                return;
            }
            this.getCallback().success(this);
        }
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> map = super.setParm();
        map.put("kt", String.valueOf(_kt));
        map.put("limit", String.valueOf(_limit));
        map.put("skip", String.valueOf(_skip));
        // The keyword is URL-encoded with the platform's default charset before it goes into the
        // parameter map.
        map.put("k", URLEncoder.encode(StringUtils.nullToEmpty(_k)));
        return map;
    }

    public List<VideoDetailInfo> getList() {
        return list;
    }

    @Override
    public String setPath() {
        return "Search";
    }
}
