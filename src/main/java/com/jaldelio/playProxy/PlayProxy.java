/*
 * Holds static playback state for routing HLS through a local proxy. Loading the class starts the
 * proxy, and if that fails, proxyEnabled is false and the URL methods return their input
 * unchanged. startPlay installs log and info listeners that turn tagged log lines into a single
 * error callback per session and a buffer-end flag. It then adds query parameters to the URL, sets
 * the user token and user agent, and saves the proxy URL in playUrl so getPlayUrl can build seek
 * URLs. release detaches the listeners, clears playUrl and stops the proxy.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import app.playback.AbiType;
import app.playback.QualityLevel;
import app.proxy.InfoDispatcher;
import app.proxy.Logger2;
import util.StringUtils;

import java.util.Locale;

public class PlayProxy {
    /**
     * When false, startPlay, getResumedUrl and getCachedUrl hand back the URL they were given.
     */
    public static boolean proxyEnabled;
    /**
     * Set by startPlay only when the proxy is enabled and cleared by release. getPlayUrl returns
     * "" while it is empty.
     */
    public static String playUrl = "";
    public static ErrorListener errorListener;
    public static InfoListener infoListener;
    /**
     * Lets only the first thrown error of a session reach errorListener. It is reset by startPlay,
     * getResumedUrl and getCachedUrl.
     */
    public static boolean errorReported;

    public static final int ERROR_CODE_1 = 401001;
    public static final int ERROR_CODE_2 = 401002;
    public static final int ERROR_CODE_3 = 401003;
    public static final int ERROR_CODE_4 = 401004;

    static {
        try {
            ProxyManager.getInstance().initOnlyHls(null, AbiType.automatic);
            proxyEnabled = true;
            PlayerConfig.m3u8Timeout = 10 * 1000;
            PlayerConfig.initialized = true;
        } catch (Exception e) {
            Logger2.logError("m3u8", "init failed: " + e.toString());
            proxyEnabled = false;
        }
    }

    /**
     * Adds vodSeekTo to the saved proxy URL, e.g. start 120 gives playUrl with vodSeekTo=120. It
     * returns "" if startPlay has not stored a URL.
     */
    public static String getPlayUrl(int start) {
        Logger2.logDebug("m3u8", String.format(Locale.US, "getPlayUrl start:%d", start));
        String url = "";
        if (!StringUtils.isEmpty(playUrl)) {
            url = StringUtils.setQueryParam(playUrl, "vodSeekTo",
                    String.valueOf(start));
        }

        Logger2.logDebug("m3u8", String.format(Locale.US, "m3u8Proxy url:%s", url));
        return url;
    }

    public static String startPlay(String m3u8Url, int bitrateIndex, String hxut, int mid, int vtype,
                                 int hxno, String sign, int platform, int start) {
        // 日志监听
        Logger2.setOnLogListener(new Logger2.LogListener() {
            @Override
            public void onLog(int type, String tag, String log) {
                switch (type) {
                    case Log.ERROR:
                        // HTTP and UDP error tags are ignored here. Only the throw tag raises an
                        // error, with the log text parsed as the integer error code.
                        if (tag == "m3u8_err_http"
                                || tag == "m3u8_err_udp") {
                            return;
                        } else if (tag == "m3u8_err_throw") {
                            if (!isErrorReported()) {
                                raiseError(Integer.parseInt(log));
                                setErrorReported(true);
                            }
                        }
                        break;
                    case Log.INFO:
                        // Only sets the flag. Clearing it back to false happens outside this
                        // listener.
                        if(tag == "m3u8_info_throw_BufferEnd") {
                            if(!PlayerConfig.bufferEnded)
                                PlayerConfig.bufferEnded = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        InfoDispatcher.setOnInfoListener(new InfoDispatcher.InfoListener() {
            @Override
            public void onInfo(int info, Object value) {
                raiseInfo(info, value);
            }
        });

        // Reset before the new session, so its first thrown error is reported.
        setErrorReported(false);
        Logger2.logDebug("m3u8",
                String.format(Locale.US, "getPlayUrl m3u8Url:%s, bitrateIndex:%d, start:%d",
                        m3u8Url, bitrateIndex, start));

        // Each method that starts a session (startPlay, getResumedUrl, getCachedUrl) clears
        // sessionCache first.
        PlayerConfig.sessionCache.clear();

        PlayerConfig.playStarted = false;
        String url = m3u8Url;
        url = StringUtils.setQueryParam(url, "pt", "2");
        url = StringUtils.setQueryParam(url, "dt", "3");
        url = StringUtils.setQueryParam(url, "ra", "1");
        // A bitrateIndex of -1 or lower leaves bi off the URL.
        if (bitrateIndex > -1)
            url = StringUtils.setQueryParam(url, "bi", String.valueOf(bitrateIndex));
        if (url.toLowerCase().indexOf("https://") == 0)
            url = StringUtils.setQueryParam(url, "https", "1");
        // The token and user agent are set before buildPlayUrl, so the proxy session sees the
        // current values.
        setUserToken(hxut, mid, vtype, hxno, sign, platform);
        setUserAgent("userId");
        Logger2.logDebug("m3u8", String.format(Locale.US, "play m3u8Url:%s", url));
        if (proxyEnabled) {
            url = ProxyManager.getInstance().buildPlayUrl(url, QualityLevel.RAWithLow, false,
                    start, true);
            PlayProxy.playUrl = url;
        }
        return url;
    }

    public static String startPlayDefault(String m3u8Url, int bitrateIndex, String hxut, int mid, int vtype,
                                  int hxno, String sign, int platform) {
        return startPlay(m3u8Url, bitrateIndex, hxut, mid, vtype, hxno, sign, platform, 0);
    }

    /**
     * The string passed in is treated as a task id, as the log shows. It is used unchanged if the
     * proxy is disabled.
     */
    public static String getResumedUrl(Context context, String m3u8Url) {
        OfflineApi.resume(context);
        setErrorReported(false);
        Logger2.logDebug("m3u8", String.format(Locale.US, "taskId: %s", m3u8Url));

        PlayerConfig.sessionCache.clear();

        if (proxyEnabled)
            return ProxyManager.getInstance().buildTaskUrlById(m3u8Url);
        else
            return m3u8Url;
    }

    public static String getCachedUrl(Context context, String m3u8Url, String cacheDirectory) {
        OfflineApi.resume(context);
        setErrorReported(false);
        Logger2.logDebug("m3u8", String.format(Locale.US, "taskId: %s, cacheDirectory: %s",
                m3u8Url, cacheDirectory));

        PlayerConfig.sessionCache.clear();

        if (proxyEnabled)
            return ProxyManager.getInstance().buildTaskUrl(m3u8Url, cacheDirectory);
        else
            return m3u8Url;
    }

    /**
     * Format is hx|android|<device model>|<version>|<uid>; startPlay passes the literal "userId".
     */
    public static void setUserAgent(String uid) {
        PlayerConfig.userAgent = String.format(Locale.US, "hx|android|%s|%s|%s",
                Build.MODEL, PlayerConfig.version, uid);
    }

    public static void setOnErrorListener(ErrorListener l) {
        errorListener = l;
    }

    public static void setOnInfoListener(InfoListener l) {
        infoListener = l;
    }

    /**
     * Dropped without logging when no listener is set.
     */
    public static void raiseError(int errorCode) {
        if (errorListener != null) {
            Logger2.logDebug("m3u8", String.format(Locale.US, "raised error:%d", errorCode));
            errorListener.onError(errorCode);
        }
    }

    public static void raiseInfo(int info, Object value) {
        if (infoListener != null) {
            Logger2.logDebug("m3u8", String.format(Locale.US, "raised info:%d", info));
            infoListener.onInfo(info, value);
        }
    }

    /**
     * Sets the new threshold and restarts the lowTsNumber count from zero.
     */
    public static void resetLowTsCount(int lowTsCount) {
        Logger2.logDebug("m3u8", String.format(Locale.US, "resetRa lowTsCount:%d", lowTsCount));
        PlayerConfig.lowTsCount = lowTsCount;
        PlayerConfig.lowTsNumber = 0;
    }

    /**
     * Example: mid 5, vtype 1, hxno 2, platform 3, sign "s", hxut "u" gives
     * "android_5_1_2_3_s_|u".
     */
    public static void setUserToken(String hxut, int mid, int vtype, int hxno, String sign, int platform) {
        PlayerConfig.setUserToken("android" + "_" +
                String.valueOf(mid) + "_" +
                String.valueOf(vtype) + "_" +
                String.valueOf(hxno) + "_" +
                String.valueOf(platform) + "_" + sign + "_|" + hxut);
        Logger2.logDebug("m3u8",
                String.format(Locale.US, "setUserToken hxut:%s, mid:%d, vtype:%d, hxno:%d, sign:%s, platform:%d",
                        hxut, mid, vtype, hxno, sign, platform));
    }

    /**
     * errorListener and infoListener are left set. Only the dispatch hooks, playUrl and the proxy
     * are cleared, so getPlayUrl returns "" afterwards.
     */
    public static void release() {
        Logger2.setOnLogListener(null);
        InfoDispatcher.setOnInfoListener(null);
        PlayProxy.playUrl = "";
        ProxyManager.getInstance().stopProxy();
    }

    public static boolean isErrorReported() {
        return errorReported;
    }

    /**
     * Returns the value it was given.
     */
    public static boolean setErrorReported(boolean errorReported) {
        PlayProxy.errorReported = errorReported;
        return errorReported;
    }

    public interface ErrorListener {
        void onError(int errorCode);
    }

    public interface InfoListener {
        void onInfo(int info, Object value);
    }

}
