/*
 * Defines the shared control surface for playing one media item: pause, resume, seek, surface
 * binding, position and duration queries, and completion and error callbacks. A factory picks the
 * concrete controller from the item's content type. The public videoInfo and extras are read
 * directly by subclasses and by PlayerStatusChecker. getPlayerService and getPlayer reach two
 * separate PlayerManager singletons: app.player for service notifications and player for the
 * player itself.
 */
package controller;

import android.os.Bundle;

import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;
import cn.drarito.framework.vedio.exception.VideoException;

import app.player.PlayQualityReport;
import player.Player2;
import player.PlayerManager;
import app.playback.QualityLevel;
import service.PlayerService;
import content.ContentType;

/**
 * @brief 播放状态控制相关类，用于控制媒资相关的播放控制,暂停、播放、进度定位等相关的操作，实现对播放相关状态的管理和回调处理
 */
public abstract class PlayController
{
    /** 当前播放信息 **/
    public VideoBaseInfo videoInfo = null;

    /** 播放时的扩展信息 **/
    public Bundle extras = null;

    /**
     * @brief 根据媒资信息，得到与播放类型相关的PlayController
     */
    public static PlayController create(VideoBaseInfo info)
    {
        // A null item returns null, and so does any content type not listed in the switch.
        if (info == null)
        {
            return null;
        }
        else
        {
            ContentType type = info.getType();
            switch (type)
            {
                // SCHEDULE items play as catch-up; LINK_VOD and LINK_VOD_CHILD share one
                // controller type.
                case VOD:
                    return new VodController();
                case SCHEDULE:
                    return new PlaybackController();
                case LINK_VOD:
                case LINK_VOD_CHILD:
                    return new LinkVodController();
                case LIVE:
                    return new LiveController();
                case VIRTUAL_LIVE:
                    return new VirtualLiveController();
            }

            return null;
        }
    }

    /**
     * @brief 播放状态通知回调
     */
    public abstract void setPlaying(boolean state);

    /**
     * @brief 收到播放器的onError回调
     */
    public void onError(VideoException e)
    {

    }

    /**
     * @brief 收到播放器的onComplete回调
     */
    public void onComplete()
    {

    }

    /**
     * @brief 资源暂停，当被暂停的时候，需要停止播放，待资源恢复时再继续播放
     */
    public abstract void onPause();

    /**
     * @brief 资源的恢复，当恢复后，接着播放
     */
    public abstract void onResume();

    /**
     * @brief 定位到指定的播放进度
     * @param position 要定位到的播放进度
     */
    public abstract void seek(int position);

    /**
     * @brief 将播放器与显示视频的view绑定,更新视频画面显示
     * @param level 播放质量
     * @param index 显示索引
     */
    public abstract void bindSurface(QualityLevel level, int index);

    /**
     * @brief 获取当前媒资信息
     */
    public abstract VideoBaseInfo getVideoInfo();

    /**
     * @brief 获取正在播放媒资的播放模式，"Playback"表示回看，"TimeShift"表示时移，其它情况为null
     */
    public abstract String getMode();

    /**
     * 获取当前节目单的内容，当播放的内容连接不是由节目单组装而成时，返回null
     */
    public abstract VideoScheduleInfo getSchedule();

    /**
     * @brief 获取当前播放控制信息对象
     */
    public PlayQualityReport getPlaybackController()
    {
        // Every controller returns the same PlayQualityReport instance, so reports from successive
        // controllers go to one object.
        return PlayQualityReport.getInstance();
    }

    /**
     * @brief 获取当前媒资的总时长
     */
    public abstract int getTotalDuration();

    /**
     * @brief 获取当前的播放进度
     */
    public abstract int getPosition();

    /**
     * Returns the seconds of content that can be reached now. LiveController returns server time
     * minus the entry start and caps seek targets with it; PlayerStatusChecker passes it to
     * notifyProgress on each tick.
     */
    public abstract int getAvailableDuration();

    /**
     * @brief 启动新的媒资播放帮助方法
     * @param extras 外部PlayActivity传入的相关启动参数，及资源加载时的相关配置信息都是放置其中
     * @param vodInfo 本次播放的媒资
     * @param startTime 播放的历史时间
     * @param from 播放来源
     */
    public abstract void open(Bundle extras, VideoBaseInfo vodInfo, int startTime, PlayQualityReport.PlaySource from);

    /**
     * @brief 获取当前播放器服务类实例
     */
    public final PlayerService getPlayerService()
    {
        // The service comes from app.player.PlayerManager, unlike getPlayer, which uses
        // player.PlayerManager.
        return app.player.PlayerManager.getInstance().getState();
    }

    /**
     * @brief 获取播放器的相关状态信息句柄
     */
    public final Player2 getPlayer()
    {
        return PlayerManager.getInstance();
    }

    /**
     * @brief 获取当前控制器的状态值
     */
    public abstract int getStatus();
}
