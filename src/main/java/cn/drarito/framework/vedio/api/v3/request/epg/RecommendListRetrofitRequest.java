/*
 * Fetches a page of recommended videos for one content id from the "RecommendList" path and maps
 * each entry to a VideoDetailInfo. The page defaults to four items from offset zero; set_limit and
 * set_skip change these before setParm sends id, limit and skip. onSuccess reports a
 * VideoException for a non-zero ResultCode and passes a JsonException on as the failure. Otherwise
 * it reports success with the entries whose VideoType it recognises.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import util.StringUtils;

import content.ContentType;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

public class RecommendListRetrofitRequest extends AbsEpgRetrofitRequest {

    private String _contentId;
    private List<VideoDetailInfo> list = null;
    /**
     * The paging values are kept as strings and sent unchanged.
     */
    private String _skip;
    private String _limit;

    public RecommendListRetrofitRequest(String contentId){
        this._contentId = contentId;
        _limit = "4";
        _skip = "0";
    }

    @Override
    public String setPath() {
        return "RecommendList";
    }

    @Override
    public void onSuccess(JsonObject root) {
        int resultCode = root.getIntValue("ResultCode");
        if(resultCode != 0){
            VideoException videoException = VideoException.createException(651, getErrorHeader(),resultCode);
            getCallback().failure(this, videoException);
            return;
        }
        // Only JsonException is caught here; it goes to the callback as the failure, and success
        // is not called.
        try {
            JsonArray recommendList = root.getJsonArray("VideoList");
            // A missing VideoList leaves list at its earlier value (null on first use) and still
            // reports success.
            if(recommendList != null){
                int size = recommendList.size();
                // An empty array reports success without creating a list, so getList() stays null
                // rather than returning an empty list.
                if(size <= 0) {
                    getCallback().success(this);
                    return;
                }
                // Each reply with entries replaces any earlier list.
                list = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    JsonObject itemObj = recommendList.getJsonObject(i);
                    VideoDetailInfo videoDetailInfo = new VideoDetailInfo();
                    videoDetailInfo.setId(StringUtils.valueOf(itemObj.get("ContentID")));
                    videoDetailInfo.setName(StringUtils.valueOf(itemObj.get("Name")));
                    videoDetailInfo.setRating(itemObj.getIntValue("Rating"));
                    videoDetailInfo.setImageUrl(StringUtils.valueOf(itemObj.get("ImageURI")));
                    videoDetailInfo.setDesc(StringUtils.valueOf(itemObj.get("Desc")));
                    videoDetailInfo.setPassAuth(itemObj.getIntValue("IsParentalControl") == 1);
                    videoDetailInfo.setLength(itemObj.getIntValue("Length"));
                    videoDetailInfo.setPassAuth(itemObj.getIntValue("IsParentalControl") == 1);
                    int videoType = itemObj.getIntValue("VideoType");
                    // Types 0 and 2 both map to VOD, and type 1 maps to LINK_VOD. For example,
                    // entries of types 0, 1 and 5 give a list of two items.
                    switch (videoType) {
                        case 0:
                            videoDetailInfo.setType(ContentType.VOD);
                            break;
                        case 1:
                            videoDetailInfo.setType(ContentType.LINK_VOD);
                            break;
                        case 2:
                            videoDetailInfo.setType(ContentType.VOD);
                            break;
                        default:
                            // Any other VideoType is not recognised, so the item is skipped.
                            continue;
                    }
                    list.add(videoDetailInfo);
                }
            }

        } catch (JsonException e) {
            getCallback().failure(this, e);
            return;
        }
        getCallback().success(this);
    }


    @Override
    public Map<String, String> setParm() {
        Map<String, String> parms = super.setParm();
        parms.put("id", _contentId);
        parms.put("limit", _limit);
        parms.put("skip", _skip);
        return parms;
    }

    /**
     * Returns null until a reply has contained at least one entry.
     */
    public List<VideoDetailInfo> getList() {
        return list;
    }

    /**
     * This takes effect only if called before setParm builds the parameters; the default is "4".
     */
    public void set_limit(String _limit) {
        this._limit = _limit;
    }

    /**
     * This takes effect only if called before setParm builds the parameters; the default is "0".
     */
    public void set_skip(String _skip) {
        this._skip = _skip;
    }
}
