/*
 * Stand-in for the Baidu speech SDK's com.baidu.speech.EventManager (a vendor jar with native
 * libraries, on no registry).
 */
package com.baidu.speech;

/**
 * A speech engine driven by named commands and answering with events.
 */
public interface EventManager {

    void registerListener(EventListener listener);

    void unregisterListener(EventListener listener);

    /**
     * @param name   the command, e.g. "asr.start", "asr.stop" or "asr.cancel"
     * @param params the command's options as a JSON object; may be null
     */
    void send(String name, String params, byte[] data, int offset, int length);
}
