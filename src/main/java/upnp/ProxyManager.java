package upnp;

import android.view.KeyEvent;

/**
 * Remote-control key codes sent to the set-top box (RemoteControlActivity.push(1, code)). The box
 * is an Android device, so the codes are its KeyEvent key codes.
 */
public class ProxyManager {

    private ProxyManager() {
    }

    public static final class PlayerConfig {

        private PlayerConfig() {
        }

        public static final int KEY_HOME = KeyEvent.KEYCODE_HOME;
        public static final int KEY_BACK = KeyEvent.KEYCODE_BACK;
        public static final int KEY_MENU = KeyEvent.KEYCODE_MENU;
        public static final int KEY_POWER = KeyEvent.KEYCODE_POWER;

        public static final int KEY_UP = KeyEvent.KEYCODE_DPAD_UP;
        public static final int KEY_DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
        public static final int KEY_LEFT = KeyEvent.KEYCODE_DPAD_LEFT;
        public static final int KEY_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
        public static final int KEY_OK = KeyEvent.KEYCODE_DPAD_CENTER;

        public static final int KEY_VOLUME_UP = KeyEvent.KEYCODE_VOLUME_UP;
        public static final int KEY_VOLUME_DOWN = KeyEvent.KEYCODE_VOLUME_DOWN;
        /**
         * Sent after the player's volume gesture over MQTT, where no level goes along (the local
         * link sends the level instead).
         */
        public static final int KEY_VOLUME = KeyEvent.KEYCODE_VOLUME_UP;
        public static final int KEY_CHANNEL_UP = KeyEvent.KEYCODE_CHANNEL_UP;
        public static final int KEY_CHANNEL_DOWN = KeyEvent.KEYCODE_CHANNEL_DOWN;

        public static final int KEY_NUM0 = KeyEvent.KEYCODE_0;
        public static final int KEY_NUM1 = KeyEvent.KEYCODE_1;
        public static final int KEY_NUM2 = KeyEvent.KEYCODE_2;
        public static final int KEY_NUM3 = KeyEvent.KEYCODE_3;
        public static final int KEY_NUM4 = KeyEvent.KEYCODE_4;
        public static final int KEY_NUM5 = KeyEvent.KEYCODE_5;
        public static final int KEY_NUM6 = KeyEvent.KEYCODE_6;
        public static final int KEY_NUM7 = KeyEvent.KEYCODE_7;
        public static final int KEY_NUM8 = KeyEvent.KEYCODE_8;
        public static final int KEY_NUM9 = KeyEvent.KEYCODE_9;
        public static final int KEY_NUM_DOT = KeyEvent.KEYCODE_PERIOD;
        public static final int KEY_NUM_DEL = KeyEvent.KEYCODE_DEL;
    }
}
