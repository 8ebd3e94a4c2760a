/*
 * Stand-in for the Baidu speech SDK's com.baidu.speech.EventListener (a vendor jar with native
 * libraries, on no registry).
 */
package com.baidu.speech;

/**
 * Receives a speech engine's events on the main thread.
 */
public interface EventListener {

    /**
     * @param name   the event, e.g. "asr.partial" or "asr.finish"
     * @param params the event's values as a JSON object, e.g. {"error":0}
     * @param data   raw bytes that come with some events, else null
     */
    void onEvent(String name, String params, byte[] data, int offset, int length);
}
