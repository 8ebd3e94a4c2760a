/*
 * Translates Android key events into app action ids. loadKeyCodes reads optional per-action key
 * codes from the configuration into static fields, and toAction compares an incoming code against
 * those fields first, then falls back to a built-in table of platform key codes. The fields are
 * static and shared by every caller in the process, so custom codes only take effect after
 * loadKeyCodes has run, and a reload changes the mapping for all callers at once. actionFor and
 * actionForEvent filter on the event's action before mapping.
 */
package app.keys;

import android.os.Build;
import android.view.KeyEvent;

import java.util.Dictionary;

import files.FileBytesUtils;

/**
 * KeyCodes to app keys
 *
 */
public class KeyCodeMapper {

    /**
     * Action ids returned by toAction; ACTION_NONE (-1) also serves as the unset value of the
     * key-code fields below, so it must never coincide with a real action id.
     */
    public static final int ACTION_NONE = -1;

    public static final int ACTION_CHANNEL = 1;

    public static final int ACTION_VOD = 2;

    public static final int ACTION_MEDIA_PLAY_PAUSE = 3;

    public static final int ACTION_BACK = 4;

    public static final int ACTION_HOME = 5;

    public static final int ACTION_EPG = 6;

    public static final int ACTION_MENU = 7;

    public static final int ACTION_SETTING = 8;

    public static final int ACTION_MYTV = 9;

    public static final int ACTION_APPS = 10;

    public static final int ACTION_FAVORITE = 11;

    public static final int ACTION_ENTER = 12;

    public static final int ACTION_DPAD_LEFT = 13;

    public static final int ACTION_DPAD_RIGHT = 14;

    public static final int ACTION_MEDIA_NEXT = 15;

    public static final int ACTION_MEDIA_PREVIOUS = 16;

    public static final int ACTION_CHANNEL_UP = 17;

    public static final int ACTION_DPAD_UP = 18;

    public static final int ACTION_CHANNEL_DOWN = 19;

    public static final int ACTION_PAGE_UP = 20;

    public static final int ACTION_PAGE_DOWN = 21;

    public static final int ACTION_DPAD_DOWN = 22;

    public static final int ACTION_FULL = 23;

    public static final int ACTION_PRE_CHANNEL = 24;

    public static final int ACTION_COMMUNITY = 25;

    /**
     * Custom key codes per action, -1 while unset; toAction matches these before its built-in
     * table, and loadKeyCodes overwrites only those present and numeric in the configuration.
     */
    public static int epgKeyCode = ACTION_NONE;

    public static int menuKeyCode = ACTION_NONE;

    public static int channelKeyCode = ACTION_NONE;

    public static int vodKeyCode = ACTION_NONE;

    public static int fullKeyCode = ACTION_NONE;

    public static int channelUpKeyCode = ACTION_NONE;

    public static int channelDownKeyCode = ACTION_NONE;

    public static int communityKeyCode = ACTION_NONE;

    public static int appsKeyCode = ACTION_NONE;

    public static int mytvKeyCode = ACTION_NONE;

    public static int favoriteKeyCode = ACTION_NONE;

    public static int settingKeyCode = ACTION_NONE;

    public static int preChannelKeyCode = ACTION_NONE;

    public static boolean keyCodesLoaded;

    /**
     * Maps key-down events only, so a press is not reported again on release; auto-repeated downs
     * are mapped on each repeat.
     */
    public static int actionFor(KeyEvent event) {
        return actionForEvent(event, KeyEvent.ACTION_DOWN);
    }

    /**
     * Returns ACTION_NONE unless the event's action equals the one requested; passing
     * KeyEvent.ACTION_UP, for example, maps releases instead of presses.
     */
    public static int actionForEvent(KeyEvent event, int action) {
        if (event.getAction() != action) {
            return ACTION_NONE;
        }
        return toAction(event.getKeyCode());
    }

    /**
     * Configured codes are checked in a fixed order, so when two fields hold the same code the
     * earlier check wins: with epgKeyCode and menuKeyCode both 82, the result is ACTION_EPG. Unset
     * fields hold -1, which only a keycode of -1 would match, giving ACTION_EPG from the first
     * check.
     */
    public static int toAction(int keycode) {
        if (keycode == epgKeyCode) {
            return ACTION_EPG;
        }

        if (keycode == menuKeyCode) {
            return ACTION_MENU;
        }

        if (keycode == channelKeyCode) {
            return ACTION_CHANNEL;
        }

        if (keycode == preChannelKeyCode) {
            return ACTION_PRE_CHANNEL;
        }

        if (keycode == vodKeyCode) {
            return ACTION_VOD;
        }

        if (keycode == fullKeyCode) {
            return ACTION_FULL;
        }

        // A configured channel-up code yields ACTION_DPAD_UP, the same id the KEYCODE_CHANNEL_UP
        // default below returns, so both paths reach the same shortcut.
        if (keycode == channelUpKeyCode) {
            return ACTION_DPAD_UP;
        }

        if (keycode == channelDownKeyCode) {
            return ACTION_CHANNEL_DOWN;
        }

        if (keycode == communityKeyCode) {
            return ACTION_COMMUNITY;
        }

        if (keycode == appsKeyCode) {
            return ACTION_APPS;
        }

        if (keycode == mytvKeyCode) {
            return ACTION_MYTV;
        }

        if (keycode == favoriteKeyCode) {
            return ACTION_FAVORITE;
        }

        if (keycode == settingKeyCode) {
            return ACTION_SETTING;
        }

        // Default keys only apply while no custom key code is configured for the same action
        switch (keycode) {
            // Reached only when no configured code matched. ENTER and DPAD_CENTER always give
            // ACTION_ENTER. For gated cases, with menuKeyCode set to 100, KEYCODE_MENU yields
            // ACTION_NONE while 100 already returned ACTION_MENU above.
            case KeyEvent.KEYCODE_ENTER:
                return ACTION_ENTER;
            case KeyEvent.KEYCODE_DEL:
                return preChannelKeyCode == ACTION_NONE ? ACTION_PRE_CHANNEL : ACTION_NONE;
            case KeyEvent.KEYCODE_MENU:
                return menuKeyCode == ACTION_NONE ? ACTION_MENU : ACTION_NONE;
            case KeyEvent.KEYCODE_F1:
                return ACTION_MEDIA_PREVIOUS;
            // Raw code 256 has no named constant here, and its result depends on the device brand.
            case 256:
                // On devices whose Build.BRAND equals this literal, ignoring case, the key gives
                // ACTION_EPG even when epgKeyCode is configured; elsewhere it follows the
                // community gate.
                if ("provision".equalsIgnoreCase(Build.BRAND)) {
                    return ACTION_EPG;
                }
                return communityKeyCode == ACTION_NONE ? ACTION_COMMUNITY : ACTION_NONE;
            case KeyEvent.KEYCODE_SETTINGS:
                return settingKeyCode == ACTION_NONE ? ACTION_SETTING : ACTION_NONE;
            // TV_POWER returns the same page-down id as PAGE_DOWN.
            case KeyEvent.KEYCODE_TV_POWER:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return ACTION_PAGE_DOWN;
            // Every digit key gives the same ACTION_PAGE_UP id, so callers cannot tell which digit
            // was pressed.
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                return ACTION_PAGE_UP;
            // D-pad up and down map to ACTION_BACK and ACTION_HOME; ACTION_DPAD_DOWN comes from
            // PAGE_UP and AVR_INPUT, and ACTION_DPAD_UP from the channel-up keys.
            case KeyEvent.KEYCODE_DPAD_UP:
                return ACTION_BACK;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return ACTION_HOME;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return ACTION_DPAD_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return ACTION_DPAD_RIGHT;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return ACTION_ENTER;
            // All volume and mute keys collapse to ACTION_MEDIA_PLAY_PAUSE.
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_MUTE:
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                return ACTION_MEDIA_PLAY_PAUSE;
            case KeyEvent.KEYCODE_PAGE_UP:
                return ACTION_DPAD_DOWN;
            case KeyEvent.KEYCODE_F4:
                // F4 and WINDOW are both gated on fullKeyCode, so configuring that one field stops
                // both from mapping.
                return fullKeyCode == ACTION_NONE ? ACTION_MEDIA_NEXT : ACTION_NONE;
            case KeyEvent.KEYCODE_F5:
                return ACTION_CHANNEL_UP;
            case KeyEvent.KEYCODE_F6:
                // F6 shares the communityKeyCode gate with code 256 on other brands.
                return communityKeyCode == ACTION_NONE ? ACTION_COMMUNITY : ACTION_NONE;
            case KeyEvent.KEYCODE_INFO:
                return favoriteKeyCode == ACTION_NONE ? ACTION_FAVORITE : ACTION_NONE;
            case KeyEvent.KEYCODE_CHANNEL_UP:
                return channelUpKeyCode == ACTION_NONE ? ACTION_DPAD_UP : ACTION_NONE;
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                return channelDownKeyCode == ACTION_NONE ? ACTION_CHANNEL_DOWN : ACTION_NONE;
            case KeyEvent.KEYCODE_TV:
                return appsKeyCode == ACTION_NONE ? ACTION_APPS : ACTION_NONE;
            case KeyEvent.KEYCODE_WINDOW:
                return fullKeyCode == ACTION_NONE ? ACTION_FULL : ACTION_NONE;
            case KeyEvent.KEYCODE_GUIDE:
                return mytvKeyCode == ACTION_NONE ? ACTION_MYTV : ACTION_NONE;
            case KeyEvent.KEYCODE_AVR_INPUT:
                return ACTION_DPAD_DOWN;
            case KeyEvent.KEYCODE_PROG_RED:
                return epgKeyCode == ACTION_NONE ? ACTION_EPG : ACTION_NONE;
            case KeyEvent.KEYCODE_PROG_GREEN:
                return channelKeyCode == ACTION_NONE ? ACTION_CHANNEL : ACTION_NONE;
            case KeyEvent.KEYCODE_PROG_YELLOW:
                return vodKeyCode == ACTION_NONE ? ACTION_VOD : ACTION_NONE;
            case KeyEvent.KEYCODE_PROG_BLUE:
                return settingKeyCode == ACTION_NONE ? ACTION_SETTING : ACTION_NONE;
            // Unlisted codes give ACTION_NONE, for which ShortcutKeyHandler has no intent.
            default:
                return ACTION_NONE;
        }
    }

    /**
     * A null configuration leaves every field unchanged. Each key is parsed in its own try block,
     * so one bad value does not stop the rest. Fields are never reset to -1 here, so a key removed
     * from the configuration keeps its earlier value on a reload.
     */
    public static void loadKeyCodes() {
        Dictionary<String, String> parms = FileBytesUtils.loadConfig();
        if (parms != null) {
            try {
                // A missing key gives null, and a non-numeric value fails parsing; both throw
                // NumberFormatException, which is caught so the field keeps its prior value.
                epgKeyCode = Integer.parseInt(parms.get("keycode_epg"));
            } catch (Exception e) {
            }
            try {
                menuKeyCode = Integer.parseInt(parms.get("keycode_menu"));
            } catch (Exception e) {
            }
            try {
                channelKeyCode = Integer.parseInt(parms.get("keycode_channel"));
            } catch (Exception e) {
            }
            try {
                preChannelKeyCode = Integer.parseInt(parms.get("keycode_pre_channel"));
            } catch (Exception e) {
            }
            try {
                vodKeyCode = Integer.parseInt(parms.get("keycode_vod"));
            } catch (Exception e) {
            }
            try {
                fullKeyCode = Integer.parseInt(parms.get("keycode_full"));
            } catch (Exception e) {
            }
            try {
                channelUpKeyCode = Integer.parseInt(parms.get("keycode_channel_up"));
            } catch (Exception e) {
            }
            try {
                channelDownKeyCode = Integer.parseInt(parms.get("keycode_channel_down"));
            } catch (Exception e) {
            }
            try {
                communityKeyCode = Integer.parseInt(parms.get("keycode_community"));
            } catch (Exception e) {
            }
            try {
                appsKeyCode = Integer.parseInt(parms.get("keycode_apps"));
            } catch (Exception e) {
            }
            try {
                mytvKeyCode = Integer.parseInt(parms.get("keycode_mytv"));
            } catch (Exception e) {
            }
            try {
                favoriteKeyCode = Integer.parseInt(parms.get("keycode_favorite"));
            } catch (Exception e) {
            }
            try {
                settingKeyCode = Integer.parseInt(parms.get("keycode_setting"));
            } catch (Exception e) {
            }
        }
    }

}
