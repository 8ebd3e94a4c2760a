/*
 * Drives live channel playback with time shift, where the distance behind live, in seconds, is
 * written into the stream URL's delay parameter and position is measured from the start of the
 * current schedule entry. startPlayback and seek both reach playWithUrl, which rewrites the URL
 * and then starts the parent at 0. Pause and resume use resumeClock to measure how far the viewer
 * fell behind. getPosition is polled by PlayerStatusChecker and folds buffering stalls into
 * timeShiftOffset. Once position passes the entry length, onComplete fetches the next entry
 * asynchronously and replaces schedule and scheduleStart.
 */
package controller;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.ICallback;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.dao.ScheduleDAO;
import cn.drarito.framework.vedio.exception.ScheduleCrossDateException;
import cn.drarito.framework.vedio.exception.VideoException;

import config.AppConfig;

import java.util.List;

import app.player.PlayQualityReport;
import app.playback.QualityLevel;
import service.PlayerService;
import time.DateFormats;
import time.ServerClock;
import util.StringUtils;

/**
 * @brief 实况的直播播放控制类
 */
public class LiveController extends VodController implements ScheduleDAO.ScheduleWatcher
{
    /**
     * @brief 频道播出延时，单位毫秒
     */
    public static final long channelDelayMs;

    /** 播放时节目单的起始时间 **/
    public volatile int scheduleStart = -1;

    /** 当前正在播放的节目单信息 */
    public volatile VideoScheduleInfo schedule = null;

    /** 缓冲时的起始时间 **/
    public volatile int pauseClock = -1;

    /** 时移偏移，单位秒 **/
    public int timeShiftOffset = 0;

    /**
     * Last shift requested through playWithUrl, resume or seek, in seconds; buffering stalls in
     * getPosition do not raise it and finishPlayback does not clear it.
     */
    public int seekOffset = 0;

    /** 暂停时的服务器时间，单位秒 **/
    public int resumeClock = 0;

    /** 是否已通知节目单切换 **/
    public boolean switchPending = false;

    static
    {
        // Read once when the class loads from the channel delay parameter in seconds (default 120)
        // and scaled to milliseconds, so the default is 120000; getMode divides it back to
        // seconds.
        channelDelayMs = ItvContext.getParamInt("cn.drarito.api.config.parm.CHANNELDELAY", 120) * 1000L;
    }

    /**
     * Returns url with its delay parameter set to delay_s, rounded down to a multiple of 5, either
     * replacing an existing value or appending one; an empty url gives null.
     */
    public static String applyDelay(String url, int delay_s)
    {
        if (StringUtils.isEmpty(url))
        {
            return null;
        }

        /** 延时按5秒取整 **/
        if (delay_s < 0)
        {
            delay_s = 0;
        }
        // Integer division floors to a multiple of 5: 47 becomes 45 and 4 becomes 0. Negative
        // values were already clamped to 0.
        delay_s = delay_s / 5 * 5;
        // With an existing delay, everything from the next & onward is kept:
        // "/live?id=7&delay=30&b=2" with 47 gives "/live?id=7&delay=45&b=2". If delay is the last
        // parameter, nothing follows the new value.
        int pos = url.indexOf("delay=");
        StringBuilder rv = null;
        if (pos != -1)
        {
            rv = new StringBuilder();
            rv.append(url.substring(0, pos)).append("delay=").append(delay_s);
            int pos_and = url.indexOf("&", pos);
            if (pos_and != -1)
            {
                rv.append(url.substring(pos_and));
            }
        }
        else
        {
            // With no delay yet, the value is appended as a further parameter, or as the first one
            // when there is no query: "/live" becomes "/live?delay=45".
            if (url.contains("?"))
            {
                rv = new StringBuilder().append(url).append("&delay=").append(delay_s);
            }
            else
            {
                rv = new StringBuilder().append(url).append("?delay=").append(delay_s);
            }
        }
        return rv.toString();
    }

    /** 使用扩展信息中的播放地址开播 **/
    @Override
    public void startPlayback(VideoBaseInfo vod, int start_s, boolean resumed)
    {
        this.videoInfo = vod;
        this.startTime = ServerClock.getServerMillis();

        // extras must be set before this call. Without a PLAY_URL (the older native player) the
        // address is requested, as for VOD.
        String url = extras.getString("PLAY_URL", null);
        if (!StringUtils.isEmpty(url))
        {
            PlayUrl.UrlInfo info = new PlayUrl.UrlInfo();
            // The channel type comes from the item itself, or else, for a schedule entry, from its
            // parent; if neither has one, the UrlInfo keeps its default.
            if (videoInfo.getLiveChannelType() != null)
            {
                info.setChannelType(videoInfo.getLiveChannelType());
            }
            else
            {
                if (videoInfo instanceof VideoScheduleInfo)
                {
                    if (videoInfo.getParent() != null)
                    {
                        info.setChannelType(videoInfo.getParent().getLiveChannelType());
                    }
                }
            }
            info.setFullUrl(url);
            playWithUrl(info, start_s, resumed);
        }
        else
        {
            requestPlayUrl(vod, start_s, resumed);
        }
    }

    @Override
    public void finishPlayback(int err, boolean playing)
    {
        super.finishPlayback(err, playing);
        // Only resumeClock and timeShiftOffset are zeroed; seekOffset, schedule and scheduleStart
        // keep their values, and this controller is unregistered as a schedule watcher.
        resumeClock = timeShiftOffset = 0;
        ScheduleDAO.removeScheduleWatcher(this);
    }

    /**
     * The regex removes every "&delay=..." pair up to the next &; a delay written directly after ?
     * is left in place.
     */
    public final String stripDelay(String url)
    {
        if (StringUtils.isEmpty(url))
        {
            return null;
        }
        if (url.contains("&delay="))
        {
            url = url.replaceAll("&delay=[^&]*", "");
        }
        return url;
    }


    @Override
    public void playWithUrl(PlayUrl.UrlInfo info, int startTime, boolean resumed)
    {
        // Both offsets take the requested shift in seconds; a positive value goes into the URL,
        // and zero or less plays at the live edge.
        timeShiftOffset = startTime;
        seekOffset = startTime;
        String url = info.getFullUrl();
        if (startTime > 0L)
        {
            /** 加上时移的延时参数 **/
            url = applyDelay(url, startTime);
            info.setFullUrl(url);
        }
        else
        {
            /** 去掉url上的延时参数 **/
            info.setFullUrl(stripDelay(url));
        }
        // The shift is carried in the URL, so the parent starts the stream at position 0.
        super.playWithUrl(info, 0, resumed);
    }

    @Override
    public int getTotalDuration()
    {
        // Gives the length of the current entry in seconds, e.g. start 3600 and end 7200 give
        // 3600. Without an entry it returns Integer.MAX_VALUE, which PlayerStatusChecker excludes
        // from its end test.
        if (getSchedule() != null)
        {
            VideoScheduleInfo schedule = getSchedule();
            return schedule.getEndTimestamp() - schedule.getStartTimestamp();
        }
        return Integer.MAX_VALUE;
    }

    /**
     * @brief 初始化当前播放节目单信息
     * @param info 当前播放节目单信息
     */
    public void setCurrentSchedule(VideoScheduleInfo info)
    {
        if (info != null)
        {
            this.schedule = info;
            // Timestamps are in seconds, matching getAvailableDuration.
            scheduleStart = schedule.getStartTimestamp();
            // Marks the entry as live rather than catch-up; PlaybackController sets the same flag
            // to true.
            schedule.setPlayback(false);
        }
        else
        {
            schedule = null;
            // Clearing sets scheduleStart to 0, not the initial -1, so getPosition computes from
            // time 0 instead of returning 0 early.
            scheduleStart = 0;
        }
    }

    @Override
    public void haveNewSchedules(List<VideoScheduleInfo> schedules, String key)
    {
        // Only a list keyed for this channel and today's server date replaces the current entry;
        // lists for other days are ignored.
        String dayKey = ScheduleDAO.key(getVideoInfo().getId(),
                                        DateFormats.compactDate().format(ServerClock.getServerDate()));
        if (key != null && key.equals(dayKey))
        {
            // The lookup uses the play time (scheduleStart plus position), so a time-shifted
            // viewer keeps the entry being watched rather than the one on air.
            int index = ScheduleDAO.indexCurrent(schedules, getCurrentTime());
            if (index > -1)
            {
                this.schedule = schedules.get(index);
                scheduleStart = schedule.getStartTimestamp();
            }
            else
            {
                this.schedule = null;
                scheduleStart = 0;
            }
        }
    }

    /**
     * @brief 获取当前节目单内的播放进度，扣除缓冲、暂停和时移的时长
     */
    @Override
    public int getPosition()
    {
        // -1 means no entry was ever set, so there is no position yet.
        if (scheduleStart == -1)
        {
            return 0;
        }

        int duration = getAvailableDuration();
        player.PlayerManager playerManager = player.PlayerManager.getInstance();
        // With the multicast player, no buffering or pause correction is applied; the result is
        // seconds since the entry started.
        if (playerManager.getCurrentPlayer() == playerManager.getMultiPlayer())
        {
            /** 组播播放时直接返回当前时长 **/
            return duration;
        }

        int buffer = playerManager.getBufferPercent();
        int serverTime = ServerClock.getServerSecondsInt();
        // The first poll below 100% buffer stamps the start of the stall, and the stamp stays
        // until the buffer is full again.
        if (buffer < 100)
        {
            if (pauseClock == -1)
            {
                pauseClock = serverTime;
            }
        }
        else
        {
            // When buffering ends, the length of the stall is added to timeShiftOffset, since the
            // viewer is now that much further behind live.
            if (pauseClock > 0)
            {
                timeShiftOffset += (serverTime - pauseClock);
                pauseClock = -1;
            }
        }

        //正在缓冲的时长
        int buffer_s = pauseClock > 0 ? serverTime - pauseClock : 0;

        // While paused (resumeClock > 0) the position freezes at the moment of the pause;
        // otherwise it is elapsed time minus any ongoing stall. Example: entry start 1000, server
        // time 1600, no stall, timeShiftOffset 30 gives 600 - 30 = 570.
        int lastTime_s = resumeClock > 0 ? resumeClock - scheduleStart : duration - buffer_s;
        int position = lastTime_s - timeShiftOffset;
        // Results below zero, such as a shift longer than the elapsed time, are clamped to 0.
        position = position >= 0 ? position : 0;

        return position;
    }

    /**
     * @brief 当前节目单播放结束，查找下一条节目单
     */
    @Override
    public void onComplete()
    {
        // Called by PlayerStatusChecker once position reaches the entry length. schedule is
        // dereferenced here, so an entry must be set. The next entry arrives through the callback.
        Logger.d(LiveController.class.getSimpleName(), "当前节目单结束 -> " + schedule.getId() + ",startTime=" + schedule.getStartTime());

        // 查找下一条节目单
        ScheduleDAO.nextSchedule(schedule, new ICallback.AbsCallback()
        {
            @Override
            public void success(Object o)
            {
                if (o == null) return;
                VideoScheduleInfo aSchedule = (VideoScheduleInfo) o;
                Logger.d(LiveController.class.getSimpleName(), "更新下一条节目单 -> "+aSchedule.getId() + ",startTime=" + aSchedule.getStartTime());

                setCurrentSchedule(aSchedule);

                // 非自建节目单时只通知一次播放结束
                if (!aSchedule.isOwnCreate())
                {
                    // For entries that are not own-created, completion is reported only while
                    // switchPending is false; own-created entries report a schedule change on
                    // every switch instead.
                    if (!switchPending)
                    {
                        PlayerService service = getPlayerService();
                        service.notifyComplete(getCurrentSchedule(LiveController.this),timeShiftOffset);
                        switchPending = true;
                    }
                }
                else
                {
                    PlayerService service = getPlayerService();
                    service.notifyScheduleChange(getCurrentSchedule(LiveController.this));
                }
            }

            @Override
            public void failure(Throwable t)
            {
                // 节目单跨日期时只通知一次播放结束
                if (t instanceof ScheduleCrossDateException)
                {
                    // Crossing into another day's schedule is also reported as completion, under
                    // the same once-only guard.
                    if (!switchPending)
                    {
                        PlayerService service = getPlayerService();
                        service.notifyComplete(getCurrentSchedule(LiveController.this),timeShiftOffset);
                        switchPending = true;
                    }
                }
                // 缓存出错通知上层
                else if (t instanceof ScheduleDAO.CacheErrorException)
                {
                    // Cache failures are passed to onError; the cast relies on CacheErrorException
                    // being a VideoException.
                    onError((VideoException)t);
                }
                else
                {
                    Logger.d(LiveController.class.getSimpleName(), "onComplete,find nextSchedule failure,scheduleChange null");
                    // Any other failure drops the entry, so getTotalDuration returns
                    // Integer.MAX_VALUE and the checker's end test no longer applies.
                    setCurrentSchedule(null);
                    Logger.e(LiveController.class.getSimpleName(), t.getMessage(), t);
                }
            }
        }, ScheduleDAO.webGetCache());
    }

    /**
     * @brief 暂停直播，记录暂停时的服务器时间
     */
    @Override
    public void onPause()
    {
        // Pausing stores the server second in resumeClock, which freezes getPosition and lets
        // onResume measure the pause. Without extras, or without a PLAY_URL or a non-empty
        // serialized urlInfo, nothing is stored and the parent is not paused.
        if (extras == null)
        {
            return;
        }

        if (!StringUtils.isEmpty(extras.getString("PLAY_URL")))
        {
            resumeClock = ServerClock.getServerSecondsInt();
            /** 按正常的流程进行暂停 **/
            super.onPause();
            return;
        }

        PlayUrl.UrlInfo urlInfo = (PlayUrl.UrlInfo) extras.getSerializable("urlInfo");
        if (urlInfo == null || StringUtils.isEmpty(urlInfo.getUrl()))
        {
            return;
        }
        resumeClock = ServerClock.getServerSecondsInt();

        /** 该方法对直播进行暂停 **/
        super.onPause();
    }

    @Override
    public void onResume()
    {
        if (extras == null)
        {
            return;
        }

        if (!StringUtils.isEmpty(extras.getString("PLAY_URL")))
        {
            if (resumeClock > 0)
            {
                // Gives the seconds spent paused: paused at 2000, resumed at 2030, with
                // timeShiftOffset 10, gives a target shift of 40.
                int offset = ServerClock.getServerSecondsInt() - resumeClock;

                // With logging enabled, the stream restarts at the new shift through seek;
                // otherwise the offsets grow by the pause length and the parent resumes the same
                // stream.
                if (AppConfig.isLogEnabled())
                {
                    seek(offset + timeShiftOffset);
                    getPlaybackController().updateState(PlayQualityReport.PlayAction.resume, 0);
                }
                else
                {
                    timeShiftOffset += offset;
                    seekOffset += offset;
                    super.onResume();
                }
                // -1 ends the pause for getPosition, so a second onResume does nothing.
                resumeClock = -1;
            }
            return;
        }

        PlayUrl.UrlInfo urlInfo = (PlayUrl.UrlInfo) extras.getSerializable("urlInfo");
        if (urlInfo == null || StringUtils.isEmpty(urlInfo.getUrl()))
        {
            return;
        }

        /** 暂停情况下,恢复播放 **/
        if (resumeClock > 0)
        {
            int offset = ServerClock.getServerSecondsInt() - resumeClock;

            if (AppConfig.isLogEnabled())
            {
                seek(offset + timeShiftOffset);
                getPlaybackController().updateState(PlayQualityReport.PlayAction.resume, 0);
            }
            else
            {
                timeShiftOffset += offset;
                seekOffset += offset;
                super.onResume();
            }
            resumeClock = -1;
        }
    }

    /**
     * @brief 拖到直播资源的播放进度到指定的播放位置
     *
     * @param position 要定位到的时移时长，不超过getDuration2()
     */
    @Override
    public void seek(int position)
    {
        if (extras == null)
        {
            return;
        }
        // The target is capped at the seconds available since the entry started: with 600
        // available, 900 becomes 600.
        int duration = getAvailableDuration();
        position = position > duration ? duration : position;

        /* 当前已经在直播中，拖动进度为0，则不需要发起播放 **/
        if (timeShiftOffset == 0 && position == 0 && resumeClock < 0)
        {
            // Already live, asked for live, and no pause pending (resumeClock negative), so
            // restarting would change nothing.
            return;
        }

        timeShiftOffset = position > 0 ? position : 0;

        // A target of zero or less means back to live: both offsets and the position become 0, and
        // the URL delay is stripped.
        if (position > 0)
        {
            seekOffset = position;
        }
        else
        {
            /** 回到直播时，进度也回到直播临界点 */
            seekOffset = position = 0;
        }

        PlayQualityReport controller = getPlaybackController();
        controller.onSeek();
        controller.updateState(PlayQualityReport.PlayAction.seek, 0);

        /** 重新启动播放 **/
        Logger.d("playerapp.LiveController", "LiveController time_shift=" + timeShiftOffset);
        // On the PLAY_URL path, startPlayback reaches playWithUrl, which sets both offsets again
        // from position.
        startPlayback(videoInfo, position, false);
        // Cleared after the restart so getPosition no longer freezes at an old pause time.
        resumeClock=-1;
    }

    /**
     * @brief 绑定显示，非虚拟直播时索引固定为0
     */
    @Override
    public void bindSurface(QualityLevel level, int index)
    {
        // Only the virtual live subclass keeps the caller's index; plain live always binds index
        // 0.
        if (this instanceof VirtualLiveController)
        {
            super.bindSurface(level, index);
        }
        else
        {
            super.bindSurface(level, 0);
        }
    }

    /**
     * @brief 开始播放，并初始化当前节目单
     */
    @Override
    public void start(VideoBaseInfo info, int startTime)
    {
        super.start(info, startTime);
        String sid = extras.getString("sid");
        /**
         * 有sid时使用媒资的当前节目单，
         * 没有sid时从节目单缓存中查找当前节目单
         */
        if (!StringUtils.isEmpty(sid))
        {
            // With a sid, the item must be a VideoDetailInfo for this cast; its own current entry,
            // possibly null, is used.
            VideoScheduleInfo aSchedule = ((VideoDetailInfo) info).getCurrentSchedule();
            Logger.d(LiveController.class.getSimpleName(), "has sid,scheduleChange=" + (aSchedule == null ? "null" : aSchedule.getName()));
            setCurrentSchedule(aSchedule);
        }

        else
        {
            List<VideoScheduleInfo> schedules = ScheduleDAO.webGetCache();
            if (schedules != null && schedules.size() > 0)
            {
                // Without a sid, the cached list is searched for the entry on air now; a missing
                // or empty cache, or no match, leaves no entry.
                int indexCurrent = ScheduleDAO.indexCurrent(schedules);
                if (indexCurrent >= 0)
                {
                    Logger.d(LiveController.class.getSimpleName(), "no sid,indexCurrent > 0,scheduleChange=" + schedules.get(indexCurrent));
                    setCurrentSchedule(schedules.get(indexCurrent));
                }
                else
                {
                    Logger.d(LiveController.class.getSimpleName(), "no sid,indexCurrent =-1,scheduleChange null");
                    setCurrentSchedule(null);
                }
            }
            else
            {
                Logger.d(LiveController.class.getSimpleName(), "no sid,indexCurrent =-1,scheduleChange null");
                setCurrentSchedule(null);
            }
        }
    }

    @Override
    public int getStatus()
    {
        // Returns 1 for live. PlayerStatusChecker treats a PLAYING-to-STOP change as the end only
        // for status 0, so live completion comes from the entry length instead.
        return 1;
    }

    @Override
    public VideoScheduleInfo getSchedule()
    {
        return schedule;
    }

    /**
     *
     * @return 时移超过频道延时时返回"TimeShift"，否则返回null
     */
    @Override
    public String getMode()
    {
        // timeShiftOffset is in seconds, so with the default 120000 ms delay a shift above 120
        // seconds reports "TimeShift"; exactly 120 returns null.
        if (timeShiftOffset > channelDelayMs / 1000)
        {
            return "TimeShift";
        }
        return null;
    }

    public int getCurrentTime()
    {
        // Returns the absolute play time in seconds, e.g. 1000 + 570 = 1570; haveNewSchedules
        // looks up entries by it.
        return scheduleStart + getPosition();
    }

    /**
     * @return 当前服务器时间与节目单起始时间之差，单位秒
     */
    @Override
    public int getAvailableDuration()
    {
        // For example, entry start 1000 and server time 1600 give 600; seek caps its target at
        // this value.
        return ServerClock.getServerSecondsInt() - scheduleStart;
    }

    public static VideoScheduleInfo getCurrentSchedule(LiveController controller)
    {
        return controller.schedule;
    }

    public int getSeekOffset()
    {
        return seekOffset;
    }
}
