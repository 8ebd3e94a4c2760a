/*
 * Wraps Android's MediaPlayer so that a stream URL is first routed through a local proxy, with
 * setDataSource blocking until the proxy has an HLS playlist ready or enough UDP/multicast data
 * buffered, then passing the rewritten URL, tagged with a session id, to the base player. The
 * no-arg constructor installs internal prepared, info and completion listeners on the base player
 * and a global Logger2 listener whose error and info tags are turned into performError and
 * performInfo calls with this class's own codes. State is shared through static PlayerConfig
 * fields and the ProxyManager singleton, so initDataSource calls resetState first, and reset, stop
 * and release stop the proxy on a helper thread while the base player is torn down. A one-second
 * timer per data source turns PlayerConfig.viewDelayMap entries into infoPositionChanged events.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;

import app.playback.AbiType;
import app.playback.PlayerType;
import app.playback.QualityLevel;
import app.proxy.Clock;
import app.proxy.Logger2;
import util.StringUtils;
import error.ProxyException;

import com.jaldelio.playProxy.utils.NativeSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProxyMediaPlayer extends MediaPlayer {
    /**
     * Custom what/extra codes delivered to the caller's listeners: performError rewrites what to
     * errorWhatCompletion or errorWhatMediaPlayer, and errorExtraUnsupported arriving through the
     * log listener is sent as an info event, not as an error.
     */
    public static final int errorWhatDefault = 64438;
    public static final int errorWhatCompletion = 74438;
    public static final int errorWhatMediaPlayer = 74338;
    public static final int errorExtraUnsupported = 5010;
    public static final int infoPositionChanged = 74238;
    public static final int infoBufferEnd = 74138;
    public static final int infoMultiDelay = 74038;
    public static final int infoTsTimestamp = 73938;
    public static final int infoTsTimestampOffset = 73838;
    public static final int infoM3u8Master = 72138;
    /**
     * Static, so shared by every instance in the process; incremented only when a proxied source
     * (proxyType not Unavailable) is initialised, and its value is appended to the proxied URL as
     * playerSessionId.
     */
    public static int playerSessionCounter = 0;

    public Lock lock = new ReentrantLock();

    /**
     * Keeps the caller's original path, not the proxy URL; initDataSource checks its scheme to
     * choose the HLS or UDP wait, and getHostName parses it.
     */
    public String dataSource = "";
    public QualityLevel proxyType;
    public boolean useProxyType = false;

    /**
     * Set by performPrepared and also by error-level log tags in the constructor's Logger2
     * listener; either one ends a pending wait loop in initDataSource, and getCurrentPosition
     * returns only positionOffset until it is true.
     */
    public boolean prepared = false;
    /**
     * Guards against a second onPrepared from the base player, which is turned into error 3001
     * instead of reaching preparedListener again.
     */
    public boolean preparedOnce = false;
    /**
     * True only after initDataSource has returned, so "m3u8_err_throw" errors logged during the
     * blocking wait are logged but not forwarded to errorListener.
     */
    public boolean dataSourceSet = false;

    /**
     * Set by markReleaseSetDataSource, reset, stop and release; it makes the wait loops in
     * initDataSource break out without throwing and cancels a timer created after the request.
     */
    public boolean releaseRequested = false;
    /**
     * These mark live sources, so that performCompletion reports a base-player completion as an
     * error instead of forwarding it.
     */
    public boolean liveHls = false;
    public boolean liveUdp = false;
    /**
     * Bitrate last sent with infoPositionChanged; the timer compares against it so the same value
     * is not reported twice in a row.
     */
    public int lastReportedValue = 0;
    public int positionOffset = 0;
    /**
     * -1 means no TS timestamp has been seen in this session; the first one becomes the base for
     * infoTsTimestampOffset.
     */
    public int tsStartTimestamp = -1;

    public Timer timer;
    public Thread stopThread;

    /**
     * The caller's listeners live in these fields because the setOnXListener overrides do not hand
     * them to the base player (except the error listener); the base callbacks go to the internal
     * listeners from the constructor.
     */
    public OnErrorListener errorListener;
    /**
     * Checked only at the end of performError for proxied sources; with proxyType Unavailable the
     * listener is called regardless.
     */
    public boolean errorEnabled = true;
    public OnCompletionListener completionListener;
    public OnPreparedListener preparedListener;
    public OnInfoListener infoListener;

    public LogListener logListener;
    /**
     * Filled from the "m3u8_info_throw_M3u8Master" log message and cleared by resetState.
     */
    public String m3u8MasterUrl = "";

    /**
     * Receives every Logger2 message routed through notifyLog while this instance's Logger2
     * listener is installed.
     */
    public interface LogListener {
        void onLog(int level, String tag, String msg);
    }

    public void setVFrameAtBuffering(int vFrameAtBuffering) {
        Logger2.logDebug("m3u8", "mediaplayer does not support vFrameAtBuffering");
    }

    /**
     * Base-player position without positionOffset; returns 0 before preparation or when the base
     * call throws, which lets the timer call it from its own thread without failing.
     */
    public int getSafePosition() {
        int currentPosition;
        try {
            if (!prepared) {
                return 0;
            }
            currentPosition = super.getCurrentPosition();
        } catch (Exception ex) {
            return 0;
        }
        return currentPosition;
    }

    /**
     * Blocks the calling thread until the proxy is ready, the wait times out, or a release is
     * requested, and returns the URL the base player should open.
     */
    public String initDataSource(String path, QualityLevel proxyType, boolean useProxyType,
                                 boolean enableS2Switch, int defaultMaxBitrate, String networkDeviceName)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException, ProxyException {
        Logger2.logDebug("m3u8", String.format(Locale.US, "init data source, %s, %d, %b, %b, %d, %s", path, proxyType.getCode(), useProxyType, enableS2Switch, defaultMaxBitrate, networkDeviceName));
        // Must run before the wait loops: a prepared or releaseRequested flag left over from an
        // earlier source would otherwise end the new wait at once.
        resetState();

        if (proxyType != QualityLevel.Unavailable) {
            playerSessionCounter++;
            Logger2.logDebug("m3u8", String.format(Locale.US, "mediaPlayerPlus playerSessionId: %d", playerSessionCounter));
        }

        dataSource = path;
        this.proxyType = proxyType;
        this.useProxyType = useProxyType;
        // The public setDataSource overloads pass Integer.MAX_VALUE here.
        PlayerConfig.raMaxBitrate = defaultMaxBitrate;

        // hostList holds two items, the host of path and the device name; it is replaced only when
        // either differs, and cleared when no device name is given, as with every public overload.
        if (!StringUtils.isBlank(networkDeviceName)) {
            List<String> tags = new ArrayList<String>();
            tags.add(StringUtils.getHost(path));
            tags.add(networkDeviceName);
            if (!StringUtils.isSameList(tags, PlayerConfig.hostList)) {
                PlayerConfig.hostList.clear();
                PlayerConfig.hostList.addAll(tags);
            }
        } else {
            PlayerConfig.hostList.clear();
        }

        // Cancels the previous source's timer so it cannot post events while the new source is
        // waiting.
        if (timer != null) timer.cancel();

        if (proxyType != QualityLevel.Unavailable) {
            // Only path is rewritten to the proxy URL; dataSource keeps the original so the scheme
            // checks below see the caller's URL.
            path = ProxyManager.getInstance().buildProxyUrl(path, proxyType, enableS2Switch, 0);

            // HTTP sources other than a single .ts file wait for the proxy's current player to
            // report switching.
            if (dataSource.toLowerCase().startsWith("http") && !dataSource.toLowerCase().endsWith(".ts")) {
                int i = 0;
                while (true) {
                    if (PlayerConfig.currentPlayer != null && PlayerConfig.currentPlayer.switching) {
                        break;
                    }
                    // Polls in 40 ms steps for m3u8Timeout*(m3u8RetryTimes+1)/40+1 iterations;
                    // with a 10000 ms timeout and 2 retries that is 30000/40+1 = 751 polls, about
                    // 30 s. The else branch runs on timeout or when prepared has been set, which
                    // the error log tags do, and then throws unless a release was requested.
                    if (i < PlayerConfig.m3u8Timeout * (PlayerConfig.m3u8RetryTimes + 1) / 40 + 1 && !prepared && !releaseRequested) {
                        try {
                            Logger2.logDebug("m3u8", "m3u8 not ready, wait 40 ms");
                            Thread.sleep(40);
                            i++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (releaseRequested) {
                            Logger2.logDebug("m3u8", "invoked releaseSetDataSource(exit block)");
                            break;
                        }
                        // The thrown code comes from the current player's lastRate, with 1004 used
                        // when there is no player or the value is 0.
                        int err = PlayerConfig.currentPlayer != null ? PlayerConfig.currentPlayer.lastRate : 0;
                        if (err == 0) {
                            err = 1004;
                        }
                        Logger2.logError("m3u8", "hls failed or timeout: " + String.valueOf(err));
                        // The proxy is stopped before throwing, so a failed setDataSource leaves
                        // no proxy running.
                        ProxyManager.getInstance().stopProxy();
                        throw new ProxyException(err, "hls failed or timeout");
                    }
                }
                // Live HLS is assumed only when switching began and segments are not retained; a
                // wait ended by a release leaves liveHls false.
                if (PlayerConfig.currentPlayer == null || !PlayerConfig.currentPlayer.switching || PlayerConfig.currentPlayer.retainSegments) {
                    // do nothing
                } else {
                    liveHls = true;
                }
            } else if (dataSource.toLowerCase().startsWith("multi") || dataSource.toLowerCase().startsWith("udp")) {
                liveUdp = true;
                int i = 0;
                while (true) {
                    // Ready once bytesReceived times bufferSize reaches startPlayBuffer: 200 times
                    // 1024 gives 204800 bytes, which meets a startPlayBuffer of 204800.
                    if (NativeSocket.bytesReceived != 0L && NativeSocket.bytesReceived * NativeSocket.bufferSize >= PlayerConfig.startPlayBuffer) {
                        break;
                    }
                    // Same 40 ms polling, bounded by udpTimeout/40+1 iterations; a udpTimeout of
                    // 3000 allows 76 polls.
                    if (i < PlayerConfig.udpTimeout / 40 + 1 && !prepared && !releaseRequested) {
                        try {
                            Logger2.logDebug("m3u8", String.format(Locale.US, "udp not ready(received:%dKB, desired:%dKB), wait 40 ms", NativeSocket.bytesReceived * NativeSocket.bufferSize / 1024, PlayerConfig.startPlayBuffer / 1024));
                            Thread.sleep(40);
                            i++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (releaseRequested) {
                            Logger2.logDebug("m3u8", "invoked releaseSetDataSource(exit block)");
                            break;
                        }
                        String errorCode = "2001";
                        // When NativeSocket switches to a backup, the countdown restarts and
                        // prepared is cleared, so an error-tag prepared does not end the wait on
                        // the backup.
                        if (NativeSocket.tryBackupOnError(errorCode)) {
                            i = 0;
                            prepared = false;
                            continue;
                        }

                        int err = 2001;
                        // useBackupRole comes from useProxyType in setDataSourceInternal;
                        // performError applies the same 2001 to 2101 mapping.
                        if (PlayerConfig.useBackupRole) {
                            err = 2101;
                            Logger2.logDebug("m3u8", "error code 2001 -> 2101");
                        }
                        Logger2.logError("m3u8", "multi failed or timeout: " + String.valueOf(err));
                        ProxyManager.getInstance().stopProxy();
                        throw new ProxyException(err, "multi failed or timeout");
                    }
                }
            }
        }

        // Daemon timer, so it does not keep the process alive; first run after 1 s, then every
        // second, handling at most the first viewDelayMap entry per run.
        final Timer newTimer = new Timer(true);
        timer = newTimer;
        newTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (PlayerConfig.viewDelayMap != null && PlayerConfig.viewDelayMap.size() > 0) {
                    int tsTime = PlayerConfig.viewDelayMap.keyAt(0);
                    int bitrate = PlayerConfig.viewDelayMap.valueAt(0);

                    // An entry is used once playback passes its ts time, or while the position
                    // still reads 0. infoPositionChanged fires only when bitrate differs from the
                    // last value sent, but the entry is removed either way.
                    if (getSafePosition() == 0 || getSafePosition() >= tsTime) {
                        if (lastReportedValue != bitrate) {
                            performInfo(ProxyMediaPlayer.this, infoPositionChanged, bitrate);
                        }
                        lastReportedValue = bitrate;

                        // If removal fails the entry stays, but on the next run lastReportedValue
                        // already equals its bitrate, so no duplicate event is sent.
                        try {
                            PlayerConfig.viewDelayMap.removeAt(0);
                        } catch (Exception ex) {
                            // do nothing
                        }
                    }
                }
            }
        }, 1000, 1000);
        // A release requested during the wait cancels the timer just created, so no position
        // events follow the release.
        if (releaseRequested) newTimer.cancel();

        // The session id is added as a new query parameter or appended to an existing query:
        // a/b.m3u8?k=1 becomes a/b.m3u8?k=1&playerSessionId=3.
        if (proxyType != QualityLevel.Unavailable) {
            if (path.contains("?")) {
                path += "&playerSessionId=";
            } else {
                path += "?playerSessionId=";
            }
            path += playerSessionCounter;
        }
        return path;
    }

    /**
     * Clears the per-session statics, flags and ProxyManager counters, and restarts the
     * start-of-play clock that performPrepared measures against.
     */
    public void resetState() {
        PlayerConfig.firstBufferTimestamp = 0;
        PlayerConfig.tsTimestampBase = 0;
        PlayerConfig.startPlayTimestamp = Clock.now();

        lastReportedValue = 0;
        prepared = false;
        preparedOnce = false;
        dataSourceSet = false;
        releaseRequested = false;
        tsStartTimestamp = -1;

        m3u8MasterUrl = "";

        PlayerConfig.bufferEndReported = false;
        ProxyManager.getInstance().setOffsetTime(0);
        ProxyManager.getInstance().setTrafficBytes(0);

        PlayerConfig.udpMarkA = 0;
        PlayerConfig.udpMarkB = 0;
        PlayerConfig.paused = false;
    }

    /**
     * Handles both base-player info events and the synthetic ones posted by this class; every call
     * reaches infoListener after the buffering flag is updated.
     */
    public void performInfo(MediaPlayer mediaPlayer, int what, int extra) {
        Logger2.logDebug("m3u8", String.format(Locale.US, "performInfo what:%d, extra:%d", what, extra));

        if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            // The buffering flag is set only when the proxy's current player has no pending
            // segments; a buffering start with segments pending leaves it unchanged.
            if (PlayerConfig.currentPlayer != null && PlayerConfig.currentPlayer.getPendingCount() == 0) {
                Logger2.logDebug("m3u8", "buffering and no ts file");
                PlayerConfig.buffering = true;
            }
        } else if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            PlayerConfig.buffering = false;
        }

        if (infoListener != null) {
            infoListener.onInfo(mediaPlayer, what, extra);
        }
    }

    /**
     * The context-taking constructors all reach the three-argument one, defaulting to
     * AbiType.automatic and onlyHls false.
     */
    public ProxyMediaPlayer(Context context) throws Exception {
        this(context, AbiType.automatic, false);
    }

    public ProxyMediaPlayer(Context context, boolean onlyHls) throws Exception {
        this(context, AbiType.automatic, onlyHls);
    }

    public ProxyMediaPlayer(Context context, AbiType abiType) throws Exception {
        this(context, abiType, false);
    }

    /**
     * Installs the internal listeners on the base player; this constructor alone loads no native
     * libraries.
     */
    public ProxyMediaPlayer() {
        super();
        PlayerConfig.paused = false;

        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                if (preparedOnce) {
                    // 多次 prepared, 说明底层报错
                    Logger2.logDebug("m3u8", "player onPrepared again, so throw error");
                    // Logging 3001 under "m3u8_err_throw" at error level re-enters the Logger2
                    // listener below, which reports it through performError as
                    // errorWhatCompletion/3001 once dataSourceSet is true.
                    Logger2.logError("m3u8_err_throw", String.valueOf(3001));
                } else {
                    performPrepared(mediaPlayer);
                }
            }

        });

        super.setOnInfoListener(new OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                performInfo(mediaPlayer, what, extra);
                // Returning false does not stop the base player's own handling of the info event.
                return false;
            }
        });

        super.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                performCompletion(mediaPlayer);
            }
        });

        // Logger2 holds one listener, so the most recently built instance receives all log-driven
        // events; stop and release remove it.
        Logger2.setOnLogListener(new Logger2.LogListener() {
            @Override
            public void onLog(int level, String tag, String message) {
                notifyLog(level, tag, message);

                try {
                    // LogLevel.Error
                    if (level == Log.ERROR) {
                        if (tag == "m3u8_err_http") {
                            prepared = true;
                        } else if (tag == "m3u8_err_udp") {
                            prepared = true;
                        } else if (tag == "m3u8_err_throw") {
                            prepared = true;
                            if (dataSourceSet) {
                                // The message is parsed as a decimal code; a non-numeric message
                                // lands in the catch below and is only logged.
                                int errorCode = Integer.parseInt(message, 10);
                                // 5010 is reported as info, not as error
                                if (errorCode == errorExtraUnsupported) {
                                    performInfo(ProxyMediaPlayer.this, errorExtraUnsupported, 0);
                                } else {
                                    performError(ProxyMediaPlayer.this, errorWhatCompletion, errorCode);
                                }
                            } else {
                                Logger2.logDebug("m3u8", "an error occurred during setDataSource");
                            }
                        }
                    }
                    // LogLevel.Info
                    else if (level == Log.INFO) {
                        // Buffer end is reported at most once per source; resetState clears
                        // bufferEndReported.
                        if (tag == "m3u8_info_throw_BufferEnd" && !PlayerConfig.bufferEndReported) {
                            PlayerConfig.bufferEndReported = true;
                            performInfo(ProxyMediaPlayer.this, infoBufferEnd, 0);
                        } else if (tag == "m3u8_info_throw_MultiDelay") {
                            performInfo(ProxyMediaPlayer.this, infoMultiDelay, Integer.parseInt(message));
                        } else if (tag == "m3u8_info_throw_TsTimestamp") {
                            // With a first timestamp of 100 and a later one of 105, the offset
                            // event carries (105-100)*1000 = 5000.
                            if (tsStartTimestamp == -1) {
                                tsStartTimestamp = Integer.parseInt(message);
                            }
                            performInfo(ProxyMediaPlayer.this, infoTsTimestamp, Integer.parseInt(message));
                            performInfo(ProxyMediaPlayer.this, infoTsTimestampOffset, (Integer.parseInt(message) - tsStartTimestamp) * 1000);
                        } else if (tag == "m3u8_info_throw_M3u8Master") {
                            m3u8MasterUrl = message;
                            performInfo(ProxyMediaPlayer.this, infoM3u8Master, 0);
                        }
                    }
                } catch (Exception e) {
                    // This log uses tag "m3u8", which matches none of the tags above, so logging
                    // the failure does not loop back into another event.
                    Logger2.logError("m3u8", "LogHelper.setOnLogListener onLog failed: " + e.toString());
                }
            }
        });
    }

    /**
     * Loads the native libraries for the configured player type after the listeners are installed;
     * failures propagate as Exception.
     */
    public ProxyMediaPlayer(Context context, AbiType abiType, boolean onlyHls) throws Exception {
        this();
        if (PlayerConfig.playerType == PlayerType.IjkPlayer) {
            ProxyManager.getInstance().initIjkLibraries(context, abiType, onlyHls);
        } else {
            ProxyManager.getInstance().initLibraries(context, abiType, onlyHls);
        }
    }

    /**
     * On live sources a completion means the stream stopped: HLS reports error 1010, UDP reports
     * 2010 only for the MediaPlayer and ExoPlayer types, and other types ignore it.
     */
    public void performCompletion(MediaPlayer mediaPlayer) {
        Logger2.logDebug("m3u8", "performCompletion");
        if (liveHls) {
            Logger2.logWarn("m3u8", "received OnCompletion(hls live)");
            performError(ProxyMediaPlayer.this, errorWhatCompletion, 1010);
        } else if (liveUdp) {
            if (PlayerConfig.playerType == PlayerType.MediaPlayer || PlayerConfig.playerType == PlayerType.ExoPlayer) {
                Logger2.logWarn("m3u8", "received OnCompletion(udp live)");
                performError(ProxyMediaPlayer.this, errorWhatCompletion, 2010);
            } else {
                Logger2.logWarn("m3u8", "ijk or ijkv2 received OnCompletion(udp live), ignore");
            }
        } else {
            if (completionListener != null) {
                completionListener.onCompletion(mediaPlayer);
            }
        }
    }

    /**
     * firstBufferTimestamp is recorded only once per source because resetState zeroes it; the
     * logged offset is the time from initDataSource to the first prepare.
     */
    public void performPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        preparedOnce = true;
        Logger2.logDebug("m3u8", String.format(Locale.US, "player onPrepared, pushed bytes: %d", ProxyManager.getInstance().getPushedBytes()));
        if (PlayerConfig.firstBufferTimestamp == 0) {
            PlayerConfig.firstBufferTimestamp = Clock.now();
            Logger2.logDebug("m3u8", String.format(Locale.US, "start play timestamp: %d, first buffer timestamp: %d, offset: %d", PlayerConfig.startPlayTimestamp, PlayerConfig.firstBufferTimestamp, (PlayerConfig.firstBufferTimestamp - PlayerConfig.startPlayTimestamp)));
        }

        if (preparedListener != null) {
            preparedListener.onPrepared(mediaPlayer);
        }
    }

    public void releasePlayer() {
        Logger2.logDebug("m3u8", "mediaPlayer releasing");
        super.release();
        Logger2.logDebug("m3u8", "mediaPlayer released");
    }

    public void resetPlayer() {
        Logger2.logDebug("m3u8", "mediaPlayer resetting");
        super.reset();
        Logger2.logDebug("m3u8", "mediaPlayer reset");
    }

    public void stopPlayer() {
        Logger2.logDebug("m3u8", "mediaPlayer stopping");
        super.stop();
        Logger2.logDebug("m3u8", "mediaPlayer stopped");
    }

    /**
     * Releases the base player without the logging done by releasePlayer and without any of
     * release's cleanup.
     */
    public void releaseBase() {
        super.release();
    }

    /**
     * Lets another thread abort a setDataSource blocked in initDataSource; the wait breaks without
     * throwing, so setDataSourceInternal still passes the URL to the base player.
     */
    public void markReleaseSetDataSource() {
        Logger2.logDebug("m3u8", "releaseSetDataSource");
        releaseRequested = true;
    }

    public void setDataSourceInternal(String path, QualityLevel proxyType, boolean useProxyType,
                                      boolean enableS2Switch, int defaultMaxBitrate, String networkDeviceName)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException, ProxyException {
        // RTSP and RTP URLs bypass the proxy: with proxyType Unavailable, initDataSource skips the
        // waits and the session id, and performError passes errors through unchanged.
        if (path.toLowerCase().startsWith("rtsp") || path.toLowerCase().startsWith("rtp")) {
            Logger2.logDebug("m3u8", String.format(Locale.US, "proxyType %d -> %d", proxyType.getCode(), QualityLevel.Unavailable.getCode()));
            proxyType = QualityLevel.Unavailable;
        }

        PlayerConfig.useBackupRole = useProxyType;
        String url = initDataSource(path, proxyType, useProxyType, enableS2Switch, defaultMaxBitrate, networkDeviceName);
        // Set before the base call so that errors logged from here on reach errorListener.
        dataSourceSet = true;
        super.setDataSource(url);
    }

    /**
     * ProxyException is not a declared exception of the base signature, so it is wrapped in an
     * IOException whose message carries the code, for example "hls failed or timeout(1004)".
     */
    @Override
    public void setDataSource(String path) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        try {
            setDataSourceInternal(path, QualityLevel.Level2Low, false, false, Integer.MAX_VALUE, null);
        } catch (ProxyException ex) {
            throw new IOException(String.format(Locale.US, "%s(%d)", ex.getMessage(), ex.getCode()));
        } catch (IOException | SecurityException | IllegalArgumentException | IllegalStateException ex) {
            throw ex;
        }
    }

    public void setDataSourceWithType(String path, QualityLevel typeLevel)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException, ProxyException {
        setDataSourceInternal(path, typeLevel, false, false, Integer.MAX_VALUE, null);
    }

    public void setDataSourceWithTypeAndFlag(String path, QualityLevel typeLevel, boolean useProxyType)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException, ProxyException {
        setDataSourceInternal(path, typeLevel, useProxyType, false, Integer.MAX_VALUE, null);
    }

    public void setSocketOption(int kbit) {
        NativeSocket.setAudioIdentifier(kbit);
    }

    public void seekAtStart(long position) {
        Logger2.logDebug("m3u8", "mediaplayer does not support seekAtStart");
    }

    /**
     * Same as setTimeoutParams with httpHeaderBytes 0.
     */
    public void setBufferParams(int m3u8Timeout, int m3u8RetryTimes, int tsTimeout, int tsRetryTimes, int startPlayBuffer) {
        setTimeoutParams(m3u8Timeout, m3u8RetryTimes, tsTimeout, tsRetryTimes, startPlayBuffer, 0);
    }

    /**
     * Stored in static config and read by later setDataSource calls: m3u8Timeout and
     * m3u8RetryTimes bound the HLS wait, and startPlayBuffer is the UDP start threshold.
     */
    public void setTimeoutParams(int m3u8Timeout, int m3u8RetryTimes, int tsTimeout, int tsRetryTimes, int startPlayBuffer, int httpHeaderBytes) {
        Logger2.logDebug("m3u8", String.format(Locale.US, "m3u8Timeout: %d, m3u8RetryTimes: %d, tsTimeout: %d, tsRetryTimes: %d, startPlayBuffer: %d, httpHeaderBytes: %d",
                m3u8Timeout, m3u8RetryTimes, tsTimeout, tsRetryTimes, startPlayBuffer, httpHeaderBytes));
        PlayerConfig.m3u8Timeout = m3u8Timeout;
        PlayerConfig.m3u8RetryTimes = m3u8RetryTimes;
        PlayerConfig.tsTimeout = tsTimeout;
        PlayerConfig.tsRetryTimes = tsRetryTimes;
        PlayerConfig.startPlayBuffer = startPlayBuffer;
        PlayerConfig.httpHeaderBytes = httpHeaderBytes;
    }

    public void setExoBufferDurations(int playback, int rebuffer) {
        Logger2.logDebug("m3u8", String.format(Locale.US, "exoBufferForPlaybackMs:%d, exoBufferForPlaybackAfterRebufferMs:%d", playback, rebuffer));
        PlayerConfig.exoBufferPlayback = playback;
        PlayerConfig.exoBufferRebuffer = rebuffer;
    }

    public void setUdpHeaders(String keyUrl, String userAgent, String urlFragment, String userCertPath, String userKeyPath) {
        NativeSocket.setUrlInfo(keyUrl, userAgent, urlFragment, userCertPath, userKeyPath);
    }

    public void resetNativeSocket() {
        NativeSocket.resetLossStats();
    }

    public void setUdpParams(int timeout, float lostRate, int straightLost) {
        // Each shorter overload fills defaults and calls the next: empty device, the current
        // startPlayBuffer, MCC enabled, then backup role 0.
        setUdpParamsWithDevice(timeout, lostRate, straightLost, "");
    }

    public void setUdpParamsWithDevice(int timeout, float lostRate, int straightLost, String networkDeviceName) {
        setUdpParamsWithMcc(timeout, lostRate, straightLost, networkDeviceName, PlayerConfig.startPlayBuffer, true);
    }

    public void setUdpParamsWithMcc(int timeout, float lostRate, int straightLost, String deviceName, int desiredBytes, boolean enableMCC) {
        setUdpParamsFull(timeout, lostRate, straightLost, deviceName, desiredBytes, enableMCC, 0);
    }

    public void setUdpParamsFull(int timeout, float lostRate, int straightLost, String multiNetworkDevice, int desiredBytes, boolean enableMCC, int backupRole) {
        Logger2.logDebug("m3u8", String.format(Locale.US, "udpTimeout: %d, udpLostRate: %f, udpStraightLost: %d, multiNetworkDevice: %s, startPlayBuffer: %d, enableMCC: %b, bakMultiRole: %d",
                timeout, lostRate, straightLost, multiNetworkDevice, desiredBytes, enableMCC, backupRole));
        int finalTimeout = timeout;
        // A timeout of exactly 1000 is raised to 3000, giving 76 polls of 40 ms in the UDP wait;
        // any other value is used as given.
        if (finalTimeout == 1000) {
            finalTimeout = 3000;
            Logger2.logDebug("m3u8", String.format(Locale.US, "udpTimeoutFixed: %d", finalTimeout));
        }
        PlayerConfig.udpTimeout = finalTimeout;
        PlayerConfig.udpLostRate = lostRate;
        PlayerConfig.udpStraightLost = straightLost;
        PlayerConfig.startPlayBuffer = desiredBytes;
        PlayerConfig.enableMcc = enableMCC;
        PlayerConfig.bakMultiRole = backupRole;

        NativeSocket.setNetworkDevice(multiNetworkDevice);
        // The device name goes only to NativeSocket; the PlayerConfig copy is cleared.
        PlayerConfig.multiNetworkDevice = null;
    }

    public void setDeviceTag(String userAgent) {
        ProxyManager.getInstance().setUserAgent(userAgent);
    }

    public void setProxyTag(String proxyTag) {
        ProxyManager.getInstance().applyConfig(proxyTag);
    }

    public void setErrorEnabled(boolean errorEnabled) {
        Logger2.logDebug("m3u8", String.format(Locale.US, "enableError: %b", errorEnabled));
        this.errorEnabled = errorEnabled;
    }

    /**
     * Maps error codes for proxied sources; with no backup role, nothing received and no TS
     * timestamp base, a base error what 1 extra -1004 becomes what 74338 extra 599999.
     */
    public void performError(MediaPlayer mediaPlayer, int what, int extra) {
        Logger2.logDebug("m3u8", String.format(Locale.US, "performError what:%d, extra:%d", what, extra));

        if (proxyType == QualityLevel.Unavailable) {
            if (errorListener != null) {
                errorListener.onError(mediaPlayer, what, extra);
            }
            return;
        }

        int fWhat = what;
        int fExtra = extra;

        // errorWhatCompletion keeps its extra except 2001 under the backup role, so completion
        // errors carrying 5010 or 6010 take this branch and stay unchanged.
        if (what == errorWhatCompletion) {
            if (PlayerConfig.useBackupRole && extra == 2001) {
                fExtra = 2101;
                Logger2.logDebug("m3u8", "error extra 2001 -> 2101");
            }
        } else if (extra == errorExtraUnsupported || extra == 6010) {
            if (what != ProxyMediaPlayer.errorWhatDefault) {
                Logger2.logDebug("m3u8", String.format(Locale.US, "error what %d -> %d", what, ProxyMediaPlayer.errorWhatCompletion));
                fWhat = ProxyMediaPlayer.errorWhatCompletion;
            }

            // 5010 always becomes 5020, while 6010 becomes 5020 only on a live UDP source.
            if (extra == errorExtraUnsupported || (extra == 6010 && liveUdp)) {
                fExtra = 5020;
                Logger2.logDebug("m3u8", String.format(Locale.US, "error extra %d -> %d", extra, 5020));
            }
        } else {
            if (what != ProxyMediaPlayer.errorWhatDefault) {
                fWhat = ProxyMediaPlayer.errorWhatMediaPlayer;
                Logger2.logDebug("m3u8", String.format(Locale.US, "error what %d -> %d", what, fWhat));
            }

            // 599999 is used when no backup role is active and neither UDP bytes nor a TS
            // timestamp base were seen; anything else gives 519999.
            if (!PlayerConfig.useBackupRole && NativeSocket.bytesReceived <= 0 && PlayerConfig.tsTimestampBase <= 0) {
                fExtra = 599999;
                Logger2.logDebug("m3u8", String.format(Locale.US, "error extra %d -> %d", extra, fExtra));
            } else {
                fExtra = 519999;
                Logger2.logDebug("m3u8", String.format(Locale.US, "error extra %d -> %d", extra, fExtra));
            }
        }

        // Disabled errors are still mapped and logged, just not delivered.
        if (!errorEnabled) {
            Logger2.logDebug("m3u8", String.format(Locale.US, "enableError: %b", errorEnabled));
        } else if (errorListener != null) {
            Logger2.logWarn("m3u8", String.format(Locale.US, "proxy onError, what:%d, extra:%d", fWhat, fExtra));
            errorListener.onError(mediaPlayer, fWhat, fExtra);
        }
    }

    /**
     * Opens "dump.ts" in the app's private storage as Logger2.logFile; a failure to open is only
     * logged.
     */
    public void startDumpVideo(Context context) {
        try {
            Logger2.logFile = context.openFileOutput("dump.ts", Context.MODE_PRIVATE);
            Logger2.logVerbose("m3u8", "start dump video");
        } catch (Exception exception) {
            Logger2.logVerbose("m3u8", String.format(Locale.US, "start dump video failed: %s", exception.toString()));
        }
    }

    /**
     * Does nothing if no dump is open; reset, stop and release all call it.
     */
    public void stopDumpVideo() {
        if (Logger2.logFile == null) {
            return;
        }

        try {
            Logger2.logFile.flush();
            Logger2.logFile.close();
            Logger2.logFile = null;
            Logger2.logVerbose("m3u8", "stop dump video");
        } catch (Exception exception) {
            Logger2.logVerbose("m3u8", String.format(Locale.US, "stop dump video failed: %s", exception.toString()));
        }
    }

    /**
     * Returns the text between an http or https scheme and the next dot, so a host a.b.c yields a;
     * a source with no dot after the scheme gives "".
     */
    public String getHostName() {
        Pattern pattern = Pattern.compile("(?i)(http:\\/\\/|https:\\/\\/)([^\\.]+)(\\..+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(dataSource);
        if (matcher.find()) {
            return matcher.group(2);
        }
        return "";
    }

    public int getLastReportedValue() {
        return lastReportedValue;
    }

    /**
     * The cast truncates ProxyManager's traffic byte count to int.
     */
    public int getCacheSize() {
        return (int) ProxyManager.getInstance().getTrafficBytes();
    }

    public int getDownloadSpeed() {
        return ProxyManager.getInstance().getBufferedDelta();
    }

    public int getCacheCount() {
        return ProxyManager.getInstance().getTimeLeft();
    }

    public int getTsCount() {
        return ProxyManager.getInstance().getRecentBandwidth();
    }

    public int getErrorCount() {
        return ProxyManager.getInstance().getCurrentBitrate();
    }

    public long getBytesReceived() {
        return ProxyManager.getInstance().getOffsetTime();
    }

    public int getUdpPacketCount() {
        return NativeSocket.getState();
    }

    public int getTsDownloaded() {
        return ProxyManager.getInstance().getTsDownloaded();
    }

    public int getPlayTime() {
        return ProxyManager.getInstance().getPlayTime();
    }

    @Deprecated
    public int getLegacyTsCount() {
        return getTsDownloaded();
    }

    public int getUdpLost() {
        return NativeSocket.getLiveServerTime();
    }

    public long getUdpReceived() {
        return NativeSocket.getLostBytes();
    }

    public float getUdpLostRate() {
        return NativeSocket.getLostRate();
    }

    public float getUdpLostRateAlt() {
        return NativeSocket.getLostRate();
    }

    /**
     * Adds positionOffset to the base position: an offset of 2000 and a base of 500 give 2500;
     * before preparation only the offset is returned, and 0 if the base call throws.
     */
    @Override
    public int getCurrentPosition() {
        int currentPosition;
        try {
            if (!prepared) {
                return positionOffset;
            }

            currentPosition = super.getCurrentPosition();
        } catch (Exception ex) {
            return 0;
        }

        return currentPosition + positionOffset;
    }

    /**
     * Zeroing the current player's timing fields on pause is undone by start, which sets both to
     * the current elapsedRealtime.
     */
    @Override
    public void pause() {
        PlayerConfig.paused = true;
        if (PlayerConfig.currentPlayer != null) {
            PlayerConfig.currentPlayer.startTimeMs = 0;
            PlayerConfig.currentPlayer.lastUpdateMs = 0;
        }
        Logger2.logDebug("m3u8", "mediaPlayerPlus pausing");
        super.pause();
        Logger2.logDebug("m3u8", "mediaPlayerPlus paused");
    }

    /**
     * Sets releaseRequested first so a setDataSource blocked on another thread exits; unlike stop
     * and release, the listeners are kept so the instance can take a new source.
     */
    @Override
    public void reset() {
        PlayerConfig.paused = false;
        releaseRequested = true;

        if (timer != null) timer.cancel();
        timer = null;
        positionOffset = 0;
        lastReportedValue = 0;
        liveHls = false;
        liveUdp = false;

        stopDumpVideo();

        // The proxy is stopped on a daemon thread while the base player resets, and joined
        // afterwards so both are finished before returning.
        stopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ProxyManager.getInstance().stopProxy();
            }
        });
        stopThread.setDaemon(true);
        stopThread.setName("stop m3u8 proxy manager");
        stopThread.start();

        resetPlayer();

        try {
            stopThread.join();
        } catch (InterruptedException e) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            stopThread = null;
        }
    }

    @Override
    public void stop() {
        PlayerConfig.paused = false;
        releaseRequested = true;

        if (timer != null) timer.cancel();
        timer = null;
        positionOffset = 0;
        lastReportedValue = 0;
        liveHls = false;
        liveUdp = false;

        // Also detaches the global Logger2 listener and the log, error, completion and prepared
        // listeners.
        Logger2.setOnLogListener(null);
        logListener = null;
        errorListener = null;
        completionListener = null;
        preparedListener = null;

        stopDumpVideo();

        stopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ProxyManager.getInstance().stopProxy();
            }
        });
        stopThread.setDaemon(true);
        stopThread.setName("stop m3u8 proxy manager");
        stopThread.start();

        stopPlayer();

        try {
            stopThread.join();
        } catch (InterruptedException e) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            stopThread = null;
        }
    }

    /**
     * Same teardown as stop with releasing, but liveHls and liveUdp keep their values and
     * PlayerConfig.configOwner is cleared after the proxy has stopped.
     */
    @Override
    public void release() {
        PlayerConfig.paused = false;
        releaseRequested = true;

        if (timer != null) timer.cancel();
        timer = null;
        positionOffset = 0;
        lastReportedValue = 0;

        Logger2.setOnLogListener(null);
        logListener = null;
        errorListener = null;
        completionListener = null;
        preparedListener = null;

        stopDumpVideo();

        stopThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ProxyManager.getInstance().stopProxy();
            }
        });
        stopThread.setDaemon(true);
        stopThread.setName("stop m3u8 proxy manager");
        stopThread.start();

        releasePlayer();

        try {
            stopThread.join();
        } catch (InterruptedException e) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            stopThread = null;
        }

        PlayerConfig.configOwner = null;
    }

    @Override
    public void start() {
        PlayerConfig.paused = false;
        if (PlayerConfig.currentPlayer != null) {
            PlayerConfig.currentPlayer.startTimeMs = SystemClock.elapsedRealtime();
            PlayerConfig.currentPlayer.lastUpdateMs = SystemClock.elapsedRealtime();
        }
        super.start();
    }

    /**
     * Stored only; base completions reach it through performCompletion, which withholds them on
     * live sources.
     */
    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }

    /**
     * Set on the base player too, so its own errors reach the listener directly with original
     * codes, while performError's mapped codes go through the field.
     */
    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        super.setOnErrorListener(listener);
        errorListener = listener;
    }

    /**
     * Stored only; base info events reach it through performInfo.
     */
    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnLogListener(LogListener listener) {
        logListener = listener;
    }

    public void notifyLog(int level, String tag, String message) {
        if (logListener != null) {
            logListener.onLog(level, tag, message);
        }
    }

    /**
     * Stored only; performPrepared calls it once per source.
     */
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public float getUdpRate() {
        return NativeSocket.getCurrentLostRate();
    }

    public float getUdpDelay() {
        return NativeSocket.getMaxLostRate();
    }

    public String getM3u8MasterUrl() {
        return m3u8MasterUrl;
    }

    /**
     * The same ProxyManager counter that performPrepared logs.
     */
    public long getPushedBytes() {
        return ProxyManager.getInstance().getPushedBytes();
    }

    public long getUdpBytes() {
        return NativeSocket.getTotalBytes();
    }
}
