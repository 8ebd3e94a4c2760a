/*
 * Adds, deletes, clears or queries favorites on the EPG, choosing the path and parameters from the
 * HistoryAction given at construction. setPath sends ADD, DELETE and CLEAR to Favorite and QUERY
 * to GetFav, and setParm adds the id, ct or ft values each action uses. After a successful QUERY,
 * onSuccess fills vedioList, which isFaved and getFavList expose; for other actions the list stays
 * null. buildVedioDetailInfo is a public static converter from one favorite entry to a
 * VideoDetailInfo.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import constant.FavoriteType;
import model.HistoryAction;
import content.ContentType;

import util.StringUtils;

import json.JsonArray;
import json.JsonObject;

public class FavoriteRetrofitRequest extends AbsEpgRetrofitRequest {

    private HistoryAction action;
    private FavoriteType type;
    private VideoDetailInfo info;
    /**
     * Null until a QUERY response succeeds; after that it is a fresh list, which may be empty.
     */
    private List<VideoDetailInfo> vedioList = null;

    public FavoriteRetrofitRequest(HistoryAction action, FavoriteType type, VideoDetailInfo info) {
        this.action = action;
        this.type = type;
        this.info = info;
    }

    /**
     * String fields are wrapped in nullToEmpty, and the parental-control and fingerprint flags are
     * true only when their value equals 1.
     */
    public static VideoDetailInfo buildVedioDetailInfo(JsonObject videoBase) {
        VideoDetailInfo vdi = new VideoDetailInfo();
        vdi.setId(StringUtils.nullToEmpty(videoBase.getString("ContentID")));
        vdi.setCodID(StringUtils.nullToEmpty(videoBase.getString("CatalogID")));
        vdi.setNumber(StringUtils.nullToEmpty(videoBase.getString("ChannelNumber")));
        vdi.setName(StringUtils.nullToEmpty(videoBase.getString("Name")));
        vdi.setDesc(StringUtils.nullToEmpty(videoBase.getString("Desc")));
        vdi.setLength(videoBase.getIntValue("Length"));
        vdi.setPassAuth(videoBase.getIntValue("IsParentalControl") == 1);
        vdi.setImageUrl(StringUtils.nullToEmpty(videoBase.getString("ImageURI")));
        vdi.setFingerprint(videoBase.getIntValue("IsFingerprint") == 1);
        // ImageURI is preferred; LogoURI is used only when ImageURI is empty.
        if (StringUtils.isEmpty(vdi.getImageUrl())) {
            vdi.setImageUrl(StringUtils.nullToEmpty(videoBase.getString("LogoURI")));
        }


        // ContentType 1 selects by VideoType (0 VOD, 1 LINK_VOD, 2 LINK_VOD_CHILD), and 2 selects
        // by ChannelType (1 VIRTUAL_LIVE, 2 LIVE, 3 COD); any other combination, e.g. ContentType
        // 1 with VideoType 5, never calls setType.
        switch (videoBase.getIntValue("ContentType")) {
            case 1:
                switch (videoBase.getIntValue("VideoType")) {
                    case 0:
                        vdi.setType(ContentType.VOD);
                        break;
                    case 1:
                        vdi.setType(ContentType.LINK_VOD);
                        break;
                    case 2:
                        vdi.setType(ContentType.LINK_VOD_CHILD);
                        break;
                }
                break;
            case 2:
                switch (videoBase.getIntValue("ChannelType")) {
                    case 1:
                        vdi.setType(ContentType.VIRTUAL_LIVE);
                        break;
                    case 2:
                        vdi.setType(ContentType.LIVE);
                        break;
                    case 3:
                        vdi.setType(ContentType.COD);
                        break;
                }
                break;
        }
        return vdi;
    }

    /**
     * True only when the first element is non-null, e.g. after a single-item query whose
     * FavoriteFlg was 1; false while vedioList is still null.
     */
    public boolean isFaved() {
        return vedioList != null && !vedioList.isEmpty() && vedioList.get(0) != null;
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
        // There are two query modes: with a type, the whole ContentFavList is converted; without a
        // type but with info, the response only says whether that item is a favorite, and the list
        // holds info itself when FavoriteFlg is 1.
        if (action == HistoryAction.QUERY) {
            vedioList = new ArrayList<>();
            if (type != null) {
                JsonArray contentFavList = body.getJsonArray("ContentFavList");
                if (contentFavList != null) {
                    for (int i = 0; i < contentFavList.size(); i++) {
                        JsonObject videoBase = contentFavList.getJsonObject(i);
                        vedioList.add(buildVedioDetailInfo(videoBase));
                    }
                }
            } else if (info != null && body.getIntValue("FavoriteFlg") == 1) {
                vedioList.add(info);
            }
        }

        getCallback().success(this);
    }

    @Override
    public Map<String, String> setParm() {
        Map<String, String> parm = super.setParm();
        switch (action) {
            // ADD and DELETE read info.getId(), so they need a non-null info; CLEAR reads
            // type.code, so it needs a non-null type.
            case ADD:
                parm.put("action", "ADD");
                parm.put("id", info.getId());
                break;
            case DELETE:
                parm.put("action", "DELETE");
                parm.put("id", info.getId());
                break;
            case CLEAR:
                parm.put("action", "CLEAR");
                parm.put("ct", type.code);
            case QUERY:

                // A type takes precedence: a query sends ft when type is set and sends id only
                // when type is null and info is not.
                if (type != null) parm.put("ft", type.code);
                else if (info != null) parm.put("id", info.getId());

            default:
                break;
        }
        return parm;
    }

    @Override
    public String setPath() {
        // Any action value other than these four falls to the throw below.
        switch (action) {
            case ADD:
            case DELETE:
            case CLEAR:
                return "Favorite";
            case QUERY:
                return "GetFav";
            default:
                break;
        }
        throw new IllegalAccessError("UserAction Error");
    }

    /**
     * Returns the internal list itself, which is null unless a QUERY has succeeded.
     */
    public List<VideoDetailInfo> getFavList() {
        return vedioList;
    }

}
