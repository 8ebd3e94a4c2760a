/*
 * Fetches the detail record for one content id from the "ContentDetail" endpoint and turns the
 * reply into a single VideoDetailInfo. The constructor fixes the id and the group, and setParm
 * adds the id to the base parameters. onSuccess checks ResultCode, then picks one of three detail
 * objects by priority (channel, then series, then plain video), builds the info with the matching
 * static builder and attaches the group before reporting success. The builders map JSON keys onto
 * VideoDetailInfo fields, using empty strings for missing text and treating an integer flag as
 * true only when it equals 1.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import java.util.Map;

import util.StringUtils;

import model.ChannelType;
import content.ContentType;

import json.JsonObject;

/**
 * 内容的详细信息请求
 */
public class VedioDetailRetrofitRequest extends AbsEpgRetrofitRequest {

    /**
     * Content id sent as "id"; the constructor rejects an empty value, so setParm always has one.
     */
    private String id;
    private VideoDetailInfo info = null;
    /**
     * Group given at construction, copied onto the built info after a successful reply; may be
     * null.
     */
    private GroupInfo group = null;

    @Override
    public String setPath() {
        return "ContentDetail";
    }

    @Override
    public void onFailure(Throwable error, String msg) {

    }

    @Override
    public Map<String, String> setParm() {
        // Starts from the base parameters and adds the id on top, so every key the base class puts
        // in is still sent.
        Map map = super.setParm();
        map.put("id", id);
        return map;
    }

    @Override
    public void onSuccess(JsonObject json) {
        // A non-zero ResultCode reports failure with code 651 and returns early, so info stays
        // unset and success is not called.
        int resultCode = json.getIntValue("ResultCode");
        if (resultCode != 0) {
            VideoException ve = VideoException.createException(651, getErrorHeader(), resultCode);
            getCallback().failure(this, ve);
            return;
        }

        JsonObject vodInfo = json.getJsonObject("VideoDetail");
        JsonObject vodLink = json.getJsonObject("SeriesDetail");
        JsonObject live = json.getJsonObject("ChannelDetail");

        // When several objects are present, ChannelDetail wins over SeriesDetail, which wins over
        // VideoDetail; if none is present info stays null but success is still reported.
        if (live != null) {
            //直播
            info = buildLiveInfo(live);
        } else if (vodLink != null) {
            //VOD Link
            info = buildLinkVod(vodLink);
        } else if (vodInfo != null) {
            //VOD
            info = buildVod(vodInfo);
        }

        // Guard needed because info is null when the reply carries none of the three detail
        // objects.
        if (info != null){
            info.setGroup(group);
        }

        getCallback().success(this);
    }

    /**
     * Static, so it needs no request instance; returns null for a null object and otherwise always
     * produces a VOD-typed entry. Integer flags compare with 1, so IsFree 1 gives free and 0 or 2
     * give not free.
     */
    public static VideoDetailInfo buildVod(JsonObject json) {

        if (json == null) {
            return null;
        }

        VideoDetailInfo vod = new VideoDetailInfo();
        vod.setType(ContentType.VOD);
        vod.setId(StringUtils.nullToEmpty(json.getString("ContentID")));
        vod.setName(StringUtils.nullToEmpty(json.getString("Name")));
        vod.setRating(json.getIntValue("Rating"));
        vod.setLength(json.getIntValue("Length"));
        vod.setReleaseDate(StringUtils.nullToEmpty(json.getString("ReleaseDate")));
        vod.setLanguage(StringUtils.nullToEmpty(json.getString("Language")));
        vod.setActor(StringUtils.nullToEmpty(json.getString("Actor")));
        vod.setDirector(StringUtils.nullToEmpty(json.getString("Director")));
        vod.setImageUrl(StringUtils.nullToEmpty(json.getString("ImageURI")));
        vod.setForcedWatermark(json.getBooleanValue("IsForcedWatermark"));
        vod.setDesc(StringUtils.nullToEmpty(json.getString("Desc")));
        vod.setPassAuth(json.getIntValue("IsParentalControl") == 1);
        vod.setHasTrailer(json.getIntValue("HasTrailer") == 1);
        vod.setTrailerLength(json.getIntValue("TrailerLength"));
        vod.setFree(json.getIntValue("IsFree") == 1);
        vod.setEncryption(json.getIntValue("IsEncryption") == 1);
        vod.setFingerprint(json.getIntValue("IsFingerprint") == 1);
        // The SubtitleDetail array is handed as read, possibly null, to
        // SubtitleInfo.createFromJson.
        vod.setSubtitle(SubtitleInfo.createFromJson(json.getJsonArray("SubtitleDetail")));
        return vod;

    }

    /**
     * Series (link VOD) mapping: adds TitlesTime, TrailerTime and SeriesCount as the child count,
     * and sets no length, trailer length, free or fingerprint values, unlike buildVod.
     */
    public static VideoDetailInfo buildLinkVod(JsonObject json) {

        if (json == null) {
            return null;
        }

        VideoDetailInfo link = new VideoDetailInfo();
        link.setType(ContentType.LINK_VOD);
        link.setId(StringUtils.nullToEmpty(json.getString("ContentID")));
        link.setName(StringUtils.nullToEmpty(json.getString("Name")));
        link.setTitlesTime(json.getIntValue("TitlesTime"));
        link.setTrailerTime(json.getIntValue("TrailerTime"));
        link.setChildCount(json.getIntValue("SeriesCount"));
        link.setRating(json.getIntValue("Rating"));
        link.setForcedWatermark(json.getBooleanValue("IsForcedWatermark"));

        link.setReleaseDate(StringUtils.nullToEmpty(json.getString("ReleaseDate")));
        link.setLanguage(StringUtils.nullToEmpty(json.getString("Language")));
        link.setActor(StringUtils.nullToEmpty(json.getString("Actor")));
        link.setDirector(StringUtils.nullToEmpty(json.getString("Director")));

        link.setImageUrl(StringUtils.nullToEmpty(json.getString("ImageURI")));
        link.setDesc(StringUtils.nullToEmpty(json.getString("Desc")));
        link.setHasTrailer(json.getIntValue("HasTrailer") == 1);

        link.setPassAuth(json.getIntValue("IsParentalControl") == 1);
        link.setEncryption(json.getIntValue("IsEncryption") == 1);
        link.setForcedWatermark(json.getBooleanValue("IsForcedWatermark"));
        return link;

    }

    /**
     * Channel mapping; ChannelType 1 gives VIRTUAL_LIVE, 2 LIVE, 3 COD, and any other value,
     * including 0, falls back to LIVE.
     */
    public static VideoDetailInfo buildLiveInfo(JsonObject json) {

        if (json == null) {
            return null;
        }
        VideoDetailInfo live = new VideoDetailInfo();
        //contentType
        switch (json.getIntValue("ChannelType")) {
            case 1:
                live.setType(ContentType.VIRTUAL_LIVE);
                break;
            case 2:
                live.setType(ContentType.LIVE);
                break;
            case 3:
                live.setType(ContentType.COD);
                break;
            default:
                live.setType(ContentType.LIVE);
                break;
        }
        //contentId
        live.setId(StringUtils.nullToEmpty(json.getString("ContentID")));
        // The channel's CatalogID is stored as its COD id.
        live.setCodID(StringUtils.nullToEmpty(json.getString("CatalogID")));

        //name
        live.setName(StringUtils.nullToEmpty(json.getString("Name")));
        live.setNumber(StringUtils.nullToEmpty(json.getString("ChannelNumber")));
        live.setDesc(StringUtils.nullToEmpty(json.getString("Desc")));
        live.setWatermarkUrl(StringUtils.nullToEmpty(json.getString("WatermarkURI")));
        // A WatermarkPos of 0 is replaced by 3; for example 0 becomes 3 while 5 stays 5.
        live.setWatermarkPos(json.getIntValue("WatermarkPos") == 0 ? 3 : json.getIntValue("WatermarkPos"));
        //imageUrl
        live.setImageUrl(StringUtils.nullToEmpty(json.getString("LogoURI")));
        // AdURI and SwitchURI, like the other text fields, become empty strings when absent.
        live.setAdUrl(StringUtils.nullToEmpty(json.getString("AdURI")));
        live.setSwitchUrl(StringUtils.nullToEmpty(json.getString("SwitchURI")));
        //家长管控
        live.setPassAuth(json.getIntValue("IsParentalControl") == 1);
        //指纹
        live.setFingerprint(json.getIntValue("IsFingerprint") == 1);
        //是否加密
        live.setEncryption(json.getIntValue("IsEncryption") == 1);
        // LiveChannelType is converted by ChannelType.fromValue, separately from the ContentType
        // chosen above.
        live.setLiveChannelType(ChannelType.fromValue(json.getIntValue("LiveChannelType")));
        return live;
    }

    /**
     * Null until onSuccess has handled a zero ResultCode with at least one detail object.
     */
    public VideoDetailInfo getInfo() {
        return info;
    }

    /**
     * The id is stored before the check, but an empty id makes construction throw
     * NullPointerException, so no request object escapes.
     */
    public VedioDetailRetrofitRequest(GroupInfo group, String id) {
        this.id = id;
        if (StringUtils.isEmpty(id)) {
            throw new NullPointerException();
        }
        this.group = group;
    }

}
