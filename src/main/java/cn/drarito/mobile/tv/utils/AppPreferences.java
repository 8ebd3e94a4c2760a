/*
 * Wraps one app-wide SharedPreferences file, named after the package plus "_preferences", behind a
 * shared instance built on first use, with typed getters and with putters that write through
 * apply. On top of the generic accessors it holds the parental-control checks, which combine
 * AppConfig, the login state and per-program flags stored under the program id. It also has a
 * loader that copies two stored switches into AppConfig, and per-domain preference files whose
 * names come from a cleaned-up domain string. The first getInstance call decides which Context the
 * shared instance wraps, and release lets a later call build a new one.
 */
package cn.drarito.mobile.tv.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.VideoDetailInfo;
import config.AppConfig;

public class AppPreferences {
    public static final String KEY_DISABLE_SECURE = "disableSecure";
    public static final String KEY_GUIDE_SHOWED = "guide_showed";
    /**
     * Shared instance, created by the first getInstance call and cleared only by release on that
     * same object.
     */
    public static AppPreferences instance;
    public final SharedPreferences preferences;
    /**
     * Application context when one exists; getPreferences opens the per-domain files through it,
     * while the main file is opened through the constructor's context.
     */
    private final Context appContext;

    /**
     * 保存最后显示日期
     */
    public static final String KEY_LAST_SHOWN_DATE = "lastShownDate";
    /**
     * 保存app关联码
     */
    public static final String KEY_CLIENT_ID = "client_id";
    /**
     * 保存视频域名
     */
    public static final String KEY_DOMAIN = "domain";
    /**
     * 静态资源域名
     */
    public static final String KEY_RES_DOMAIN = "res_domain";
    /**
     * 组件版本号
     */
    public static final String KEY_MOBILE_RESOURCE_VERSION = "mobile_resource_version";
    /**
     * 公共域名
     */
    public static final String KEY_SHORTS_DOMAIN = "shorts_domain";
    public static final String KEY_SHORTS_CDN_POLICY = "shorts_cdn_policy";
    public static final String KEY_SHORTS_LAST_CDN = "shorts_last_cdn";
    /**
     * 小视频OPEN-ID
     */
    public static final String KEY_SHORTS_USER_ID = "shorts_user_id";
    /**
     * 小视频 UID
     */
    public static final String KEY_SHORTS_USER_TID = "shorts_user_tid";
    /**
     * 语言
     */
    public static final String KEY_LANGUAGE = "language";
    /**
     * 移动网络时只用wifi播放
     */
    public static final String KEY_WIFI_ONLY = "wifi_only_key";
    public static final String KEY_PRIVATE_POLICY = "private_policy_key";
    /**
     * 记录用户选择的码率
     */
    public static final String KEY_BITRATE = "bitrate_sp";
    /**
     * 限制儿童模式开关
     */
    public static final String KEY_PUBLIC_PARENTAL = "public_parental_key";
    /**
     * 测试显示开关
     */
    public static final String KEY_TEST_DISPLAY = "TEST_DISPLAY";
    /**
     * Login state the player records before it asks for a new login
     */
    public static final String KEY_LOGIN_STATE = "login_state";

    /**
     * Once an instance exists, the context argument is ignored and the existing object is
     * returned.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    /**
     * Static form of putString for callers that hold only a Context.
     */
    public static void putString(Context context, String key, String value) {
        getInstance(context).putString(key, value);
    }

    /**
     * Stores the login state under KEY_LOGIN_STATE.
     */
    public static void save(Context context, String state) {
        getInstance(context).putString(KEY_LOGIN_STATE, state);
    }

    public AppPreferences(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Same name Android gives a package's default preferences file.
        final String name = context.getPackageName() + "_preferences";
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean defValue) {
        // A missing key yields defValue; the constant false is used only when preferences is null.
        // getInt, getLong and getString below follow the same pattern with -1, 0 and null.
        return preferences != null ? preferences.getBoolean(key, defValue) : false;
    }

    public int getInt(String key, int defValue) {
        return preferences != null ? preferences.getInt(key, defValue) : -1;
    }

    public long getLong(String key, long defVal) {
        return preferences != null ? preferences.getLong(key, defVal) : 0;
    }

    /**
     * getString and putString lock on this instance; the other accessors take no lock.
     */
    public synchronized String getString(String key, String defVal) {
        return preferences != null ? preferences.getString(key, defVal) : null;
    }

    /**
     * 判断是否需要锁定此节目
     */
    public boolean isParentalLocked(VideoDetailInfo data) {
        // Requires parental control in AppConfig and a logged-in user. A program with no entry
        // under its id is locked exactly when isPassAuth is true; a program with an entry follows
        // the stored boolean. For example, a stored false unlocks a program whose isPassAuth is
        // true.
        return AppConfig.parentalControlEnabled && ItvContext.isLogin() && (data.isPassAuth() && !preferences.contains(data.getId()) || preferences.contains(data.getId()) && Boolean.TRUE.equals(getBoolean(data.getId(), false)));
    }

    /**
     * 判断是否打开公共的限制开关
     */
    public boolean isPublicParentalEnabled() {
        return getBoolean(KEY_PUBLIC_PARENTAL, false);
    }

    public boolean isParentalBlocked(VideoDetailInfo data) {
        // Both the per-program lock and the public switch must be on.
        return isParentalLocked(data) && isPublicParentalEnabled();
    }

    public void removeKey(String key) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove(key);
        // apply updates the in-memory values at once and writes to disk in the background, so
        // reads through this object see the value immediately.
        edit.apply();
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(key, value);
        edit.apply();
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(key, value);
        edit.apply();
    }

    /**
     * The parameter is a boxed Long, so passing null throws NullPointerException when it is
     * unboxed.
     */
    public void putLong(String key, Long value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong(key, value);
        edit.apply();
    }

    public synchronized void putString(String key, String value) {
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, value);
        edit.apply();
    }

    public void setPublicParentalEnabled(boolean value) {
        putBoolean(KEY_PUBLIC_PARENTAL, value);
    }


    /**
     * Stores false instead of removing the key, so contains still reports it; in isParentalLocked
     * a stored false overrides isPassAuth.
     */
    public void unsetFlag(String key) {
        putBoolean(key, false);
    }

    public void setFlag(String key) {
        putBoolean(key, true);
    }

    /**
     * Loads the stored switches into AppConfig: the screen-capture switch and the test display.
     */
    public void init() {
        // Missing keys leave both AppConfig switches false.
        AppConfig.disableSecure = getBoolean(KEY_DISABLE_SECURE, false);
        AppConfig.testDisplay = getBoolean(KEY_TEST_DISPLAY, false);
    }

    /**
     * Drops the shared instance; the next getInstance builds a new one.
     */
    public void release() {
        // A stale instance calling release leaves a newer shared instance in place.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Preferences file of one login domain, so each node keeps its own user name and password.
     * Characters that cannot appear in a file name are replaced by '_'; for example
     * "http://a.b:80/" uses the file "domain_http___a.b_80_".
     */
    public SharedPreferences getPreferences(String domain) {
        // String.valueOf turns a null domain into "null", so null maps to the file "domain_null".
        String name = "domain_" + String.valueOf(domain).replaceAll("[^A-Za-z0-9._-]", "_");
        return appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * With three String arguments this overload writes to the per-domain file, unlike the static
     * putString(Context, ...) which writes to the main file.
     */
    public void putString(String domain, String key, String value) {
        SharedPreferences.Editor edit = getPreferences(domain).edit();
        edit.putString(key, value);
        edit.apply();
    }

    public  void setShortsDomain(String data){
        putString(KEY_SHORTS_DOMAIN,data);
    }
}
