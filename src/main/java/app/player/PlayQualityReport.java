/*
 * Tracks playback quality for the current player session in one shared instance and sends the
 * results as parameter maps to a "playaction" report path. startPlay and stopPlay frame a session,
 * onProgress marks buffering start and end from progress values, and onSeek and updateState follow
 * seek, pause and resume. Every report is built by buildParams, which derives elapsed time, buffer
 * statistics, network type, content ids and player statistics from the shared fields. It returns
 * null until a current item and an open time are set. A main-looper Handler runs a periodic
 * heartbeat and a delayed send for preview starts, and both read and write the same fields.
 */
package app.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import config.AppConfig;
import app.device.NetworkUtils;
import app.device.SpeedResult;
import content.ContentType;
import player.Player2;
import player.PlayerManager;
import util.StringUtils;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.framework.vedio.api.v3.bean.PlayStatusInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoBaseInfo;
import cn.drarito.framework.vedio.api.v3.bean.VideoScheduleInfo;
import cn.drarito.framework.vedio.api.v3.request.AbsEpgRetrofitRequest;
import config2.AppState;
import time.ServerClock;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PlayQualityReport {

    /**
     * STATE_CODE_TWO equals the playState that updateState sets for a stop with code 0; startPlay
     * and report compare playState against it.
     */
    public static final int STATE_CODE_ONE = 1;
    public static final int STATE_CODE_TWO = 2;
    public static final int STATE_CODE_THREE = 3;
    public static final int STATE_CODE_FOUR = 4;
    /**
     * Sent as "nt" by buildParams; any other connection type is sent as "-1".
     */
    public static final String NET_TYPE_LINE = "0";      //有线
    public static final String NET_TYPE_WIFI = "1";      //wifi
    public static final String NET_TYPE_MOBILE = "2"; //移动网络
    public static final String NET_TYPE_OTHER = "3";
    /**
     * Sent as "at" by onProgress when buffering starts or ends, only while the buffer-report
     * config flag is true.
     */
    public static final int BUFFER_START_CODE = 3;
    public static final int BUFFER_END_CODE = 4;
    /**
     * Sent as "at" by reportBitrate.
     */
    public static final int BITRATE_CODE = 15;//转化码率
    /**
     * Read once: buildParams adds "dtime", "c" and "f" from it and then clears it, so it goes out
     * with the next report only.
     */
    public SpeedResult bufferInfo = null;
    public VideoBaseInfo currentInfo = null;
    public VideoBaseInfo lastInfo = null;
    /**
     * Server-clock millis when the session opened; buildParams returns null while it is 0 or less,
     * so nothing is reported before startPlay, stopPlay or setOpenTime sets it.
     */
    public long openTime = 0;
    /**
     * Sum of finished buffering intervals in ms, added in onProgress; buildParams sends it, plus
     * any interval still running, as "tb" and "tbms".
     */
    public long playTime = 0;
    public long playDuration;

    /**
     * -1 means not yet measured; onProgress or a play report in buildParams sets it, and
     * buildParams caps it at the elapsed time and at playTime.
     */
    public long firstBufferTime = -1;
    /**
     * Kept equal to firstBufferTime wherever that is set; getMaxWaitTime turns a negative value
     * into 0.
     */
    public long maxWaitTime;
    public int bufferCount = 0;
    /**
     * Wall-clock ms when the current buffering began; 0 means no buffering is in progress.
     */
    public long bufferStartTime = 0;

    public int lostRateCount;
    public String lostRateLastSec;
    public long maxBufferTime;

    public String playId;

    public Context context;

    public PlaySource playFrom = null;

    public PlayTalkTask playTask;
    public Map<String, String> pendingParams = null;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public Runnable previewStopTask;

    /**
     * Longest gap between the last buffer end and a buildParams call, sent as "mp" in whole
     * seconds.
     */
    public long maxWaitTimeMs = 0;
    /**
     * Wall-clock ms of the last buffer end; onProgress sets it back to 0 while buffering, so gaps
     * are not measured then.
     */
    public long lastBufferEnd = 0;
    public int seekCount = 0;
    /**
     * Buffering time that followed a seek, added in onProgress and sent as "sb".
     */
    public long pauseDuration = 0;
    /**
     * -1 none, 0 start, 1 play, 2 stop with code 0, the stop code itself for any other stop, 5
     * seek, 6 pause, 7 resume; values above 7 can only come from a non-zero stop code.
     */
    public int playState = -1;
    /**
     * Set by onSeek so that the next buffer end adds its duration to pauseDuration.
     */
    public boolean stallPending = false;

    /**
     * True until the first buffer end after buffering began; while true, a play report in
     * buildParams may re-measure firstBufferTime.
     */
    public boolean firstPlay = true;
    /**
     * Sent once as "nat" with the next stop report that has code 0, then set back to -1.
     */
    public int natType = -1; //nat类型

    /**
     * Epoch seconds of the first report whose code lies in [100000, 110000); neither reset nor
     * stopPlay clears it, so "ferr" keeps that first value.
     */
    public long firstErrorTime = 0;
    /**
     * setFirstFrameTime only writes it while it is 0, so the first call wins.
     */
    public long firstFrameTime = 0; //画面首帧
    /**
     * setSeekStartTime also keeps only the first value it is given.
     */
    public long seekStartTime = 0; //seek发生时间

    public int streamType = 0;//流类型

    /**
     * When positive, onProgress adds this to playTime in place of the measured interval, then
     * zeroes it.
     */
    public long pendingPlayTime = -1;

    /**
     * Download bytes carried over from earlier streams; buildParams adds them to the current
     * download bytes for "traffic".
     */
    public long trafficBytes;

    /**
     * Last non-empty host seen for the HLS player, reused as "dp" when the current URL yields no
     * host.
     */
    public String lastDomain = null;

    /**
     * Volatile so that the double-checked creation in getInstance hands out a fully built object.
     */
    public static volatile PlayQualityReport instance = null;

    /**
     * Lazy creation guarded by the class lock; the second null check stops two threads from both
     * creating an instance.
     */
    public static PlayQualityReport getInstance() {
        if (instance == null) {
            synchronized (PlayQualityReport.class) {
                if (instance == null) instance = new PlayQualityReport();
            }
        }
        return instance;
    }

    /**
     * Sends the preview start held by report after refreshing its status fields; finally clears
     * pendingParams even if sending fails, because report sends nothing while pendingParams is
     * set.
     */
    private void flushPending() {
        try {
            fillPlayStatus();
            new PlayActionRequest(pendingParams).request(null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            pendingParams = null;
        }
    }

    /**
     * Clears the per-session counters and openTime; maxWaitTime, maxBufferTime, firstErrorTime and
     * playId are left as they are.
     */
    public void reset() {
        seekCount = 0;
        pauseDuration = 0;
        playTime = 0;
        playDuration = 0;
        firstBufferTime = -1;
        bufferCount = 0;
        lostRateCount = 0;
        openTime = 0;
        bufferStartTime = 0;
        maxWaitTimeMs = 0;
        lastBufferEnd = 0;
        stallPending = false;
        playState = -1;
        lastDomain = null;

        firstPlay = true;

        trafficBytes = 0;
    }

    /**
     * Building with transBitrate also folds the current download bytes into trafficBytes; if
     * buildParams returns null, a request is still sent, and its setParm then adds only the base
     * parameters.
     */
    public void reportBitrate() {
        Map<String, String> map = buildParams(PlayAction.transBitrate);
        if (map != null) {
            map.put("at", String.valueOf(BITRATE_CODE));
        }
        new PlayActionRequest(map).request(null);
    }

    /**
     * Marks the buffering after this seek to be counted in pauseDuration.
     */
    public void onSeek() {
        seekCount++;
        stallPending = true;
    }

    /**
     * Maps an action to playState; for example, stop with code 100002 leaves playState at 100002,
     * which startPlay later reads as ending the session.
     */
    public void updateState(PlayAction action, int code) {
        switch (action) {
            case start:
                playState = 0;
                break;
            case play:
                playState = 1;
                break;
            case stop:
                if (code == 0) {
                    playState = 2;
                } else {
                    playState = code;
                }
                break;
            case seek:
                playState = 5;
                break;
            case pause:
                playState = 6;
                break;
            case resume:
                playState = 7;
                break;
            default:
                playState = -1;
                break;
        }

        // seek, pause, resume are reported immediately
        if (playState >= 5 && playState <= 7) {
            // With a null action, buildParams adds nothing for transBitrate; for live content at
            // playState 5 it folds the current download bytes into trafficBytes.
            Map<String, String> map = buildParams(null);
            if (map != null && map.size() > 0) {
                map.put("at", String.valueOf(playState));
                new PlayActionRequest(map).request(null);
            }
        }
    }

    /**
     * 记录seek开始
     */
    public void setSeekStartTime(long timeMillis) {
        if (seekStartTime == 0) {
            seekStartTime = timeMillis;
        }
    }

    /**
     * 设置首帧时间
     */
    public void setFirstFrameTime(long timeMillis) {
        if (firstFrameTime == 0) {
            firstFrameTime = timeMillis;
        }
    }

    /**
     * Counters restart when the last stop had a code above 7, when the item id differs from
     * lastInfo, or when the player domain yields no host; lastInfo is null only before the first
     * reset or stop, so the id check is skipped then.
     */
    public void startPlay(VideoBaseInfo info, PlaySource from) {
        boolean resetCounters = playState > 7
                || (lastInfo != null
                && !lastInfo.getId().equals(info.getId()))
                || isDomainEmpty();
        if (resetCounters) {
            seekCount = 0;
            pauseDuration = 0;
            playTime = 0;
            playDuration = 0;
            firstBufferTime = -1;
            maxWaitTime = -1;
            bufferCount = 0;
            lostRateCount = 0;
            lastInfo = info;
            stallPending = false;
            firstPlay = true;
        }

        currentInfo = info;

        playFrom = from;

        // An open time already set is kept, so repeated starts measure from the first open.
        if (openTime <= 0) openTime = ServerClock.getServerMillis();
        // A new playId is made only after a stop with code 0, an error stop above 7, or at the
        // very beginning (-1).
        if (playState == STATE_CODE_TWO || playState > 7 || playState == -1) {
            playId = UUID.randomUUID().toString();
        }

        // A start during a seek sends no report and leaves the heartbeat as it was.
        if (playState == 5) return;
        report(PlayAction.start, 0);

        // Any earlier heartbeat is removed first so that only one is pending; the config interval
        // is in seconds, and the default of 1800 gives 30 minutes.
        if (playTask != null) handler.removeCallbacks(playTask);
        playTask = new PlayTalkTask();
        handler.postDelayed(playTask, ItvContext.getParamInt("cn.drarito.api.config.parm.PLAYTALKINTERVAL", 30 * 60) * 1000L);
    }

    /**
     * Sends the stop report, then clears currentInfo so later buildParams calls return null until
     * the next start; if a preview start is still held, report returns early and neither report is
     * sent.
     */
    public void stopPlay(VideoBaseInfo info, int code) {
        if (openTime <= 0) openTime = ServerClock.getServerMillis();
        currentInfo = info;
        lastInfo = info;
        report(PlayAction.stop, code);
        currentInfo = null;
        if (playTask != null) {
            handler.removeCallbacks(playTask);
            playTask = null;
        }
        if (previewStopTask != null) {
            handler.removeCallbacks(previewStopTask);
            previewStopTask = null;
        }
        maxWaitTimeMs = 0;
        seekCount = 0;
        pauseDuration = 0;
        firstBufferTime = -1;
        maxWaitTime = -1;
        playTime = 0;
        playDuration = 0;
        bufferCount = 0;
        lostRateCount = 0;
        openTime = 0;
        lastBufferEnd = 0;
        playFrom = null;
        bufferStartTime = 0;
        // Drops any held preview start; its timer was removed just above.
        pendingParams = null;
        firstPlay = true;
        maxBufferTime = 0;
    }

    /**
     * Returns early while a preview start is held, and returns before updateState if no params can
     * be built, so playState changes only when a report is prepared.
     */
    public final void report(PlayAction action, int code) {
        if (pendingParams != null) return;
        // Only the first error code in this range is timed; later ones keep the stored second.
        if (code >= 100000 && code < 110000 && firstErrorTime == 0) {
            firstErrorTime = System.currentTimeMillis() / 1000;
        }

        Map<String, String> params = buildParams(action);
        if (params == null || params.isEmpty()) return;
        updateState(action, code);
        int at = playState;

        params.put("at", String.valueOf(at));
        if (currentInfo instanceof VideoScheduleInfo) {
            params.put("cat", String.valueOf(at));
        }

        // a preview start is held back and only sent after a delay
        if (playState == 0 && PlaySource.PREVIEW == playFrom) {
            pendingParams = params;
            previewStopTask = () -> flushPending();
            handler.postDelayed(previewStopTask, 10_000);
            return;
        }

        // Without a play source, only positive codes are sent; a stop with code 0 then updates
        // playState but sends nothing.
        if (playFrom == null && code <= 0) return;
        PlayActionRequest request = new PlayActionRequest(params);
        // NAT type goes only with a normal stop (code 0) and is cleared once sent.
        if (playState == STATE_CODE_TWO && natType != -1) {
            request.setParm().put("nat", String.valueOf(natType));
            natType = -1;
        }
        request.request(null);
    }

    /**
     * Overwrites the loss, delay and speed fields of the held start with the current player
     * status; speeds are divided by 1024. pendingParams must be non-null here.
     */
    public final void fillPlayStatus() {
        PlayStatusInfo status = PlayerManager.getInstance().getPlayStatusInfo();
        pendingParams.put("lr", getLostRateLastSec());
        pendingParams.put("avglr", status.getLostRateAvg());
        pendingParams.put("maxlr", status.getLostRateMax());
        pendingParams.put("dmult", String.valueOf(status.getMulticastDelay()));
        pendingParams.put("us", String.valueOf(status.getStartUpSpeed() / 1024));
        pendingParams.put("maxs", String.valueOf(status.getMaxSpeed() / 1024));
        pendingParams.put("mins", String.valueOf(status.getMinSpeed() / 1024));
    }

    /**
     * Returns null when there is no current item or open time. Besides building the map, it
     * changes shared state: it caps firstBufferTime, counts buffers, updates lostRateCount,
     * maxWaitTimeMs and trafficBytes, and clears bufferInfo.
     */
    public final Map<String, String> buildParams(PlayAction action) {
        if (currentInfo == null || openTime <= 0) {
            return null;
        }

        Map<String, String> paramsUp = new HashMap<String, String>();

        // Whole seconds since open, e.g. 7400 ms gives pd 7.
        final int pd = (int) ((ServerClock.getServerMillis() - openTime) / 1000);
        paramsUp.put("d", formatValue(pd));

        // Caps the first buffer at the elapsed time: with pd 5 and firstBufferTime 8000, both it
        // and maxWaitTime become 5000.
        if (firstBufferTime > pd * 1000L && pd > 0) {
            maxWaitTime = pd * 1000;
            firstBufferTime = pd * 1000L;
        }

        if (firstBufferTime > playTime) {
            maxWaitTime = playTime;
            firstBufferTime = playTime;
        }

        // A play report while the first buffering is still running counts that buffer and uses its
        // length so far as the first-buffer time.
        boolean condition = bufferStartTime > 0 && (firstBufferTime == -1
                || firstPlay) && action == PlayAction.play;
        if (condition) {
            bufferCount += 1;
            long timeEnd = System.currentTimeMillis();
            long deltaTime = timeEnd - bufferStartTime;
            firstBufferTime = deltaTime;
            maxWaitTime = deltaTime;
        }

        paramsUp.put("fb", formatValue(firstBufferTime));
        long bufferTime = playTime;
        // Includes the buffering still in progress.
        if (bufferStartTime > 0) bufferTime += System.currentTimeMillis() - bufferStartTime;

        // 最大缓冲
        if (maxBufferTime > 0) {
            paramsUp.put("maxb", formatValue(maxBufferTime));
        }
        // Both keys get bufferTime times 1000; formatValue sends "0" for "tb" once bufferTime
        // exceeds 1400000, while "tbms" is sent unchanged.
        paramsUp.put("tb", formatValue(bufferTime * 1000));
        paramsUp.put("tbms", String.valueOf(bufferTime * 1000));
        paramsUp.put("bt", formatValue(bufferCount));

        // "nt" is left out until setContext has been called.
        if (context != null) {
            switch (NetworkUtils.getConnectionType(context)) {
                case LINE_CONNECTED: {
                    paramsUp.put("nt", NET_TYPE_LINE);
                    break;
                }
                case WIFI_CONNECTED: {
                    paramsUp.put("nt", NET_TYPE_WIFI);
                    break;
                }
                case MOBILE: {
                    paramsUp.put("nt", NET_TYPE_MOBILE);
                    break;
                }
                default: {
                    paramsUp.put("nt", "-1");
                }
            }
        }

        // Schedule items report the parent id as "id" and their own as "sid"; playback items also
        // send their start timestamp.
        if (currentInfo instanceof VideoScheduleInfo) {
            final VideoScheduleInfo info = (VideoScheduleInfo) currentInfo;
            paramsUp.put("id", info.getParent().getId());
            paramsUp.put("sid", info.getId());
            paramsUp.put("ib", info.isPlayback() ? "1" : "0");
            if (info.isPlayback()) {
                paramsUp.put("spos", String.valueOf(info.getStartTimestamp()));
                paramsUp.put("cat", String.valueOf(playState));
            }
        } else {
            paramsUp.put("id", currentInfo.getId());
            if (currentInfo.isChannelOnDemand()) {
                paramsUp.put("cid", currentInfo.getGroup().getId());
                paramsUp.put("codid", currentInfo.getParent().getId());
            }
        }

        PlayerManager manager = PlayerManager.getInstance();
        Player2 currentPlayer = manager.getCurrentPlayer();
        if (currentPlayer != null) {
            // The HLS player reports its host as "dp" with "st" 0; the multi player reports loss
            // and delay with "st" 1.
            if (currentPlayer == manager.getHlsPlayer()) {
                String host = manager.getDomainUrl();
                host = extractHost(host);
                if (StringUtils.isEmpty(host)) host = lastDomain;
                lastDomain = host;
                paramsUp.put("dp", host);
                paramsUp.put("st", "0");
            } else if (currentPlayer == manager.getMultiPlayer()) {
                paramsUp.put("st", "1");
                paramsUp.put("lr", getLostRateLastSec());
                paramsUp.put("avglr", currentPlayer.getPlayStatusInfo().getLostRateAvg());
                String maxLostRate = currentPlayer.getPlayStatusInfo().getLostRateMax();
                // lostRateCount counts the reports built while the maximum loss rate is above 0,
                // not distinct loss events.
                if (StringUtils.toFloat(maxLostRate) > 0)
                    lostRateCount += 1;
                paramsUp.put("maxlr", maxLostRate);
                paramsUp.put("dmult", String.valueOf(currentPlayer.getPlayStatusInfo().getMulticastDelay()));
            }
        }

        paramsUp.put("pid", playId);

        // Measured only while not buffering, because onProgress sets lastBufferEnd to 0 during
        // buffering.
        if (lastBufferEnd > 0) {
            long waitTime = System.currentTimeMillis() - lastBufferEnd;
            if (maxWaitTimeMs <= waitTime) maxWaitTimeMs = waitTime;
        }

        paramsUp.put("mp", formatValue(maxWaitTimeMs / 1000));

        paramsUp.put("mac", AppConfig.userAgentOverride);

        int bitrate = 0;
        PlayStatusInfo playStatus = manager.getPlayStatusInfo();
        if (playStatus != null) {
            bitrate = playStatus.getBitrate();
            paramsUp.put("us", String.valueOf(playStatus.getStartUpSpeed() / 1024));
            paramsUp.put("maxs", String.valueOf(playStatus.getMaxSpeed() / 1024));
            paramsUp.put("mins", String.valueOf(playStatus.getMinSpeed() / 1024));

            // A start always reports zero traffic; other reports add trafficBytes to the player's
            // current download bytes.
            if (action == PlayAction.start) {
                paramsUp.put("traffic", "0");
            } else {
                Logger.debugOnly("PlayQualityReport", "===data===" + " playStatus=" + playStatus.getDownloadBytes() + "+trafficByte=" + trafficBytes);
                paramsUp.put("traffic", String.valueOf(playStatus.getDownloadBytes() + trafficBytes));
                if (action == PlayAction.transBitrate) trafficBytes += playStatus.getDownloadBytes();

                if (currentInfo.getType().value == ContentType.LIVE.value) {
                    PlayStatusInfo statusInfo = PlayerManager.getInstance().getPlayStatusInfo();
                    if (statusInfo != null && playState == 5 && action == null)
                        trafficBytes += PlayerManager.getInstance().getPlayStatusInfo().getDownloadBytes();
                }
            }
        }

        // Divided by 1000 and truncated, e.g. 2500999 is sent as "2500".
        paramsUp.put("rate", String.valueOf(bitrate / 1000));

        paramsUp.put("dm", AppConfig.getDeviceName());

        paramsUp.put("pos", String.valueOf(PlayerManager.getInstance().getPosition()));

        if (playFrom != null) paramsUp.put("et", String.valueOf(playFrom.getValue()));
        paramsUp.put("sc", formatValue(seekCount));
        paramsUp.put("sb", formatValue(pauseDuration)); //缓冲时间

        if (firstErrorTime > 0) paramsUp.put("ferr", String.valueOf(firstErrorTime));
        paramsUp.put("stype", String.valueOf(streamType));

        if (bufferInfo != null) {
            paramsUp.put("dtime", String.valueOf(bufferInfo.getDetectTime()));
            paramsUp.put("c", String.valueOf(bufferInfo.getCount()));
            paramsUp.put("f", String.valueOf(bufferInfo.getFailCount()));
            bufferInfo = null;
        }

        return paramsUp;
    }

    public final void reInitSpeed() {
        PlayerManager.getInstance().getPlayStatusInfo().reInitMaxAndMinSpeed();
    }

    public String extractHost(String uri) {
        if (StringUtils.isEmpty(uri)) {
            return null;
        }
        URL url;
        try {
            url = new URL(uri);
            String host = url.getHost();
            if (host == null) return null;
            return host.replaceFirst("^www.*?\\.", "");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * True when the player's domain URL is missing, malformed or has no host.
     */
    public final boolean isDomainEmpty() {
        String host = PlayerManager.getInstance().getDomainUrl();
        host = extractHost(host);
        return StringUtils.isEmpty(host);
    }

    /**
     * Negative values and values above 1400000000 are sent as "0"; e.g. firstBufferTime -1 becomes
     * "0".
     */
    public final String formatValue(long value) {
        return String.valueOf(value > 1400000000 || value < 0 ? 0 : value);
    }

    /**
     * A progress below 100 starts buffering (once) and a progress of 100 or more ends it; e.g.
     * start at 1000 ms and end at 3500 ms gives time 2500, bufferCount plus 1 and playTime plus
     * 2500.
     */
    public void onProgress(int progress) {
        if (progress >= 100) {
            if (bufferStartTime > 0 && firstPlay) firstPlay = false;

            final long now = System.currentTimeMillis();
            // When nothing was buffering, this is the whole clock value; the checks on
            // bufferStartTime below and the one-hour cap keep it from being stored.
            long time = now - bufferStartTime;
            if (time > 0 && bufferStartTime > 0) {
                ++bufferCount;
                if (pendingPlayTime > 0) {
                    playTime += pendingPlayTime;
                    pendingPlayTime = 0;
                } else {
                    playTime += time;
                }

            }

            //play监测统计指标
            boolean firstBufferReport = bufferStartTime > 0 && (ServerClock.getServerMillis() - openTime) <= playTime + 3000;
            if (firstBufferReport && firstBufferTime < 0) {
                firstBufferTime = maxWaitTime = time;
            }
            if (bufferStartTime > 0) {
                // Cleared before the end report is built, so that report's "tb" holds just
                // playTime, which already includes this interval.
                bufferStartTime = 0;
                if (isBufferReportOpen()) {
                    Map<String, String> map = buildParams(null);
                    if (map != null) {
                        map.put("at", String.valueOf(BUFFER_END_CODE));
                    }
                    new PlayActionRequest(map).request(null);
                }
                if (stallPending) {
                    stallPending = false;
                    pauseDuration += time;
                }
            }

            if (lastBufferEnd <= 0) lastBufferEnd = System.currentTimeMillis();

            // Keeps the longest single buffering under one hour (3600000 ms).
            if (maxBufferTime >= 0 && time > maxBufferTime && time < 3600000) maxBufferTime = time;
        } else {
            // Only the first low progress value starts the buffer clock; later ones while
            // buffering change nothing but lastBufferEnd.
            if (bufferStartTime <= 0) {
                bufferStartTime = System.currentTimeMillis();
                if (isBufferReportOpen()) {
                    Map<String, String> map = buildParams(null);
                    if (map != null) {
                        map.put("at", String.valueOf(BUFFER_START_CODE));
                    }
                    new PlayActionRequest(map).request(null);
                }
            }
            lastBufferEnd = 0;
        }
    }

    /**
     * A missing or non-"true" config value gives false, which turns off the buffer start and end
     * reports.
     */
    public final boolean isBufferReportOpen() {
        return Boolean.parseBoolean(ItvContext.getParam("cn.drarito.api.config.auth.OPEN_BUFFERREPORT"));
    }

    public int getBufferCount() {
        return bufferCount;
    }

    /**
     * formatValue turns the unmeasured -1 into 0.
     */
    public Long getFirstBufferTime() {
        return Long.parseLong(formatValue(firstBufferTime));
    }

    public long getMaxWaitTime() {
        long ret = maxWaitTime;
        if (ret < 0) return 0;
        return ret;
    }

    /**
     * Reads the last-second loss rate from the player and caches it in lostRateLastSec.
     */
    public String getLostRateLastSec() {
        lostRateLastSec = PlayerManager.getInstance().getPlayStatusInfo().getLostRateLastSec();
        return lostRateLastSec;
    }

    public int getLostRateCount() {
        return lostRateCount;
    }

    public long getMaxBufferTime() {
        return maxBufferTime;
    }

    public String getPlayId() {
        return playId;
    }

    public SpeedResult getBufferInfo() {
        return bufferInfo;
    }

    public void setBufferInfo(SpeedResult bufferInfo) {
        this.bufferInfo = bufferInfo;
    }

    public long getPlayTime() {
        return playTime;
    }

    public long getPlayDuration() {
        return playDuration;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setOpenTime(long openTime) {
        this.openTime = openTime;
    }

    public void setNatType(int natType) {
        this.natType = natType;
    }

    public void setStreamType(int streamType) {
        this.streamType = streamType;
    }

    /**
     * all() lists the constants in declaration order.
     */
    public enum PlayAction {
        start, play, stop, seek, pause, resume, scheduleEnd, downloadStart, downloadFinish, downloadPause, downloadResume, downloadExit, downloadDelete, transBitrate;

        public static PlayAction[] all() {
            return new PlayAction[]{start, play, stop, seek, pause, resume, scheduleEnd, downloadStart, downloadFinish, downloadPause, downloadResume, downloadExit, downloadDelete, transBitrate};
        }
    }

    /**
     * The numeric value is sent as "et"; a start from PREVIEW is delayed in report.
     */
    public enum PlaySource implements Serializable {
        NOT_EXPLICITLY(10),
        ACTIVE(11),
        PREVIEW(12),
        FAVORITE(13),
        VIEW_HISTORY(14),
        SEARCH(15),

        SMARTPLAY(20),   //  智能播放
        OPENCHANNEL(30);


        public static PlaySource[] all() {
            return new PlaySource[]{NOT_EXPLICITLY, ACTIVE, PREVIEW, FAVORITE, VIEW_HISTORY, SEARCH, SMARTPLAY, OPENCHANNEL};
        }

        public int value;

        PlaySource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * One report request to the report domain at path "playaction"; its params are merged over the
     * base request parameters.
     */
    public static class PlayActionRequest extends AbsEpgRetrofitRequest {
        public Map<String, String> params;

        public PlayActionRequest(Map<String, String> map) {
            params = map;
            Logger.debugOnly(PlayQualityReport.class.getSimpleName(), "===data===" + map);
        }

        @Override
        public String setDomain() {
            return ItvContext.getReportDomain();
        }

        @Override
        public String setPath() {
            return "playaction";
        }

        @Override
        public Map<String, String> setParm() {
            Map<String, String> map = super.setParm();
            // A null or empty map adds nothing to the base parameters.
            if (params != null && params.size() > 0) {
                map.putAll(params);
            }
            return map;
        }

        /**
         * Failed reports are dropped without a retry.
         */
        @Override
        public void onFailure(Throwable throwable, String s) {
        }
    }

    /**
     * Heartbeat: sends a play report, restarts multicast and resets the player's speed extremes,
     * then schedules itself again.
     */
    public class PlayTalkTask implements Runnable {

        @Override
        public void run() {
            try {
                report(PlayAction.play, 0);
                PlayerManager.getInstance().startMulticast();
                reInitSpeed();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (AppState.isDebug()) Log.d(PlayQualityReport.class.getSimpleName(), "===Action.play===");

            // Rescheduled even if the steps above threw, so the heartbeat runs until startPlay
            // replaces it or stopPlay removes it.
            playTask = new PlayTalkTask();
            handler.postDelayed(playTask, ItvContext.getParamInt("cn.drarito.api.config.parm.PLAYTALKINTERVAL", 30 * 60) * 1000L);
        }
    }

}
