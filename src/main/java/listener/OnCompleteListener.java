package listener;

import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;

/**
 * Hears the end of a video or schedule from PlayerService.notifyComplete.
 * onComplete(info, delayTime) hands the info to the older onComplete(info), a default.
 */
public interface OnCompleteListener {

    /**
     * @param info      the video or schedule that ended
     * @param delayTime the time-shift offset in effect when it ended (0 when not shifted)
     */
    default void onComplete(VideoBaseInfo info, int delayTime) {
        onComplete(info);
    }

    /** Older form of onComplete(info, delayTime). */
    default void onComplete(VideoBaseInfo info) {
    }
}
