/*
 * Holds the key codes the remote sends to the box as constants in the nested KeyCode class, read
 * as UpnpKeys.KeyCode.X; each value is taken straight from KeyEvent, so no mapping table sits
 * between a key and the code sent.
 */
package upnp;

import android.view.KeyEvent;

/**
 * Remote-control keys sent to the set-top box (SmartManager.remote / buildRemoteKeyParams). The
 * box is an Android device, so each key is the Android key code it injects.
 */
public final class UpnpKeys {

    /**
     * A private constructor keeps this constant holder from being instantiated.
     */
    private UpnpKeys() {
    }

    /**
     * Every value is a compile-time constant, so these can serve as switch case labels.
     */
    public static final class KeyCode {

        private KeyCode() {
        }

        public static final int HOME = KeyEvent.KEYCODE_HOME;
        public static final int BACK = KeyEvent.KEYCODE_BACK;
        public static final int MENU = KeyEvent.KEYCODE_MENU;
        public static final int POWER = KeyEvent.KEYCODE_POWER;
        public static final int UP = KeyEvent.KEYCODE_DPAD_UP;
        public static final int DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
        public static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
        public static final int RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
        /**
         * OK and CLICK share KEYCODE_DPAD_CENTER, so a switch cannot list both as cases, and a
         * received code cannot tell them apart.
         */
        public static final int OK = KeyEvent.KEYCODE_DPAD_CENTER;
        /** A mouse click on the box is its OK key. */
        public static final int CLICK = KeyEvent.KEYCODE_DPAD_CENTER;
        public static final int VOLUME_UP = KeyEvent.KEYCODE_VOLUME_UP;
        public static final int VOLUME_DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;
        public static final int CHANNEL_UP = KeyEvent.KEYCODE_CHANNEL_UP;
        public static final int CHANNEL_DOWN = KeyEvent.KEYCODE_CHANNEL_DOWN;
        /**
         * The Android digit codes run consecutively, so NUM0 + n gives the code of digit n for n
         * from 0 to 9.
         */
        public static final int NUM0 = KeyEvent.KEYCODE_0;
        public static final int NUM1 = KeyEvent.KEYCODE_1;
        public static final int NUM2 = KeyEvent.KEYCODE_2;
        public static final int NUM3 = KeyEvent.KEYCODE_3;
        public static final int NUM4 = KeyEvent.KEYCODE_4;
        public static final int NUM5 = KeyEvent.KEYCODE_5;
        public static final int NUM6 = KeyEvent.KEYCODE_6;
        public static final int NUM7 = KeyEvent.KEYCODE_7;
        public static final int NUM8 = KeyEvent.KEYCODE_8;
        public static final int NUM9 = KeyEvent.KEYCODE_9;
        public static final int NUM_DOT = KeyEvent.KEYCODE_PERIOD;
        /**
         * KEYCODE_DEL is the backspace key, which deletes before the cursor.
         */
        public static final int NUM_DEL = KeyEvent.KEYCODE_DEL;
    }
}
