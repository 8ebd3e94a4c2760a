package cn.drarito.framework.vedio.api.v3;

import android.text.TextUtils;

import cn.drarito.framework.vedio.api.v3.bean.SmartService;

import config2.ConfigKeys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide parameter store of the video framework. Values are plain strings kept in memory
 * under the "cn.drarito.api.*" keys of ConfigKeys. They are filled by the login chain
 * (StbLogin.syncContext, EpgConfigRetrofitRequest) or by the portal page (sync_setting,
 * sync_config), and LocalCache keeps a copy for offline use through getAllData and
 * putAllLocalData. Nothing here is written to SharedPreferences.
 */
public class ItvContext {

    /**
     * Rebuilt by EpgConfigRetrofitRequest from the SmartService field of the config reply. clear()
     * leaves it alone, because the config reply arrives before the login chain syncs the context.
     */
    public static List<SmartService> smartServices = new ArrayList<>();

    private static final Map<String, String> PARAMS = new HashMap<>();

    /**
     * Returns the stored value, or null when the key was never set.
     */
    public static synchronized String getParam(String key) {
        return PARAMS.get(key);
    }

    /**
     * Older spelling of getParam, used by the native screens.
     */
    public static String getParm(String key) {
        return getParam(key);
    }

    /**
     * Parses the stored value as a decimal int. A missing, empty or non-numeric value gives
     * defaultValue.
     */
    public static int getParamInt(String key, int defaultValue) {
        String value = getParam(key);
        if (TextUtils.isEmpty(value)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Older spelling of getParamInt.
     */
    public static int getParmInt(String key, int defaultValue) {
        return getParamInt(key, defaultValue);
    }

    /**
     * Stores the value as given; a null value is kept as null.
     */
    public static synchronized void setParam(String key, String value) {
        PARAMS.put(key, value);
    }

    /**
     * Older spelling of setParam.
     */
    public static void setParm(String key, String value) {
        setParam(key, value);
    }

    public static String getToken() {
        return getParam(ConfigKeys.AuthKeys.USER_TOKEN);
    }

    /**
     * A user is logged in when a user id is set and it is not the anonymous one. The anonymous
     * login also carries a token, so the token alone does not tell.
     */
    public static boolean isLogin() {
        String userId = getParam(ConfigKeys.AuthKeys.USER_ID);
        return !TextUtils.isEmpty(userId) && !"ANONYMOUS".equalsIgnoreCase(userId);
    }

    public static String getEpgDomain() {
        return getParam(ConfigKeys.DomainKeys.EPG);
    }

    public static String getAAADomain() {
        return getParam(ConfigKeys.DomainKeys.AAA);
    }

    public static String getSelfDomain() {
        return getParam(ConfigKeys.DomainKeys.SELF);
    }

    public static String getRegisterDomain() {
        return getParam(ConfigKeys.DomainKeys.REGISTER);
    }

    public static String getReportDomain() {
        return getParam(ConfigKeys.DomainKeys.REPORT);
    }

    public static String getReportDomain30() {
        return getParam(ConfigKeys.DomainKeys.REPORT_30);
    }

    /**
     * Drops every parameter. smartServices is kept (see there).
     */
    public static synchronized void clear() {
        PARAMS.clear();
    }

    /**
     * Copies all entries in, replacing values already held under the same keys.
     */
    public static synchronized void putAllData(Map<String, String> data) {
        PARAMS.putAll(data);
    }

    /**
     * Restores entries saved by LocalCache. A key that already holds a value keeps it, so a stored
     * copy never overwrites what the current session has set.
     */
    public static synchronized void putAllLocalData(Map<String, String> data) {
        for (Map.Entry<String, String> entry : data.entrySet()) {
            if (PARAMS.get(entry.getKey()) == null) {
                PARAMS.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Returns a copy of all parameters, so callers may iterate it while others write.
     */
    public static synchronized Map<String, String> getAllData() {
        return new HashMap<>(PARAMS);
    }
}
