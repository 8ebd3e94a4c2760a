/*
 * Holds process-wide player and proxy settings as public static fields that other classes read and
 * write directly, with start values set by the field initializers and the static block.
 * rewriteWithProxy routes a URL through the host at proxyIndex in proxyHosts, and can first
 * advance that index round-robin. encryptWithKey and setUserToken load the HTTP and HTTPS keys
 * from LocalKeyParser on first use and pass text with one of those keys to
 * CryptoUtils.encryptDesBase64. buildMonitorPage decodes the embedded Base64 page, puts a
 * WebSocket URL into it and stores the result in statusMessage.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.util.Base64;
import android.util.SparseArray;
import android.util.SparseIntArray;

import app.playback.PlayerType;
import app.playback.SegmentStats;
import app.playback.ServerInfo;
import app.playback.TsSegmentQueue;
import app.proxy.CryptoUtils;
import app.proxy.Logger2;
import util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlayerConfig {
    /**
     * Key bytes for HTTPS requests. The field stays null until encryptWithKey or setUserToken
     * decodes it from LocalKeyParser, and it is always loaded together with httpKey.
     */
    public static byte[] httpsKey;
    /**
     * Key bytes for HTTP requests. Being null is what makes encryptWithKey and setUserToken try to
     * load both keys, so the loading is repeated on each call until it succeeds.
     */
    public static byte[] httpKey;
    public static Context appContext;
    /**
     * Holds this placeholder text until buildMonitorPage replaces it with the monitor page built
     * for a WebSocket URL.
     */
    public static String statusMessage = "unavailable";
    public static String version = "100.20210323.01b";
    public static String productName = "demo android play proxy";
    /**
     * The plain token and its two encrypted forms below start as placeholder text. setUserToken
     * replaces all three at once, so the encrypted forms always match the plain token set there.
     */
    public static String userToken = "play proxy userToken";
    public static String userTokenHttpEncrypted = "play proxy userToken http encrypted";
    public static String userTokenHttpsEncrypted = "play proxy userToken https encrypted";
    public static int connectCount;
    public static int reconnectCount;
    public static int errorCount;
    public static long lastTimeA;
    public static long lastTimeB;
    public static Map<String, byte[]> byteCache;
    public static int connectTimeout;
    public static int maxRetries;
    public static int readTimeout;
    public static int retryLimit;
    public static int maxBufferSize;
    public static int bufferChunkSize;
    public static boolean enabled;
    /**
     * Host list for rewriteWithProxy. If it is empty, URLs are returned unchanged.
     */
    public static List<String> proxyHosts;
    /**
     * Position in proxyHosts of the host in use. rewriteWithProxy keeps it within the list by
     * wrapping it back to 0.
     */
    public static int proxyIndex;
    public static int minSpeed;
    public static int dnsTimeout;
    public static int maxSpeed;
    public static int sleepMillis;
    public static float playbackRate;
    public static int maxCacheBytes;
    public static String bindAddress;
    public static int socketTimeout;
    public static boolean debugEnabled;
    public static boolean logEnabled;
    public static int warnCount;
    public static int infoCount;
    public static TsSegmentQueue currentPlayer;
    public static float speedFactor;
    /**
     * Counts kept per integer index. The static block creates it empty.
     */
    public static SparseIntArray retryCountByIndex;
    public static boolean paused;
    public static boolean seeking;
    public static PlayerType playerType;
    public static int parallelCount;
    public static int backupCount;
    public static int cacheTtlSeconds;
    public static int lastErrorCode;
    public static int lastStatus;
    public static int hitCount;
    public static int missCount;
    public static boolean keepAlive;
    public static int downloadCount;
    public static long startTimeMillis;
    public static long lastReadMillis;
    public static long totalBytes;
    public static boolean closed;
    public static int connectTimeoutMs;
    public static int readTimeoutMs;
    public static int maxConnections;
    public static String lastUrl;
    public static ServerInfo serverInfo;
    /**
     * Per-id SegmentStats entries. The static block creates the map empty.
     */
    public static SparseArray<SegmentStats> sessionsById;
    public static int activeSessions;
    public static int pendingSessions;
    public static boolean useCache;
    public static boolean useProxy;
    public static int maxRequests;
    public static int requestCount;

    // Request settings: User-Agent and identity strings, HTTPS handling
    public static String userAgent = "";
    public static String appId = "";
    public static String appVersion = "";
    public static String deviceInfo = "";
    public static boolean useDefaultSsl = false;
    public static boolean validateCertificates = true;
    public static boolean proxyEnabled = true;
    public static boolean initialized = false;
    /**
     * Stays null until some caller assigns a path, because nothing in this class sets it.
     */
    public static String CONFIG_SAVE_PATH = null;
    public static Object configOwner = null;

    // HLS: playlist and segment timeouts (ms) and retries, the bytes counted per HTTP header
    public static int m3u8Timeout = 5000;
    public static int m3u8RetryTimes = 2;
    public static int tsTimeout = 5000;
    public static int tsRetryTimes = 2;
    public static int httpHeaderBytes = 0;
    public static int startPlayBuffer = 0;
    public static boolean waitForM3u8 = true;
    public static boolean prebuffering = false;
    public static boolean onDemandMode = false;
    public static boolean hostReported = false;
    public static boolean isLive = false;

    // HLS playlist state kept by M3u8Manager
    public static String lastIndexUrl = "";
    public static int targetDuration = 2000;
    public static int lastTimestampFlag = 0;
    public static int maxBufferDuration = Integer.MAX_VALUE;
    public static int maxSequence = 0;
    public static int maxSeqSize = 1000;
    public static int currentSeqId = 0;

    // Rate adaption: highest bitrate allowed, and the first lowTsCount segments taken at the lowest
    public static int raMaxBitrate = Integer.MAX_VALUE;
    public static int lowTsCount = 0;
    public static int lowTsNumber = 0;

    // Statistics of the current play
    public static int currentBitrate = 0;
    public static int currentDelay = 0;
    public static int lastLatency = 0;
    public static long baseBytes = 0;
    public static long latestBytes = 0;
    public static long startPlayTimestamp = 0;
    public static long firstBufferTimestamp = 0;
    public static long tsTimestampBase = 0;
    public static long udpMarkA = 0;
    public static long udpMarkB = 0;
    public static boolean buffering = false;
    public static boolean bufferEnded = false;
    public static boolean bufferEndReported = false;
    public static boolean playStarted = false;
    public static boolean ready = false;
    // Ts time offset (ms) to the bitrate of the segment served there
    public static SparseIntArray viewDelayMap = new SparseIntArray();
    public static SparseArray<Object> sessionMap = new SparseArray<Object>();
    public static int sessionCount = 0;
    public static Map<String, String> sessionCache = new HashMap<String, String>();
    public static List<String> pendingUrls = new ArrayList<String>();
    public static List<String> hostList = new ArrayList<String>();
    public static boolean cacheEnabled = false;
    public static boolean udpEnabled = false;

    // UDP / multicast: wait and no-data timeout (ms), loss limits, backup role (0 primary, 1 and 2 backup), FCC
    public static int udpTimeout = 3000;
    /**
     * A rate of 1.0f is the loss-rate limit at start; callers may lower it.
     */
    public static float udpLostRate = 1.0f;
    public static int udpStraightLost = 100;
    public static int bakMultiRole = 0;
    public static boolean enableMcc = false;
    public static boolean useBackupRole = false;
    public static String multiNetworkDevice = null;
    public static Object udpCache = null;
    public static int udpTimeoutThreshold = 1000;
    public static int bufferTimeoutThreshold = 500;
    public static int stallThreshold = 2000;
    public static int rateErrorThreshold = 5000;
    public static int playDelay = 0;
    public static int basePlayDelay = 0;
    public static int defaultMode = 0;
    public static int testTimeout = 3000;

    // Player buffering: ExoPlayer buffer bounds (ms, -1 unset) and the cache settings of ProxyMediaPlayer2
    public static int bufferStart = -1;
    public static int bufferEnd = -1;
    public static int exoBufferPlayback = 0;
    public static int exoBufferRebuffer = 0;
    public static int cacheSizeMb = 0;
    public static int cacheMinBuffers = 0;
    public static int cacheMaxBuffers = 0;
    public static int cacheTimeoutMs = 0;
    public static int playThreshold = 0;
    public static float playSpeed = 1.0f;
    public static int playRetry = 0;

    // Routes the url through the current proxy host, moving to the next host first when asked to
    public static String rewriteWithProxy(String url, boolean rotate)
    {
        if (proxyHosts.size() > 0)
        {
            if (rotate)
            {
                proxyIndex++;
                // Wraps past the last entry. For example, with three hosts and proxyIndex 2,
                // rotating gives 3, which is greater than 2, so the index goes back to 0 and the
                // first host is used.
                if (proxyIndex > proxyHosts.size() - 1)
                    proxyIndex = 0;
            }
            return StringUtils.applyProxyHost(url, proxyHosts.get(proxyIndex));
        }
        else
            return url;
    }

    /**
     * Runs once when the class is loaded. Initializers run in source order, so the initialized
     * fields above already hold their values and this block then gives the remaining fields their
     * start values before any static method can run.
     */
    static
    {
        httpKey = null;
        httpsKey = null;

        lastTimeA = 0;
        lastTimeB = 0;

        // The cache, the proxy list and the sparse maps are created here, so callers can use them
        // without a null check.
        byteCache = new HashMap<String, byte[]>();

        connectTimeout = 5000;
        maxRetries = 2;
        readTimeout = 5000;
        retryLimit = 2;
        // 1048576 bytes is 1 MiB and 204800 bytes is 200 KiB.
        maxBufferSize = 1048576;
        bufferChunkSize = 204800;
        enabled = false;

        proxyHosts = new ArrayList<String>();

        proxyIndex = 0;

        // The lowest and highest speed both start at Integer.MAX_VALUE.
        minSpeed = Integer.MAX_VALUE;
        dnsTimeout = 5000;
        maxSpeed = Integer.MAX_VALUE;
        sleepMillis = 1000;

        playbackRate = 1.0f;

        maxCacheBytes = 1000000;
        bindAddress = "0.0.0.0";
        socketTimeout = 5000;


        debugEnabled = false;
        logEnabled = false;

        warnCount = 0;
        infoCount = 0;

        currentPlayer = null;

        speedFactor = 1.3f;

        retryCountByIndex = new SparseIntArray();

        paused = false;
        seeking = false;
        playerType = PlayerType.MediaPlayer;

        parallelCount = 1;
        backupCount = 1;

        cacheTtlSeconds = 3600;

        // A value of -1 is the start value for both the error code and the status, before anything
        // is recorded.
        lastErrorCode = -1;
        lastStatus = -1;

        hitCount = 0;
        missCount = 0;
        keepAlive = true;
        downloadCount = 0;
        startTimeMillis = 0;
        lastReadMillis = 0;
        totalBytes = 0;

        closed = false;
        connectTimeoutMs = 2000;
        readTimeoutMs = 2000;
        maxConnections = Integer.MAX_VALUE;

        lastUrl = "";

        serverInfo = null;

        sessionsById = new SparseArray<SegmentStats>();

        activeSessions = 0;
        pendingSessions = 0;

        useCache = true;
        useProxy = true;

        maxRequests = Integer.MAX_VALUE;
        requestCount = 0;
    }

    /**
     * Returns the text encrypted with the HTTPS key when https is true and with the HTTP key
     * otherwise. The keys are loaded first if httpKey is still null.
     */
    public static String encryptWithKey(String plainText, boolean https)
    {
        if (httpKey == null)
        {
            try
            {
                // Asks LocalKeyParser for both keys as Base64 text and decodes them into raw
                // bytes. Both keys are set on the same pass, and the HTTP key is assigned first.
                LocalKeyParser lu = new LocalKeyParser();
                String httpKeyBase64 = lu.getKeyHttp();
                String httpsKeyBase64 = lu.getKeyHttps();
                httpKey = Base64.decode(httpKeyBase64, Base64.DEFAULT);
                httpsKey = Base64.decode(httpsKeyBase64, Base64.DEFAULT);
            }
            catch (Exception ex)
            {
                // Any failure, including Base64.decode rejecting bad input with
                // IllegalArgumentException, is only logged. The encryption below still runs with
                // whatever the key fields hold.
                Logger2.logError("m3u8", "load key failed from so: " + ex.toString());
            }
        }

        // The https flag decides which key is used, so the receiving side must decode with the
        // matching key.
        if (https)
            return CryptoUtils.encryptDesBase64(plainText, httpsKey);
        else
            return CryptoUtils.encryptDesBase64(plainText, httpKey);
    }

    /**
     * Base64 text of the monitor page, decoded only by buildMonitorPage. The text is kept encoded
     * and is decoded each time a page is built.
     */
    public static final String monitorPageBase64 = "PCFET0NUWVBFIEhUTUw+CjxodG1sPgogICAgPGhlYWQ+CiAgICAgICAgPHRpdGxlPmlUViBpT1MgTW9uaXRvcjwvdGl0bGU+CiAgICAgICAgPG1ldGEgaHR0cC1lcXVpdj0iQ29udGVudC1UeXBlIiBjb250ZW50PSJ0ZXh0L2h0bWw7IGNoYXJzZXQ9dXRmLTgiIC8+CiAgICA8L2hlYWQ+CiAgICA8Ym9keT4KICAgICAgICAKICAgICAgICA8ZGl2IGlkPSJsYmxNc2ciPjwvZGl2PgogICAgICAgIAogICAgICAgIDxkaXYgc3R5bGU9InBvc2l0aW9uOmZpeGVkOyByaWdodDoxMHB4OyBib3R0b206MTBweDsiPgoJCQk8ZGl2IHN0eWxlPSJmbG9hdDpyaWdodCI+CgkJCQk8bGFiZWwgZm9yPSJ0eHRVcmwiPnVybDogPC9sYWJlbD4KCQkJCTxpbnB1dCBpZD0idHh0VXJsIiB0eXBlPSJ0ZXh0IiBzdHlsZT0id2lkdGg6IDMwMHB4IiAvPgoJCQk8L2Rpdj4KCQkJPGJyIC8+CgkJCTxiciAvPgoJCQk8ZGl2IHN0eWxlPSJmbG9hdDpyaWdodCI+CgkJCQk8bGFiZWwgZm9yPSJ0eHRVc2VyVG9rZW4iPnVzZXJUb2tlbjogPC9sYWJlbD4KCQkJCTxpbnB1dCBpZD0idHh0VXNlclRva2VuIiB0eXBlPSJ0ZXh0IiBzdHlsZT0id2lkdGg6IDMwMHB4IiAvPgoJCQk8L2Rpdj4KCQkJPGJyIC8+CgkJCTxiciAvPgoJCQk8ZGl2IHN0eWxlPSJmbG9hdDpyaWdodCI+CgkJCQk8aW5wdXQgaWQ9ImJ0blN1Ym1pdCIgdHlwZT0iYnV0dG9uIiBzdHlsZT0id2lkdGg6IDEwMHB4IiB2YWx1ZT0i5pKt5pS+IiBvbmNsaWNrPSJidG5TdWJtaXRQcmVzc2VkKCk7IiAvPgoJCQk8L2Rpdj4KCQkJPGJyIC8+CgkJCTxiciAvPgoJCQk8ZGl2IHN0eWxlPSJmbG9hdDpyaWdodCI+CgkJCQk8aW5wdXQgaWQ9ImNoayIgdHlwZT0iY2hlY2tib3giIGNoZWNrZWQgb25jbGljaz0iY2hrUHJlc3NlZCgpOyAiLz4KCQkJCTxsYWJlbCBmb3I9ImNoayI+6Ieq5Yqo5rua5YqoPC9sYWJlbD4KCQkJPC9kaXY+CiAgICAgICAgPC9kaXY+CiAgICAgICAgCiAgICAgICAgPHNjcmlwdCB0eXBlPSJ0ZXh0L2phdmFzY3JpcHQiPgogICAgICAgICAgICAKCQkJdmFyIHdzID0gbnVsbDsKCQkJCiAgICAgICAgICAgIGNvbm5lY3QoKTsKICAgICAgICAgICAgZnVuY3Rpb24gY29ubmVjdCgpCiAgICAgICAgICAgIHsKICAgICAgICAgICAgICAgIGlmICgiV2ViU29ja2V0IiBpbiB3aW5kb3cpCiAgICAgICAgICAgICAgICB7CiAgICAgICAgICAgICAgICAgICAgd3MgPSBuZXcgV2ViU29ja2V0KCIlJVdFQlNPQ0tFVF9VUkwlJSIpOwogICAgICAgICAgICAgICAgICAgIHdzLm9ub3BlbiA9IGZ1bmN0aW9uKCkKICAgICAgICAgICAgICAgICAgICB7CiAgICAgICAgICAgICAgICAgICAgICAgIHdyaXRlTGluZSgicy1XZWJTb2NrZXQg6L+e5o6l5LiK5LqGIik7CiAgICAgICAgICAgICAgICAgICAgfQogICAgICAgICAgICAgICAgICAgIHdzLm9ubWVzc2FnZSA9IGZ1bmN0aW9uKGV2dCkKICAgICAgICAgICAgICAgICAgICB7CiAgICAgICAgICAgICAgICAgICAgICAgIHdyaXRlTGluZShldnQuZGF0YSk7CiAgICAgICAgICAgICAgICAgICAgfQogICAgICAgICAgICAgICAgICAgIHdzLm9uY2xvc2UgPSBmdW5jdGlvbihldnQpCiAgICAgICAgICAgICAgICAgICAgewoJCQkJCQlpZiAoZXZ0LmNvZGUgPT0gMTAwMCkgLy8gMTAwMCDlrprkuYnlj4Lop4EgYW5kcm9pZCDnq68KCQkJCQkJewoJCQkJCQkJd3JpdGVMaW5lKCJzLVdlYlNvY2tldCDlhbPpl63kuoYsIGNvZGU6ICIgKyBldnQuY29kZSArICIsIHJlYXNvbjogIiArIGV2dC5yZWFzb24pOwoJCQkJCQkJd3JpdGVMaW5lKCJzLeiiq+i4ouS6hu+8jOS4jeS8muiHquWKqOmHjei/nu+8jOWmguaenOehruiupOimgemHjei/nu+8jOivt+WIt+aWsOa1j+iniOWZqCIpOwoJCQkJCQl9CgkJCQkJCWVsc2UKCQkJCQkJewoJCQkJCQkJd3JpdGVMaW5lKCJzLVdlYlNvY2tldCDlhbPpl63kuoYsIGNvZGU6ICIgKyBldnQuY29kZSArICIsIHJlYXNvbjogIiArIGV2dC5yZWFzb24pOwoJCQkJCQkJd3JpdGVMaW5lKCJzLTEg56eS5ZCO6YeN6L+eOiIpOwoJCQkJCQkJd2luZG93LnNldFRpbWVvdXQoY29ubmVjdCwgMTAwMCk7CgkJCQkJCX0KICAgICAgICAgICAgICAgICAgICB9CiAgICAgICAgICAgICAgICAgICAgd3Mub25lcnJvciA9IGZ1bmN0aW9uKGV2dCkKICAgICAgICAgICAgICAgICAgICB7CiAgICAgICAgICAgICAgICAgICAgICAgIHdyaXRlTGluZSgicy1XZWJTb2NrZXQg5Y+R55Sf6ZSZ6K+vLCBjb2RlOiAiICsgZXZ0LmNvZGUgKyAiLCByZWFzb246ICIgKyBldnQucmVhc29uKTsKICAgICAgICAgICAgICAgICAgICB9CiAgICAgICAgICAgICAgICB9CiAgICAgICAgICAgICAgICBlbHNlCiAgICAgICAgICAgICAgICB7CiAgICAgICAgICAgICAgICAgICAgYWxlcnQoInMt5rWP6KeI5Zmo5LiN5pSv5oyBIGh0bWw1IFdlYlNvY2tldCIpOwogICAgICAgICAgICAgICAgfQogICAgICAgICAgICB9CiAgICAgICAgCgkJCWZ1bmN0aW9uIGJ0blN1Ym1pdFByZXNzZWQoKQogICAgICAgICAgICB7CgkJCQlpZiAod3MpCgkJCQl7CgkJCQkJd3Muc2VuZChkb2N1bWVudC5nZXRFbGVtZW50QnlJZCgndHh0VXJsJykudmFsdWUrIiwiK2RvY3VtZW50LmdldEVsZW1lbnRCeUlkKCd0eHRVc2VyVG9rZW4nKS52YWx1ZSk7CgkJCQl9CgkJCX0KICAgICAgICAKICAgICAgICAgICAgZnVuY3Rpb24gd3JpdGVMaW5lKG1zZykKICAgICAgICAgICAgewoJCQkJbXNnID0gaHRtbEVuY29kZShtc2cpOwoKCQkJCS8vIG1zZyA9IG1zZy5yZXBsYWNlKC9cbi9nLCAiPGJyIC8+Iik7CiAgICAgICAgICAgICAgICBpZiAobXNnLmluZGV4T2YoJ2UtJykgPT0gMCkKICAgICAgICAgICAgICAgICAgICBtc2cgPSAiPHNwYW4gc3R5bGU9J2NvbG9yOiNkMjAwMDAnPiIrZ2V0SE1TKCkrIiAtICIrbXNnLnN1YnN0cigyKSsiPC9zcGFuPiI7CgkJCQllbHNlIGlmIChtc2cuaW5kZXhPZigndy0nKSA9PSAwKQogICAgICAgICAgICAgICAgICAgIG1zZyA9ICI8c3BhbiBzdHlsZT0nY29sb3I6I2Q5YTMwMCc+IitnZXRITVMoKSsiIC0gIittc2cuc3Vic3RyKDIpKyI8L3NwYW4+IjsKCQkJCWVsc2UgaWYgKG1zZy5pbmRleE9mKCdzLScpID09IDApCiAgICAgICAgICAgICAgICAgICAgbXNnID0gIjxzcGFuIHN0eWxlPSdjb2xvcjojMDBiODExJz4iK2dldEhNUygpKyIgLSAiK21zZy5zdWJzdHIoMikrIjwvc3Bhbj4iOwoJCQkJZWxzZQoJCQkJCW1zZyA9IGdldEhNUygpKyIgLSAiK21zZzsKCiAgICAgICAgICAgICAgICB2YXIgbGluZSA9IGRvY3VtZW50LmNyZWF0ZUVsZW1lbnQoInNwYW4iKTsKICAgICAgICAgICAgICAgIGxpbmUuaW5uZXJIVE1MID0gbXNnOwogICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICB2YXIgbGJsTXNnID0gZG9jdW1lbnQuZ2V0RWxlbWVudEJ5SWQoImxibE1zZyIpOwogICAgICAgICAgICAgICAgbGJsTXNnLmFwcGVuZENoaWxkKGxpbmUpOwogICAgICAgICAgICAgICAgbGJsTXNnLmFwcGVuZENoaWxkKGRvY3VtZW50LmNyZWF0ZUVsZW1lbnQoImJyIikpOwogICAgICAgICAgICAgICAgCiAgICAgICAgICAgICAgICBpZiAoZG9jdW1lbnQuZ2V0RWxlbWVudEJ5SWQoImNoayIpLmNoZWNrZWQpCiAgICAgICAgICAgICAgICAgICAgd2luZG93LnNjcm9sbFRvKDAsIGRvY3VtZW50LmJvZHkuc2Nyb2xsSGVpZ2h0KTsKICAgICAgICAgICAgfQogICAgICAgIAogICAgICAgICAgICBmdW5jdGlvbiBjaGtQcmVzc2VkKCkKICAgICAgICAgICAgewogICAgICAgICAgICAgICAgaWYgKGRvY3VtZW50LmdldEVsZW1lbnRCeUlkKCJjaGsiKS5jaGVja2VkKQogICAgICAgICAgICAgICAgICAgIHdpbmRvdy5zY3JvbGxUbygwLCBkb2N1bWVudC5ib2R5LnNjcm9sbEhlaWdodCk7CiAgICAgICAgICAgIH0KICAgICAgICAKICAgICAgICAgICAgZnVuY3Rpb24gaHRtbEVuY29kZShzdHIpCiAgICAgICAgICAgIHsKICAgICAgICAgICAgICAgIHZhciBzID0gIiI7CiAgICAgICAgICAgICAgICBpZiAoc3RyLmxlbmd0aCA9PSAwKSByZXR1cm4gIiI7CiAgICAgICAgICAgICAgICBzID0gc3RyLnJlcGxhY2UoLyYvZywgIiZhbXA7Iik7CiAgICAgICAgICAgICAgICBzID0gcy5yZXBsYWNlKC88L2csICImbHQ7Iik7CiAgICAgICAgICAgICAgICBzID0gcy5yZXBsYWNlKC8+L2csICImZ3Q7Iik7CiAgICAgICAgICAgICAgICBzID0gcy5yZXBsYWNlKC9cJy9nLCAiJiMzOTsiKTsKICAgICAgICAgICAgICAgIHMgPSBzLnJlcGxhY2UoL1wiL2csICImcXVvdDsiKTsKICAgICAgICAgICAgICAgIHJldHVybiBzOwogICAgICAgICAgICB9CgkJCQoJCQlmdW5jdGlvbiBnZXRITVMoKQoJCQl7CgkJCQl2YXIgY3VyckRhdGUgPSBuZXcgRGF0ZSgpOyAgCgkJCQlobXMgPSBjdXJyRGF0ZS5nZXRIb3VycygpICsgJzonICsgY3VyckRhdGUuZ2V0TWludXRlcygpICsgJzonICsgKGN1cnJEYXRlLmdldFNlY29uZHMoKSA8IDEwID8gJzAnK2N1cnJEYXRlLmdldFNlY29uZHMoKSA6IGN1cnJEYXRlLmdldFNlY29uZHMoKSk7CgkJCQlyZXR1cm4gaG1zOwoJCQl9CiAgICAgICAgCiAgICAgICAgPC9zY3JpcHQ+CiAgICAgICAgCiAgICA8L2JvZHk+CjwvaHRtbD4=";

    /**
     * Decodes the embedded page to a string with StringUtils.bytesToString and puts wsUrl in place
     * of the marker. Each call starts again from the encoded constant, so calling it twice with
     * different URLs gives a page for the second URL only.
     */
    public static void buildMonitorPage(String wsUrl)
    {
        String page = StringUtils.bytesToString(Base64.decode(monitorPageBase64, Base64.DEFAULT));
        // String.replace swaps every occurrence of the literal marker. If the decoded text holds
        // no marker, the page is stored unchanged.
        page = page.replace("%%WEBSOCKET_URL%%", wsUrl);
        // The finished page is kept in statusMessage, replacing the previous value.
        statusMessage = page;
    }

    /**
     * Stores the plain token and its encryption under both keys. The keys must be loaded before
     * the encryption lines run, which is why the same lazy load as in encryptWithKey comes first.
     */
    public static void setUserToken(String token)
    {
        if (httpKey == null)
        {
            try
            {
                LocalKeyParser lu = new LocalKeyParser();
                String httpKeyBase64 = lu.getKeyHttp();
                String httpsKeyBase64 = lu.getKeyHttps();
                httpKey = Base64.decode(httpKeyBase64, Base64.DEFAULT);
                httpsKey = Base64.decode(httpsKeyBase64, Base64.DEFAULT);
            }
            catch (Exception ex)
            {
                // A failed load is logged and not rethrown. The token fields are still assigned
                // afterwards, using whatever key values are present.
                Logger2.logError("m3u8", "load key failed from so: " + ex.toString());
            }
        }

        // The plain token is assigned before encryption, so it is stored even if an encryption
        // call throws.
        userToken = token;
        // Each encrypted copy is computed from the token passed in, not read back from the field,
        // and each uses the key for its own protocol.
        userTokenHttpEncrypted = CryptoUtils.encryptDesBase64(token, httpKey);
        userTokenHttpsEncrypted = CryptoUtils.encryptDesBase64(token, httpsKey);
    }
}
