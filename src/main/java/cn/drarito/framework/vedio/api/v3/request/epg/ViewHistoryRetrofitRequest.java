/*
 * Adds, deletes, clears and queries the user's viewing history, with behavior chosen by the
 * HistoryAction given at construction. request does nothing unless ItvContext reports a login;
 * setPath and setParm then pick the endpoint and parameters from the action, type, info and
 * bookmark. onSuccess parses replies only for QUERY: with a type it fills historyList from a
 * ContentList of mixed plain, series and COD entries, and with only info it fills historyInfo,
 * codHistoryInfo and, for a series, a per-episode historyList. The public static builders turn
 * history JSON into ViewHistoryInfo or CodHistoryInfo without needing an instance.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import android.util.Log;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.CodHistoryInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.ViewHistoryInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;

import config2.AppState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.StringUtils;

import time.DateFormats;

import model.HistoryAction;
import model.HistoryType;
import content.ContentType;

import json.JsonArray;
import json.JsonException;
import json.JsonObject;

import cn.drarito.framework.vedio.exception.VideoException;

/**
 * 历史
 */
public class ViewHistoryRetrofitRequest extends AbsEpgRetrofitRequest {

    /**
     * Chooses the endpoint, the parameters and whether onSuccess parses the reply.
     */
    private final HistoryAction action;
    private final VideoDetailInfo info;

    //按条件分类查询的类型
    private final HistoryType type;

    /**
     * Result holders filled only by QUERY replies; they stay null after any other action.
     */
    private ViewHistoryInfo historyInfo = null;
    private CodHistoryInfo codHistoryInfo = null;
    private List<ViewHistoryInfo> historyList = null;
    /**
     * Position sent with ADD; a negative value is raised to 0 in this field when the parameters
     * are built.
     */
    private int bookmark;

    @Override
    public void request(IRequest.RequestCallback callback) {
        // Without a login this returns without calling super, so the callback receives neither
        // success nor failure.
        if (!ItvContext.isLogin()) {
            return;
        }

        super.request(callback);
    }

    @Override
    public String setPath() {
        // ADD uses ViewHistory and QUERY uses GetViewHistory, while CLEAR and DELETE share
        // ClearViewHistory and differ only in their parameters.
        switch (action) {
            case ADD:
                return "ViewHistory";
            case QUERY:
                return "GetViewHistory";
            case CLEAR:
            case DELETE:
                return "ClearViewHistory";
        }
        // Only reached for an action not handled above, which fails with IllegalAccessError.
        throw new IllegalAccessError("UserAction Error");
    }

    @Override
    public void onFailure(Throwable error, String msg) {
    }

    @Override
    public Map<String, String> setParm() {
        Map map = super.setParm();

        switch (action) {
            case ADD:
                // ADD without info returns null instead of a parameter map.
                if (info == null) {
                    return null;
                }
                Map<String, String> videoMap = new HashMap<String, String>();
                videoMap.put("id", info.getId());
                // For example a bookmark of -5 is sent as "0".
                if (bookmark < 0) {
                    bookmark = 0;
                }
                videoMap.put("bm", String.valueOf(bookmark));

                // Channel-on-demand items also send the group id and the parent id, so both must
                // be set on info in that case.
                if (info.isChannelOnDemand()) {
                    videoMap.put("cid", info.getGroup().getId());
                    videoMap.put("codid", info.getParent().getId());
                }
                // The ADD parameters are logged only when AppState.isDebug is true.
                if (AppState.isDebug()) {
                    Log.d(ViewHistoryRetrofitRequest.class.getSimpleName(), "view history add " + videoMap);
                }
                map.putAll(videoMap);
                break;
            case DELETE: //clear one with id
                // DELETE removes one entry by id and needs a non-null info.
                map.put("id", info.getId());
                break;
            case CLEAR:  //clear by type
                // CLEAR has no break and falls into QUERY, so it sends "ct" and then also "vt"
                // when type is set; type.id is read here, so CLEAR needs a type.
                map.put("ct", type.id);
            case QUERY:
                // A type takes precedence over info: with both set only "vt" is sent and the id is
                // omitted.
                if (type != null) {
                    map.put("vt", type.id);
                } else if (info != null) {
                    map.put("id", info.getId());
                }
                break;
        }

        return map;
    }

    @Override
    public void onSuccess(JsonObject json) {
        // Any non-zero ResultCode reports failure with code 651 and skips parsing and success.
        int resultCode = json.getIntValue("ResultCode");

        if (resultCode != 0) {
            VideoException ve = VideoException.createException(651, getErrorHeader(), resultCode);
            getCallback().failure(this, ve);
            return;
        }

        //按条件查询历史返回值为列表
        if (action == HistoryAction.QUERY && this.type != null) {
            // A missing ContentList leaves historyList null rather than empty.
            JsonArray array = json.getJsonArray("ContentList");
            if (array != null) {
                historyList = new ArrayList<>();
                for (int i = 0, size = array.size(); i < size; i++) {
                    JsonObject content = array.get(i);
                    // Items for which FavoriteRetrofitRequest.buildVedioDetailInfo returns null
                    // are dropped.
                    VideoDetailInfo videoInfo = FavoriteRetrofitRequest.buildVedioDetailInfo(content);
                    if (videoInfo != null) {
                        // The entry kind follows which object exists: CODViewhistory first, then
                        // SeriesViewhistory read with series bookmarks, else Viewhistory; these
                        // keys use a lowercase "h", unlike the single-item reply.
                        JsonObject codHistoryJson = content.getJsonObject("CODViewhistory");
                        if (codHistoryJson == null) {
                            //普通历史或Link vod历史
                            JsonObject historyJson = content.getJsonObject("SeriesViewhistory");
                            ViewHistoryInfo historyInfo;
                            if (historyJson == null) {
                                //普通历史
                                historyJson = content.getJsonObject("Viewhistory");
                                // A missing Viewhistory makes buildViewHistory return null, so
                                // that item is skipped.
                                historyInfo = buildViewHistory(videoInfo, historyJson);
                            } else {
                                //LinkVod历史
                                historyInfo = buildViewHistory(videoInfo, historyJson, true);
                            }
                            if (historyInfo != null) {
                                historyList.add(historyInfo);
                            }
                        } else {
                            //cod历史
                            CodHistoryInfo codHistory = buildCodHistory(videoInfo, codHistoryJson);
                            if (codHistory != null) {
                                historyList.add(codHistory);
                            }
                        }

                    }

                }

            }
        } else if (action == HistoryAction.QUERY) {
            // Without a type the reply is parsed only when info is given; COD history and plain or
            // series history are read independently, so both may be set.
            if (info != null) {
                JsonObject jsonObject = json.getJsonObject("CODViewHistory");
                if (jsonObject != null) {
                    codHistoryInfo = buildCodHistory(info, jsonObject);
                }

                // Viewhistory wins over SeriesViewHistory, and only the series branch fills
                // historyList.
                jsonObject = json.getJsonObject("Viewhistory");
                if (jsonObject != null) {
                    historyInfo = buildViewHistory(info, jsonObject);
                } else {
                    jsonObject = json.getJsonObject("SeriesViewHistory");
                    if (jsonObject != null) {
                        historyInfo = buildViewHistory(info, jsonObject, true);
                        // Each ViewHistoryList item becomes a LINK_VOD_CHILD entry whose parent is
                        // info, with its own bookmark.
                        JsonArray array = jsonObject.getJsonArray("ViewHistoryList");
                        if (array != null) {
                            historyList = new ArrayList<>();

                            for (int i = 0, size = array.size(); i < size; i++) {
                                try {
                                    JsonObject content = array.get(i);
                                    String contentId = StringUtils.nullToEmpty(content.getString("ContentID"));
                                    // Items with an empty ContentID are skipped instead of
                                    // producing entries without ids.
                                    if (StringUtils.isEmpty(contentId)) {
                                        //列表可能为空
                                        continue;
                                    }
                                    VideoDetailInfo child = new VideoDetailInfo();
                                    child.setType(ContentType.LINK_VOD_CHILD);
                                    child.setParent(info);
                                    child.setId(contentId);
                                    ViewHistoryInfo historyInfo = buildViewHistory(child, content);
                                    if (historyInfo != null) {
                                        historyList.add(historyInfo);
                                    }
                                } catch (JsonException ignored) {

                                }
                            }
                        }
                    }
                }
            }
        }

        // Success is reported even when nothing was parsed, which is the case for every action
        // other than QUERY.
        getCallback().success(this);
    }

    /**
     * Unlike buildViewHistory, there is no null check here, so jsonObject must be non-null. An
     * unparsable ViewTime is ignored and the view time stays unset.
     */
    public static CodHistoryInfo buildCodHistory(VideoDetailInfo videoInfo, JsonObject jsonObject) {
        CodHistoryInfo codHistory = new CodHistoryInfo();
        codHistory.setBookmark(jsonObject.getIntValue("Bookmark"));
        codHistory.setCatalogId(StringUtils.nullToEmpty(jsonObject.getString("CatalogId")));
        codHistory.setCatalogName(StringUtils.nullToEmpty(jsonObject.getString("CatalogName")));
        codHistory.setCodId(StringUtils.nullToEmpty(jsonObject.getString("CODId")));
        codHistory.setCodName(StringUtils.nullToEmpty(jsonObject.getString("CODName")));
        codHistory.setContentId(StringUtils.nullToEmpty(jsonObject.getString("ContentId")));
        codHistory.setContentName(StringUtils.nullToEmpty(jsonObject.getString("ContentName")));
        codHistory.setPlatform(StringUtils.nullToEmpty(jsonObject.getString("PlatformName")));
        try {
            String sViewTime = StringUtils.nullToEmpty(jsonObject.getString("ViewTime"));
            if (!StringUtils.isEmpty(sViewTime)) {
                codHistory.setViewTime(DateFormats.compactDateTime().parse(sViewTime));
            }
        } catch (Exception ignored) {
        }
        codHistory.setVideoInfo(videoInfo);
        return codHistory;
    }

    public static ViewHistoryInfo buildViewHistory(VideoDetailInfo videoInfo, JsonObject jsonObject) {
        return buildViewHistory(videoInfo, jsonObject, false);
    }

    /**
     * Returns null when either argument is null. For a series the Bookmark value is replaced by
     * SeriesBookmark and SeriesIndex becomes the bookmark index; Bookmark 120, SeriesBookmark 45
     * and SeriesIndex 3 give bookmark 45 and index 3.
     */
    public static ViewHistoryInfo buildViewHistory(VideoDetailInfo videoInfo, JsonObject jsonObject, boolean isLinkVod) {
        if (videoInfo != null && jsonObject != null) {
            ViewHistoryInfo historyInfo = new ViewHistoryInfo();
            historyInfo.setPlatform(StringUtils.nullToEmpty(jsonObject.getString("PlatformName")));
            try {
                String sViewTime = StringUtils.nullToEmpty(jsonObject.getString("ViewTime"));
                if (!StringUtils.isEmpty(sViewTime)) {
                    historyInfo.setViewTime(DateFormats.compactDateTime().parse(sViewTime));
                }
            } catch (Exception ignored) {
            }
            historyInfo.setBookmark(jsonObject.getIntValue("Bookmark"));
            if (isLinkVod) {
                historyInfo.setBookmark(jsonObject.getIntValue("SeriesBookmark"));
                historyInfo.setBookmarkIndex(jsonObject.getIntValue("SeriesIndex"));
            }
            historyInfo.setVideoInfo(videoInfo);

            return historyInfo;
        }
        return null;
    }

    public CodHistoryInfo getCodHistoryInfo() {
        return codHistoryInfo;
    }

    public ViewHistoryInfo getHistoryInfo() {
        return historyInfo;
    }

    public List<ViewHistoryInfo> getHistoryList() {
        return historyList;
    }

    /**
     * type and info may be null depending on the action: ADD and DELETE need info, CLEAR needs
     * type, and QUERY uses whichever is set.
     */
    public ViewHistoryRetrofitRequest(HistoryAction action, HistoryType type, VideoDetailInfo info, int bookmark) {
        this.action = action;
        this.type = type;
        this.info = info;
        this.bookmark = bookmark;
    }

    /**
     * Reads type.id directly, so it needs a non-null type.
     */
    public String getTypeId() {
        return type.id;
    }

}
