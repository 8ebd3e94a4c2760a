package listener;

import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;

/**
 * Hears the buffer level of the player from PlayerService.notifyBuffer.
 * The older forms (onProgress, onBufferProgress, onBufferEnd) are defaults; onBuffer hands the
 * level to onProgress, so a listener written against the older form still hears it.
 */
public interface OnBufferListener {

    /** Buffer level in percent: below 100 the player is still buffering. */
    default void onBuffer(int buffer) {
        onProgress(buffer);
    }

    /** Older form of onBuffer. */
    default void onProgress(int progress) {
    }

    /** Older form: the buffered share of the media, for the seek bar. */
    default void onBufferProgress(int progress) {
    }

    /** Older form: buffering of the given video has ended. */
    default void onBufferEnd(VideoBaseInfo info) {
    }
}
