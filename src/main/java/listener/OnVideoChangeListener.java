package listener;

import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;

/**
 * Hears what the player is playing change: a schedule the app created itself takes over
 * (PlayerService.notifyScheduleChange), or a new video got its play URL
 * (PlayerService.notifyPlayUrl). The older onVedioChange hears both; both methods are defaults.
 */
public interface OnVideoChangeListener {

    /** The app-created schedule now playing. */
    default void onOwnCreateScheduleChange(VideoScheduleInfo scheduleInfo) {
        onVedioChange(scheduleInfo);
    }

    /** Older form: the video or schedule now playing. */
    default void onVedioChange(VideoBaseInfo info) {
    }
}
