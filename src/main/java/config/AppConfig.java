package config;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.device.DeviceModel;
import app.player.PlayQualityReport;
import app.player.PlayerManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;

import config2.AppState;

import java.io.IOException;
import java.util.Date;
import java.util.Dictionary;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import files.FileBytesUtils;

import player.PlayerFactory;

import util.DomainUtils2;
import util.StringUtils;

import time.ServerClock;

/**
 * All state is static and shared across the process. appTag is inherited from AppState.
 */
public class AppConfig extends AppState {
    public static String clientType = null;
    public static String deviceId = null;
    public static OkHttpClient httpClient = null;
    /**
     * Constant, and separate from updateMode2, which is what getUpdateMode returns.
     */
    public static final boolean updateMode = true;
    public static String accountName = null;
    public static String secretKey = null;
    public static String language = null;
    public static String channelId = null;
    public static String appKey = null;
    public static String encryptedAuth = null;
    public static String userAgentOverride = null;
    public static boolean cacheEnabled = true;
    public static boolean logEnabled = false;
    public static boolean silentMode = false;
    public static boolean backgroundUpdate = true;
    public static boolean autoUpdate = true;
    public static boolean forceUpdate = true;
    public static String fallbackStbVersion = null;
    public static String encryptedSessionKey = null;
    public static String deviceName = null;
    public static boolean useModel = false;
    /**
     * Set at class load. init only moves it forward once it is more than three days old.
     */
    public static long initTimestamp = System.currentTimeMillis();
    public static int retryCount = 2;
    public static int updateMode2 = 1;
    public static int userLevel = 0;
    /**
     * Holds the "nat" net-area type that NetAreaCallback and LifecycleUtils store and every request
     * sends.
     */
    public static int netAreaType = 3;

    /** Phone number of the operator account, sent by the web pages in place of "null". */
    public static String MSISDN = null;
    /** Device MAC address sent with the online-status and download reports. */
    public static String macAddress = null;

    /** When false, the saved language is ignored and Chinese is used. */
    public static boolean localeSwitchEnabled = true;
    /** Languages offered besides English; each gates its saved or system language. */
    public static boolean thaiEnabled = true;
    public static boolean burmeseEnabled = true;
    public static boolean chineseEnabled = true;
    public static boolean parentalControlEnabled = true;
    /** Plays with ExoPlayer; PlayerActivity turns it off once ExoPlayer fails, for the process. */
    public static boolean exoPlayerEnabled = true;
    /** Clears FLAG_SECURE on the player surfaces, so the screen can be captured. */
    public static boolean disableSecure = false;
    /** Shows the power button of the remote control. */
    public static boolean remoteControlShutdown = false;
    /** Set when the user package query failed, so it is tried again on resume. */
    public static boolean checkPackagesPending = false;
    public static boolean communityEnabled = true;
    public static boolean changePasswordEnabled = true;
    public static boolean aboutEnabled = true;
    public static boolean multiNodeEnabled = false;
    public static boolean debugInfoEnabled = false;
    public static boolean testDisplay = false;
    /** Set when the connected box speaks a session version above 1. */
    public static boolean isNewStbVersion = false;
    /** When set, the domain test also probes defaultDomain. */
    public static boolean useDefaultDomain = false;
    public static String defaultDomain = null;
    /** Third MobileLogin argument of the guest and status logins. */
    public static String loginMode = null;
    /** Third MobileLogin argument of a login from the login screen. */
    public static String lastToken = null;
    /** Ids of the VOD category, VOD group and live group picked last; preselected on reload. */
    public static String lastCategoryId = "";
    public static String lastGroupId = "";
    public static String currentGroupId = "";
    /** Name of the login node shown on the home header. */
    public static String nodeName = null;
    /** Operator code appended to the account data. */
    public static String operatorCode = null;
    /** First argument of GetParaRequest. */
    public static String paraRequestParam = null;
    /** Key passed to CryptoUtil.sign for the ukey of web page URLs; a placeholder. */
    public static String signKey = "YOUR_SIGN_KEY";
    /** Preference key of the picked login region. */
    public static final String KEY_REGION_ID = "region_id";
    /** Position a channel list is scrolled to when it is bound. */
    public static final int DEFAULT_SELECTION = 0;
    public static final int VERSION_CODE = cn.drarito.mobile.tv.BuildConfig.VERSION_CODE;

    /**
     * Login domain picked from the node list (setDomain writes it; setLoginDomain sets the root
     * domain), its backup, and the one used before the last switch.
     */
    public static String loginDomain = null;
    public static String backupDomain = null;
    public static String previousDomain = null;

    public static class FeatureFlags {
        /** Plays the first child again after the last one of a playlist. */
        public static boolean playlistLoop = false;
    }

    /**
     * appTag is read on every request, so a later updateUserAgent call affects clients that were
     * already built.
     */
    public static Response applyUserAgent(Interceptor.Chain chain) throws IOException {
        return chain.proceed(chain.request().newBuilder().removeHeader("User-Agent").addHeader("User-Agent", appTag).build());
    }

    public static void setDeviceInfo(String deviceName, boolean useModel) {
        AppConfig.deviceName = deviceName;
        AppConfig.useModel = useModel;
    }

    /**
     * Example: client type "2", device "box", version "1.0", no user ID gives
     * "vendor|android|2|box|1.0|Anonymous".
     */
    public static void updateUserAgent() {
        String userName = ItvContext.getParam("cn.drarito.api.config.auth.USER_ID");
        Logger.i("vendorapp", "updateUserAgent userName " + userName);
        String device = getDeviceName();
        // Build.MODEL replaces the configured name only when the client type is "1", useModel is
        // set and the model is non-empty.
        if ("1".equals(getClientType()) && useModel && !StringUtils.isEmpty(Build.MODEL)) {
            device = Build.MODEL;
        }
        if (StringUtils.isEmpty(userName)) {
            appTag = String.format("vendor|android|%s|%s|%s|%s", getClientType(), device, getStbVersion(), "Anonymous");
        } else {
            appTag = String.format("vendor|android|%s|%s|%s|%s", getClientType(), device, getStbVersion(), userName);
        }
    }

    /**
     * Same format as updateUserAgent, but the user name comes from the caller instead of
     * ItvContext.
     */
    public static void updateUserAgentFor(String username) {
        String device = getDeviceName();
        if ("1".equals(getClientType()) && useModel && !StringUtils.isEmpty(Build.MODEL)) {
            device = Build.MODEL;
        }
        if (TextUtils.isEmpty(username)) {
            username = "Anonymous";
        }
        appTag = String.format("vendor|android|%s|%s|%s|%s", getClientType(), device, getStbVersion(), username);
    }

    /**
     * Only client type "1" reads stb_version. If the info is null or reading throws,
     * fallbackStbVersion is used. Info without that key returns null instead.
     */
    public static String getStbVersion() {
        if ("1".equals(getClientType())) {
            try {
                Dictionary info = FileBytesUtils.loadConfig();
                if (info != null) {
                    return (String) info.get("stb_version");
                }
            } catch (Exception se) {
                se.printStackTrace();
            }
        }
        return fallbackStbVersion;
    }

    public static String getLanguageName() {
        String langTag = StringUtils.isEmpty(language) ? Locale.getDefault().getLanguage() : language;
        // An empty language falls back to the system locale. "zh" and "th" match in any case, but
        // "my" is a case-sensitive prefix. Everything else maps to "english".
        return langTag.equalsIgnoreCase("zh") ? "chinese" : langTag.equalsIgnoreCase("th") ? "thailand" : langTag.startsWith("my") ? "burmese" : "english";
    }

    public static String getDeviceName() {
        return StringUtils.isEmpty(deviceName) ? DeviceModel.getDeviceModel() : deviceName;
    }

    /**
     * The cached client is reused only while the configured value is positive and equals its
     * timeout. With the default -1
     * a new client with 30000 ms is built on every call, and 0 also rebuilds each time.
     */
    public static OkHttpClient getHttpClient() {
        int configuredTimeout = ItvContext.getParamInt("cn.drarito.api.config.parm.HTTP_TIME_OUT", -1);
        if (httpClient != null && configuredTimeout > 0 && httpClient.connectTimeoutMillis() == configuredTimeout) {
            return httpClient;
        }
        int timeout = configuredTimeout < 0 ? 30000 : configuredTimeout;
        // The same millisecond value is applied to all three builder settings.
        httpClient = new OkHttpClient.Builder().addInterceptor(chain -> applyUserAgent(chain)).connectTimeout(timeout, TimeUnit.MILLISECONDS).readTimeout(timeout, TimeUnit.MILLISECONDS).writeTimeout(timeout, TimeUnit.MILLISECONDS).build();
        return httpClient;
    }

    // Offset from UTC in minutes with inverted sign, one hour added during daylight saving time.
    public static String getTimezoneOffset() {
        // Example: UTC+8 gives 28800000 ms, /1000 = 28800 s, /60 = 480, returned as "-480". UTC-5
        // in daylight time gives -300 + 60 = -240, returned as "240".
        int rawOffsetMs = TimeZone.getDefault().getRawOffset();
        int offsetSeconds = rawOffsetMs / 1000;
        int offsetMinutes = offsetSeconds / 60;
        // Daylight time is judged at the server clock's time, not the device clock's.
        int result = (TimeZone.getDefault().inDaylightTime(new Date(ServerClock.getServerMillis())) ? offsetMinutes + 60 : offsetMinutes) * -1;
        return String.valueOf(result);
    }

    public static String getEncryptedSessionKey() {
        return encryptedSessionKey;
    }

    public static boolean isBackgroundUpdate() {
        return backgroundUpdate;
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static String getAccountName() {
        return accountName;
    }

    public static String getDeviceId() {
        return deviceId;
    }

    public static String getChannelId() {
        return channelId;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static boolean isLogEnabled() {
        return logEnabled;
    }

    /** Same value as getDeviceId, under the name the web page parameters use. */
    public static String getDeviceType() {
        return getDeviceId();
    }

    /** Same value as getClientType: the pt parameter. */
    public static String getPlatform() {
        return getClientType();
    }

    /** Same value as isCacheEnabled: the ec parameter. */
    public static boolean isEcEnabled() {
        return isCacheEnabled();
    }

    /** Same value as getStbVersion: the version parameter. */
    public static String getVersion() {
        return getStbVersion();
    }

    public static String getDomain() {
        return loginDomain;
    }

    public static void setDomain(String domain) {
        loginDomain = domain;
    }

    public static String getBackupDomain() {
        return backupDomain;
    }

    /** The root domain the login chain starts at (the user centre's domain). */
    public static String getLoginDomain() {
        return getEncryptedAuth();
    }

    /** A node's login domain becomes the root domain of the next login. */
    public static void setLoginDomain(String domain) {
        setEncryptedAuth(domain);
    }

    public static String getPreviousDomain() {
        return previousDomain;
    }

    public static void setPreviousDomain(String domain) {
        previousDomain = domain;
    }

    /**
     * Replaces the user token in ItvContext; null drops it before a login on another node.
     */
    public static void setToken(String token) {
        ItvContext.setParam("cn.drarito.api.config.auth.USER_TOKEN", token);
    }

    public static long getInitTimestamp() {
        return initTimestamp;
    }

    public static long getTimeoutSeconds() {
        return 300L;
    }

    public static String getDeviceDescription() {
        return Build.MODEL + "(" + Build.VERSION.RELEASE + ")@" + Build.BRAND;
    }

    public static String getClientType() {
        return clientType;
    }

    public static String getEncryptedAuth() {
        return encryptedAuth;
    }

    public static String getLanguage() {
        return language;
    }

    public static int getRetryCount() {
        return retryCount;
    }

    public static boolean isUseModel() {
        return useModel;
    }

    public static int getUpdateMode() {
        return updateMode2;
    }

    public static String getUserAgent() {
        return appTag;
    }

    public static String getSecretKey() {
        return secretKey;
    }

    public static boolean isEnabled() {
        return true;
    }

    public static boolean isSilentMode() {
        return silentMode;
    }

    public static boolean isAutoUpdate() {
        return autoUpdate;
    }

    public static boolean isForceUpdate() {
        return forceUpdate;
    }

    public static void setFallbackStbVersion(String stbVersion) {
        fallbackStbVersion = stbVersion;
    }

    /**
     * Stored encoded, so getEncryptedSessionKey returns the DomainUtils2 form, not the argument.
     * setEncryptedAuth and setSecretKey behave the same way.
     */
    public static void setEncryptedSessionKey(String key) {
        encryptedSessionKey = DomainUtils2.encode(key);
    }

    public static void setBackgroundUpdate(boolean enabled) {
        backgroundUpdate = enabled;
    }

    public static void setAccountName(String account) {
        accountName = account;
    }

    public static void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public static void setChannelId(String channel) {
        channelId = channel;
    }

    public static void setAppKey(String key) {
        appKey = key;
    }

    public static void setLanguage(String lang) {
        language = lang;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setDeviceName(String name) {
        deviceName = name;
    }

    public static void setEncryptedAuth(String auth) {
        encryptedAuth = DomainUtils2.encode(auth);
    }

    public static void setSilentMode(boolean silent) {
        silentMode = silent;
    }

    public static void setRetryCount(int count) {
        retryCount = count;
    }

    public static void setUpdateMode(int mode) {
        updateMode2 = mode;
    }

    public static void setAutoUpdate(boolean autoUpdate) {
        AppConfig.autoUpdate = autoUpdate;
    }

    public static void setForceUpdate(boolean forceUpdate) {
        AppConfig.forceUpdate = forceUpdate;
    }

    public static void init(Context context) {
        AppState.init(context);
    }

    public static void setSecretKey(String secret) {
        secretKey = DomainUtils2.encode(secret);
    }

    public static void init(Context context, String account, String deviceId, String clientType, String key, PlayerFactory playerFactory) {
        // Fields are assigned after reset(), so the values set here are the ones left in place.
        reset();
        // Always overwrites any earlier setAppKey value with this fixed literal.
        appKey = "YOUR_APP_KEY";
        AppConfig.deviceId = deviceId;
        AppConfig.clientType = clientType;
        accountName = account;
        // An empty key leaves encryptedAuth as it stands after reset().
        if (!StringUtils.isEmpty(key)) {
            encryptedAuth = DomainUtils2.encode(key);
        }
        // Must follow the clientType assignment, because the agent text and the stb version lookup
        // both depend on it.
        updateUserAgent();
        if (playerFactory != null) {
            PlayerManager.init(context, playerFactory);
        }
        PlayQualityReport.getInstance().setContext(context);
        ItvContext.clear();
        // Refresh the stored timestamp once it is older than three days.
        if (System.currentTimeMillis() - initTimestamp > 259200000L) {
            // 259200000 = 3 × 86400000 ms. Because the timestamp starts at class load, an init
            // within three days of that leaves it unchanged.
            initTimestamp = System.currentTimeMillis();
            Logger.i("vendorapp", "init TimeStemp " + initTimestamp);
        }
    }
}
