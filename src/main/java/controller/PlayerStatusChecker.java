/*
 * Polls the active PlayController on the main thread. Each tick reads duration and position, fires
 * onComplete when live, virtual live or catch-up playback reaches its end, maps player states to
 * completion, errors or a multicast-to-HLS fallback, and pushes buffer and progress to the player
 * service. One shared instance is attached with setController, which resets its state and starts
 * the loop. run reposts itself after each tick while a controller is set. completeFlag limits
 * end-of-entry completion to one call until setController or an own-created schedule change clears
 * it.
 */
package controller;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import config2.AppState;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.exception.VideoException;

import config.AppConfig;

import app.player.PlayerManager;
import listener.OnVideoChangeListener;
import service.PlayerService;
import time.ServerClock;
import model.ChannelType;
import media.PlayState;
import util.StringUtils;

/**
 * @brief 播放状态检查者
 * 
 * 用于检查播放器的相关状态，如播放信息，播放完成，停止等回调信息
 */
public class PlayerStatusChecker implements Runnable, OnVideoChangeListener
{
    /**
     * Shared by all ticks and set once an end is reported, so later ticks that are still past the
     * end do not report it again.
     */
    public static volatile boolean completeFlag = false;
    
    public static final PlayerStatusChecker INSTANCE = new PlayerStatusChecker();

    /**
     * Cancels any pending tick and resets the flags first. A non-null controller then gets the
     * change listener and an immediate tick; null removes the listener and leaves the loop
     * stopped.
     */
    public static synchronized void setController(PlayController controller)
    {
        if (INSTANCE != null && INSTANCE.handler != null)
        {
            INSTANCE.handler.removeCallbacks(INSTANCE);
            INSTANCE.handler = null;
        }

        INSTANCE.controller = controller;
        completeFlag = false;
        INSTANCE.lastState = PlayState.STOP;
        INSTANCE.startTime = ServerClock.getServerMillis();

        if (controller != null)
        {
            PlayerManager.getInstance().getState().addOnVideoChangeListener(INSTANCE);
            // handler was set to null just above, so a fresh main-looper handler is created here.
            if (INSTANCE.handler == null)
            {
                INSTANCE.handler = new Handler(Looper.getMainLooper());
                INSTANCE.handler.post(INSTANCE);
            }
        }
        else
        {
            PlayerManager.getInstance().getState().removeOnVideoChangeListener(INSTANCE);
        }
    }

    /**
     * Main-thread handler; setController replaces it, and run reposts through whichever handler is
     * current.
     */
    public Handler handler = new Handler(Looper.getMainLooper());

    /** 当前的播放控制器 **/
    public PlayController controller = null;

    /** 播放状态 **/
    public PlayState lastState = PlayState.STOP;

    /**
     * Sum of polling intervals spent in a multicast fault at zero speed, compared with the
     * MULTICAST_OVERTIME parameter.
     */
    public long multicastElapsed = 0;

    /** 上次的缓冲百分比 **/
    public int lastBuffer = -1;

    /** 设置控制器时的服务器时间 **/
    public long startTime;

    @Override
    public void run()
    {
        try
        {
            // With no controller or item the tick does nothing, and the finally block reposts only
            // if a controller is set.
            if (controller == null || controller.videoInfo == null)
            {
                return;
            }

            PlayerService service = PlayerManager.getInstance().getState();
            final int totalDuration = controller.getTotalDuration();
            final int position = controller.getPosition();
            final int duration = controller.getAvailableDuration();

            // 直播，判断当前节目单播放结束
            if ((controller instanceof LiveController) && totalDuration > 0 && position >= 0 && totalDuration < Integer.MAX_VALUE)
            {
                // Checked only for live controllers with a positive, finite entry length, since
                // getTotalDuration returns Integer.MAX_VALUE without an entry. Both live kinds use
                // the same test: position has reached the length.
                if (controller instanceof VirtualLiveController)
                {
                    // 虚拟直播播放完成
                    if (totalDuration <= position && !completeFlag)
                    {
                        completeFlag = true;
                        // Setting lastState to STOP keeps the STOP case below from treating this
                        // same tick as a PLAYING-to-STOP completion.
                        lastState = PlayState.STOP;
                        Log.i("playerapp", "mp-->PlayerStatusCheck: VirtualChildLive is Complete");
                        
                        controller.onComplete();
                    }
                }
                // 普通直播播放完成
                else
                {
                    if (totalDuration <= position && !completeFlag)
                    {
                        completeFlag = true;
                        lastState = PlayState.STOP;
                        Log.i("playerapp", "mp-->PlayerStatusCheck: Live is Complete");
                        controller.onComplete();
                    }
                }
            }

            // 回看播放完成
            if (controller instanceof PlaybackController)
            {
                // Catch-up uses the same end test; PlaybackController's own flag also limits its
                // onComplete to one run.
                if (totalDuration <= position && !completeFlag)
                {
                    completeFlag = true;
                    lastState = PlayState.STOP;
                    Log.i("playerapp", "mp-->PlayerStatusCheck: playback is Complete");
                    controller.onComplete();
                }
            }

            player.PlayerManager manager = player.PlayerManager.getInstance();
            PlayState curState = manager.getState();
            PlayStatusInfo statusBean = manager.getPlayStatusInfo();
            // getCurrentTrack is read as the player's error code for the ERROR and NO_SIGNAL
            // cases.
            final int error = manager.getCurrentTrack();

            if (curState != null)
            {
                switch (curState)
                {
                    case PLAYING:
                        // 组播异常时尝试切换到hls
                        if (manager.getPlayStatusInfo().getErrorType() == 1 && manager.getChannelType() == ChannelType.TYPE_HLS_MULTI &&
                            LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE &&
                            ItvContext.getParamInt("cn.drarito.api.config.parm.MULTI_AUTO_HLS", 0) == 1)
                        {
                            // Counts toward the HLS fallback only for error type 1 on a multicast
                            // HLS channel, while online and with automatic HLS enabled by
                            // parameter.
                            handleMulticastError(manager, statusBean);
                        }
                        break;


                    case STOP:
                        // 重置
                        lastBuffer = -1;
                        // Only controllers reporting status 0 treat a drop from PLAYING to STOP as
                        // the end; LiveController reports 1.
                        if (controller != null && controller.getStatus() == 0)
                        {
                            // 上次为播放中时视为播放结束
                            if (lastState == PlayState.PLAYING)
                            {
                                Log.i("playerapp", "mp-->PlayerStatusCheck: player's status is STOP.");
                                controller.onComplete();
                            }
                        }
                        break;

                    case ERROR:
                        // 199999 is wrapped as 651; any other code is wrapped as 653.
                        if (error == 199999)
                        {
                            controller.onError(new VideoException(651, error));
                        }
                        else
                        {
                            controller.onError(new VideoException(653, error));
                        }
                        break;

                    case NO_SIGNAL:
                        // 组播异常时尝试切换到hls
                        if (error == 102001 || error == 102101)
                        {
                            // For these two codes the fallback is tried only while the multicast
                            // player is current; otherwise, as for every other code, onError
                            // receives a 651 exception.
                            if (manager.getChannelType() == ChannelType.TYPE_HLS_MULTI &&
                                LocalCache.getOfflineState() == LocalCache.OfflineState.ONLINE &&
                                ItvContext.getParamInt("cn.drarito.api.config.parm.MULTI_AUTO_HLS", 0) == 1 &&
                                manager.getCurrentPlayer() == manager.getMultiPlayer())
                            {
                                handleMulticastError(manager, statusBean);
                            }
                            else
                            {
                                controller.onError(new VideoException(651, error));
                            }
                        }

                        else if (error == 101506 || error == 101004 ||
                            error == 101508)
                        {
                            controller.onError(new VideoException(651, error));
                        }
                        else
                        {
                            controller.onError(new VideoException(651, error));
                        }
                        break;

                    default:
                        break;
                }
                // Stored for the next tick's PLAYING-to-STOP check.
                lastState = curState;
            }

            int buffer = manager.getBufferPercent();

            // 缓冲百分比变化时，通知进度更新
            if (buffer != lastBuffer)
            {
                // The quality report and service hear of the buffer only when it changes; the
                // service also gets it on every tick below.
                lastBuffer = buffer;
                if (controller != null)
                {
                    controller.getPlaybackController().onProgress(buffer);
                    controller.getPlayerService().notifyBuffer(buffer);
                }
            }
            // Progress uses the values read at the start of the tick, before any onComplete call.
            service.notifyBuffer(buffer);
            service.notifyProgress(totalDuration, position, duration);
        }
        catch (Exception e)
        {
            // Exceptions are swallowed and logged only in debug builds, so one failing tick does
            // not stop the loop.
            if(AppState.isDebug())
            {
                Log.e(LiveController.class.getSimpleName(), e.getMessage(), e);
            }
        }
        finally
        {
            if (controller != null)
            {
                // postDelayed reads the configured interval as milliseconds; the loop continues
                // while a controller is set.
                handler.postDelayed(this, AppConfig.getTimeoutSeconds());
            }
        }
    }

    /**
     * @brief 多播异常，切换为hls
     */
    public final void handleMulticastError(player.PlayerManager manager, PlayStatusInfo statusBean)
    {
        Log.i("playerapp", "multicast error,after " + ItvContext.getParamInt("cn.drarito.api.config.parm.MULTICAST_OVERTIME", 3000) + "ms switch to hls");
        // Each call adds one polling interval. With an interval of 1000 and the default threshold
        // of 3000, the third tick at zero speed triggers the switch.
        multicastElapsed += AppConfig.getTimeoutSeconds();
        if (multicastElapsed >= ItvContext.getParamInt("cn.drarito.api.config.parm.MULTICAST_OVERTIME", 3000) && statusBean.getSpeed() == 0)
        {
            PlayUrl.UrlInfo urlInfo = manager.getUrlInfo();
            // With no URL to fall back to, a VodController restarts its stream instead; other
            // controllers get no action.
            if (StringUtils.isEmpty(urlInfo.getUrl()))
            {
                if (controller instanceof VodController)
                {
                    ((VodController) controller).restart();
                }
            }
            else
            {
                manager.switchToHls();
            }
            multicastElapsed = 0;
        }

        // 速度大于0时，重置计数器
        else if (statusBean.getSpeed() > 0)
        {
            // Any movement resets the count, so only an unbroken stall triggers a switch; a
            // negative speed leaves the count unchanged.
            multicastElapsed = 0;
        }
    }

    @Override
    public void onOwnCreateScheduleChange(VideoScheduleInfo info)
    {
        // A new own-created entry re-arms end detection for that entry.
        completeFlag = false;
    }
}
