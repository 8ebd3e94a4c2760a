/*
 * Forwards integer-coded info events with an arbitrary payload to a single static listener; when
 * no listener is set, events are dropped.
 */
package app.proxy;

public class InfoDispatcher {
    public interface InfoListener {
        void onInfo(int code, Object data);
    }

    static public void dispatchInfo(int code, Object obj) {
        // Reads the field once, so a concurrent reset to null cannot hit between the check and the
        // call.
        InfoListener listener = infoListener;
        if (listener != null)
            listener.onInfo(code, obj);
    }

    static public void notifyInfo(int code, Object obj) {
        dispatchInfo(code, obj);
    }

    static public void setOnInfoListener(InfoListener listener) {
        infoListener = listener;
    }

    static public InfoListener infoListener = null;
}
