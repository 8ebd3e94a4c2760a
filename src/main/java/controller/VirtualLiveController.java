/*
 * Drives a channel whose programme list mixes live and on-demand schedule items. start takes the
 * detail's current schedule, setCurrentSchedule checks it, and playSchedule loads the URL already
 * stored in extras under PLAY_URL instead of requesting one. The schedule type then picks the path
 * for resume, seek and surface binding: live items defer to LiveController, while on-demand,
 * playback and ad items are handled here through timeShiftOffset and resumeClock. A missing
 * schedule or URL goes through scheduleError, which reports the error and stops the player.
 */
package controller;

import android.util.Log;

import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.exception.VideoException;

import app.playback.QualityLevel;
import app.player.PlayQualityReport;
import config2.AppState;
import model.ScheduleType;
import time.ServerClock;
import util.StringUtils;

/**
 * @Description 虚拟频道控制器
 */
public class VirtualLiveController extends LiveController {

    public static final int PLAY_MODE_VOD = 0;
    public static final int PLAY_MODE_LIVE = 1;

    public static final boolean DEBUG = AppState.isDebug();

    /**
     * Set by playSchedule after its first pass, even when the type was rejected, so later
     * playSchedule calls skip the player load until something clears it.
     */
    public volatile boolean playStarted = false; // 是否已经开始播放

    @Override
    public void startPlayback(VideoBaseInfo videoInfo, int position, boolean showToast) {
        // Unlike the on-demand version, this never requests a URL from the network; only a URL
        // preset in extras can be played.
        this.videoInfo = videoInfo;
        startTime = ServerClock.getServerMillis();

        // 地址有效，直接播放
        String playUrl = extras.getString("PLAY_URL", null);
        if (!StringUtils.isEmpty(playUrl)) {
            PlayUrl.UrlInfo urlInfo = new PlayUrl.UrlInfo();

            // The channel type comes from the item itself, or for a schedule item from its parent
            // channel; if neither has one, the UrlInfo is left without a channel type.
            if (this.videoInfo.getLiveChannelType() != null) {
                urlInfo.setChannelType(this.videoInfo.getLiveChannelType());
            } else if (this.videoInfo instanceof VideoScheduleInfo && this.videoInfo.getParent() != null) {
                urlInfo.setChannelType(this.videoInfo.getParent().getLiveChannelType());
            }

            urlInfo.setFullUrl(playUrl);
            playWithUrl(urlInfo, position, showToast);

        } else {
            // 没有播放地址
            scheduleError(VideoException.createException(651, 4, 2));
        }
    }

    @Override
    public void setCurrentSchedule(VideoScheduleInfo vsi) {
        // Both this and the null-schedule branch return before calling super, so an unready
        // controller or a missing schedule never replaces the current schedule.
        if (isNotReady()) {
            return;
        }

        if (vsi == null) {
            scheduleError(VideoException.createException(651, 4, 2));

            if (DEBUG)
                Log.d(VirtualLiveController.class.getSimpleName(), "Virtual Channel :: Schedule switch :: null Schedule");
            return;
        }

        // Switching to a live item drops any time-shift carried over from a previous item; start
        // overwrites this afterwards with its own position.
        if (ScheduleType.LIVE == vsi.getScheduleType()) {
            timeShiftOffset = 0;
        }

        if (DEBUG)
            Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单切换 :: " + vsi.getId() + "|" + vsi.getName());
        super.setCurrentSchedule(vsi);
        if (DEBUG)
            Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单切换 :: 结束");

    }

    /**
     * 当前节目单的类型，没有节目单时为NULL
     *
     * @return 节目单类型
     */
    public ScheduleType getScheduleType() {
        // getScheduleType returns NULL rather than null, and the switches in onResume and
        // bindSurface have no NULL case, so those calls do nothing while no schedule is set.
        if (getSchedule() != null)
            return getSchedule().getScheduleType();
        return ScheduleType.NULL;
    }

    public void playSchedule(VideoScheduleInfo vsi) {
        if (isNotReady()) {
            return;
        }

        if (DEBUG)
            Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 开始");

        if (vsi == null) {
            scheduleError(VideoException.createException(651, 4, 2));
            return;
        }

        if (DEBUG)
            Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 请求播放地址 :: 开始 :: ID -> " + vsi.getId()
                    + "|Name ->" + vsi.getName());

        ScheduleType scheduleType = vsi.getScheduleType();
        Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: scheduleType = " + scheduleType);
        // Read without a default, so a missing PLAY_URL leaves the UrlInfo with a null URL.
        String playUrl = extras.getString("PLAY_URL");
        PlayUrl.UrlInfo urlInfo = new PlayUrl.UrlInfo();
        urlInfo.setFullUrl(playUrl);
        extras.putSerializable("urlInfo", urlInfo);

        switch (scheduleType) {
            case PLAY_BACK:
            case VOD:
            case AD:

                // Seconds elapsed since the schedule item began, used to join it in progress; for
                // example, an item starting at 1000 with the server clock at 1300 loads at 300.
                int duration = ServerClock.getServerSecondsInt() - vsi.getStartTimestamp();
                if (!playStarted) {
                    if (DEBUG)
                        Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 点播播放 " + duration + " url : " + playUrl);
                    // A positive time-shift (set by start or seek) loads from 0 instead of the
                    // elapsed time.
                    if (timeShiftOffset > 0) {
                        getPlayer().load(extras, VirtualLiveController.this, 0);
                    } else {
                        getPlayer().load(extras, VirtualLiveController.this, duration);
                    }
                }
                break;
            case LIVE:
                if (!playStarted) {
                    if (DEBUG)
                        Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 直播播放 url : " + playUrl);
                    // Live items load with -1 instead of an elapsed offset.
                    getPlayer().load(extras, this, -1);
                }
                break;
            // Any other schedule type is reported as an error and playback stops.
            default:
                onError(VideoException.createException(651, 2, 4));
                Log.i("itvapp", "mp-->VirtualLiveController:MPlayCallback() switch default.");
                getPlayer().stop();
                if (DEBUG)
                    Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 节目单类型错误");
        }

        playStarted = true;
    }

    /**
     * 节目单播放失败，上报错误并停止播放
     */
    public final void scheduleError(VideoException exception) {
        // onError runs before the player is stopped.
        if (isNotReady()) {
            return;
        }

        if (DEBUG)
            Log.d(VirtualLiveController.class.getSimpleName(), "虚拟频道 :: 节目单播放 :: 失败  空节目单, 源错误返回");
        onError(exception);
        Log.i("itvapp", "mp-->VirtualLiveController:scheduleError()");
        getPlayer().stop();
    }

    @Override
    public void onResume() {
        ScheduleType scheduleType = getScheduleType();

        switch (scheduleType) {
            case AD:
            case VOD:
            case PLAY_BACK:
                // resumeClock greater than 0 marks a pending pause; the pause length is added to
                // the offset, e.g. paused at 1000, resumed at 1030 with offset 5 gives 35.
                // Resetting it to -1 keeps a second onResume from adding the pause again.
                if (resumeClock > 0) {
                    getPlaybackController().updateState(PlayQualityReport.PlayAction.resume, 0);
                    getPlayer().resume();
                    timeShiftOffset = ServerClock.getServerSecondsInt() - resumeClock
                            + timeShiftOffset;
                    resumeClock = -1;
                }
                break;
            case LIVE:
                super.onResume();
                break;
        }
    }

    @Override
    public void seek(int position) {
        getPlaybackController().onSeek();

        // Position is clamped to 0..total, so negative or too-large values land on the nearest
        // bound.
        int total = getAvailableDuration();
        if (position > total) {
            position = total;
        } else if (position < 0) {
            position = 0;
        }

        ScheduleType scheduleType = getScheduleType();

        switch (scheduleType) {
            case AD:
            case VOD:
            case PLAY_BACK:
                getPlaybackController().updateState(PlayQualityReport.PlayAction.seek, 0);
                getPlayer().setScaleMode(0);
                // For non-live items the position counts back from the available end: total 600
                // and position 100 seek to 500, and the offset records 100. Clearing resumeClock
                // stops a later onResume from adding pause time on top of the seek.
                getPlayer().seekTo(total - position);
                timeShiftOffset = position;
                resumeClock = -1;
                break;
            case LIVE:
                getPlayer().setScaleMode(1);
                super.seek(position);
                break;
            default:
                break;
        }

    }

    @Override
    public void bindSurface(QualityLevel qualityLevel, int fourbyThreeState) {

        ScheduleType scheduleType = getScheduleType();

        switch (scheduleType) {
            case AD:
            case VOD:
            case PLAY_BACK:
                super.bindSurface(qualityLevel, fourbyThreeState);
                break;
            case LIVE:
                // Live items always bind with a fourbyThreeState of 0, ignoring the caller's
                // value.
                super.bindSurface(qualityLevel, 0);
                break;
        }

    }

    @Override
    public void start(VideoBaseInfo videoInfo, int position) {
        this.videoInfo = videoInfo;
        getPlaybackController().startPlay(this.videoInfo, playType);

        // Registers this controller with PlayerStatusChecker before the schedule is set up.
        PlayerStatusChecker.setController(this);

        // Only a VideoDetailInfo has a current schedule; any other info starts nothing beyond the
        // start report and registration above.
        if (this.videoInfo instanceof VideoDetailInfo) {
            // 正在播放当前节目
            VideoScheduleInfo currentSchedule = ((VideoDetailInfo) this.videoInfo).getCurrentSchedule();
            setCurrentSchedule(currentSchedule);
            // Set after setCurrentSchedule because that call zeros timeShiftOffset for live items;
            // the caller's position must win before playSchedule reads it.
            this.timeShiftOffset = position;
            playSchedule(currentSchedule);
        }
    }

    @Override
    public int getStatus() {
        return 2;
    }

}
