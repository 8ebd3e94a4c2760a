/*
 * Holds string keys in four nested constant classes, so callers write names such as
 * ConfigKeys.AuthKeys.USER_ID. ParamKeys, DomainKeys and AuthKeys share one dotted namespace form
 * in which the last segment is the constant's own name. UiKeys uses bare lower-case names instead.
 * The interface declares no methods and adds no behaviour. Each field is a compile-time constant,
 * so classes compiled against it carry the literal text, and a changed value reaches them only
 * when they are recompiled.
 */
package config2;

/**
 * Classes declared inside an interface are implicitly public and static, so each group is
 * reachable without an instance and without the public modifier written out.
 */
public interface ConfigKeys {
    final class ParamKeys{
        public static final String STARTUP_SWITCH = "cn.drarito.api.config.parm.STARTUP_SWITCH";
        public static final String NO_OPERATION_TIME = "cn.drarito.api.config.parm.NO_OPERATION_TIME";
        public static final String CDN_SAMPLE_URL = "cn.drarito.api.config.parm.CDN_SAMPLE_URL";
        /**
         * Although grouped with the parameters, this value sits under the domain segment. Its text
         * shares only the COMMUNITY part with COMMUNITY_DESKTOP further down, which uses parm.
         */
        public static final String COMMUNITY = "cn.drarito.api.config.domain.COMMUNITY";
        public static final String CDN_MODEL = "cn.drarito.api.config.parm.CDN_MODEL";
        public static final String MUL_START_PLAY_BUFFER = "cn.drarito.api.config.parm.MUL_START_PLAY_BUFFER";
        public static final String CDN_TEST_PERIOD = "cn.drarito.api.config.parm.CDN_TEST_PERIOD";
        public static final String OPEN_MOBILE_REMOTE_CONTROL = "cn.drarito.api.config.parm.OPEN_MOBILE_REMOTE_CONTROL";
        public static final String CDN_CASE_TIMEOUT = "cn.drarito.api.config.parm.CDN_CASE_TIMEOUT";
        public static final String REMOTE_CONTROL_FOR_MQTT = "cn.drarito.api.config.parm.REMOTE_CONTROL_FOR_MQTT";
        public static final String CDN_MAX_CASE_COUNT = "cn.drarito.api.config.parm.CDN_MAX_CASE_COUNT";
        public static final String DISPLAY_CHANGE_PASSWORD = "cn.drarito.api.config.parm.DISPLAY_CHANGE_PASSWORD";
        public static final String CDN_VALID_CASE_COUNT = "cn.drarito.api.config.parm.CDN_VALID_CASE_COUNT";
        public static final String VOD_ENTRY = "cn.drarito.api.config.parm.VOD_ENTRY";
        public static final String CDN_OPTIMIZE_SPEED_DIFF = "cn.drarito.api.config.parm.CDN_OPTIMIZE_SPEED_DIFF";
        /**
         * The constant name is used as it stands, and the same name forms the final segment of its
         * value.
         */
        public static final String RATYPE = "cn.drarito.api.config.parm.RATYPE";
        public static final String LONG_BUFFER_COUNT_TIME = "cn.drarito.api.config.parm.LONG_BUFFER_COUNT_TIME";
        /**
         * This value and the SEARCH_URL, LOGIN_URL and WAP_URL values below use param where their
         * neighbours use parm. The two spellings are different strings, so they give different
         * keys.
         */
        public static final String HOME_URL = "cn.drarito.api.config.param.HOME_URL";
        public static final String LONG_BUFFER_DIFF = "cn.drarito.api.config.parm.LONG_BUFFER_DIFF";
        public static final String SEARCH_URL = "cn.drarito.api.config.param.SEARCH_URL";
        /**
         * The _30 suffix is part of the string, so this key and ONLINE_HEARTINTERVAL never match
         * each other. The same holds for PLAYTALKINTERVAL_30 and PLAYTALKINTERVAL.
         */
        public static final String HEARTINTERVAL_30 = "cn.drarito.api.config.parm.HEARTINTERVAL_30";
        public static final String LOGIN_URL = "cn.drarito.api.config.param.LOGIN_URL";
        public static final String PLAYTALKINTERVAL_30 = "cn.drarito.api.config.parm.PLAYTALKINTERVAL_30";
        public static final String WAP_URL = "cn.drarito.api.config.param.WAP_URL";
        public static final String PACKAGE_COUNTDOWN_DAYS = "cn.drarito.api.config.parm.PACKAGE_COUNTDOWN_DAYS";
        /**
         * MQTT_REPEAT_FLAG and QR_VALID_TIME use the param segment, while the other MQTT keys
         * further down (MQTT_HOST_URL, MQTT_USERNAME, MQTT_PWD, MQTT_SUBJECT) use parm.
         */
        public static final String MQTT_REPEAT_FLAG = "cn.drarito.api.config.param.MQTT_REPEAT_FLAG";
        public static final String PACKAGE_TIPS_CONDITION = "cn.drarito.api.config.parm.PACKAGE_TIPS_CONDITION";
        public static final String QR_VALID_TIME = "cn.drarito.api.config.param.QR_VALID_TIME";
        /**
         * From here on the declarations are spaced differently, but they are the same kind of
         * public static final String constant as those above.
         */
        public static final  String  LICENSE_URL="cn.drarito.api.config.parm.LICENSE_URL";
        public static final  String  HELP_URL="cn.drarito.api.config.param.HELP_URL";
        public static final  String  FINGERPRINT_DURATION="cn.drarito.api.config.parm.FINGERPRINT_DURATION";
        /**
         * MORE_OPTIONS, HELP_URL and HEADER_SIZE use param, while the FINGERPRINT keys they
         * alternate with use parm.
         */
        public static final  String MORE_OPTIONS="cn.drarito.api.config.param.MORE_OPTIONS";
        public static final  String  FINGERPRINT_INTERVAL="cn.drarito.api.config.parm.FINGERPRINT_INTERVAL";
        public static final  String  HEADER_SIZE="cn.drarito.api.config.param.HEADER_SIZE";
        public static final  String  FINGERPRINT="cn.drarito.api.config.parm.FINGERPRINT";
        public static final  String  COPYRIGHT_POPUP_TIMES="cn.drarito.api.shorts.param.COPYRIGHT_POPUP_TIMES";
        public static final  String  COMMUNITY_DESKTOP="cn.drarito.api.config.parm.COMMUNITY_DESKTOP";
        public static final  String  COPYRIGHT_INTERVAL_DAYS="cn.drarito.api.shorts.param.COPYRIGHT_INTERVAL_DAYS";
        public static final  String KEY_SERVICES="cn.drarito.api.config.parm.KEY_SERVICES";
        public static final  String  LAUNCHER_RESIDENCE_TIME="cn.drarito.api.config.parm.LAUNCHER_RESIDENCE_TIME";
        public static final  String  USERTOKEN_HEART_INTERVAL="cn.drarito.api.config.parm.USERTOKEN_HEART_INTERVAL";
        public static final  String  SKIN_TYPE="cn.drarito.api.config.parm.SKIN_TYPE";
        public static final  String  MULTICAST_OVERTIME="cn.drarito.api.config.parm.MULTICAST_OVERTIME";
        public static final  String  MULTICAST_LOSS_RATE="cn.drarito.api.config.parm.MULTICAST_LOSS_RATE";
        public static final  String  MQTT_HOST_URL="cn.drarito.api.config.parm.MQTT_HOST_URL";
        public static final  String  STARTPLAYBUFFER="cn.drarito.api.config.parm.STARTPLAYBUFFER";
        public static final  String  MQTT_USERNAME="cn.drarito.api.config.parm.MQTT_USERNAME";
        public static final  String  AFTERPLAYINGBUFFER="cn.drarito.api.config.parm.AFTERPLAYINGBUFFER";
        public static final  String  MQTT_PWD="cn.drarito.api.config.parm.MQTT_PWD";
        public static final  String  MAXDOWNLOADSPEED="cn.drarito.api.config.parm.MAXDOWNLOADSPEED";
        public static final  String  MQTT_SUBJECT="cn.drarito.api.config.parm.MQTT_SUBJECT";
        /**
         * ONLINE_HEARTINTERVAL, LOGIN_HEARTINTERVAL and USERTOKEN_HEART_INTERVAL are separate
         * strings, so each needs its own entry wherever these values are set.
         */
        public static final  String  ONLINE_HEARTINTERVAL="cn.drarito.api.config.parm.ONLINE_HEARTINTERVAL";
        public static final  String  VOD_LEVEL="cn.drarito.api.config.parm.VOD_LEVEL";
        public static final  String  LOGIN_HEARTINTERVAL="cn.drarito.api.config.parm.LOGIN_HEARTINTERVAL";
        public static final  String  OFFLINE_FLAG="cn.drarito.api.config.parm.OFFLINE_FLAG";
        public static final  String  PLAYTALKINTERVAL="cn.drarito.api.config.parm.PLAYTALKINTERVAL";
        public static final  String  OFFLINE_TIMES="cn.drarito.api.config.parm.OFFLINE_TIMES";
        public static final  String  TIMEZONE="cn.drarito.api.config.parm.TIMEZONE";
        public static final  String  SYS_TIME="cn.drarito.api.config.parm.SYS_TIME";
        public static final  String  TIMEZONE_ID="cn.drarito.api.config.parm.TIMEZONE_ID";
        /**
         * The next two declarations use single spacing, unlike their neighbours, but nothing else
         * about them differs.
         */
        public static final  String REMOTE_CONTROL_BY_USER_NAME = "cn.drarito.api.config.parm.REMOTE_CONTROL_BY_USER_NAME";
        public static final  String  NOTIPSBUFFER="cn.drarito.api.config.parm.NOTIPSBUFFER";
        public static final  String  SCHEDULE_BEFORE_DAYSCOUNT="cn.drarito.api.config.parm.SCHEDULE_BEFORE_DAYSCOUNT";
        public static final  String  CONTENTLISTCACHE="cn.drarito.api.config.parm.CONTENTLISTCACHE";
        public static final  String  SCHEDULE_AFTER_DAYSCOUNT="cn.drarito.api.config.parm.SCHEDULE_AFTER_DAYSCOUNT";
        public static final  String  SCHEDULECACHE="cn.drarito.api.config.parm.SCHEDULECACHE";
        public static final  String  HTTP_TIME_OUT="cn.drarito.api.config.parm.HTTP_TIME_OUT";
        public static final  String  CHANNELDELAY="cn.drarito.api.config.parm.CHANNELDELAY";
        public static final  String  OFFLINE_AVAILABLE_TIME="cn.drarito.api.config.parm.OFFLINE_AVAILABLE_TIME";
        public static final  String  ZOMBIESTARTTIME="cn.drarito.api.config.parm.ZOMBIESTARTTIME";
        public static final  String  OFFLINE_PLAY_AVAILABLE_TIME="cn.drarito.api.config.parm.OFFLINE_PLAY_AVAILABLE_TIME";
        public static final  String  ZOMBIEENDTIME="cn.drarito.api.config.parm.ZOMBIEENDTIME";
        public static final  String  LOGIN_RANDOM_MAX_SEED="cn.drarito.api.config.parm.LOGIN_RANDOM_MAX_SEED";
        public static final  String  CONTINUOUSPLAYTIME="cn.drarito.api.config.parm.CONTINUOUSPLAYTIME";
        public static final  String  WE_SHARE_LOGO="cn.drarito.api.config.parm.WE_SHARE_LOGO";
        public static final  String  COUNTDOWNTIME="cn.drarito.api.config.parm.COUNTDOWNTIME";
        public static final  String  WE_SHARE_TITLE="cn.drarito.api.config.parm.WE_SHARE_TITLE";
        public static final  String  CLIENT_IP="cn.drarito.api.config.parm.CLIENT_IP";
        public static final  String  WE_SHARE_DESC="cn.drarito.api.config.parm.WE_SHARE_DESC";
        public static final  String  ROOT_VOD_ID="cn.drarito.api.config.parm.ROOT_VOD_ID";
        public static final  String  WE_SHARE_URL="cn.drarito.api.config.parm.WE_SHARE_URL";
        public static final  String  ROOT_LIVE_ID="cn.drarito.api.config.parm.ROOT_LIVE_ID";
        public static final  String  SINGLE_PIONT_ORDER="cn.drarito.api.config.parm.SINGLE_PIONT_ORDER";
        public static final  String  LOVE_CHANNEL_ID="cn.drarito.api.config.parm.LOVE_CHANNEL_ID";
        public static final  String  NETWORD_CHANGE_TIPS="cn.drarito.api.config.parm.NETWORD_CHANGE_TIPS";
        public static final  String  HOT_CATALOG_ID="cn.drarito.api.config.parm.HOT_CATALOG_ID";
        public static final  String  ACCOUNT_CHANGE_TIPS="cn.drarito.api.config.parm.ACCOUNT_CHANGE_TIPS";
        public static final  String  HOME_CATALOG_GROUP_ID="cn.drarito.api.config.parm.HOME_CATALOG_GROUP_ID";
        public static final  String  MULTI_AUTO_HLS="cn.drarito.api.config.parm.MULTI_AUTO_HLS";
        public static final  String  LOGO_URL="cn.drarito.api.config.parm.LOGO_URL";
        public static final  String MENU_FLOAT_SURVIVAL_TIME="cn.drarito.api.config.parm.MENU_FLOAT_SURVIVAL_TIME";
        public static final  String SERVICE_PHONE="cn.drarito.api.config.parm.SERVICE_PHONE";
        public static final  String ORD_ADDR_OPEN_TYPE="cn.drarito.api.config.parm.ORD_ADDR_OPEN_TYPE";
        /**
         * NODE_ID is a parameter key. It is separate from the node name that AppState keeps in
         * currentNode.
         */
        public static final  String  NODE_ID="cn.drarito.api.config.parm.NODE_ID";
        public static final  String SCAN_BARCODE_IS_SHOW="cn.drarito.api.config.parm.SCAN_BARCODE_IS_SHOW";
        public static final  String STARTUP_CHANNEL = "cn.drarito.api.config.parm.STARTUP_CHANNEL";
        /**
         * This value keeps the parm segment, so it does not collide with any key in DomainKeys,
         * even though its name mentions a domain.
         */
        public static final  String PUBLIC_DOMAIN = "cn.drarito.api.config.parm.PUBLIC_DOMAIN";
    }

    /**
     * Most values here use the config.domain segment. SINGLE_ORDER_URL and PACKAGE_ORDER_URL use
     * config.parm, the same form as ParamKeys values.
     */
    final class DomainKeys{
        public static final  String  GETDOMAIN="cn.drarito.api.config.domain.GETDOMAIN";
        public static final  String  ADM="cn.drarito.api.config.domain.ADM";
        public static final  String  AAA="cn.drarito.api.config.domain.AAA";
        public static final  String  EPG="cn.drarito.api.config.domain.EPG";
        public static final  String  NTP="cn.drarito.api.config.domain.NTP";
        public static final  String  NTPBACKUP="cn.drarito.api.config.domain.NTPBACKUP";
        public static final  String  UPGRADE="cn.drarito.api.config.domain.UPGRADE";
        public static final  String  SHAREUPGRADE="cn.drarito.api.config.domain.SHAREUPGRADE";
        public static final  String  APPSTORE="cn.drarito.api.config.domain.APPSTORE";
        public static final  String  NEWAPPSTORE="cn.drarito.api.config.domain.NEWAPPSTORE";
        public static final  String  REPORT="cn.drarito.api.config.domain.REPORT";
        /**
         * REPORT_30 is its own string, separate from REPORT, so each is looked up on its own.
         */
        public static final  String  REPORT_30="cn.drarito.api.config.domain.REPORT_30";
        public static final  String  SELF="cn.drarito.api.config.domain.SELF";
        public static final  String  REGISTER="cn.drarito.api.config.domain.REGISTER";
        public static final  String  LAUNCHER="cn.drarito.api.config.domain.LAUNCHER";
        public static final  String  ORDER="cn.drarito.api.config.domain.ORDER";
        /**
         * These two keys are grouped with the domains, but their values carry the parm segment. A
         * check that a key is a domain key by its prefix would not treat them as domain keys.
         */
        public static final  String  SINGLE_ORDER_URL="cn.drarito.api.config.parm.SINGLE_ORDER_URL";
        public static final  String  PACKAGE_ORDER_URL="cn.drarito.api.config.parm.PACKAGE_ORDER_URL";
        public static final  String  SMART_COMMUNITY_URL="cn.drarito.api.config.domain.SMART_COMMUNITY_URL";
        public static final  String  ACCOUNT_URL="cn.drarito.api.config.domain.ACCOUNT_URL";
        public static final  String  MOBILE_LOGIN_URL="cn.drarito.api.config.domain.MOBILE_LOGIN_URL";


    }

    /**
     * All sixteen values in this group use the config.auth segment, so a prefix match on it finds
     * exactly these keys.
     */
    final class AuthKeys{
        public static final  String  STBSELF_DATA="cn.drarito.api.config.auth.STBSELF_DATA";
        public static final  String  ENCRY_TOKEN_KEY="cn.drarito.api.config.auth.ENCRY_TOKEN_KEY";
        public static final  String  USER_ID="cn.drarito.api.config.auth.USER_ID";
        public static final  String  USER_PWD="cn.drarito.api.config.auth.USER_PWD";
        public static final  String  TRUE_NAME="cn.drarito.api.config.auth.TRUE_NAME";
        public static final  String  NICK_NAME="cn.drarito.api.config.auth.NICK_NAME";
        /**
         * The _ENCRYPT keys are strings separate from USER_ID and USER_PWD, so storing one never
         * overwrites the other.
         */
        public static final  String  USER_ID_ENCRYPT="cn.drarito.api.config.auth.USER_ID_ENCRYPT";
        public static final  String  USER_PWD_ENCRYPT="cn.drarito.api.config.auth.USER_PWD_ENCRYPT";
        public static final  String  USER_TOKEN="cn.drarito.api.config.auth.USER_TOKEN";
        public static final  String  USER_TOKEN_SECONDS="cn.drarito.api.config.auth.USER_TOKEN_SECONDS";
        public static final  String  CHECK_KEY="cn.drarito.api.config.auth.CHECK_KEY";
        public static final  String  USER_LEVEL="cn.drarito.api.config.auth.USER_LEVEL";
        public static final  String  USER_TYPE="cn.drarito.api.config.auth.USER_TYPE";
        public static final  String  CITY_ID="cn.drarito.api.config.auth.CITY_ID";
        public static final  String  OPEN_BUFFERREPORT="cn.drarito.api.config.auth.OPEN_BUFFERREPORT";
        public static final  String  MOBILE_PHONE="cn.drarito.api.config.auth.MOBILE_PHONE";
    }

    /**
     * Each value here is the constant's own name in lower case with no namespace prefix. Keeping
     * that rule lets a value be predicted from its name, and the reverse.
     */
    final class UiKeys{
        public static final  String  ACTIVE_LEAVE_FRAME="active_leave_frame";
        public static final  String  START_AD_DELAY="start_ad_delay";
        /**
         * The KEYCODE_ keys follow the same lower-case rule. The names are used as they stand.
         */
        public static final  String  KEYCODE_EPG="keycode_epg";
        public static final  String  KEYCODE_MENU="keycode_menu";
        public static final  String  KEYCODE_CHANNEL="keycode_channel";
        public static final  String  KEYCODE_VOD="keycode_vod";
        public static final  String  KEYCODE_CHANNEL_UP="keycode_channel_up";
        public static final  String  KEYCODE_CHANNEL_DOWN="keycode_channel_down";
        public static final  String  KEYCODE_PRE_CHANNEL="keycode_pre_channel";
        public static final  String  KEYCODE_FULL="keycode_full";
        public static final  String  KEYCODE_COMMUNITY="keycode_community";
        public static final  String  KEYCODE_MYTV="keycode_mytv";
        public static final  String  KEYCODE_FAVORITE="keycode_favorite";
        public static final  String  KEYCODE_APPS="keycode_apps";
        public static final  String  KEYCODE_SETTING="keycode_setting";
    }


}
