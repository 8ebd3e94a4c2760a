/*
 * Static front end to a native networking layer. The static initializer preallocates a pool of
 * byte buffers and creates the one NativeSocketDrm instance; the other methods read its fields or
 * forward calls to it. startSession, tryBackupOnError and stopSession manage the running flag
 * around drm calls, and the getters expose its traffic and loss figures. measureSpeed splits a URL
 * into host, port and path, loads the native libraries through ProxyManager and then calls native
 * getSpeed to fill a SpeedInfo.
 */
package com.jaldelio.playProxy.utils;

import android.content.Context;
import android.net.Uri;

import com.jaldelio.playProxy.PlayerConfig;
import com.jaldelio.playProxy.ProxyManager;
import com.jaldelio.playProxy.model.SpeedInfo;

import java.util.ArrayList;

import app.playback.AbiType;
import app.proxy.Logger2;
import util.StringUtils;

public class NativeSocket {

    /**
     * 包大小
     */
    public static int packetSize = 1316;

    /**
     * 缓冲个数
     */
    public static int bufferCount = 640;

    /**
     * 数据块尺寸
     */
    public static int bufferSize = packetSize * 6;

    /**
     * 序号
     */
    public static int bufferCursor = 0;

    /**
     * 存放块的列表
     */
    public static ArrayList<byte[]> buffers = new ArrayList<byte[]>();

    /**
     * 套接字正在运行状态
     */
    public static boolean running = false;

    public static long bytesReceived = 0;

    public static long bytesSent = 0;

    /**
     * Created in the static initializer, so every method below can use it without a null check.
     */
    public static NativeSocketDrm drm;

    /**
     * Returns drm.fccEnabled only when both flags are set, otherwise 2; resetCounters sets
     * fccEnabled to -1.
     */
    public static int getState() {

        if (PlayerConfig.enableMcc && drm.useFcc) {
            return drm.fccEnabled;
        } else{
            return 2;
        }
    }

    /**
     * Any exception is logged and the SpeedInfo is returned as constructed.
     */
    public static SpeedInfo measureSpeed(Context context, String url, AbiType abiType, boolean onlyHls) {
        SpeedInfo result = new SpeedInfo();
        try {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            int port = uri.getPort();
            // A URL with no explicit port falls back to 80, whatever its scheme.
            if (port < 0) {
                port = 80;
            }

            String path = uri.getPath();
            String query = uri.getQuery();
            // The query is appended back to the path because getSpeed takes only host, path and
            // port.
            if (query != null) {
                if (query == "") {
                    path += "?";
                } else {
                    path += "?" + query;
                }
            }
            // An empty path becomes "/", so the request always has a target.
            if (StringUtils.isEmpty(path)) {
                path = "/";
            }

            // The libraries must be loaded before the native getSpeed call.
            ProxyManager.getInstance().initLibraries(context, abiType, onlyHls);

            getSpeed(host, path, port, result);
        } catch (Exception e) {
            Logger2.logDebug("m3u8", "measureSpeed failed: " + e);
        }

        return result;
    }

    static {
        bufferCursor = 0;
        running = false;

        // Logs the pool size: 640 * 7896 = 5,053,440 bytes.
        Logger2.logDebug("m3u8", "create buffer start: " + (bufferCount * bufferSize));

        buffers.clear();

        for (int i = 0; i < bufferCount; i++) {
            byte[] buf = new byte[bufferSize];
            buffers.add(buf);
        }

        Logger2.logDebug("m3u8", "create buffer end");

        // Created after the buffers; every accessor in this class depends on it.
        drm = new NativeSocketDrm();
    }

    /**
     * Clears the live statistics; mcDelayTime and fccEnabled go to -1, while totalBytes and
     * usingBackup are left unchanged.
     */
    public static void resetCounters() {
        drm.downloadSpeed = 0;
        drm.currentLostRate = 0.0f;
        drm.maxLostRate = 0.0f;
        drm.avgLostRate = 0.0f;
        drm.mcDelayTime = -1;
        drm.liveServerTime = 0;
        drm.errorType = 0;
        drm.errorNo = 0;
        drm.fccEnabled = -1;
    }

    /**
     * Besides zeroing the three rates, asks drm to clear its own loss record.
     */
    public static void resetLossStats() {
        drm.currentLostRate = 0.0f;
        drm.maxLostRate = 0.0f;
        drm.avgLostRate = 0.0f;
        drm.itvMCClearLostRate();
    }

    public static void setNetworkDevice(String networkDevice) {
        drm.networkDevice = networkDevice;
    }

    public static void setUrlInfo(String ka, String ua, String uf, String cp, String kp) {
        drm.keyUrl = ka;
        drm.userAgent = ua;
        drm.urlFragment = uf;
        drm.userCertPath = cp;
        drm.userKeyPath = kp;
    }

    public static void startSession(String ip, int port, String mcIp, int mcPort, String backupIp, int backupPort, int pk) {
        // running is set before the native start call. tryBackupOnError also sets it, and only
        // stopSession clears it.
        running = true;
        drm.startWithParams(ip, port, mcIp, mcPort, backupIp, backupPort);
    }

    public static boolean tryBackupOnError(String errorCode) {
        running = true;
        return drm.tryBackupOnError(errorCode);
    }

    public static void stopSession(int id) {
        // The multicast stream is stopped before running is cleared.
        drm.stopMulticast();

        running = false;
    }

    public static boolean updateStallCounter(int op) {
        return drm.updateStallCounter(op);
    }

    public static  long getTotalBytes() {
        return drm.totalBytes;
    }

    public static float getLostRate() {
        return drm.avgLostRate;
    }

    public static float getMaxLostRate() {
        return drm.maxLostRate;
    }

    public static int getLiveServerTime() {
        return drm.liveServerTime;
    }

    public static int getDownloadSpeed() {
        return drm.downloadSpeed;
    }

    public static int getMcDelayTime() {
        return drm.mcDelayTime;
    }

    public static boolean isUsingBackup() {
        return drm.usingBackup;
    }

    public static long getLostBytes() {
        // Estimated from the average rate and truncated: 10000 total bytes at 0.02 gives 200.
        return (long)(drm.totalBytes * drm.avgLostRate);
    }

    public static float getCurrentLostRate() {
        return drm.currentLostRate;
    }

    public static void setAudioIdentifier(int audioIdentifier) {
        drm.setMCAudioIdentifier(audioIdentifier);
    }

    public static native String getLocalIp();

    public static native String getLocalIp2();

    public static native String getLocalIp3();

    public static native String getDomainIp(String s);

    /**
     * Private, so it is reached only through measureSpeed, after the libraries are loaded.
     */
    private static native int getSpeed(String host, String path, int port, SpeedInfo info);
}
