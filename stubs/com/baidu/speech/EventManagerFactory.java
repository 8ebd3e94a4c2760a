/*
 * Stand-in for the Baidu speech SDK's com.baidu.speech.EventManagerFactory (a vendor jar with native
 * libraries, on no registry). Speech recognition is Baidu's own service, so the engine given here
 * is AsrEventManager, which hears no speech.
 */
package com.baidu.speech;

import android.content.Context;

/**
 * Makes the SDK's engines by name.
 */
public class EventManagerFactory {

    /**
     * The recognizer for "asr"; null for any engine this stand-in lacks.
     */
    public static EventManager create(Context context, String name) {
        if ("asr".equals(name)) {
            return new AsrEventManager();
        }
        return null;
    }
}
