package app.player;

import android.content.Context;
import android.os.Bundle;
import android.view.SurfaceHolder;

import app.playback.QualityLevel;
import app.player.PlayQualityReport.PlaySource;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;
import service.PlayerService;
import player.PlayerFactory;
import media.PlayState;

/**
 * 播放器管理抽象类，
 * 提供播放的启动，停止等控制。
 * 
 *
 */
public abstract class PlayerManager
{

    /** 主播放器管理实例 */
    public static PlayerManager instance;

    public final PlayerService state;

    /**
     * Creates a PlayerImpl on first use without calling PlayerEngine.init; getEngineState and
     * setDisplay go through PlayerEngine, which this path does not initialize.
     */
    public static PlayerManager getInstance()
    {
        if (instance == null)
        {
            instance = new PlayerImpl();
        }
        return instance;
    }

    /**
     * Always replaces the instance, so references taken before init keep the old manager and its
     * own PlayerService.
     */
    public static void init(Context context, PlayerFactory factory)
    {
        player.PlayerManager.init(context, factory);
        instance = new PlayerImpl();
    }

    public PlayerManager()
    {
        // Each manager owns its own PlayerService, while getEngineState reads the shared engine.
        state = new PlayerService();
    }

    /** 取得播放器内核状态机器 */
    public final PlayerService getState()
    {
        return state;
    }

    /** 直接从播放器内核取得 */
    public final PlayState getEngineState()
    {
        return player.PlayerManager.getInstance().getState();
    }

    /**
     * 开始播放
     * 
     * @param globalExtras     global扩展数据
     * @param videoInfo        要播放的頻道
     * @param openType         打开方式
     */
    public abstract void startPlay(Bundle globalExtras, VideoBaseInfo videoInfo, PlaySource openType);

    /**
     * 保存当前状态到bundle
     * 
     * @param bundle
     */
    public abstract void saveState(Bundle bundle);

    /**
     * 设置当前播放源
     * 
     * @param level             清晰度
     * @param defaultLevel
     */
    public abstract void setVideoSource(QualityLevel level, int defaultLevel);

    /**
     * 取得当前的源的index
     */
    public abstract int getCurrentIndex();

    /** 取得当前播放位置 */
    public abstract int getPosition();

    /** 取得当前的视频长度 */
    public abstract int getDuration();

    /** 取得视频宽度 */
    public abstract int getVideoWidth();

    /** 取得当前的剧集表 */
    public abstract VideoScheduleInfo getSchedule();

    /** 停止播放 */
    public abstract void release();

    /** 取得播放地址 */
    public abstract String getUrl();

    /** 取得当前视频详细数据 */
    public abstract VideoBaseInfo getCurrentVideo();

    /** 取得当前视频是如何被打开的 */
    public abstract PlaySource getOpenType();

    /**
     * 暂停播放
     */
    public abstract void pause();

    /**
     * 恢复播放 (resumes a paused play)
     */
    public abstract void play();

    /** 设置位置 */
    public abstract void seekTo(int position);

    /**
     * Goes straight to the engine singleton, not through this manager's state.
     */
    public final void setDisplay(SurfaceHolder holder)
    {
        player.PlayerManager.getInstance().setDisplay(holder);
    }

}
