package listener;

import cn.drarito.framework.vedio.exception.VideoException;

/**
 * Hears playback errors from PlayerService.notifyError.
 */
public interface OnErrorListener {

    void onError(VideoException exception);
}
