/*
 * Requests one channel's programme list for one day and turns the response into VideoScheduleInfo
 * entries held in scheduleList, alongside the channel details in vedioInfo. Callers read both
 * through the getters once the callback reports success. onSuccess drops entries that lie wholly
 * outside the day. For live channels it then pads the start and end of the day with 30-minute
 * filler entries and sorts everything by start time. On failure a separate list of 48 half-hour
 * placeholders is built once per id and date and kept in a static map that all instances share. A
 * successful response may also reset the ServerClock offset.
 */
package cn.drarito.framework.vedio.api.v3.request.epg;

import cn.drarito.framework.vedio.api.v3.bean.GroupInfo;
import cn.drarito.framework.vedio.api.v3.bean.SubtitleInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.exception.VideoException;

import java.text.SimpleDateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import time.ServerClock;

import util.StringUtils;

import model.ScheduleType;
import content.ContentType;

import json.JsonArray;
import json.JsonObject;

/**
 * 直播视频请求相关接口数据
 */
public class ScheduleRetrofitRequest extends AbsEpgRetrofitRequest {
    /**
     * Shared by every instance and keyed by ScheduleDAO.key(id, date). Nothing in this class
     * removes an entry, so the first list built for a key is returned for the rest of the process.
     */
    private static Map<String, List<VideoScheduleInfo>> NONET_CACHE = new ConcurrentHashMap<>();

    private String id = null;
    private GroupInfo group = null;
    private String date = null;
    /**
     * Set by the constructor only when the given info is a VideoDetailInfo, and replaced in
     * onSuccess by the channel parsed from the response. Every schedule built here uses it as its
     * parent.
     */
    private VideoDetailInfo vedioInfo = null;
    /**
     * Holds both parsed and filler entries. onSuccess clears it only when the response carries a
     * non-empty ScheduleList.
     */
    private List<VideoScheduleInfo> scheduleList = new ArrayList<>();

    /**
     * 调用EPG频道节目列表接口
     */
    public ScheduleRetrofitRequest(VideoBaseInfo info, String id, String date) {
        super();
        // An empty id is rejected before any field is set. info must also be non-null, because
        // getGroup is called on it below.
        if (StringUtils.isEmpty(id)) {
            throw new NullPointerException();
        }
        if (info instanceof VideoDetailInfo) {
            this.vedioInfo = (VideoDetailInfo) info;
        }
        this.id = id;
        this.group = info.getGroup();
        this.date = date;
    }

    /**
     * 创建用于填充空档的节目单并加入列表
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     */
    private void buildScheduInfo(Date startTime, Date endTime) {
        // Builds a 30-minute filler slot. Unlike buildFailDisplayScheduInfo, it appends straight
        // to scheduleList. The entry is marked as locally created and unused, with no playback.
        VideoScheduleInfo schedule = new VideoScheduleInfo();
        schedule.setParent(vedioInfo);
        schedule.setName("");
        schedule.setScheduleType(ScheduleType.LIVE);

        schedule.setStartTime(startTime);
        schedule.setStartTimestamp(getTimeStamp(startTime));

        schedule.setEndTime(endTime);
        schedule.setEndTimestamp(getTimeStamp(endTime));

        schedule.setOwnCreate(true);
        schedule.setDisp(true);
        schedule.setUse(false);
        schedule.setPlayback(false);
        scheduleList.add(schedule);
    }


    /**
     * 无网络时默认的节目单
     *
     * @return 节目单列表
     */
    public List<VideoScheduleInfo> createFailSchedules() {
        String key = ScheduleDAO.key(id, date);
        // The list is built only on the first call for a key. Later calls return the same list
        // instance, even from other request objects.
        if (!NONET_CACHE.containsKey(key)) {
            // date must be in yyyyMMdd form. Otherwise nothing is cached, and the lookup below
            // returns whatever the map already holds for the key, which may be null.
            if (!StringUtils.isEmpty(date) && date.length() == 8) {
                //逢30分钟创建一次
                int stepInMinute = 30;
                Calendar cal = Calendar.getInstance();
                // Calendar months are zero-based, so the month taken from characters 4–5 is
                // reduced by one. Hours, minutes and seconds start at midnight.
                cal.set(Integer.valueOf(date.substring(0, 4)),
                        Integer.valueOf(date.substring(4, 6)) - 1,
                        Integer.valueOf(date.substring(6, 8)),
                        0, 0, 0);

                List<VideoScheduleInfo> list = new ArrayList<>();
                // 24 * 60 / 30 gives 48 slots: the first runs 00:00–00:30 and the last 23:30 to
                // the following midnight, because cal.add rolls over into the next day.
                int count = 24 * 60 / stepInMinute;
                for (int i = 0; i < count; i++) {
                    Date startTime = cal.getTime();
                    cal.add(Calendar.MINUTE, stepInMinute);
                    Date endTime = cal.getTime();
                    list.add(buildFailDisplayScheduInfo(startTime, endTime));
                }
                // The placeholders are cached and returned but never added to scheduleList.
                NONET_CACHE.put(key, list);
            }
        }
        return NONET_CACHE.get(key);
    }

    /**
     * 创建失败时的静态节目单
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     */
    private VideoScheduleInfo buildFailDisplayScheduInfo(Date startTime, Date endTime) {
        // Same field values as buildScheduInfo, but the entry is returned rather than appended, so
        // the cached placeholder list stays separate from this request's scheduleList.
        VideoScheduleInfo schedule = new VideoScheduleInfo();
        schedule.setParent(vedioInfo);
        schedule.setName("");
        schedule.setScheduleType(ScheduleType.LIVE);

        schedule.setStartTime(startTime);
        schedule.setStartTimestamp(getTimeStamp(startTime));

        schedule.setEndTime(endTime);
        schedule.setEndTimestamp(getTimeStamp(endTime));

        schedule.setOwnCreate(true);
        schedule.setDisp(true);
        schedule.setUse(false);
        schedule.setPlayback(false);
        return schedule;
    }


    @Override
    public void onFailure(Throwable cause, String message) {
        // Calls the base class's single-argument handler directly, not the override below, so the
        // failure callback fires once. The placeholder list is only warmed in the cache here; its
        // return value is discarded.
        super.onFailure(cause);
        createFailSchedules();
        getCallback().failure(this, new Throwable("request schedule fail"));
    }

    @Override
    public void onSuccess(JsonObject data) {
        // A non-zero ResultCode is reported as error 651 with that code, and scheduleList and
        // vedioInfo are left untouched.
        int resultCode = data.getIntValue("ResultCode");
        if (resultCode != 0) {
            VideoException exception = VideoException.createException(651, this.getErrorHeader(), resultCode);
            this.getCallback().failure(this, exception);
            return;
        }
        // Created before parsing so that it holds the device's current time, which picks today's
        // date below when no date was requested.
        Calendar cal = Calendar.getInstance();
        VideoDetailInfo info = VedioDetailRetrofitRequest.buildLiveInfo(data.getJsonObject("Channel"));
        // Assigned before the null check, so a bad Channel object also clears the info passed to
        // the constructor.
        vedioInfo = info;
        if (info == null) {
            this.getCallback().failure(this, new RuntimeException("vedio info is error"));
            return;
        }
        // The group given to the constructor is carried over onto the freshly parsed channel.
        info.setGroup(group);

        JsonArray array = data.getJsonArray("ScheduleList");
        if (array != null && array.size() > 0) {
            // The list is reset only when entries arrived. An empty or missing array keeps
            // whatever the list already held.
            scheduleList.clear();
            for (int i = 0; i < array.size(); i++) {
                JsonObject object = array.getJsonObject(i);
                VideoScheduleInfo schedule = new VideoScheduleInfo();
                schedule.setId(StringUtils.nullToEmpty(object.getString("ScheduleID")));
                schedule.setType(ContentType.SCHEDULE);
                schedule.setName(StringUtils.nullToEmpty(object.getString("Name")));
                // Timestamps arrive in epoch seconds.
                int startTimestamp = object.getIntValue("StartTimestamp");
                schedule.setStartTimestamp(startTimestamp);
                int endTimestamp = object.getIntValue("EndTimestamp");
                schedule.setEndTimestamp(endTimestamp);
                schedule.setDisp(object.getIntValue("DispFlag") == 1);
                schedule.setUse(object.getIntValue("Status") == 1);
                schedule.setWatermarkUrl(StringUtils.nullToEmpty(object.getString("WatermarkURI")));
                schedule.setWatermarkPos(object.getIntValue("WatermarkPos"));

                int type = object.getIntValue("ScheduleType");
                switch (type) {
                    case 1:
                        schedule.setScheduleType(ScheduleType.VOD);
                        break;
                    case 2:
                        schedule.setScheduleType(ScheduleType.LIVE);
                        break;
                    case 3:
                        schedule.setScheduleType(ScheduleType.PLAY_BACK);
                        break;
                    case 4:
                        schedule.setScheduleType(ScheduleType.AD);
                        break;
                    default:
                        schedule.setScheduleType(ScheduleType.NULL);
                        break;
                }
                // Multiplying by 1000L forces long arithmetic. Current epoch seconds times 1000
                // would overflow an int.
                schedule.setStartTime(new Date(startTimestamp * 1000L));
                schedule.setEndTime(new Date(endTimestamp * 1000L));
                schedule.setSubtitle(SubtitleInfo.createFromJson(object.getJsonArray("SubTitleDetail")));
                // vedioInfo is now the channel parsed above, so every parsed entry points at it.
                schedule.setParent(vedioInfo);
                scheduleList.add(schedule);
            }
        }

        //当天的结束时间与开始时间
        String day = StringUtils.isEmpty(date) ? new SimpleDateFormat("yyyyMMdd").format(cal.getTime()) : date;
        // The same calendar is reused: first set to 23:59:59 of the day for dayEnd, then to
        // 00:00:00 for dayStart.
        cal.set(Integer.parseInt(day.substring(0, 4)), Integer.parseInt(day.substring(4, 6)) - 1,
                Integer.parseInt(day.substring(6, 8)), 23, 59, 59);
        Date dayEnd = cal.getTime();
        cal.set(Integer.parseInt(day.substring(0, 4)), Integer.parseInt(day.substring(4, 6)) - 1,
                Integer.parseInt(day.substring(6, 8)), 0, 0, 0);
        Date dayStart = cal.getTime();

        //去掉完全不在当天范围内的节目
        if (scheduleList != null && !scheduleList.isEmpty()) {
            // After a removal, i-- keeps the index on the element that moved into slot i.
            for (int i = 0; i < scheduleList.size(); i++) {
                VideoScheduleInfo schedule = scheduleList.get(i);
                // An entry that starts before the day is removed only if it also ends before the
                // day. An entry spanning midnight into the day is kept.
                if (schedule.getStartTime().before(dayStart)) {
                    if (schedule.getEndTime().before(dayStart)) {
                        scheduleList.remove(i);
                        i--;
                    }
                } else if (!schedule.getEndTime().after(dayEnd)) {
                    // Neighbours are taken in response order, since sorting happens later. The
                    // first and last entries are never adjusted. Only the second-based timestamps
                    // change; the Date end times stay as parsed. Example: with neighbours starting
                    // 10:00 and 11:00 around an entry starting 10:30, the previous entry now ends
                    // at 10:30 and this one at 11:00.
                    if (i > 0 && i < scheduleList.size() - 1) {
                        VideoScheduleInfo previous = scheduleList.get(i - 1);
                        VideoScheduleInfo next = scheduleList.get(i + 1);
                        previous.setEndTimestamp(schedule.getStartTimestamp());
                        schedule.setEndTimestamp(next.getStartTimestamp());
                    }
                } else if (schedule.getStartTime().after(dayEnd)) {
                    scheduleList.remove(i);
                    i--;
                }
            }
        }

        //直播频道按30分钟补齐当天首尾的空档
        if (ContentType.LIVE == vedioInfo.getType()) {
            Date firstStart;
            Date lastEnd;
            // First and last are read by list position, before sorting. With no entries, both
            // equal dayStart, so no head padding is added and the tail padding covers the whole
            // day in 48 slots, the last running 23:30–23:59:59.
            if (scheduleList != null && !scheduleList.isEmpty()) {
                firstStart = scheduleList.get(0).getStartTime();
                lastEnd = scheduleList.get(scheduleList.size() - 1).getEndTime();
            } else {
                firstStart = dayStart;
                lastEnd = firstStart;
            }
            if (firstStart.after(dayStart)) {
                Date current = dayStart;
                // Each step is clamped to firstStart, so current eventually equals it exactly and
                // the loop ends. Example: a first programme at 01:10 yields fillers 00:00–00:30,
                // 00:30–01:00 and 01:00–01:10.
                while (current.getTime() != firstStart.getTime()) {
                    cal.setTime(current);
                    cal.add(Calendar.MINUTE, 30);
                    Date next = cal.getTime();
                    if (next.after(firstStart)) {
                        next = firstStart;
                    }
                    buildScheduInfo(current, next);
                    current = next;
                }
            }
            if (lastEnd.before(dayEnd)) {
                Date current = lastEnd;
                // Tail padding steps the same way and is clamped to dayEnd. Example: a last
                // programme ending at 22:45 yields 22:45–23:15, 23:15–23:45 and 23:45–23:59:59.
                while (current.getTime() != dayEnd.getTime()) {
                    cal.setTime(current);
                    cal.add(Calendar.MINUTE, 30);
                    Date next = cal.getTime();
                    if (next.after(dayEnd)) {
                        next = dayEnd;
                    }
                    buildScheduInfo(current, next);
                    current = next;
                }
            }
            // Fillers were appended at the end, so sorting by start timestamp puts them in place.
            // This sort runs only for live channels.
            Collections.sort(scheduleList, new Comparator<VideoScheduleInfo>() {
                @Override
                public int compare(VideoScheduleInfo first, VideoScheduleInfo second) {
                    return first.getStartTimestamp() - second.getStartTimestamp();
                }
            });
        }

        int serverTime = data.getIntValue("ServerTime");
        // ServerTime is in seconds. The clock offset is replaced only while online, and only when
        // the current offset exceeds 315360000 seconds (10 × 365 × 86400, about ten years) or the
        // server is more than 300 seconds ahead of the device.
        if (serverTime > 0 && LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE
                && (Math.abs(ServerClock.getOffset()) > 315360000L || serverTime > System.currentTimeMillis() / 1000L + 300L)) {
            ServerClock.setOffset(serverTime);
        }
        // Success is signalled only after parsing, trimming and padding are all done, so callbacks
        // see the final list.
        this.getCallback().success(this);
    }

    @Override
    public Map<String, String> setParm() {

        Map<String, String> map = super.setParm();
        map.put("id", id);
        // The date parameter is omitted when empty; the local day computation then falls back to
        // the device's current date.
        if (!StringUtils.isEmpty(date)) {
            map.put("date", date);
        }
        return map;
    }

    @Override
    @Deprecated
    public void onFailure(Throwable cause) {
        // Behaves like the two-argument handler above.
        super.onFailure(cause);
        createFailSchedules();
        getCallback().failure(this, new Throwable("request schedule fail"));
    }

    private int getTimeStamp(Date date) {
        // Converts milliseconds to whole epoch seconds, dropping the remainder. The int holds
        // values up to 2147483647.
        return (int) (date.getTime() / 1000L);
    }

    public String getDate() {
        return date;
    }

    public GroupInfo getGroup() {
        return group;
    }

    public String getId() {
        return id;
    }

    public VideoDetailInfo getInfo() {
        return vedioInfo;
    }

    /**
     * Returns the live list rather than a copy, so callers see later changes and can modify it.
     */
    public List<VideoScheduleInfo> getScheduleList() {
        return scheduleList;
    }

    /**
     * Returns the same field as getInfo.
     */
    public VideoDetailInfo getVedioInfo() {
        return vedioInfo;
    }

    @Override
    public void request(IRequest.RequestCallback callback) {
        super.request(callback);
    }

    @Override
    public String setPath() {
        return "Schedule";
    }

    public void setScheduleList(List<VideoScheduleInfo> scheduleList) {
        // Replaces the reference; later parsing and padding write into the list given here.
        this.scheduleList = scheduleList;
    }
}
