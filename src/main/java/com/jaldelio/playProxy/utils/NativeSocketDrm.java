/*
 * Receives a multicast stream through native calls and feeds it into NativeSocket's shared slot
 * buffers. startWithParams stores the primary, backup and FCC addresses, and startPlay resets all
 * state, starts a daemon timer and configures and starts the native player. Each timer tick pulls
 * samples into buffer, parses the JSON status from getMCInfo, and copies whole 188-byte packets
 * into the slot ring when enough free space remains. The same tick tracks dropped samples, a send
 * position that stops moving, and missing data. When a threshold is passed it either switches once
 * to the backup stream through tryBackupOnError or logs an error code. stopMulticast cancels the
 * timer, stops the native side and zeroes the positions shared with NativeSocket, and startPlay
 * calls it before every start.
 */
package com.jaldelio.playProxy.utils;

import app.proxy.Clock;
import app.proxy.Logger2;
import util.StringUtils;
import com.jaldelio.playProxy.PlayerConfig;
import com.jaldelio.playProxy.ProxyManager;

import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class NativeSocketDrm {
    /**
     * Write position in NativeSocket.buffers: packetOffset is the byte offset inside the slot
     * selected by bufferIndex; writeTsPackets advances both and stopMulticast zeroes them.
     */
    public int packetOffset = 0;
    public int bufferIndex = 0;

    public boolean firstPacketReceived = false;
    public boolean udpTimeout = false;
    public boolean bufferTimeout = false;

    public long lastRateTime = 0;

    public long stallCount = 0;
    public long totalBytes = 0;

    public String mcInfo = "";
    public int downloadSpeed = 0;
    public float currentLostRate = 0;
    public float maxLostRate = 0;
    public float avgLostRate = 0;
    /**
     * -1 means no first-packet delay has been reported yet; writeTsPackets waits for a value above
     * -1 and logs it once per session.
     */
    public int mcDelayTime = -1;
    public int liveServerTime = 0;
    public int errorType = 0;
    public int errorNo = 0;
    /**
     * -1 means not read yet; the value is taken only from the first status that arrives together
     * with data.
     */
    public int fccEnabled = -1;
    public int patChanged = 0;
    public int pmtChanged = 0;
    public boolean useFcc = false;
    public boolean usingBackup = false;

    public String networkDevice = "";
    public String keyUrl = "";
    public String userAgent = "";
    public String urlFragment = "";
    public String userCertPath = "";
    public String userKeyPath = "";

    public String udpIp = "";
    public int udpPort = 0;
    public String backupIp = "";
    public int backupPort = 0;
    public String mcIp = "";
    public int mcPort = 0;
    /**
     * While true, tryBackupOnError refuses to switch. startWithParams clears it only when a backup
     * address exists and bakMultiRole is 0, and a switch sets it again, so the backup is tried at
     * most once per startWithParams.
     */
    public boolean noBackup = true;

    public Timer timer = null;
    public TimerTask timerTask = null;
    /**
     * False while a tick runs; stopTimer polls it to wait for a tick that is still running.
     */
    public boolean taskIdle = true;
    /**
     * Tick period, and also the step by which the timeout counters grow, so those counters hold
     * elapsed milliseconds: 25 empty ticks add 1000.
     */
    public int intervalMs = 40;
    public int noDataCount = 0;
    public int udpTimeoutCount = 0;
    public int bufferTimeoutCount = 0;
    public int rateErrorCount = 0;
    public long lastSocketPos = 0;

    /**
     * Reused on every tick; only the first size bytes returned by getMCSamples are valid for that
     * tick.
     */
    public byte[] buffer = new byte[8 * 1024 * 1024];

    public native void MCStop();
    public native int getMCSamples(byte[] buf);
    public native String getMCInfo();
    public native void itvMCClearLostRate();
    public native void setMCAudioIdentifier(int video_track);
    public native boolean MCPlay();
    public native void setMCUrl(String url);
    public native void setMCNetworkDevice(String device);
    public native void setMCFCCUrl(String fccUrl);
    public native void setMCKeyUrl(String keyUrl);
    public native void setMCUserAgent(String userAgent);
    public native void setMCUrlFragment(String urlFragment);
    public native void setMCUserCertFilePath(String userCertFilePath);
    public native void setMCUserKeyFilePath(String userKeyFilePath);

    /**
     * Switches only while a backup is still allowed and errCode equals "2001", ignoring case. It
     * sets noBackup before the nested startPlay so the new session cannot switch again, and it
     * returns true so the caller skips its own error log; any other case returns false.
     */
    public boolean tryBackupOnError(String errCode) {
        if (!noBackup && errCode.equalsIgnoreCase("2001")) {
            noBackup = true;
            usingBackup = true;
            Logger2.logWarn("m3u8", "error: " + errCode + ", ready to play backup udp");
            startPlay(backupIp, backupPort, mcIp, mcPort);
            return true;
        }
        return false;
    }

    public final void startTimer() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                taskIdle = false;
                try {
                    int size = getMCSamples(buffer);
                    // Stamped once, because after the first non-empty tick firstBufferTimestamp is
                    // no longer 0.
                    if (size > 0 && PlayerConfig.firstBufferTimestamp == 0) {
                        PlayerConfig.firstBufferTimestamp = Clock.now();
                        Logger2.logDebug("m3u8", String.format(Locale.US, "start play timestamp: %d, first sample timestamp: %d, offset: %d", PlayerConfig.startPlayTimestamp, PlayerConfig.firstBufferTimestamp, PlayerConfig.firstBufferTimestamp - PlayerConfig.startPlayTimestamp));
                    }
                    totalBytes += size;
                    Logger2.logVerbose("m3u8", String.format(Locale.US, "getMCSamples: %d", size));

                    mcInfo = getMCInfo();
                    Logger2.logVerbose("m3u8", String.format(Locale.US, "getMCInfo: %s", mcInfo));

                    // The eight keys read with getInt/getDouble must be present; a missing key
                    // throws, the outer catch logs it, and the rest of the tick is skipped.
                    JSONObject json = new JSONObject(mcInfo);
                    downloadSpeed = json.getInt("DownloadSpeed");
                    currentLostRate = (float) json.getDouble("CurrentLostRate");
                    maxLostRate = (float) json.getDouble("MaxLostRate");
                    avgLostRate = (float) json.getDouble("AvgLostRate");
                    mcDelayTime = json.getInt("MCDelayTime");
                    liveServerTime = json.getInt("LiveServerTime");
                    errorType = json.getInt("ErrorType");
                    errorNo = json.getInt("ErrorNo");
                    if (size > 0 && fccEnabled == -1 && json.has("FCCEnabled")) {
                        fccEnabled = json.getInt("FCCEnabled");
                    }
                    if (json.has("PATChanged")) {
                        patChanged = json.getInt("PATChanged");
                    }
                    if (json.has("PMTChanged")) {
                        pmtChanged = json.getInt("PMTChanged");
                    }

                    // When a dump file is open, each tick's raw samples are appended to it; a
                    // write failure is only logged and the tick goes on.
                    FileOutputStream fos = Logger2.logFile;
                    if (fos != null) {
                        try {
                            fos.write(buffer, 0, size);
                        } catch (Exception ex) {
                            Logger2.logVerbose("m3u8", String.format(Locale.US, "dump video failed: %s", ex.toString()));
                        }
                    }

                    // Free bytes = free slots × slot size, where bytesReceived − bytesSent is the
                    // number of filled slots still pending. With bufferCount 8, 3 pending slots
                    // and bufferSize 18800, this gives 5 × 18800 = 94000, so a 50000-byte sample
                    // fits.
                    long bufferAvailable = (NativeSocket.bufferCount - (NativeSocket.bytesReceived - NativeSocket.bytesSent)) * NativeSocket.bufferSize;
                    // A sample that does not fit is dropped whole and counted as a stall. An empty
                    // tick with free space resets the count, because size 0 fits.
                    if (bufferAvailable != 0 && bufferAvailable >= size) {
                        updateStallCounter(1);
                        writeTsPackets(buffer, size);
                    } else {
                        updateStallCounter(0);
                        Logger2.logVerbose("m3u8", String.format(Locale.US, "buffer is not enough(discard the data), %d, %d, %d", bufferAvailable, size, stallCount));
                    }

                    // The send position counts as stuck when it has moved before, slots are
                    // pending and it has not changed since the last tick. With an interval of 40
                    // ms and a threshold of 2000, 51 stuck ticks (2040 ms) raise 2105.
                    if (NativeSocket.bytesSent != 0 && NativeSocket.bytesSent != NativeSocket.bytesReceived && NativeSocket.bytesSent == lastSocketPos) {
                        rateErrorCount += intervalMs;
                    } else {
                        rateErrorCount = 0;
                    }
                    lastSocketPos = NativeSocket.bytesSent;

                    if (rateErrorCount > PlayerConfig.rateErrorThreshold && !tryBackupOnError("2105")) {
                        Logger2.logError("m3u8_err_throw", "2105");
                    }

                    // This uses NativeSocket's own static stall counter, not this object's
                    // stallCount.
                    if (NativeSocket.updateStallCounter(-1)) {
                        NativeSocket.updateStallCounter(1);
                        if (!tryBackupOnError("2104")) {
                            Logger2.logError("m3u8_err_throw", "2104");
                        }
                    }

                    // The timeout counters grow only after at least one slot has been filled, so
                    // the wait before the first complete slot never counts as a timeout.
                    if (size <= 0 && NativeSocket.bytesReceived != 0) {
                        noDataCount += intervalMs;
                        udpTimeoutCount += intervalMs;
                        bufferTimeoutCount += intervalMs;
                    } else {
                        noDataCount = 0;
                        udpTimeoutCount = 0;
                        bufferTimeoutCount = 0;
                    }

                    // noDataCount is not reset here, so 2101 is logged on every tick until data
                    // returns, unless a backup switch restarts the session.
                    if (noDataCount > PlayerConfig.udpTimeout && !tryBackupOnError("2101")) {
                        Logger2.logError("m3u8_err_throw", "2101");
                    }

                    // Each timeout flag emits one event when its threshold is crossed, then one
                    // "Ok" event on the next tick that brings data.
                    if (!udpTimeout && udpTimeoutCount > PlayerConfig.udpTimeoutThreshold) {
                        Logger2.logInfo("m3u8_info_throw_UdpTimeout", "0");
                        udpTimeoutCount = 0;
                        udpTimeout = true;
                    }

                    if (udpTimeout && size > 0) {
                        Logger2.logInfo("m3u8_info_throw_UdpTimeoutOk", "0");
                        udpTimeout = false;
                    }

                    if (!bufferTimeout && bufferTimeoutCount > PlayerConfig.bufferTimeoutThreshold) {
                        Logger2.logInfo("m3u8_info_throw_UdpTimeoutForBuffer", "0");
                        bufferTimeoutCount = 0;
                        bufferTimeout = true;
                    }

                    if (bufferTimeout && size > 0) {
                        Logger2.logInfo("m3u8_info_throw_UdpTimeoutForBufferOk", "0");
                        bufferTimeout = false;
                    }

                    // The PAT/PMT flags keep their value between status reports, so 5010 is logged
                    // on each tick while either flag is 1.
                    if (patChanged == 1 || pmtChanged == 1) {
                        Logger2.logWarn("m3u8", String.format(Locale.US, "patChanged:%d, pmtChanged:%d", patChanged, pmtChanged));
                        Logger2.logError("m3u8_err_throw", String.valueOf(5010));
                    }
                } catch (Exception ex) {
                    Logger2.logWarn("m3u8", "get so data failed: " + ex.toString());
                }
                taskIdle = true;
            }
        };

        // A daemon timer, so it does not keep the JVM alive; the first run comes one interval
        // after scheduling.
        timer = new Timer(true);
        timer.schedule(timerTask, intervalMs, intervalMs);
    }

    public void stopMulticast() {
        NativeSocket.bufferCursor++;
        // The timer stops before MCStop so no tick reads samples during shutdown; the positions
        // are zeroed afterwards so a late tick cannot leave them advanced.
        stopTimer();
        Logger2.logDebug("m3u8", "MCStop start");
        MCStop();
        Logger2.logDebug("m3u8", "MCStop end");
        packetOffset = 0;
        bufferIndex = 0;
        NativeSocket.bytesReceived = 0;
        NativeSocket.bytesSent = 0;
        lastRateTime = 0;
        firstPacketReceived = false;
        udpTimeout = false;
        bufferTimeout = false;
        totalBytes = 0;
    }

    public final void stopTimer() {
        int waitCount = 0;
        // Counters are cleared here so the next session starts counting from zero.
        noDataCount = 0;
        udpTimeoutCount = 0;
        bufferTimeoutCount = 0;
        if (timerTask != null) {
            // Cancelling does not interrupt a tick that is already running, so the loop below
            // waits up to 50 × 10 ms (about 500 ms) for taskIdle and then returns even if the tick
            // is still running.
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        Logger2.logDebug("m3u8", "stop timer start");
        while (!taskIdle && waitCount < 50) {
            waitCount++;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Logger2.logDebug("m3u8", "stop timer end");
    }

    // 0 counts a stall, 1 resets the count, anything else reports whether the stall threshold was passed.
    public synchronized boolean updateStallCounter(int op) {
        if (op == 0) {
            stallCount++;
            return false;
        }
        if (op == 1) {
            stallCount = 0;
            return false;
        }
        // The threshold in ms is turned into ticks by integer division: 2000 / 40 = 50, so this
        // returns true after 51 consecutive dropped samples.
        return stallCount > (PlayerConfig.stallThreshold / intervalMs);
    }

    public void writeTsPackets(byte[] data, int size) {
        // Any non-zero native error except type 1, number 2 discards this tick's data and reports
        // 2102 or switches to the backup.
        if (errorNo != 0 && (errorType != 1 || errorNo != 2)) {
            Logger2.logError("m3u8_err_udp", String.format(Locale.US, "errorType: %d, errorNo: %d", errorType, errorNo));
            if (!tryBackupOnError("2102")) {
                Logger2.logError("m3u8_err_throw", "2102");
            }
            return;
        }

        // Read once, so every rate check in this call uses the same time.
        long now = Clock.now();
        if (!firstPacketReceived && mcDelayTime > -1) {
            firstPacketReceived = true;
            Logger2.logDebug("m3u8", String.format(Locale.US, "received first package: %d ms", mcDelayTime));
            Logger2.logInfo("m3u8_info_throw_MultiDelay", String.valueOf(mcDelayTime));
        }

        // Only whole 188-byte packets are copied: a size of 1000 gives 5 packets (940 bytes) and
        // drops 60. The loop also stops if stopTimer nulls the timer part-way through.
        for (int i = 0; i < size / 188 && timer != null; i++) {
            System.arraycopy(data, i * 188, NativeSocket.buffers.get(bufferIndex), packetOffset, 188);
            packetOffset += 188;
            // The wrap test needs bufferSize to be a multiple of 188; otherwise packetOffset steps
            // past it and the next copy throws.
            if (packetOffset == NativeSocket.bufferSize) {
                bufferIndex++;
                if (bufferIndex > NativeSocket.bufferCount - 1) {
                    bufferIndex = 0;
                }
                packetOffset = 0;
                // Counts completed slots, not bytes.
                NativeSocket.bytesReceived++;

                // Runs only when a slot completes: at most once a second it records downloadSpeed
                // / 8 and checks the current loss rate against udpLostRate.
                if (lastRateTime == 0) {
                    lastRateTime = now;
                } else if (now - lastRateTime > 1000) {
                    ProxyManager.getInstance().recordLatency(downloadSpeed / 8);
                    lastRateTime = now;
                    float receivedMb = totalBytes / 1024.0f / 1024.0f;
                    Logger2.logVerbose("m3u8", String.format(Locale.US, "received: %.2f MB", receivedMb));
                    Logger2.logVerbose("m3u8", String.format(Locale.US, "current MCInfo: %s", mcInfo));

                    if (currentLostRate >= PlayerConfig.udpLostRate && !tryBackupOnError("2103")) {
                        Logger2.logError("m3u8_err_throw", "2103");
                    }
                }
            }
        }
    }

    public final void startPlay(String udpIp, int udpPort, String mcip, int mcPort) {
        // Tears down any previous session first; this also covers the restart that
        // tryBackupOnError makes.
        stopMulticast();
        downloadSpeed = 0;
        currentLostRate = 0;
        maxLostRate = 0;
        avgLostRate = 0;
        mcDelayTime = -1;
        liveServerTime = 0;
        errorType = 0;
        errorNo = 0;
        fccEnabled = -1;
        patChanged = 0;
        pmtChanged = 0;
        // The stall count is reset and the timer is started before MCPlay, so polling is already
        // running when the native player starts.
        updateStallCounter(1);
        startTimer();

        String url = String.format(Locale.US, "udp://%s:%d", udpIp, udpPort);
        // Roles 1 and 2 play the stored backup address from the fields instead of the
        // udpIp/udpPort arguments.
        if (PlayerConfig.bakMultiRole == 1 || PlayerConfig.bakMultiRole == 2) {
            url = String.format(Locale.US, "udp://%s:%d", backupIp, backupPort);
        }
        Logger2.logDebug("m3u8", String.format(Locale.US, "udp url: %s", url));
        setMCUrl(url);

        // FCC is used only with a non-empty address and a positive port, and never while playing
        // the backup.
        if (!StringUtils.isEmpty(mcip) && mcPort > 0 && !usingBackup) {
            useFcc = true;
        } else {
            useFcc = false;
        }

        if (useFcc && PlayerConfig.enableMcc) {
            String fccUrl = String.format(Locale.US, "%s:%d", mcip, mcPort);
            // Role 1 appends the primary address after '#', role 2 the backup, giving
            // "mcip:mcPort#ip:port".
            if (PlayerConfig.bakMultiRole == 1) {
                fccUrl = String.format(Locale.US, "%s#%s:%d", fccUrl, this.udpIp, this.udpPort);
            } else if (PlayerConfig.bakMultiRole == 2) {
                fccUrl = String.format(Locale.US, "%s#%s:%d", fccUrl, this.backupIp, this.backupPort);
            }
            Logger2.logDebug("m3u8", String.format(Locale.US, "fcc url: %s", fccUrl));
            setMCFCCUrl(fccUrl);
        }

        if (!StringUtils.isEmpty(networkDevice)) {
            setMCNetworkDevice(networkDevice);
        }
        // These are passed on every start, even when they hold empty strings.
        setMCKeyUrl(keyUrl);
        setMCUserAgent(userAgent);
        setMCUrlFragment(urlFragment);
        setMCUserCertFilePath(userCertPath);
        setMCUserKeyFilePath(userKeyPath);

        Logger2.logDebug("m3u8", "MCPlay start");
        boolean ret = MCPlay();
        Logger2.logDebug("m3u8", String.format(Locale.US, "MCPlay end: %b", ret));
    }

    public void startWithParams(String udpIp, int udpPort, String mcip, int mcPort, String backupIp, int backupPort) {
        this.udpIp = udpIp;
        this.udpPort = udpPort;
        this.backupIp = backupIp;
        this.backupPort = backupPort;
        this.mcIp = mcip;
        this.mcPort = mcPort;

        // Without a usable backup address the role is forced to 0, which changes startPlay's URL
        // choice for later sessions too.
        if (StringUtils.isEmpty(backupIp) || this.backupPort == 0) {
            Logger2.logDebug("m3u8", "no bakip or bakport, so bakMultiRole adjust to 0");
            PlayerConfig.bakMultiRole = 0;
        }

        // Fallback to the backup is armed only in role 0 with a backup address; in roles 1 and 2
        // the backup is used directly by startPlay instead.
        noBackup = !(!StringUtils.isEmpty(backupIp) && backupPort > 0 && PlayerConfig.bakMultiRole == 0);
        Logger2.logDebug("m3u8", String.format(Locale.US, "udp params, ip:%s, port:%d, mIp:%s, mPort:%d, bakip:%s, bakport:%d", udpIp, udpPort, mcip, mcPort, backupIp, backupPort));
        usingBackup = false;
        startPlay(udpIp, udpPort, mcip, mcPort);
    }
}
