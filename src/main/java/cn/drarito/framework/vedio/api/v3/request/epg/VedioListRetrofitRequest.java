/*
 * Loads the contents of one group from "ContentList" and flattens three reply arrays into one
 * list. The constructor requires a group with a non-empty id, and setParm sends that id with the
 * group's ctype. onSuccess clears the previous list, checks ResultCode, then appends entries built
 * from VideoList, ChannelList and PlaybackList in that order, tagging each with the group.
 * buildPlayback reuses buildLive for the channel a playback belongs to. The same list object is
 * reused, so a caller holding it sees it cleared and refilled by the next onSuccess.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.exception.VideoException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import crypto.CryptoUtil;

import util.StringUtils;

import time.DateFormats;

import model.ChannelType;
import content.ContentType;
import model.ScheduleType;

import json.JsonArray;
import json.JsonObject;

public class VedioListRetrofitRequest extends AbsEpgRetrofitRequest {
    /**
     * Non-null after construction; read by setParm for the query and by buildVod for the free
     * flag.
     */
    private GroupInfo group = null;
    /**
     * Created once and cleared at the start of every onSuccess rather than replaced.
     */
    private List<VideoBaseInfo> list = new ArrayList<>();

    public VedioListRetrofitRequest(GroupInfo group) {
        // A null group or one with an empty id fails construction with NullPointerException, so
        // setParm can call group.getId safely.
        if (group == null || StringUtils.isEmpty(group.getId())) {
            throw new NullPointerException();
        }
        this.group = group;
    }

    public GroupInfo getGroup() {
        return group;
    }

    /**
     * The entries of the latest reply: VOD, then channels, then playbacks.
     */
    public List<VideoBaseInfo> getList() {
        return list;
    }

    @Override
    public String setPath() {
        return "ContentList";
    }

    @Override
    public Map<String, String> setParm() {
        Map map = super.setParm();
        map.put("id", group.getId());
        // ctype is sent as text through String.valueOf.
        map.put("ctype", String.valueOf(group.getCtype()));
        return map;
    }

    @Override
    public void onSuccess(JsonObject obj) {
        // Cleared before the ResultCode check, so a failing reply also leaves the list empty.
        list.clear();

        int rc = obj.getIntValue("ResultCode");

        if (rc != 0) {
            VideoException ve = VideoException.createException(651, getErrorHeader(), rc);
            getCallback().failure(this, ve);
            return;
        }
        //点播
        JsonArray vodArray = obj.getJsonArray("VideoList");
        if (vodArray != null) {
            for (int i = 0; i < vodArray.size(); i++) {
                VideoDetailInfo vod = null;
                vod = buildVod(vodArray.get(i));
                if (vod != null) {
                    // The number is the array position, not the index among kept entries; if the
                    // element at 1 is null and skipped, the kept entries are numbered 0 and 2.
                    vod.setNumber(String.valueOf(i));
                    vod.setGroup(group);
                    list.add(vod);
                }
            }
        }

        //直播
        JsonArray liveArray = obj.getJsonArray("ChannelList");
        if (liveArray != null) {
            for (int i = 0; i < liveArray.size(); i++) {
                VideoDetailInfo live = null;
                // Channel entries keep the ChannelNumber read by buildLive as their number instead
                // of a position.
                live = buildLive(liveArray.get(i));
                if (live != null) {
                    live.setGroup(group);
                    list.add(live);
                }
            }
        }

        //回看
        JsonArray backArray = obj.getJsonArray("PlaybackList");
        if (backArray != null) {
            for (int i = 0; i < backArray.size(); i++) {
                VideoScheduleInfo playback = null;
                // Playbacks are VideoScheduleInfo, which is why the list holds VideoBaseInfo
                // rather than VideoDetailInfo.
                playback = buildPlayback(backArray.get(i));
                if (playback != null) {
                    playback.setGroup(group);
                    list.add(playback);
                }
            }
        }

        getCallback().success(this);
    }

    @Override
    public void onFailure(Throwable e, String msg) {

    }

    /**
     * An instance method because the free flag can come from the group. VideoType 0 and 2 give
     * VOD, with free taken from the group's channel-on-demand info when present and from IsFree
     * otherwise; 1 gives LINK_VOD with free left unset; any other value gives VOD with IsFree.
     */
    public VideoDetailInfo buildVod(JsonObject json) {

        if (json == null) {
            return null;
        }

        VideoDetailInfo vod = new VideoDetailInfo();
        vod.setForcedWatermark(json.getBooleanValue("IsForcedWatermark"));
        vod.setId(StringUtils.nullToEmpty(json.getString("ContentID")));
        vod.setName(StringUtils.nullToEmpty(json.getString("Name")));
        vod.setRating(json.getIntValue("Rating"));
        vod.setDesc(StringUtils.nullToEmpty(json.getString("Desc")));
        vod.setLength(json.getIntValue("Length"));
        vod.setImageUrl(StringUtils.nullToEmpty(json.getString("ImageURI")));
        vod.setPassAuth(json.getIntValue("IsParentalControl") == 1);
        vod.setEncryption(json.getIntValue("IsEncryption") == 1);
        vod.setFingerprint(json.getIntValue("IsFingerprint") == 1);
        switch (json.getIntValue("VideoType")) {

            case 0:
                vod.setType(ContentType.VOD);
                // For a group whose channel-on-demand info reports free, a video with IsFree 0 is
                // still marked free.
                if (group != null && group.getChannelOnDemandInfo() != null) {
                    vod.setFree(group.getChannelOnDemandInfo().isFree());
                } else {
                    vod.setFree(json.getIntValue("IsFree") == 1);
                }
                break;
            case 1:
                vod.setType(ContentType.LINK_VOD);
                break;
            case 2:
                vod.setType(ContentType.VOD);
                if (group != null && group.getChannelOnDemandInfo() != null) {
                    vod.setFree(group.getChannelOnDemandInfo().isFree());
                } else {
                    vod.setFree(json.getIntValue("IsFree") == 1);
                }
                break;
            default:
                vod.setType(ContentType.VOD);
                vod.setFree(json.getIntValue("IsFree") == 1);
                break;
        }
        return vod;

    }

    /**
     * Builds a channel entry from a list item or from a playback's ChannelInfo; returns null for a
     * null object.
     */
    public VideoDetailInfo buildLive(JsonObject json) {

        if (json == null) {
            return null;
        }

        VideoDetailInfo live = new VideoDetailInfo();

        //contentId
        live.setId(StringUtils.nullToEmpty(json.getString("ContentID")));
        live.setCodID(StringUtils.nullToEmpty(json.getString("CatalogID")));

        //name
        live.setName(StringUtils.nullToEmpty(json.getString("Name")));
        live.setNumber(StringUtils.nullToEmpty(json.getString("ChannelNumber")));

        //评级
        live.setRating(-1);
        //描述
        live.setDesc(StringUtils.nullToEmpty(json.getString("Desc")));
        //imageUrl
        live.setImageUrl(StringUtils.nullToEmpty(json.getString("LogoURI")));
        //家长管控
        live.setPassAuth(json.getIntValue("IsParentalControl") == 1);
        //指纹
        live.setFingerprint(json.getIntValue("IsFingerprint") == 1);
        //免费
        live.setFree(json.getIntValue("IsFree") == 1);
        //加密
        live.setEncryption(json.getIntValue("IsEncryption") == 1);

        live.setHlsPlayDrm(json.getIntValue("HlsPlayDrm") == 1);
        live.setMultPlayDrm(json.getIntValue("MultPlayDrm") == 1);
        live.setFingerprint(json.getIntValue("IsFingerprint") == 1);
        // MultiPlayUrl is stored only after CryptoUtil.decrypt; when missing or empty the
        // multi-play url is left unset.
        String encryptedUrl = json.getString("MultiPlayUrl");
        if (!StringUtils.isEmpty(encryptedUrl)) {
            live.setMutiPlayUrl(CryptoUtil.decrypt(encryptedUrl));
        }

        live.setLiveChannelType(ChannelType.fromValue(json.getIntValue("LiveChannelType")));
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
        return live;
    }

    /**
     * Builds one playback entry, always typed SCHEDULE, marked as a recommended playback and set
     * to display; returns null for a null object.
     */
    private VideoScheduleInfo buildPlayback(JsonObject json) {
        if (json == null) {
            return null;
        }
        Calendar calendar;
        calendar = Calendar.getInstance();
        VideoScheduleInfo live = new VideoScheduleInfo();
        live.setId(StringUtils.nullToEmpty(json.getString("ScheduleID")));
        live.setName(StringUtils.nullToEmpty(json.getString("Name")));
        //contentType
        live.setType(ContentType.SCHEDULE);
        live.setRecommendPlayback(true);
        live.setScheduleImageURI(json.getString("ImageURI"));
        // The difference between the two timestamps is later added as seconds to get the end time.
        live.setStartTimestamp(json.getIntValue("StartTimestamp"));
        live.setEndTimestamp(json.getIntValue("EndTimestamp"));
        live.setDisp(true);
        // ScheduleType 1 to 4 map to VOD, LIVE, PLAY_BACK and AD; any other value gives NULL.
        switch (json.getIntValue("ScheduleType")) {
            case 1:
                live.setScheduleType(ScheduleType.VOD);
                break;
            case 2:
                live.setScheduleType(ScheduleType.LIVE);
                break;
            case 3:
                live.setScheduleType(ScheduleType.PLAY_BACK);
                break;
            case 4:
                live.setScheduleType(ScheduleType.AD);
                break;
            default:
                live.setScheduleType(ScheduleType.NULL);
                break;
        }

        try {
            // StartDate and StartTime are joined and parsed in the compact date-time format, and
            // the end time is the start plus (EndTimestamp - StartTimestamp) seconds; with
            // timestamps 1000 and 4600 and a start of 20:00:00 the end is 21:00:00. A parse
            // failure is swallowed, leaving both times unset.
            String st = json.getString("StartDate") + json.getString("StartTime");
            live.setStartTime(DateFormats.compactDateTime().parse(st));
            calendar.setTime(live.getStartTime());
            calendar.add(Calendar.SECOND, (live.getEndTimestamp() - live.getStartTimestamp()));
            live.setEndTime(calendar.getTime());
        } catch (ParseException e) {
        }

        // The parent is null when the item has no ChannelInfo, because buildLive returns null for
        // null input.
        live.setParent(buildLive(json.getJsonObject("ChannelInfo")));

        return live;
    }

}
