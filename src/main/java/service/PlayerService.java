package service;

import java.util.concurrent.CopyOnWriteArrayList;

import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;
import cn.drarito.framework.vedio.api.v3.dao.PlayUrl;
import cn.drarito.framework.vedio.exception.VideoException;
import listener.OnBufferListener;
import listener.OnCompleteListener;
import listener.OnErrorListener;
import listener.OnVideoChangeListener;
import listener.OnVideoSizeChangeListener;
import listener.PositionListener;

/**
 * Event hub of the player (app.player.PlayerManager.getState()). The controllers and the status
 * checker report here; screens register listeners. A listener is added once, however often it is
 * passed in, and listeners may remove themselves while being told.
 */
public class PlayerService {

    private final CopyOnWriteArrayList<OnVideoChangeListener> videoChangeListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnBufferListener> bufferListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnCompleteListener> completeListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnErrorListener> errorListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnVideoSizeChangeListener> videoSizeListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<PositionListener> positionListeners = new CopyOnWriteArrayList<>();

    /** Play speed in percent; 100 is normal speed. */
    private int speed = 100;

    public PlayerService() {
    }

    public void addOnVideoChangeListener(OnVideoChangeListener l) {
        videoChangeListeners.addIfAbsent(l);
    }

    public void removeOnVideoChangeListener(OnVideoChangeListener l) {
        videoChangeListeners.remove(l);
    }

    public void addOnBufferListener(OnBufferListener l) {
        bufferListeners.addIfAbsent(l);
    }

    public void removeOnBufferListener(OnBufferListener l) {
        bufferListeners.remove(l);
    }

    public void addOnCompleteListener(OnCompleteListener l) {
        completeListeners.addIfAbsent(l);
    }

    public void removeOnCompleteListener(OnCompleteListener l) {
        completeListeners.remove(l);
    }

    public void addOnErrorListener(OnErrorListener l) {
        errorListeners.addIfAbsent(l);
    }

    public void removeOnErrorListener(OnErrorListener l) {
        errorListeners.remove(l);
    }

    public void addOnVideoSizeChangeListener(OnVideoSizeChangeListener l) {
        videoSizeListeners.addIfAbsent(l);
    }

    public void removeOnVideoSizeChangeListener(OnVideoSizeChangeListener l) {
        videoSizeListeners.remove(l);
    }

    public void addOnPositionListener(PositionListener l) {
        positionListeners.addIfAbsent(l);
    }

    public void removeOnPositionListener(PositionListener l) {
        positionListeners.remove(l);
    }

    /**
     * A video or schedule has ended.
     *
     * @param delayTime the time-shift offset in effect (0 when not shifted)
     */
    public void notifyComplete(VideoBaseInfo info, int delayTime) {
        for (OnCompleteListener l : completeListeners) {
            l.onComplete(info, delayTime);
        }
    }

    /** An app-created schedule has taken over on the playing channel. */
    public void notifyScheduleChange(VideoScheduleInfo scheduleInfo) {
        for (OnVideoChangeListener l : videoChangeListeners) {
            l.onOwnCreateScheduleChange(scheduleInfo);
        }
    }

    /**
     * A video got its play URL and is about to play. Listeners are told of the video; the URL
     * stays with the controller that plays it.
     */
    public void notifyPlayUrl(VideoBaseInfo info, PlayUrl.UrlInfo urlInfo) {
        for (OnVideoChangeListener l : videoChangeListeners) {
            l.onVedioChange(info);
        }
    }

    /** Buffer level in percent. */
    public void notifyBuffer(int buffer) {
        for (OnBufferListener l : bufferListeners) {
            l.onBuffer(buffer);
        }
    }

    /**
     * Play position, told to the position listeners as onPosition(total, position, duration).
     *
     * @param total    length of the media or of the current schedule
     * @param position current position
     * @param duration length that can be played now
     */
    public void notifyProgress(int total, int position, int duration) {
        for (PositionListener l : positionListeners) {
            l.onPosition(total, position, duration);
        }
    }

    public void notifyError(VideoException exception) {
        for (OnErrorListener l : errorListeners) {
            l.onError(exception);
        }
    }

    /** Sets the play speed in percent (100 is normal speed). */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    /** The video picture is now width x height pixels. */
    public void setVideoSize(int width, int height) {
        for (OnVideoSizeChangeListener l : videoSizeListeners) {
            l.onVideoSizeChanged(width, height);
        }
    }
}
