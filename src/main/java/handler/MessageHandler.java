package handler;

import android.os.Handler;
import android.os.Looper;

/**
 * A Handler on the main looper (or the looper given). Besides Handler's own methods it keeps the
 * other names some callers use for them: runDelayed/schedule (postDelayed), postTask (post),
 * cancel (removeCallbacks), removeAllCallbacks (removeCallbacksAndMessages), and
 * sendMessage(int)/sendMessageDelayed(int, long) (sendEmptyMessage/sendEmptyMessageDelayed).
 */
public class MessageHandler extends Handler {

    public MessageHandler() {
        super(Looper.getMainLooper());
    }

    public MessageHandler(Handler.Callback callback) {
        super(Looper.getMainLooper(), callback);
    }

    public MessageHandler(Looper looper) {
        super(looper);
    }

    /**
     * Same as postDelayed; delay in milliseconds.
     */
    public final boolean runDelayed(Runnable r, long delayMillis) {
        return postDelayed(r, delayMillis);
    }

    /**
     * Same as postDelayed; delay in milliseconds.
     */
    public final boolean schedule(Runnable r, long delayMillis) {
        return postDelayed(r, delayMillis);
    }

    /**
     * Same as post.
     */
    public final boolean postTask(Runnable r) {
        return post(r);
    }

    /**
     * Same as removeCallbacks.
     */
    public final void cancel(Runnable r) {
        removeCallbacks(r);
    }

    /**
     * Same as removeCallbacksAndMessages; null removes everything pending.
     */
    public final void removeAllCallbacks(Object token) {
        removeCallbacksAndMessages(token);
    }

    /**
     * Same as sendEmptyMessage.
     */
    public final boolean sendMessage(int what) {
        return sendEmptyMessage(what);
    }

    /**
     * Same as sendEmptyMessageDelayed; delay in milliseconds.
     */
    public final boolean sendMessageDelayed(int what, long delayMillis) {
        return sendEmptyMessageDelayed(what, delayMillis);
    }
}
