/*
 * Part of the stand-in for the Baidu speech SDK (com.baidu.speech, a vendor jar with native
 * libraries, on no registry): the recognizer that EventManagerFactory.create(context, "asr") gives.
 */
package com.baidu.speech;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A recognizer without a recognition service behind it. It runs the session commands as the SDK
 * does, but hears nothing: a session ended by "asr.stop" finishes with error 7 (sub-error 7001,
 * no recognition result), never with a result. Events reach the listeners on the main thread.
 */
class AsrEventManager implements EventManager {

    /** "asr.finish" for a session that heard nothing. */
    static final String NO_RESULT = "{\"error\":7,\"sub_error\":7001,\"desc\":\"No recognition result\"}";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new ArrayList<>();
    private boolean running;

    @Override
    public void registerListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    /**
     * "asr.start" opens a session (answered by "asr.ready"); "asr.stop" ends it with
     * "asr.finish" and "asr.exit"; "asr.cancel" drops it with "asr.exit" alone. Commands that do
     * not fit the session state are ignored.
     */
    @Override
    public void send(String name, String params, byte[] data, int offset, int length) {
        if ("asr.start".equals(name)) {
            if (!running) {
                running = true;
                post("asr.ready", "{}");
            }
        } else if ("asr.stop".equals(name)) {
            if (running) {
                running = false;
                post("asr.finish", NO_RESULT);
                post("asr.exit", "{}");
            }
        } else if ("asr.cancel".equals(name)) {
            if (running) {
                running = false;
                post("asr.exit", "{}");
            }
        }
    }

    private void post(final String name, final String params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : new ArrayList<>(listeners)) {
                    listener.onEvent(name, params, null, 0, 0);
                }
            }
        });
    }
}
