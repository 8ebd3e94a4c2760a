/*
 * Runs a process-wide singleton that prepares playback through local proxies. buildPlayUrl resets
 * all session state through stopProxy and makes sure the local HTTP server is listening. It then
 * starts the source that matches the address, either a native multicast session for udp and multi
 * addresses or an online or offline playlist manager for the others, and returns a loopback URL on
 * the HTTP server's port for the player. A WebSocket server, started on demand, carries log lines
 * out and hands incoming text to a registered MessageListener. One of the init methods must load
 * the native libraries first; they set proxyMode, which decides how stopProxy ends the native
 * session, while recordBitrate and recordLatency feed statistics kept here and in PlayerConfig.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import app.playback.AbiType;
import app.playback.QualityLevel;
import app.proxy.Clock;
import app.proxy.Logger2;
import app.proxy.NetworkUtils;
import util.StringUtils;

import com.jaldelio.playProxy.utils.NativeSocket;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Callers reach the one shared instance through getInstance, and any caller can read or write its
 * public fields directly.
 */
public class ProxyManager {
    /**
     * Guards only trafficBytes. The other counters are read and written without it.
     */
    public static final Object LOCK = new Object();
    /**
     * Receives each text message from the WebSocket client; while it is null, notifyListener drops
     * messages.
     */
    public MessageListener listener;

    /**
     * Set only after all six full libraries load in initLibraries; a failed load leaves it false,
     * so the next call tries again.
     */
    public boolean soLoaded = false;
    /**
     * Set by initOnlyHls after its two libraries load; it stays false on failure so a later call
     * retries.
     */
    public boolean onlyHlsInited = false;
    /**
     * Tracked apart from ijkOnlyHlsLoaded, so the ijk loads can run once through each of the two
     * paths.
     */
    public boolean ijkLoaded = false;
    public boolean ijkOnlyHlsLoaded = false;
    /**
     * Stays -1 until an init runs; it becomes 0 after the full library set loads, and 1 when an
     * ijk or HLS-only init runs while it is not already 0. Once set to 0 it is never changed here,
     * and stopProxy tears down the native session unconditionally only in mode 0.
     */
    public int proxyMode = -1;

    /**
     * Holds the last id passed to buildTaskUrl.
     */
    public String taskId = "";
    /**
     * Each buildPlayUrl call sets this to true; nothing in this class sets it back.
     */
    public boolean requesting = false;

    /**
     * Ring of at most five bitrate samples; bitrateIndex is the next slot recordBitrate writes
     * once the ring is full.
     */
    public List<Integer> recentBitrates = new ArrayList<>();
    public int bitrateIndex = 0;
    /**
     * Counts the latency samples since the last stopProxy; recordLatency uses it as the divisor of
     * its running mean.
     */
    public int sampleCount = 0;
    /**
     * Ring of at most eight latency samples, with latencyIndex as the next slot to overwrite.
     */
    public List<Integer> recentLatencies = new ArrayList<>();
    public int latencyIndex = 0;
    /**
     * Clock time of the last recordLatency call; getRecentBandwidth compares it against a 2000 ms
     * window.
     */
    public long lastUpdateTime = 0L;
    public float speedSum = 0f;
    public float speedMax = 0f;
    public float speedMin = 0f;
    public long lastSpeedTime = 0L;
    public int frameCount = 0;
    public List<Float> floatSamples = new ArrayList<>();
    public int pendingCount = 0;
    /**
     * Set through setOffsetTime and cleared to 0 by stopProxy.
     */
    public long offsetTime = 0L;
    public long trafficBytes = 0L;
    /**
     * Bytes handed to the player and TS segments downloaded by the proxy since the last stopProxy.
     */
    public long pushedBytes = 0L;
    public int tsDownloaded = 0;

    /**
     * Created lazily by startHttpServer, and its listening port is embedded in every URL this
     * class builds.
     */
    public ProxyRequestHandler httpServer;
    public ProxyWebSocketServer wsServer;

    /**
     * The JVM creates the instance on the first getInstance call, when this holder class is
     * initialized, and class initialization runs only once.
     */
    public static class InstanceHolder {
        public static final ProxyManager instance = new ProxyManager();
    }

    public ProxyManager() {
    }

    public static ProxyManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Stored in a static PlayerConfig field, so the value applies across the whole process.
     */
    public void setUserAgent(String userAgent) {
        PlayerConfig.userAgent = userAgent;
    }

    public void setBufferRatio(float ratio) {
    }

    /**
     * The whole config string is stored as the user token.
     */
    public void applyConfig(String config) {
        PlayerConfig.setUserToken(config);
    }

    public void setTrafficBytes(long offset) {
        synchronized (LOCK) {
            trafficBytes = offset;
        }
    }

    /**
     * Reuses a live server or restarts the existing one. If that start throws, or no server exists
     * yet, it binds a new ProxyRequestHandler on the first free port from 57757 through 57999. If
     * every port fails, only an error is logged and no exception reaches the caller.
     */
    public void startHttpServer() {
        if (httpServer != null) {
            if (httpServer.isAlive()) {
                Logger2.logDebug("m3u8", "m3u8 proxy started, port: " + httpServer.getListeningPort());
                return;
            }
            // A failed restart falls through to the port scan below instead of returning.
            try {
                httpServer.start();
                Logger2.logDebug("m3u8", "m3u8 proxy started, port: " + httpServer.getListeningPort());
                return;
            } catch (IOException ignored) {
            }
        }
        // Try successive ports until one can be bound
        for (int port = 57757; port < 58000; port++) {
            // Each attempt replaces httpServer, so the field always refers to the most recently
            // created instance.
            try {
                httpServer = new ProxyRequestHandler(port);
                httpServer.start();
                Logger2.logDebug("m3u8", "m3u8 proxy started, port: " + port);
                return;
            } catch (IOException e) {
                Logger2.logWarn("m3u8", "launch m3u8 proxy failed，port: " + port);
            }
        }
        Logger2.logError("m3u8", "retried many times, launch m3u8 proxy failed");
    }

    /**
     * Mirrors startHttpServer on ports 47757 through 47999. A restarted server keeps the listener
     * it was given earlier, while each new server gets one only after start succeeds.
     */
    public void startWebSocket() {
        if (wsServer != null) {
            if (wsServer.isAlive()) {
                return;
            }
            try {
                wsServer.start();
                return;
            } catch (IOException ignored) {
            }
        }
        // Try successive ports until one can be bound
        for (int port = 47757; port < 48000; port++) {
            try {
                wsServer = new ProxyWebSocketServer(port);
                wsServer.start();
                // The listener field is read on each message inside notifyListener, so a
                // MessageListener registered after startup still receives text.
                wsServer.setOnReceivedListener(new ProxyWebSocketServer.ReceivedListener() {
                    @Override
                    public void onReceived(String message) {
                        notifyListener(message);
                    }
                });
                Logger2.logDebug("m3u8", "websocket port: " + port);
                return;
            } catch (IOException e) {
                Logger2.logWarn("m3u8", "launch websocket failed, port: " + port);
            }
        }
        Logger2.logError("m3u8", "retried many times, launch websocket failed");
    }

    /**
     * Zeroes the statistics kept here and in PlayerConfig and stops the HTTP server, but keeps its
     * object. It then ends the native session according to proxyMode and finally stops the
     * playlist manager.
     */
    public void stopProxy() {
        Logger2.logDebug("m3u8", "m3u8 proxy stopping");
        speedSum = 0f;
        speedMax = 0f;
        speedMin = 0f;
        lastSpeedTime = 0L;
        frameCount = 0;
        recentBitrates.clear();
        bitrateIndex = 0;
        sampleCount = 0;
        offsetTime = 0L;
        lastUpdateTime = 0L;
        latencyIndex = 0;
        recentLatencies.clear();
        pushedBytes = 0L;
        tsDownloaded = 0;
        PlayerConfig.currentBitrate = 0;
        PlayerConfig.currentDelay = 0;
        PlayerConfig.lastLatency = 0;
        // Installs a fresh empty map rather than clearing the old one, and sessionCount is zeroed
        // with it.
        PlayerConfig.sessionsById = new SparseArray<>();
        PlayerConfig.sessionCount = 0;
        PlayerConfig.cacheEnabled = false;
        PlayerConfig.udpEnabled = false;
        // The stopped server object is kept, so the next startHttpServer first tries to restart
        // this same instance.
        if (httpServer != null) {
            httpServer.stop();
        }
        // In mode 0 the session and the multicast test are always stopped; in other modes, only
        // when NativeSocket reports a running session.
        if (proxyMode == 0) {
            NativeSocket.stopSession(100);
            PlayProxyManager.stopTestMulti();
        } else if (NativeSocket.running) {
            // A udp:// or multi:// play on the HLS-only libraries (uitvsock holds the receiver)
            // ends its multicast session too, so the next play gets none of its errors.
            NativeSocket.stopSession(100);
        }
        M3u8Manager.stopManager();
        Logger2.logDebug("m3u8", "m3u8 proxy stopped");
    }

    /**
     * Stops the server but keeps the reference, so startWebSocket later tries to restart the same
     * instance.
     */
    public void stopWebSocket() {
        wsServer.stop();
    }

    /**
     * The running mean that recordLatency maintains.
     */
    public int getCurrentDelay() {
        return PlayerConfig.currentDelay;
    }

    public int getCurrentBitrate() {
        return PlayerConfig.currentBitrate;
    }

    /**
     * Integer mean of the up to eight latest latencies; for example, [100, 105, 112] gives 317 / 3
     * = 105. With no samples it returns 0.
     */
    public int getAverageLatency() {
        int count = recentLatencies.size();
        if (count > 0) {
            int sum = 0;
            for (int i = 0; i < count; i++) {
                sum += recentLatencies.get(i);
            }
            return sum / count;
        }
        return 0;
    }

    /**
     * Integer mean of the up to five latest bitrates; for example, 3000 and 4000 give 3500. With
     * no samples it falls back to the current bitrate.
     */
    public int getAverageBitrate() {
        int count = recentBitrates.size();
        if (count > 0) {
            int sum = 0;
            for (int i = 0; i < count; i++) {
                sum += recentBitrates.get(i);
            }
            return sum / count;
        }
        return PlayerConfig.currentBitrate;
    }

    public ProxyRequestHandler getHttpServer() {
        return httpServer;
    }

    public int getProxyMode() {
        return proxyMode;
    }

    /**
     * Returns PlayerConfig.lastLatency only when a latency was recorded less than 2000 ms ago. For
     * a sample at 10000, a query at 11500 returns it and a query at 12000 returns 0.
     */
    public int getRecentBandwidth() {
        return Clock.now() - lastUpdateTime < 2000L ? PlayerConfig.lastLatency : 0;
    }

    public long getTrafficBytes() {
        synchronized (LOCK) {
            return trafficBytes;
        }
    }

    /**
     * totalBytes minus baseBytes, cast to int and clamped at 0. For example, total 5000 and base
     * 2000 give 3000, while base 6000 gives 0. It returns 0 whenever totalBytes is 0.
     */
    public int getBufferedDelta() {
        if (PlayerConfig.totalBytes != 0L) {
            int delta;
            delta = (int) (PlayerConfig.totalBytes - PlayerConfig.baseBytes);
            return delta >= 0 ? delta : 0;
        }
        return 0;
    }

    /**
     * latestBytes minus baseBytes, raised to at least 1 while latestBytes is set. For example,
     * latest 1500 and base 1500 give 1. It returns 0 when latestBytes is 0.
     */
    public int getTimeLeft() {
        if (PlayerConfig.latestBytes != 0L) {
            int delta = (int) (PlayerConfig.latestBytes - PlayerConfig.baseBytes);
            if (delta < 1) {
                delta = 1;
            }
            return delta;
        }
        return 0;
    }

    public void setOffsetTime(long offset) {
        offsetTime = offset;
    }

    /**
     * Same as buildPlayUrl with needWait false.
     */
    public String buildProxyUrl(String source, QualityLevel quality, boolean tsProxyOnDemand, int vodSeekTo) {
        return buildPlayUrl(source, quality, tsProxyOnDemand, vodSeekTo, false);
    }

    /**
     * The order matters: the address is normalized, then the previous session is torn down and the
     * HTTP server is ensured before any source starts, because the result embeds that server's
     * port. The scheme prefix, matched case-insensitively, picks both the source to start and the
     * form of the returned URL. An unknown prefix yields an empty string, and so does a taskid
     * that is not found, after the old session has already been stopped.
     */
    public String buildPlayUrl(String source, QualityLevel quality, boolean tsProxyOnDemand, int vodSeekTo, boolean needWait) {
        String m3u8Url = source;
        String paramDelay = StringUtils.getQueryParam(m3u8Url, "delay");
        if (!StringUtils.isEmpty(paramDelay)) {
            // Round the delay down to a multiple of 5
            int delay = (Integer.parseInt(paramDelay, 10) / 5) * 5;
            if (delay == 0) {
                m3u8Url = StringUtils.removeParam(m3u8Url, "delay");
            } else {
                m3u8Url = StringUtils.setQueryParam(m3u8Url, "delay", String.valueOf(delay));
            }
            Logger2.logDebug("m3u8", "m3u8 url(adjusted): " + m3u8Url);
        }

        this.requesting = true;
        stopProxy();
        startHttpServer();
        // The native counters are reset before a new session can start.
        NativeSocket.resetCounters();

        if (m3u8Url.toLowerCase().startsWith("udp")) {
            try {
                String remainder = m3u8Url.substring(6);
                if (m3u8Url.toLowerCase().startsWith("udp://@")) {
                    remainder = m3u8Url.substring(7);
                }
                String encodedIp;
                int port;
                // With ']' present, the address is bracketed, and "]:" splits at the last colon,
                // so "[ff02::1]:1234" gives ip "[ff02::1]" with its brackets kept and port 1234.
                if (remainder.contains("]")) {
                    if (remainder.contains("]:")) {
                        encodedIp = remainder.substring(0, remainder.lastIndexOf(":"));
                        port = Integer.valueOf(remainder.substring(remainder.lastIndexOf(":") + 1), 10);
                    } else {
                        port = Integer.valueOf(remainder, 10);
                        encodedIp = "";
                    }
                } else if (remainder.contains(":")) {
                    // Without brackets, the first colon separates ip and port, and a bare number
                    // is taken as a port on 127.0.0.1.
                    encodedIp = remainder.split(":")[0];
                    port = Integer.valueOf(remainder.split(":")[1], 10);
                } else {
                    port = Integer.valueOf(remainder, 10);
                    encodedIp = "";
                }
                Logger2.logDebug("m3u8", String.format(Locale.US, "udp address: %s", m3u8Url));
                if (StringUtils.isEmpty(encodedIp)) {
                    NativeSocket.startSession("127.0.0.1", port, "", 0, "", 0, PlayerConfig.defaultMode);
                } else {
                    NativeSocket.startSession(encodedIp, port, "", 0, "", 0, PlayerConfig.defaultMode);
                }
            } catch (Exception e) {
                Logger2.logDebug("m3u8", String.format(Locale.US, "init multi failed: %s", e.toString()));
            }
        } else if (m3u8Url.toLowerCase().startsWith("multi")) {
            String[] segments = m3u8Url.split("/");
            int port = 0;
            int cachePort = 0;
            int bakPort = 0;
            String ip = "";
            String cache = "";
            String backupIp = "";

            for (String segment : segments) {
                String[] parts = segment.toLowerCase().split(":");
                if (parts.length > 1) {
                    if (parts[0].equalsIgnoreCase("ip")) {
                        ip = segment.substring(3);
                    } else if (parts[0].equalsIgnoreCase("port")) {
                        port = Integer.parseInt(parts[1], 10);
                    } else if (parts[0].equalsIgnoreCase("mcache")) {
                        cache = segment.substring(7);
                    } else if (parts[0].equalsIgnoreCase("mcacheport")) {
                        cachePort = Integer.parseInt(parts[1], 10);
                    } else if (parts[0].equalsIgnoreCase("bakip")) {
                        backupIp = segment.substring(6);
                    } else if (parts[0].equalsIgnoreCase("bakport")) {
                        bakPort = Integer.parseInt(parts[1], 10);
                    }
                }
            }

            // A session starts only when both an ip and a nonzero port were found.
            if (!ip.equalsIgnoreCase("") && port != 0) {
                Logger2.logDebug("m3u8",
                        String.format(Locale.US, "udp multi address: %s, %d, %s, %d, %s, %d", ip, port, cache, cachePort, backupIp, bakPort));
                if (StringUtils.isEmpty(ip)) {
                    NativeSocket.startSession("127.0.0.1", port, cache, cachePort, backupIp, bakPort, PlayerConfig.defaultMode);
                } else {
                    NativeSocket.startSession(ip, port, cache, cachePort, backupIp, bakPort, PlayerConfig.defaultMode);
                }
            } else {
                Logger2.logError("m3u8", "parse udp address failed: " + m3u8Url);
            }
        } else if (m3u8Url.toLowerCase().startsWith("http") && !m3u8Url.toLowerCase().endsWith(".ts")) {
            M3u8Manager.startOnlineManager(m3u8Url, quality);
        } else if (m3u8Url.toLowerCase().startsWith("taskid")) {
            String taskUrlSuffix = m3u8Url.substring(9);
            if (taskUrlSuffix.contains("@")) {
                String taskParam = taskUrlSuffix.substring(0, taskUrlSuffix.indexOf("@"));
                String saveDir = taskUrlSuffix.substring(taskUrlSuffix.indexOf("@") + 1);
                String resourceId = taskParam.split("\\|")[0];
                String bitrate = taskParam.split("\\|")[1];
                OfflineTask task = new OfflineTask();
                task.setTaskId(taskParam);
                task.setResourceId(resourceId);
                task.setBitrate(StringUtils.toInt(bitrate, 0));
                task.setSaveDir(saveDir);
                M3u8Manager.startOfflineManager(task);
            } else {
                OfflineTask task = OfflineTaskManager.getTaskById(null, taskUrlSuffix);
                if (task != null) {
                    M3u8Manager.startOfflineManager(task);
                } else {
                    Logger2.logDebug("m3u8", "not found, taskId:" + taskUrlSuffix);
                    return "";
                }
            }
        } else if (m3u8Url.toLowerCase().startsWith("mediaid")) {
            M3u8Manager.startOnlineManager(m3u8Url, quality);
        } else if (m3u8Url.toLowerCase().startsWith("channelid")) {
            M3u8Manager.startOnlineManager(m3u8Url, quality);
        }

        // The prefixes are matched a second time to pick the URL form; local and file start no
        // source above, and only their URL is built.
        String result = "";
        if (m3u8Url.toLowerCase().startsWith("http")) {
            if (m3u8Url.toLowerCase().endsWith(".ts")) {
                // The source address is URL-encoded so that it travels as a single query value.
                result = String.format(Locale.US, "http://127.0.0.1:%d/?tsUrl=%s",
                        httpServer.getListeningPort(), URLEncoder.encode(m3u8Url));
            } else {
                // proxyType carries the quality's ordinal, and the remaining flags are passed
                // through as given.
                result = String.format(Locale.US, "http://127.0.0.1:%d/proxy.m3u8?m3u8Url=%s&proxyType=%d&tsProxyOnDemand=%b&needWait=%b&vodSeekTo=%d",
                        httpServer.getListeningPort(), URLEncoder.encode(m3u8Url), quality.ordinal(), tsProxyOnDemand, needWait, vodSeekTo);
            }
        } else if (m3u8Url.toLowerCase().startsWith("local")) {
            result = String.format(Locale.US, "http://127.0.0.1:%d/?localUrl=%s",
                    httpServer.getListeningPort(), URLEncoder.encode(m3u8Url));
        } else if (m3u8Url.toLowerCase().startsWith("udp")) {
            result = String.format(Locale.US, "http://127.0.0.1:%d/?udpUrl=%s&ism=0&needWait=%b",
                    httpServer.getListeningPort(), URLEncoder.encode(m3u8Url), needWait);
        } else if (m3u8Url.toLowerCase().startsWith("multi")) {
            result = String.format(Locale.US, "http://127.0.0.1:%d/?multiUrl=%s&ism=0&needWait=%b",
                    httpServer.getListeningPort(), URLEncoder.encode(m3u8Url), needWait);
        } else if (m3u8Url.toLowerCase().startsWith("file")) {
            // The host stays as a "{0}" placeholder, filled in by buildFixedUrl
            result = String.format(Locale.US, "http://{0}:%d/?fileUrl=%s",
                    httpServer.getListeningPort(), URLEncoder.encode(m3u8Url));
        } else if (m3u8Url.toLowerCase().startsWith("taskid")) {
            // No parameters are added, since the task was already handed to M3u8Manager above.
            result = String.format(Locale.US, "http://127.0.0.1:%d/m3u8offline", httpServer.getListeningPort());
        } else if (m3u8Url.toLowerCase().startsWith("mediaid")) {
            result = String.format(Locale.US, "http://127.0.0.1:%d/proxy.m3u8?m3u8Url=%s&proxyType=%d&tsProxyOnDemand=%b&needWait=%b&vodSeekTo=%d",
                    httpServer.getListeningPort(), URLEncoder.encode(m3u8Url), quality.ordinal(), tsProxyOnDemand, needWait, vodSeekTo);
        } else if (m3u8Url.toLowerCase().startsWith("channelid")) {
            result = String.format(Locale.US, "http://127.0.0.1:%d/proxy.m3u8?m3u8Url=%s&proxyType=%d&tsProxyOnDemand=%b&needWait=%b&vodSeekTo=%d",
                    httpServer.getListeningPort(), URLEncoder.encode(m3u8Url), quality.ordinal(), tsProxyOnDemand, needWait, vodSeekTo);
        }

        Logger2.logDebug("m3u8", "m3u8Proxy url: " + result);
        return result;
    }

    public String buildTaskUrlById(String taskId) {
        return buildTaskUrl(taskId, null);
    }

    /**
     * Always builds the plain taskid URL first, which runs a full stop and start. With a save
     * directory it builds a second time, which tears the first session down again, and only the
     * second result is returned.
     */
    public String buildTaskUrl(String taskId, String saveDir) {
        this.taskId = taskId;
        String url = "taskid://" + taskId;
        String result = buildProxyUrl(url, QualityLevel.Unavailable, false, 0);
        if (!StringUtils.isEmpty(saveDir)) {
            result = buildProxyUrl("taskid://" + taskId + "@" + saveDir, QualityLevel.Unavailable, false, 0);
        }
        Logger2.logDebug("m3u8", "m3u8Url: " + result);
        return result;
    }

    /**
     * Does not start the server, so httpServer must already exist, for example after a
     * buildPlayUrl call.
     */
    public String buildTsUrl(String tsUrl) {
        return String.format(Locale.US, "http://127.0.0.1:%d/?fileUrl=%s",
                httpServer.getListeningPort(), URLEncoder.encode(tsUrl)) + "&contentType=video/mp2t";
    }

    public String buildFixedUrl(String prefix, String localHost, String contentType) {
        String result = buildProxyUrl(prefix, QualityLevel.Unavailable, false, 0).replace("{0}", localHost) + "&contentType=" + contentType;
        Logger2.logDebug("m3u8", "m3u8Proxy url fixed: " + result);
        return result;
    }

    /**
     * Starts both servers, builds the monitor page around the WebSocket address on the device's
     * local IP, and returns the HTTP monitor path on that same IP.
     */
    public String getServerAddress() {
        startHttpServer();
        startWebSocket();
        String host = NetworkUtils.getLocalIp();
        PlayerConfig.buildMonitorPage(String.format(Locale.US, "ws://%s:%d", host, wsServer.getListeningPort()));
        return String.format(Locale.US, "http://%s:%d/m", host, httpServer.getListeningPort());
    }

    /**
     * An onlyHls call delegates entirely to initOnlyHls. Otherwise the six full libraries are
     * loaded once; a failure is logged rather than thrown, leaving soLoaded false. proxyMode
     * becomes 0 only after every library has loaded.
     */
    public void initLibraries(Context context, AbiType type, boolean onlyHls) throws Exception {
        Logger2.logDebug("m3u8", "init, onlyHls:" + onlyHls);
        if (onlyHls) {
            initOnlyHls(context, type);
        } else if (!soLoaded) {
            Logger2.logDebug("m3u8", "proxy version: " + PlayerConfig.version);
            try {
                Logger2.logDebug("m3u8", "loading so");
                // Loaded in this order; a failure stops at the failing library, and the ones
                // before it stay loaded.
                System.loadLibrary("glib-2.0");
                System.loadLibrary("gthread-2.0");
                System.loadLibrary("drmtsmux");
                System.loadLibrary("itvdrmmc");
                System.loadLibrary("uitvenc");
                System.loadLibrary("uitvsock");
                Logger2.logDebug("m3u8", "loaded so");
                proxyMode = 0;
                soLoaded = true;
            } catch (Exception | UnsatisfiedLinkError e) {
                Logger2.logError("m3u8", "load so failed: " + e.toString());
            }
        }
    }

    /**
     * proxyMode is set to 1 before loading, so it stays 1 even if loading fails, unless the full
     * libraries already set it to 0.
     */
    public void initIjkLibraries(Context context, AbiType type, boolean onlyHls) throws Exception {
        Logger2.logDebug("m3u8", "initIjk, onlyHls:" + onlyHls);
        if (onlyHls) {
            initIjkOnlyHls(context, type);
        } else if (!ijkLoaded) {
            Logger2.logDebug("m3u8", "proxy version: " + PlayerConfig.version);
            if (proxyMode != 0) {
                proxyMode = 1;
            }
            try {
                Logger2.logDebug("m3u8", "loading so(ijk)");
                // The player's own libraries are loaded through IjkMediaPlayer first, followed by
                // the two native libraries that the HLS-only path uses as well.
                IjkMediaPlayer.loadLibrariesOnce(null);
                IjkMediaPlayer.native_profileBegin("libijkplayer.so");
                System.loadLibrary("uitvenc");
                System.loadLibrary("uitvsock");
                Logger2.logDebug("m3u8", "loaded so(ijk)");
                ijkLoaded = true;
            } catch (Exception | UnsatisfiedLinkError e) {
                Logger2.logError("m3u8", "load so failed(ijk): " + e.toString());
            }
        }
    }

    /**
     * Performs the same loads as initIjkLibraries' non-HLS branch but is guarded by its own flag.
     */
    public void initIjkOnlyHls(Context context, AbiType type) throws Exception {
        Logger2.logDebug("m3u8", "initIjkOnlyHls");
        if (!ijkOnlyHlsLoaded) {
            Logger2.logDebug("m3u8", "proxy version: " + PlayerConfig.version);
            if (proxyMode != 0) {
                proxyMode = 1;
            }
            try {
                Logger2.logDebug("m3u8", "loading so(ijk only hls)");
                IjkMediaPlayer.loadLibrariesOnce(null);
                IjkMediaPlayer.native_profileBegin("libijkplayer.so");
                System.loadLibrary("uitvenc");
                System.loadLibrary("uitvsock");
                Logger2.logDebug("m3u8", "loaded so(ijk only hls)");
                ijkOnlyHlsLoaded = true;
            } catch (Exception | UnsatisfiedLinkError e) {
                Logger2.logError("m3u8", "load so failed(ijk only hls): " + e.toString());
            }
        }
    }

    /**
     * Loads only the two native libraries and marks proxyMode 1 unless it is already 0.
     */
    public void initOnlyHls(Context context, AbiType type) throws Exception {
        Logger2.logDebug("m3u8", "initOnlyHls");
        if (!onlyHlsInited) {
            Logger2.logDebug("m3u8", "proxy version: " + PlayerConfig.version);
            if (proxyMode != 0) {
                proxyMode = 1;
            }
            try {
                Logger2.logDebug("m3u8", "loading so(only hls)");
                System.loadLibrary("uitvenc");
                System.loadLibrary("uitvsock");
                Logger2.logDebug("m3u8", "loaded so(only hls)");
                onlyHlsInited = true;
            } catch (Exception | UnsatisfiedLinkError e) {
                Logger2.logError("m3u8", "load so failed(only hls): " + e.toString());
            }
        }
    }

    /**
     * Sends only when a client socket is attached. Errors get an "e-" prefix and warnings a "w-"
     * prefix; for example, (Log.WARN, tag, "slow") sends "w-slow". The tag is not sent, and send
     * failures are swallowed so logging never throws.
     */
    public void sendLog(int level, String tag, String message) {
        if (wsServer != null && wsServer.isAlive() && wsServer.proxySocket != null) {
            String msg = message;
            if (level == Log.ERROR) {
                msg = "e-" + message;
            } else if (level == Log.WARN) {
                msg = "w-" + message;
            }
            try {
                wsServer.proxySocket.send(msg);
            } catch (IOException ignored) {
            }
        }
    }

    public void setOnReceivedListener(MessageListener listener) {
        this.listener = listener;
    }

    public void notifyListener(String text) {
        if (listener != null) {
            listener.onMessage(text);
        }
    }

    public long getOffsetTime() {
        return offsetTime;
    }

    /**
     * Keeps the last five bitrates: samples are appended until five exist, then bitrateIndex,
     * wrapped to 0 once it passes 4, picks the slot to overwrite. The sixth sample sees index 5,
     * wraps it to 0 and lands in slot 0. currentBitrate always takes the newest value.
     */
    public void recordBitrate(int bitrate) {
        if (bitrateIndex > 4) {
            bitrateIndex = 0;
        }
        if (recentBitrates.size() >= 5) {
            recentBitrates.set(bitrateIndex, bitrate);
        } else {
            recentBitrates.add(bitrate);
        }
        bitrateIndex++;
        PlayerConfig.currentBitrate = bitrate;
    }

    /**
     * currentDelay becomes the cumulative mean of every sample since stopProxy: new = (latency +
     * old × (n−1)) / n, truncated. For example, 100 then 110 gives 105, and a third sample of 90
     * gives (90 + 210) / 3 = 100. It also stores the sample in an eight-slot ring, stamps the time
     * and returns the input unchanged.
     */
    public int recordLatency(int latency) {
        int count = sampleCount + 1;
        sampleCount = count;
        if (count < 2) {
            PlayerConfig.currentDelay = latency;
        } else {
            // The long cast keeps old × (n−1) from overflowing int before the division.
            PlayerConfig.currentDelay = (int) ((latency + PlayerConfig.currentDelay * (long) (count - 1)) / count);
        }
        if (latencyIndex > 7) {
            latencyIndex = 0;
        }
        if (recentLatencies.size() >= 8) {
            recentLatencies.set(latencyIndex, latency);
        } else {
            recentLatencies.add(latency);
        }
        latencyIndex++;
        lastUpdateTime = Clock.now();
        PlayerConfig.lastLatency = latency;
        return latency;
    }

    public long getPushedBytes() {
        return pushedBytes;
    }

    public int getTsDownloaded() {
        return tsDownloaded;
    }

    /**
     * Summed duration (ms) of the segments the proxy has served in this session.
     */
    public int getPlayTime() {
        // Returns 0 before any HTTP server has been created.
        return httpServer != null ? httpServer.tsTimeOffset : 0;
    }

    public boolean isHttpServerRunning() {
        return httpServer != null && httpServer.isAlive();
    }

    /**
     * Callback for text received from the WebSocket client, registered through
     * setOnReceivedListener.
     */
    public interface MessageListener {
        void onMessage(String message);
    }
}
