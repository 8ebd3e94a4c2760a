/*
 * Plays catch-up of a past schedule entry. requestPlayUrl asks for a playback-kind URL for the
 * entry, and PlayerStatusChecker calls onComplete once position reaches the entry length.
 * finishPlayback writes watch history and a stop report, then detaches from the checker.
 */
package controller;

import android.util.Log;

import config2.AppState;

import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.request.epg.NetAreaRetrofitRequest;
import cn.drarito.framework.vedio.api.v3.request.epg.ViewHistoryRetrofitRequest;

import time.ServerClock;
import model.HistoryAction;

/**
 * @brief 实况回看、重播控制类
 */
public class PlaybackController extends VodController
{
    /**
     * Guards onComplete so the player is stopped and released only once per controller.
     */
    public boolean completed = false;

    public PlaybackController()
    {
        // Server milliseconds at construction; finishPlayback measures play length from it.
        startTime = ServerClock.getServerMillis();
    }

    private void resetState()
    {
        // Detaching stops the polling checker, and zeroing startTime stops a repeated
        // finishPlayback from adding history again.
        PlayerStatusChecker.setController(null);

        extras = null;
        startTime = 0L;
    }

    @Override
    public void finishPlayback(int err, boolean playing)
    {
        getPlayerService().notifyBuffer(100);

        if (videoInfo != null)
        {
            VideoDetailInfo parentVideo = null;
            if (startTime > 0)
            {
                long current = ServerClock.getServerMillis();
                // History is added for the parent item only after more than 10000 ms of play and
                // not for the two excluded codes; 202036 also skips the stop report.
                if (current - startTime > 10000)
                {
                    parentVideo = videoInfo.getParent();
                }
            }
            if (parentVideo != null && err != 202036 && err != 400001)
            {
                ViewHistoryRetrofitRequest req = new ViewHistoryRetrofitRequest(HistoryAction.ADD, null, parentVideo, 0);
                req.request(null);
                if (AppState.isDebug())
                {
                    Log.d(PlaybackController.class.getSimpleName(), "Playback viewHistory add");
                }
            }

            if (err != 202036)
            {
                getPlaybackController().stopPlay(videoInfo, err);
            }
        }

        resetState();
    }

    /**
     * 用于播放回看的方法入口
     */
    @Override
    public void requestPlayUrl(VideoBaseInfo info, int startTime, boolean resumed)
    {
        // This reads videoInfo, not the info argument, so videoInfo must already be a
        // VideoScheduleInfo.
        VideoScheduleInfo schedule = (VideoScheduleInfo) videoInfo;
        // What this controller plays is a catch-up (LiveController marks the live ones false).
        schedule.setPlayback(true);
        boolean ispreview= extras.getBoolean("isTrailer");
        PlayUrl request = new PlayUrl(schedule, ispreview);
        request.setPk(PlayUrl.PlayKindType.PLAYBACK.value);
        applyOrderCallback(request);
        /** 需要时先请求网络区域 **/
        if (NetAreaRetrofitRequest.needRequest())
        {
            // In this branch only the net area request is made here; the play URL request is not
            // sent from this method.
            requestNetArea();
        }
        else
        {
            request.request(new PlayUrlCallback(info, startTime, resumed), resumed);
        }
    }
    /** 回看的总时长为节目单的起止时间之差 */

    @Override
    public int getTotalDuration()
    {
        // The entry length in seconds, e.g. start 3600 and end 7200 give 3600; PlayerStatusChecker
        // compares it with position to detect the end.
        VideoScheduleInfo schedule = (VideoScheduleInfo) videoInfo;
        return schedule.getEndTimestamp() - schedule.getStartTimestamp();
    }

    @Override
    public void onComplete()
    {
        if (!completed)
        {
            completed = true;
            Log.i("playerapp", "playback onComplete,call super vod onComplete");
            super.onComplete();
            getPlayer().stop();
            getPlayer().release();
        }
    }

    @Override
    public String getMode()
    {
        if (getVideoInfo() == null)
        {
            return null;
        }
        return "Playback";
    }
}
