package app.player;

import android.os.Bundle;

import app.playback.QualityLevel;
import app.player.PlayQualityReport.PlaySource;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;
import cn.drarito.mobile.tv.utils.SmartManager;
import controller.PlayController;
import listener.OnVideoSizeChangeListener;

/**
 * The app's player manager: each video is opened by the PlayController of its content type, and
 * the calls below are answered by the controller that is playing.
 */
public class PlayerImpl extends PlayerManager
{
    /** 当前的播放控制器，没有播放时为null */
    public PlayController controller;

    public PlaySource openType;

    public int videoWidth = 0;

    public PlayerImpl()
    {
        super();
        getState().addOnVideoSizeChangeListener(new OnVideoSizeChangeListener()
        {
            @Override
            public void onRenderedFirstFrame()
            {
            }

            @Override
            public void onVideoSizeChanged(int width, int height)
            {
                videoWidth = width;
            }
        });
    }

    /**
     * Starts through a PlayStarter, which reads "PLAY_POSITION" and the continue callback from
     * the extras. Null extras count as empty.
     */
    @Override
    public void startPlay(Bundle globalExtras, VideoBaseInfo videoInfo, PlaySource openType)
    {
        new PlayStarter(globalExtras != null ? globalExtras : new Bundle(), videoInfo, this, openType).start();
    }

    /**
     * Ends what is playing, then opens videoInfo at position with a new controller for its type.
     */
    public void startPlay(Bundle extras, VideoBaseInfo videoInfo, int position, PlaySource openType)
    {
        release();
        this.openType = openType;
        controller = PlayController.create(videoInfo);
        if (controller != null)
        {
            controller.open(extras, videoInfo, position, openType);
        }
    }

    /**
     * Puts the current position into the bundle as "PLAY_POSITION" (when a bundle is given) and
     * ends the play, so its history is recorded.
     */
    @Override
    public void saveState(Bundle bundle)
    {
        if (controller != null)
        {
            int position = controller.getPosition();
            if (bundle != null)
            {
                bundle.putInt("PLAY_POSITION", position);
            }
        }
        release();
    }

    /** Switches the current play to another quality at the given position. */
    @Override
    public void setVideoSource(QualityLevel level, int defaultLevel)
    {
        if (controller != null)
        {
            controller.bindSurface(level, defaultLevel);
        }
    }

    /** Progress of the current play, as the controller counts it. */
    @Override
    public int getCurrentIndex()
    {
        return controller != null ? controller.getPosition() : 0;
    }

    @Override
    public int getPosition()
    {
        return player.PlayerManager.getInstance().getPosition();
    }

    @Override
    public int getDuration()
    {
        return controller != null ? controller.getTotalDuration() : 0;
    }

    @Override
    public int getVideoWidth()
    {
        return videoWidth;
    }

    @Override
    public VideoScheduleInfo getSchedule()
    {
        return controller != null ? controller.getSchedule() : null;
    }

    /**
     * Ends the play: the controller records it, and the engine stops. While the play is pushed to
     * another device (SmartManager's check-stop flag), the engine only pauses, so the play proxy
     * it would stop keeps serving the pushed URL.
     */
    @Override
    public void release()
    {
        if (controller != null)
        {
            PlayController ending = controller;
            controller = null;
            ending.setPlaying(false);
        }
        if (SmartManager.getInstance().isCheckStop())
        {
            player.PlayerManager.getInstance().pause();
            return;
        }
        player.PlayerManager.getInstance().stop();
    }

    /** The play mode: "Playback", "TimeShift", or null. */
    @Override
    public String getUrl()
    {
        return controller != null ? controller.getMode() : null;
    }

    @Override
    public VideoBaseInfo getCurrentVideo()
    {
        return controller != null ? controller.getVideoInfo() : null;
    }

    @Override
    public PlaySource getOpenType()
    {
        return openType;
    }

    @Override
    public void pause()
    {
        if (controller != null)
        {
            controller.onPause();
        }
    }

    @Override
    public void play()
    {
        if (controller != null)
        {
            controller.onResume();
        }
    }

    @Override
    public void seekTo(int position)
    {
        if (controller != null)
        {
            controller.seek(position);
        }
    }
}
