/*
 * Logs a set-top box into the service by chaining three asynchronous requests. A user-center
 * lookup fills the working map mCtx with domains, keys and account data. An authentication
 * request, or a locally built anonymous token, follows, and an EPG configuration request finishes
 * the chain. Each step's callback starts the next one, and a static isLoging flag blocks a second
 * login while one is running. Every step adds start and end entries to a JSON log, and on the
 * final outcome mCtx is copied into or cleared from the global ItvContext before the instance
 * callback and the static callback are notified.
 */
package cn.drarito.framework.vedio.api.v3.request.aaa;

import android.os.Build;
import android.util.Log;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.dao.CacheManager;
import cn.drarito.framework.vedio.api.v3.request.IRequest;
import cn.drarito.framework.vedio.api.v3.request.LocalCache;
import cn.drarito.framework.vedio.api.v3.request.epg.EpgConfigRetrofitRequest;

import api.ApiException;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import time.DateFormats;
import time.ServerClock;

import app.device.DeviceModel;
import app.device.NetworkUtils;

import network.NetException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.StringUtils;

import config2.AppState;
import config.AppConfig;
import files.FileBytesUtils;
import cn.drarito.framework.vedio.exception.VideoException;

/**
 * 机顶盒登录
 */
public class StbLogin implements IRequest {
    /**
     * A user id equal to this after upper-casing, combined with an empty password, makes
     * requestAuthenticate skip the server and build a local token.
     */
    public static final String ANONYMOUS = "ANONYMOUS";
    /**
     * Task labels written into the "task" field of each log entry.
     */
    public static final String TASK_AUTH = "Auth";
    public static final String TASK_EPG = "EPG";
    public static final String TASK_USERCENTER = "UserCenter";
    /** 登录状态 */
    protected static boolean isLoging;
    /** 是否同步 Context */
    private boolean isSyncContext = true;
    /** 请求成功或者失败的回调接口 */
    protected RequestCallback callback = null;
    /** 静态通知 */
    private static RequestCallback staticCallback;

    /**
     * Entries appended by addLog in call order; getLog returns this same array, so a caller also
     * sees entries added later.
     */
    private JSONArray mLog = new JSONArray();
    /**
     * Working context filled by the user-center step and read by the authentication and EPG steps;
     * it reaches ItvContext only through syncContext(true), and an authentication failure empties
     * it.
     */
    protected HashMap<String, String> mCtx = new HashMap<String, String>();

    /** 认证Token */
    protected String oldToken;

    /**
     * 添加一条登录消息日志
     * 
     * @param step 0-start
     * @param task {@link StbLogin#TASK_USERCENTER}...
     */
    private void addLog(boolean ok, int step, String task, Throwable ex) {
        // Any step other than 0 is logged as "end", and the timestamp comes from the server clock;
        // a JSONException drops the entry silently instead of interrupting the login chain.
        try {
            JSONObject item = new JSONObject();
            item.put("ok", ok ? 1 : 0);
            item.put("step", step == 0 ? "start" : "end");
            item.put("time", DateFormats.dateTime().format(ServerClock.getServerDate()));
            item.put("task", task);
            if (ex != null) {
                item.put("exception", ex.getClass().getName());
                item.put("exception.message", ex.getMessage());
            }
            if (AppState.isDebug())
                Log.i(StbLogin.class.getSimpleName(), "Login " + item.toString());
            mLog.put(item);
        } catch (JSONException unused) {}
    }

    /**
     * 注消旧用户
     */
    private void clearOldToken() {
        // Acts only when an old token is set: if the newly obtained user id differs from the one
        // still held in ItvContext, a logout for the old token is sent with an empty callback, so
        // its result is ignored.
        if (!StringUtils.isEmpty(oldToken)) {
            String uid = mCtx.get("cn.drarito.api.config.auth.USER_ID");
            String pwd = mCtx.get("cn.drarito.api.config.auth.USER_PWD");
            String key = mCtx.get("cn.drarito.api.config.auth.ENCRY_TOKEN_KEY");
            if (!uid.equals(ItvContext.getParam("cn.drarito.api.config.auth.USER_ID"))) { // 新老用户不同
                AuthenticateRequest logout = new AuthenticateRequest(mCtx, key, uid, pwd);
                logout.setLogout(oldToken);
                logout.request(RequestCallback.EMPTY);
            }
        }

    }

    private void loginSuccess() {
        // The flag is cleared before anyone is notified, so a callback can start a new login at
        // once. Unless noSyncContext was called, ItvContext is replaced with mCtx; then the
        // instance callback, the static callback and the local cache save run in that order.
        isLoging = false;
        if (isSyncContext == true) {
            Log.i("itvapp", "StbLogin loginSuccess");
            syncContext(true);
        }

        if (this.callback != null)
            this.callback.success(this);

        // 静态通知
        if (staticCallback != null) {
            staticCallback.success(this);
        }
        if (LocalCache.getInstance() != null) {
            LocalCache.getInstance().saveItvContextToLocal();
        }

    }

    private void requestAuthenticate() {
        // These values come from mCtx, where the user-center step may have stored the user id and
        // the decrypted password.
        String uid = mCtx.get("cn.drarito.api.config.auth.USER_ID");
        String pwd = mCtx.get("cn.drarito.api.config.auth.USER_PWD");
        String key = mCtx.get("cn.drarito.api.config.auth.ENCRY_TOKEN_KEY");
        /** 处于不合法的用户状态,就采用匿名登录 */
        if (StringUtils.isEmpty(uid) || (StringUtils.isEmpty(pwd) && ANONYMOUS.equals(uid.toUpperCase(Locale.getDefault())))) {
            // Anonymous path, taken for an empty user id or the anonymous id without a password:
            // the token is built locally as n_<node>_p_<client type>_<user id>_<random
            // UUID>_<compact server date>, its lifetime is stored as "0", and the flow goes
            // straight to EPG without any Auth log entry.
            String token = "n_" + this.mCtx.get("cn.drarito.api.config.parm.NODE_ID") +
                    "_p_" + AppConfig.getClientType() +
                    "_" + this.mCtx.get("cn.drarito.api.config.auth.USER_ID") +
                    "_" + UUID.randomUUID() +
                    "_" + DateFormats.compactDate().format(ServerClock.getServerDate());

            mCtx.put("cn.drarito.api.config.auth.USER_TOKEN", token);
            mCtx.put("cn.drarito.api.config.auth.USER_TOKEN_SECONDS", String.valueOf(0));
            AppConfig.updateUserAgentFor(ANONYMOUS);
            requestEpg();
            return;
        }
        // Only the server path logs an Auth start, and the user agent is tagged with the real user
        // id before the call.
        addLog(true, 0, TASK_AUTH, null);
        AppConfig.updateUserAgentFor(uid);
        new AuthenticateRequest(mCtx, key, uid, pwd)
                .request(new RequestCallback() {

                    @Override
                    public void failure(IRequest basicRequest, Throwable t) {
                        // Network, DNS and timeout errors become code (651, 3, 1), wrapped in a
                        // SocketTimeoutException. An ApiException keeps its own code. Any other
                        // error uses its message as the code if that message parses as an integer,
                        // and 2 if it does not. Each replacement exception carries only the
                        // display code as its message.
                        VideoException ve;
                        if (AppState.isDebug()) {
                            Log.e(StbLogin.class.getSimpleName(), t.getMessage(), t);
                        }
                        if (t instanceof NetException //网络异常
                                || t instanceof UnknownHostException //域名解析异常
                                || t instanceof SocketTimeoutException //连接超时
                        ) {
                            ve = VideoException.createException(651, 3, 1);
                            t = new SocketTimeoutException(
                                    String.valueOf(ve.getDisplayCode()));

                        } else if (t instanceof ApiException) {
                            ApiException ae = (ApiException) t;
                            ve = VideoException.createException(651, 3, ae.getCode());
                            t = new IllegalAccessException(
                                    String.valueOf(ve.getDisplayCode()));
                        } else {
                            try {
                                // For example, a message of "2039" gives (651, 3, 2039); a null or
                                // non-numeric message throws NumberFormatException and falls back
                                // to 2.
                                ve = VideoException.createException(651, 3,
                                        Integer.parseInt(t.getMessage()));

                                t = new IllegalAccessException(
                                        String.valueOf(ve.getDisplayCode()));
                            } catch (NumberFormatException nfe) {
                                ve = VideoException.createException(651, 3, 2);

                                t = new IllegalAccessException(
                                        String.valueOf(ve.getDisplayCode()));
                            }
                        }
                        addLog(false, 1, TASK_AUTH, t);
                        // Emptying mCtx drops the half-filled user-center data, so a later
                        // syncContext cannot copy it.
                        mCtx.clear();
                        loginFailure(t);
                    }

                    @Override
                    public void success(IRequest basicRequest) {
                        addLog(true, 1, TASK_AUTH, null);
                        requestEpg();
                    }
                });
    }

    private void requestEpg() {
        addLog(true, 0, TASK_EPG, null);
        // On both outcomes the channel id is set from ItvContext's EPG domain and the user agent
        // is refreshed.
        new EpgConfigRetrofitRequest(mCtx).request(new RequestCallback() {

            @Override
            public void failure(IRequest basicRequest, Throwable t) {

                AppConfig.setChannelId(ItvContext.getEpgDomain());

                VideoException ve;
                if (AppState.isDebug()) {
                    Log.e(StbLogin.class.getSimpleName(), t.getMessage(), t);
                }
                // Same mapping as authentication but with stage 2; any other exception maps
                // straight to 2 without its message being parsed.
                if (t instanceof NetException //网络异常
                        || t instanceof UnknownHostException //域名解析异常
                        || t instanceof SocketTimeoutException //连接超时
                ) {
                    ve = VideoException.createException(651, 2, 1);

                    t = new SocketTimeoutException(
                            String.valueOf(ve.getDisplayCode()));
                } else if (t instanceof ApiException) {
                    ApiException ae = (ApiException) t;
                    ve = VideoException.createException(651, 2, ae.getCode());

                    t = new IllegalAccessException(
                            String.valueOf(ve.getDisplayCode()));

                } else {
                    ve = VideoException.createException(651, 2, 2);

                    t = new IllegalAccessException(
                            String.valueOf(ve.getDisplayCode()));
                }
                addLog(false, 1, TASK_EPG, t);
                loginFailure(t);
                // The user agent is reset only after the listeners have been told about the
                // failure.
                AppConfig.updateUserAgent();
            }

            @Override
            public void success(IRequest basicRequest) {
                AppConfig.setChannelId(ItvContext.getEpgDomain());
                addLog(true, 1, TASK_EPG, null);
                // Order matters here: clearOldToken compares against ItvContext before
                // loginSuccess replaces it with mCtx.
                clearOldToken();
                loginSuccess();
                AppConfig.updateUserAgent();
            }
        });
    }

    private void requestUserCenter() {
        // The random data string and the device version are computed once per login and passed in;
        // the request encrypts the data into its token parameter.
        String data = getUserCenterData();
        String version = getSystemVersion();
        boolean anonymous = isAnonymous();
        addLog(true, 0, TASK_USERCENTER, null);
        new UserCenterRequest(mCtx, data, version, anonymous).request(new RequestCallback() {

            @Override
            public void failure(IRequest basicRequest, Throwable t) {
                VideoException ve;
                if (AppState.isDebug()) {
                    Log.e(StbLogin.class.getSimpleName(), t.getMessage(), t);
                }
                // Uses the same stage 3 codes as authentication, so a user-center failure and an
                // authentication failure with the same cause give the same code.
                if (t instanceof NetException //网络异常
                        || t instanceof UnknownHostException //域名解析异常
                        || t instanceof SocketTimeoutException //连接超时
                ) {
                    ve = VideoException.createException(651, 3, 1);
                    t = new SocketTimeoutException(
                            String.valueOf(ve.getDisplayCode()));

                } else if (t instanceof ApiException) {
                    ApiException ae = (ApiException) t;
                    ve = VideoException.createException(651, 3, ae.getCode());
                    t = new IllegalAccessException(
                            String.valueOf(ve.getDisplayCode()));


                } else {
                    try {
                        ve = VideoException.createException(651, 3,
                                Integer.valueOf(t.getMessage()));
                        t = new IllegalAccessException(
                                String.valueOf(ve.getDisplayCode()));

                    } catch (NumberFormatException nfe) {
                        ve = VideoException.createException(651, 3, 2);
                        t = new IllegalAccessException(
                                String.valueOf(ve.getDisplayCode()));

                    }
                }
                addLog(false, 1, TASK_USERCENTER, t);
                loginFailure(t);
            }

            @Override
            public void success(IRequest basicRequest) {
                addLog(true, 1, TASK_USERCENTER, null);
                // A successful user-center lookup is the only way into requestAuthenticate, which
                // needs the keys that lookup wrote into mCtx.
                requestAuthenticate();
            }
        });
    }

    /**
     * The IRequest HTTP hooks return null and the response hooks do nothing, because this class
     * sends nothing itself; the chained requests do the network work.
     */
    @Override
    @Deprecated
    public String setDomain() {
        return null;
    }

    @Override
    @Deprecated
    public Map<String, String> setParm() {
        return null;
    }

    @Override
    @Deprecated
    public String setPath() {
        return null;
    }

    @Override
    @Deprecated
    public OkHttpClient http() {
        return null;
    }

    @Override
    public void onFailure(Throwable t) {

    }

    @Override
    public void onSuccess(ResponseBody response) {

    }

    public String getSystemVersion() {
        String version;
        Dictionary dict = FileBytesUtils.loadConfig();
        if (dict != null && !AppConfig.isUseModel()) {
            version = dict.get("device_model") + "@" + Build.BRAND;
        } else {
            version = DeviceModel.getDeviceModel();
            if (StringUtils.isEmpty(version)) {
                version = Build.MODEL + "_" + Build.PRODUCT;
                version += ("(" + android.os.Build.VERSION.RELEASE + ")@" + Build.BRAND);
            } else {
                version = version + "(" + android.os.Build.VERSION.RELEASE + ")@" + Build.BRAND;
            }
        }
        return version;
    }

    /**
     * 用户中心请求数据: 随机数$账号$本地IP$1$00$CTC
     * <p/>
     * {@link NetworkUtils#getLocalIp()}
     */
    public String getUserCenterData() {
        // The leading random number is an int from 0 to 99999998, since Math.random() stays below
        // 1 and the cast truncates; the fields are joined with "$".
        StringBuffer buffer = new StringBuffer();
        buffer.append((int) (Math.random() * 99999999)
                + "$" + AppConfig.getAccountName() +
                "$" + NetworkUtils.getLocalIp() +
                "$" + "1" +
                "$" + "00" +
                "$" + "CTC");
        return buffer.toString();
    }

    /**
     * Clears the flag first. When syncing, it then empties ItvContext, unless the client type is
     * "2" and the device id is "3", in which case the old context is kept. The instance callback
     * is told before the static one.
     */
    public void loginFailure(Throwable e) {
        isLoging = false;
        if (isSyncContext == true) {
            Log.i("itvapp", "StbLogin loginFailure");
            // 客户端类型为 2 且设备为 3 时, 失败不清理本地上下文
            if (!"2".equals(AppConfig.getClientType()) || !"3".equals(AppConfig.getDeviceId())) {
                syncContext(false);
            }
        }

        if (this.callback != null)
            this.callback.failure(this, e);

        // 静态通知
        if (staticCallback != null) {
            staticCallback.failure(StbLogin.this, e);
        }
    }

    /**
     * 发起机顶盒登陆
     */
    @Override
    public void request(RequestCallback callback) {
        // Without the encrypted auth root domain the callback fails at once, and isLoging is left
        // untouched.
        if (StringUtils.isEmpty(AppConfig.getEncryptedAuth())) {
            callback.failure(this, new NullPointerException("Root Domain Is Null"));
            return;
        }
        // Because the flag is static, a request made while any instance is logging in returns
        // without ever calling its callback.
        if (isLoging) {
            return;
        }
        // The callback is stored before the chain starts; every later step reports through
        // loginSuccess or loginFailure.
        this.callback = callback;
        isLoging = true;
        requestUserCenter();
    }

    /**
     * 同步上下文
     */
    public void syncContext(boolean succes) {
        // ItvContext is always cleared first, so false leaves it empty; true refills it from mCtx
        // and then initializes the cache against the new data.
        ItvContext.clear();
        if (succes == true) {
            ItvContext.putAllData(mCtx);
            // 登陆成功后初始化缓存
            CacheManager.init();
            Log.i("itvapp", "StbLogin syncContext");
        }
    }

    /**
     * Returns false here, so the user-center request uses the non-anonymous action unless a
     * subclass overrides this.
     */
    public boolean isAnonymous() {
        return false;
    }

    /**
     * Returns this for chaining; afterwards the results stay only in getCtx(), and ItvContext is
     * neither filled nor cleared.
     */
    public StbLogin noSyncContext() {
        this.isSyncContext = false;
        return this;
    }

    /**
     * @return {@link StbLogin#isLoging}
     */
    public static boolean isLoging() {
        return isLoging;
    }

    /**
     * 静态通知
     */
    public static final void setStaticCallback(RequestCallback callback) {
        // One listener shared by all instances; a new call replaces the previous one, and it is
        // notified after each instance callback.
        StbLogin.staticCallback = callback;
    }

    /**
     * @return {@link StbLogin#mCtx}
     */
    public Map<String, String> getCtx() {
        // Returns the live working map, so changes made through it reach the later steps.
        return mCtx;
    }

    /**
     * 登录日志
     */
    public JSONArray getLog() {
        return mLog;
    }

}
