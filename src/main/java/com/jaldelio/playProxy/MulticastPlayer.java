/*
 * Wraps an IjkMediaPlayer as a ProxyMediaPlayer. Most playback calls are forwarded to it, and its
 * prepared, info, error, completion and size callbacks are passed on to the base class's perform
 * methods. setDataSourceInternal picks the source: rtsp/rtp and Unavailable quality are set
 * directly, udp addresses are used as given, "multi" addresses are parsed into multicast, cache
 * and backup endpoints, and anything else goes through initDataSource. For UDP sources,
 * prepareAsync starts a timer that reads the native player's multicast statistics as JSON, feeding
 * the statistics getters and bitrate reports. On a first-packet timeout the poller can restart the
 * native player once on the backup address; release, reset and stop halt polling while holding the
 * player's lock.
 */
package com.jaldelio.playProxy;

import android.content.Context;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import error.ProxyException;
import app.playback.AbiType;
import app.playback.QualityLevel;
import app.proxy.Clock;
import app.proxy.Logger2;
import util.StringUtils;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class MulticastPlayer extends ProxyMediaPlayer implements IMediaPlayer.OnInfoListener,
        IMediaPlayer.OnPreparedListener, IMediaPlayer.OnErrorListener,
        IMediaPlayer.OnCompletionListener,
        IMediaPlayer.OnVideoSizeChangedListener {
    /**
     * Set only for non-UDP sources, to the address returned by initDataSource.
     */
    public String currentUrl = "";
    public IjkMediaPlayer ijkPlayer = null;
    public int videoWidth = 0;
    public int videoHeight = 0;
    public SurfaceHolder surfaceHolder = null;
    /**
     * Time of the last bitrate report; polls report at most once per 1000 ms.
     */
    public long lastReportTime = 0;
    /**
     * Set by prepareAsync; the first-packet timeout is measured from this time.
     */
    public long prepareTime = 0;
    /**
     * Becomes true on the first poll that reads a DownloadSpeed above zero, and is cleared on each
     * prepareAsync.
     */
    public boolean firstPacketReceived = false;
    /**
     * True only when a multi address supplied a cache endpoint with a positive port and
     * PlayerConfig.enableMcc was on; getUdpPacketCount depends on it.
     */
    public boolean fccActive = false;
    /**
     * Passed as the network_device format option when non-empty.
     */
    public String multiNetworkDevice = "";

    public String multicastInfo = "";
    public int downloadSpeed = 0;
    public float currentLostRate = 0.0f;
    public float maxLostRate = 0.0f;
    public float avgLostRate = 0.0f;
    public int mcDelayTime = 0;
    public int liveServerTime = 0;
    /**
     * Stays -1 until a poll reads FCCEnabled.
     */
    public int fccEnabled = -1;
    public String userAgent = "";
    public String streamTag = "";
    public String channelName = "";
    public String serverName = "";
    public String protocolName = "";
    public String multicastIp = "";
    public int multicastPort = 0;
    public String mcacheIp = "";
    public int mcachePort = 0;
    public String backupIp = "";
    public int backupPort = 0;
    /**
     * False means a backup switch is still available. It is cleared only for multi addresses with
     * a backup endpoint and bakMultiRole 0, and set back to true by the switch itself.
     */
    public boolean useBackup = true;
    /**
     * Taken from a freq: segment, or -1 when absent; values of 20000 or more enable the large
     * probesize.
     */
    public int frequency = -1;
    public Timer pollTimer = null;
    public TimerTask pollTask = null;
    /**
     * False while the poll body runs; stopPolling waits on it.
     */
    public boolean pollFinished = true;
    /**
     * Period of the timer in ms, and also the amount stallCount grows by on each idle poll.
     */
    public int pollInterval = 40;
    /**
     * For example, if udpTimeout were 3000 ms, then with a 40 ms interval the 76th idle poll (76 ×
     * 40 = 3040 > 3000) passes the stall check.
     */
    public int stallCount = 0;

    /**
     * Uses automatic ABI selection with the codec flag off.
     */
    public MulticastPlayer(Context context) throws Exception {
        this(context, AbiType.automatic, false);
    }

    public MulticastPlayer(Context context, boolean enableCodec) throws Exception {
        this(context, AbiType.automatic, enableCodec);
    }

    /**
     * Registers this object for all five callbacks, so native events reach the base perform
     * methods.
     */
    public MulticastPlayer(Context context, AbiType abiType, boolean enableCodec) throws Exception {
        super(context, abiType, enableCodec);
        ijkPlayer = new IjkMediaPlayer();
        ijkPlayer.setOnPreparedListener(this);
        ijkPlayer.setOnInfoListener(this);
        ijkPlayer.setOnErrorListener(this);
        ijkPlayer.setOnCompletionListener(this);
        ijkPlayer.setOnVideoSizeChangedListener(this);
    }

    @Override
    public boolean isPlaying() {
        // Returns false instead of failing when no native player exists.
        boolean value = false;
        if(ijkPlayer!=null) {
            value = ijkPlayer.isPlaying();
        }
        return value;
    }

    @Override
    public boolean isLooping() {
        return ijkPlayer.isLooping();
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    /**
     * Does nothing; preparation happens only through prepareAsync.
     */
    @Override
    public void prepare() {
    }

    /**
     * Always -1, as this class keeps no UDP byte count.
     */
    @Override
    public long getUdpBytes() {
        return -1;
    }

    @Override
    public long getUdpReceived() {
        return -1;
    }

    /**
     * These getters return values from the most recent successful poll: the average lost rate here
     * and in the alt getter, LiveServerTime for getUdpLost, the current lost rate for getUdpRate
     * and the maximum lost rate for getUdpDelay. Each stays at its initial value until a poll
     * succeeds.
     */
    @Override
    public float getUdpLostRate() {
        return avgLostRate;
    }

    @Override
    public float getUdpLostRateAlt() {
        return avgLostRate;
    }

    @Override
    public int getUdpLost() {
        return liveServerTime;
    }

    @Override
    public float getUdpRate() {
        return currentLostRate;
    }

    @Override
    public float getUdpDelay() {
        return maxLostRate;
    }

    @Override
    public void pause() {
        ijkPlayer.pause();
    }

    @Override
    public void seekTo(int msec) {
        ijkPlayer.seekTo(msec);
    }

    @Override
    public void setAudioStreamType(int streamtype) {

    }

    @Override
    public void setLooping(boolean looping) {
        ijkPlayer.setLooping(looping);
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {

    }

    @Override
    public void setSurface(Surface surface) {
        ijkPlayer.setSurface(surface);
    }

    @Override
    public void setVideoScalingMode(int mode) {

    }

    @Override
    public void setVolume(float left, float right) {
        ijkPlayer.setVolume(left, right);
    }

    @Override
    public void setWakeMode(Context context, int mode) {

    }

    @Override
    public void start() {
        ijkPlayer.start();
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer iMediaPlayer, int videoWidth, int videoHeight, int sarNum, int sarDen) {
        // Stored so the size getters can answer without querying the native player; the aspect
        // ratio arguments are ignored.
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        Logger2.logDebug("m3u8", String.format(Locale.US,"onVideoSizeChanged: %d*%d", videoWidth, videoHeight));
    }

    @Override
    public void onCompletion(IMediaPlayer iMediaPlayer) {
        super.performCompletion(this);
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        super.performError(this, what, extra);
        return false;
    }

    @Override
    public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
        super.performInfo(this, what, extra);
        return false;
    }

    @Override
    public void onPrepared(IMediaPlayer iMediaPlayer) {
        super.performPrepared(this);
    }

    @Override
    public void prepareAsync() {
        // Timing and stall state are reset before the native prepare, so timeouts count from this
        // call. Polling runs only when setDataSourceInternal marked the source as UDP. When the
        // backup switch calls this from inside the poll task, the wait in stopPolling lasts its
        // full 200 ms, because that task has not finished yet.
        prepareTime = Clock.now();
        firstPacketReceived = false;
        stallCount = 0;
        ijkPlayer.prepareAsync();
        if (liveUdp) {
            startPolling();
        }
    }

    @Override
    public void setDataSource(String url) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // Marks the base-class flag before handing the URL to the native player.
        dataSourceSet = true;
        ijkPlayer.setDataSource(url);
    }

    @Override
    public void setDisplay(SurfaceHolder sh) {
        // The holder is kept so the backup switch can reattach the display after resetting the
        // native player.
        surfaceHolder = sh;
        ijkPlayer.setDisplay(sh);
    }

    @Override
    public void setSocketOption(int id) {
        ijkPlayer._setAudioIdentifier(id);
    }

    @Override
    public void setUdpHeaders(String streamTag, String userAgent, String channelName, String serverName, String protocolName) {

    }

    @Override
    public void resetNativeSocket() {
        // Clears the native player's lost-rate counters.
        ijkPlayer.resetLostRate();
    }

    // Periodically reads multicast statistics from the player and reacts to timeouts and packet loss.
    public final void startPolling() {
        stopPolling();
        pollTask = new TimerTask() {
            @Override
            public void run() {
                // Cleared first so stopPolling can tell that a poll is running.
                pollFinished = false;
                try {
                    multicastInfo = ijkPlayer._getMulticastInfo();
                    Logger2.logVerbose("m3u8", String.format(Locale.US, "_getMulticastInfo: %s", multicastInfo));
                    // getInt and getDouble throw when a key is missing or malformed. The catch
                    // below then skips the rest of this poll, but fields assigned before the
                    // failing key keep their new values.
                    JSONObject mcObject = new JSONObject(multicastInfo);
                    downloadSpeed = mcObject.getInt("DownloadSpeed");
                    currentLostRate = (float)mcObject.getDouble("CurrentLostRate");
                    maxLostRate = (float)mcObject.getDouble("MaxLostRate");
                    avgLostRate = (float)mcObject.getDouble("AvgLostRate");
                    mcDelayTime = mcObject.getInt("MCDelayTime");
                    liveServerTime = mcObject.getInt("LiveServerTime");
                    fccEnabled = mcObject.getInt("FCCEnabled");

                    if(mcDelayTime > 0) {
                        // For example, with basePlayDelay 500 and MCDelayTime 120, playDelay
                        // becomes 620. Non-positive delays leave playDelay as it was.
                        PlayerConfig.playDelay = PlayerConfig.basePlayDelay + mcDelayTime;
                    }

                    long nowTime = Clock.now();
                    if (nowTime - lastReportTime > 1000) {
                        // Reports DownloadSpeed divided by 8 using integer division, so any speed
                        // below 8 reports 0.
                        ProxyManager.getInstance().recordBitrate(downloadSpeed/8);
                        lastReportTime = nowTime;
                    }

                    if (!firstPacketReceived && downloadSpeed > 0) {
                        firstPacketReceived = true;
                        Logger2.logDebug("m3u8", String.format(Locale.US, "received first package: %d ms", mcDelayTime));
                        Logger2.logInfo("m3u8_info_throw_MultiDelay", String.valueOf(mcDelayTime));
                    }

                    // Goes through switchFromTask so that a poll from a cancelled or replaced task
                    // does not switch sources. If no switch happens, it logs 2001 and stops
                    // polling.
                    if (!firstPacketReceived && nowTime - prepareTime > PlayerConfig.udpTimeout) {
                        if (!switchFromTask(this, String.valueOf(2001))) {
                            Logger2.logError("m3u8_err_throw", String.valueOf(2001));
                            stopPolling();
                        }
                    }

                    // switchToBackupForError acts only on code 2001, so with 2103 it returns
                    // false, and this branch logs the code and stops polling.
                    if (currentLostRate >= PlayerConfig.udpLostRate) {
                        if (!switchToBackupForError(String.valueOf(2103))) {
                            Logger2.logError("m3u8_err_throw", String.valueOf(2103));
                            stopPolling();
                        }
                    }

                    // Accumulates how long no data has arrived since the first packet.
                    if (firstPacketReceived && downloadSpeed <= 0) {
                        stallCount += pollInterval;
                    } else {
                        stallCount = 0;
                    }

                    // Also uses a code other than 2001, so reaching this always logs 2101 and
                    // stops polling.
                    if (stallCount > PlayerConfig.udpTimeout) { 
                        if (!switchToBackupForError(String.valueOf(2101))) {
                            Logger2.logError("m3u8_err_throw", String.valueOf(2101));
                            stopPolling();
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including a missing or unparsable JSON string, is logged, and
                    // the timer keeps polling.
                    Logger2.logWarn("m3u8", "_getMulticastInfo failed: " + e.toString());
                }
                // Set even after an exception, so stopPolling does not wait in vain.
                pollFinished = true;
            }
        };
        // A daemon timer, so it does not keep the process alive; the first poll runs after one
        // pollInterval.
        pollTimer = new Timer(true);
        pollTimer.schedule(pollTask, pollInterval, pollInterval);
    }

    // A task that has been stopped or replaced does nothing and reports the error as handled.
    private synchronized boolean switchFromTask(TimerTask task, String errorCode) throws IOException {
        // Synchronized on the player, the same lock that release, reset and stop hold, so a switch
        // cannot interleave with them.
        if (pollTask != task) {
            return true;
        }
        return switchToBackupForError(errorCode);
    }

    public final void stopPolling() {
        // Cancelling stops future runs but not a poll already running, hence the wait below.
        if (pollTask != null) {
            pollTask.cancel();
            pollTask = null;
        }
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }

        Logger2.logDebug("m3u8", "stop ijk timer start");
        // Waits at most 20 × 10 ms = 200 ms, then returns even if a poll is still running; an
        // interrupt is printed and the loop goes on.
        int maxWait = 20;
        int count = 0;
        while (!pollFinished && count < maxWait) {
            count++;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Logger2.logDebug("m3u8", "stop ijk timer end");
    }

    /**
     * Called before each setDataSource on the UDP and proxy paths, and again after reset in the
     * backup switch, so the options apply to the next prepare.
     */
    public final void configurePlayerOptions() {
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-all-videos", 1);
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "+discardcorrupt");

        if (!StringUtils.isEmpty(multiNetworkDevice)) {
            ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "network_device", multiNetworkDevice);
        }

        int probeSize = 10000000;
        // The default frequency of -1 skips this, keeping the native default probesize.
        if (frequency >= 20000) {
            Logger2.logDebug("m3u8", String.format(Locale.US, "set probesize: %d", probeSize));
            ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "probesize", probeSize);
        }
    }

    public final boolean switchToBackupForError(String errorCode) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        // Acts only on error 2001 and only while a backup is still available. useBackup is set to
        // true first, so this happens at most once per setDataSourceInternal.
        if (!useBackup && errorCode.equalsIgnoreCase("2001")) {
            useBackup = true;
            String udpAddress = "udp://" + backupIp + ":" + String.valueOf(backupPort);
            Logger2.logWarn("m3u8", "error: " + errorCode + ", ready to play backup udp");
            Logger2.logDebug("m3u8", String.format(Locale.US, "udp backup address: %s", udpAddress));
            ijkPlayer.reset();
            ijkPlayer.setDisplay(surfaceHolder);
            configurePlayerOptions();
            setDataSource(udpAddress);
            prepareAsync();
            return true;
        }
        return false;
    }

    @Override
    public void releasePlayer() {
        Logger2.logDebug("m3u8", "ijkplayer releasing");

        // Polling is stopped under the lock, so no poll can switch sources during the release;
        // releaseBase runs after the lock is released.
        synchronized (this) {
            stopPolling();

            Logger2.logDebug("m3u8", "IjkMediaPlayer release start");
            ijkPlayer.release();
            Logger2.logDebug("m3u8", "IjkMediaPlayer release end");
        }

        super.releaseBase();

        Logger2.logDebug("m3u8", "ijkplayer released");
    }

    @Override
    public void resetPlayer() {
        Logger2.logDebug("m3u8", "ijkplayer resetting");

        // Stops polling first, so a poll cannot restart the native player while it is being reset.
        synchronized (this) {
            stopPolling();

            ijkPlayer.reset();
        }

        Logger2.logDebug("m3u8", "ijkplayer reset");
    }

    @Override
    public void stopPlayer() {
        Logger2.logDebug("m3u8", "ijkplayer stopping");

        // Same order as reset: polling is stopped before the native stop.
        synchronized (this) {
            stopPolling();

            ijkPlayer.stop();
        }

        Logger2.logDebug("m3u8", "ijkplayer stopped");
    }

    @Override
    public void seekAtStart(long seekTo) {
        Logger2.logDebug("m3u8", String.format(Locale.US, "set ijkplayer seek-at-start:%d", seekTo));
        // Stored as a player option, so it applies at the next prepare.
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "seek-at-start", seekTo);
    }

    @Override
    public void setDataSourceInternal(String httpAddr, QualityLevel proxyType, boolean isLive, boolean cache, int durationMs, String server) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException, ProxyException {
        // The prefix check is case-insensitive; these schemes are downgraded to Unavailable and
        // set directly, without configurePlayerOptions.
        if ((httpAddr.toLowerCase().startsWith("rtsp")) || (httpAddr.toLowerCase().startsWith("rtp"))) {
            Logger2.logDebug("m3u8", String.format(Locale.US, "proxyType %d -> %d", proxyType.getCode(), QualityLevel.Unavailable.getCode()));
            proxyType = QualityLevel.Unavailable;
        }

        // A shared PlayerConfig value, so it changes the setting for every player.
        PlayerConfig.isLive = isLive;

        Logger2.logDebug("m3u8", String.format(Locale.US, "set ijk data source, %s, %d, %b, %b, %d, %s", httpAddr, proxyType.getCode(), isLive, cache, durationMs, server));
        resetState();

        String dataSource = httpAddr;

        if (proxyType == QualityLevel.Unavailable) {
            setDataSource(httpAddr);
        } else {
            // A udp address is used unchanged and marked for polling.
            if (httpAddr.toLowerCase().startsWith("udp")) {
                liveUdp = true;
                dataSource = httpAddr;
                Logger2.logDebug("m3u8", String.format(Locale.US, "udp address: %s", dataSource));
            } else if (httpAddr.toLowerCase().startsWith("multi")) {
                liveUdp = true;

                // Clears the endpoints from a previous source so that segments left out of this
                // address read as missing.
                multicastIp = "";
                multicastPort = 0;
                mcacheIp = "";
                mcachePort = 0;
                backupIp = "";
                backupPort = 0;
                frequency = -1;
                String[] multiAddress = httpAddr.split("/");
                for (String strSub : multiAddress) {
                    String[] subParts = strSub.toLowerCase().split(":");
                    if (subParts.length > 1) {
                        if (subParts[0].equalsIgnoreCase("freq")) {
                            frequency = Integer.parseInt(subParts[1], 10);
                        } else if (subParts[0].equalsIgnoreCase("ip")) {
                            // Keys are matched in lowercase, but IP values are cut from the
                            // original part after "key:", so their case is kept and any further
                            // colons stay in the value.
                            multicastIp = strSub.substring(3);
                        } else if (subParts[0].equalsIgnoreCase("port")) {
                            multicastPort = Integer.parseInt(subParts[1], 10);
                        } else if (subParts[0].equalsIgnoreCase("mcache")) {
                            mcacheIp = strSub.substring("mcache".length() + 1);
                        } else if (subParts[0].equalsIgnoreCase("mcacheport")) {
                            mcachePort = Integer.parseInt(subParts[1], 10);
                        } else if (subParts[0].equalsIgnoreCase("bakip")) {
                            backupIp = strSub.substring("bakip".length() + 1);
                        } else if (subParts[0].equalsIgnoreCase("bakport")) {
                            backupPort = Integer.parseInt(subParts[1], 10);
                        }
                    }
                }

                // Without a complete backup endpoint, the shared bakMultiRole is forced to 0,
                // which also affects later sources.
                if (backupIp.equalsIgnoreCase("") || backupPort == 0){
                    Logger2.logDebug("m3u8", "no bakip or bakport, so bakMultiRole adjust to 0");
                    PlayerConfig.bakMultiRole = 0;
                }

                if (!multicastIp.equalsIgnoreCase("") && multicastPort != 0) {
                    Logger2.logDebug("m3u8", String.format(Locale.US, "udp multi address: %s, %d, %s, %d, %s, %d, %d", multicastIp, multicastPort, mcacheIp, mcachePort, backupIp, backupPort, frequency));
                    if (StringUtils.isEmpty(multicastIp)) {
                        dataSource = "udp://" + String.valueOf(multicastPort);
                    } else {
                        int multiRole = PlayerConfig.bakMultiRole;
                        dataSource = "udp://" + multicastIp + ":" + String.valueOf(multicastPort);

                        // Roles 1 and 2 play the backup endpoint directly instead of the multicast
                        // one.
                        if(multiRole == 1
                                || multiRole == 2) {
                            dataSource = "udp://" + backupIp + ":" + String.valueOf(backupPort);
                        }
                    }

                    if (!StringUtils.isEmpty(mcacheIp) && mcachePort > 0 && PlayerConfig.enableMcc) {
                        fccActive = true;
                        String fccUrl = String.format(Locale.US, "fcc://%s:%d", mcacheIp, mcachePort);
                        int multiRole = PlayerConfig.bakMultiRole;

                        if (multiRole == 1){
                            fccUrl = String.format(Locale.US, "%s#%s:%d", fccUrl, multicastIp, multicastPort);
                        }else if (multiRole == 2){
                            fccUrl = String.format(Locale.US, "%s#%s:%d", fccUrl, backupIp, backupPort);
                        }

                        Logger2.logDebug("m3u8", String.format(Locale.US, "fcc url: %s", fccUrl));
                        ijkPlayer._setFccUrl(fccUrl);
                    } else {
                        fccActive = false;
                    }
                } else {
                    // On a failed parse, dataSource remains the original multi address and is
                    // still passed to setDataSource below.
                    Logger2.logError("m3u8", "parse udp address failed: " + httpAddr);
                }

                // Enables the one-time fallback only when a backup endpoint exists and it is not
                // already in use through role 1 or 2.
                if (!StringUtils.isEmpty(backupIp) && backupPort > 0 && PlayerConfig.bakMultiRole == 0) {
                    useBackup = false;
                } else {
                    useBackup = true;
                }

                Logger2.logDebug("m3u8", String.format(Locale.US, "udp address: %s", dataSource));
            } else {
                liveUdp = false;
                // Non-UDP sources go through initDataSource, and polling is turned off for them.
                dataSource = initDataSource(httpAddr, proxyType, isLive, cache, durationMs, server);
                currentUrl = dataSource;
            }

            configurePlayerOptions();
            setDataSource(dataSource);
        }
    }

    @Override
    public void setUdpParamsWithMcc(int timeOut, float clRate, int slNum, String mdNetwork, int bufferTime, boolean enableMCC) {
        Logger2.logDebug("m3u8", String.format(Locale.US, "udpTimeout: %d, udpLostRate: %f, udpStraightLost: %d, multiNetworkDevice: %s, startPlayBuffer: %d, enableMCC: %b",
                timeOut, clRate, slNum, mdNetwork, bufferTime, enableMCC));
        // These are shared PlayerConfig values, so they affect later polls of every player, not
        // just this one.
        PlayerConfig.udpTimeout = timeOut;
        PlayerConfig.udpLostRate = clRate;
        PlayerConfig.udpStraightLost = slNum;
        PlayerConfig.startPlayBuffer = bufferTime;
        PlayerConfig.enableMcc = enableMCC;
        // Unlike the shared values, the network device belongs to this player and takes effect at
        // the next configurePlayerOptions.
        multiNetworkDevice = mdNetwork;

        PlayerConfig.udpCache = null;
    }

    @Override
    public void setVFrameAtBuffering(int num) {
        Logger2.logDebug("m3u8", String.format(Locale.US, "set ijkplayer vframe-at-buffering:%d", num));
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "vframe-at-buffering", num);
    }

    @Override
    public int getSafePosition() {
        // The raw native position, without the positionOffset that getCurrentPosition adds.
        int result = 0;
        if (ijkPlayer != null) {
            result = (int) ijkPlayer.getCurrentPosition();
        }
        return result;
    }

    @Override
    public int getCurrentPosition() {
        int result = 0;
        if (ijkPlayer != null) {
            // Adds the base class's positionOffset to the native position.
            result = (int) ijkPlayer.getCurrentPosition() + positionOffset;
        }
        return result;
    }

    @Override
    public int getDuration() {
        int result = 0;
        if (ijkPlayer != null) {
            result = (int)ijkPlayer.getDuration();
        }
        return result;
    }

    @Override
    public int getUdpPacketCount() {
        // Returns the last polled FCCEnabled value only while the cache path is active and
        // enabled, and 2 otherwise.
        return (PlayerConfig.enableMcc && fccActive) ? fccEnabled : 2;
    }
}
