/*
 * A local HTTP proxy that answers a media player's requests by dispatching on query parameters and
 * path. Playlist requests build an HLS playlist from the segments buffered by
 * PlayerConfig.currentPlayer. Segment requests look up a TsSegment and return a response carrying
 * its URL, key and IV. UDP and multicast requests wait for NativeSocket to buffer data, then
 * return a response carrying the parsed address. File and asset requests return input streams.
 * serve is the single entry point: it counts request bursts, numbers the request, parses Range,
 * rejects stale player sessions, then picks one handler. Handlers share per-instance state
 * (sessionId, lastSeqId, tsTimeOffset, lastM3u8), which stop resets, and the static proxyMode and
 * PlayerConfig fields.
 */
package com.jaldelio.playProxy;

import android.content.res.AssetManager;
import android.os.Environment;
import android.os.SystemClock;
import android.util.SparseIntArray;

import app.playback.QualityLevel;
import app.playback.TsSegment;
import app.proxy.Clock;
import app.proxy.InfoDispatcher;
import app.proxy.Logger2;
import app.proxy.ProxyServer;
import util.StringUtils;

import com.jaldelio.playProxy.utils.NativeSocket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Map;

public class ProxyRequestHandler extends ProxyServer {
    /**
     * Overwritten by every serveM3u8Ra call with the requested level; the seqId branch of serve
     * reads it to decide whether a zero average bitrate is replaced.
     */
    public static QualityLevel proxyMode = QualityLevel.RAWithLow;

    public String url = "";
    public long lastTime = 0;
    /**
     * Written only by serveTsRa, which copies the instance's current sessionId into it.
     */
    public static int lastSessionId;
    /**
     * Incremented once per serve call before dispatch, so the first request gets 1; handlers log
     * it, and serveUdp and serveMulti pass it into their Response.
     */
    public int sessionId = 0;
    /**
     * lastSeqId guards tsTimeOffset so that a segment's duration is added only once per distinct
     * sequence id; stop restores both to their starting values.
     */
    public int lastSeqId = -1;
    public int tsTimeOffset = 0;

    /**
     * The last non-empty playlist built by serveM3u8Ra, returned again when the player's buffer
     * has no segments at all.
     */
    public String lastM3u8 = "";

    /**
     * Burst window: lastRequestTime marks the window start and frequentRequestCount counts
     * requests inside it.
     */
    public long lastRequestTime = 0;
    public int frequentRequestCount = 0;

    public ProxyRequestHandler(int port) {
        super(port);
    }

    @Override
    public ProxyServer.Response serve(HandshakeRequest request) {
        long currentTime = Clock.now();
        // The window start is not moved by in-window requests, so the window is fixed. For
        // example, the first request sets the start, the 2nd through 12th within 1000 Clock.now()
        // units raise the count to 11, and the warning fires from the 12th request on.
        if (lastRequestTime == 0) {
            lastRequestTime = currentTime;
        } else if (currentTime - lastRequestTime > 1000) {
            frequentRequestCount = 0;
            lastRequestTime = currentTime;
        } else {
            frequentRequestCount++;
            if (frequentRequestCount > 10) {
                Logger2.logWarn("", "mediaPlayer request data is too frequently");
            }
        }

        // Pre-increment, so the id is already advanced when any handler logs sessionId.
        request.setSessionId(++sessionId);

        // parse the Range header
        Response.Status status = Response.Status.OK;
        Map<String, String> headers = request.getHeaders();
        // Integer.MIN_VALUE means "no range"; serveFile sends a partial response only when both
        // ends are set.
        int rangeStart = Integer.MIN_VALUE;
        int rangeEnd = Integer.MIN_VALUE;
        if (headers.containsKey("range")) {
            String range = headers.get("range").toLowerCase();
            range = range.replace("bytes=", "");
            // Open-ended form: "bytes=500-" becomes "500", giving start 500 and end
            // Integer.MAX_VALUE, which serveFile later replaces with the file's last byte index.
            if (range.endsWith("-")) {
                range = range.replace("-", "");
                rangeStart = Integer.parseInt(range, 10);
                rangeEnd = Integer.MAX_VALUE;
            } else if (range.startsWith("-")) {
                // a suffix range like "bytes=-63" is not supported, so the range stays unset
            } else if (range.contains("-")) {
                // Closed form: "bytes=0-99" splits into "0" and "99", giving start 0 and end 99.
                String[] segments = range.split("-");
                rangeStart = Integer.parseInt(segments[0], 10);
                rangeEnd = Integer.parseInt(segments[1], 10);
            }
        }

        final String uri = request.getUri();
        final Map<String, String> params = request.getParams();
        // Level2Low and Level2High go through serveRequestByType and every other level goes
        // straight to serveM3u8Ra, so both paths end in serveM3u8Ra.
        final QualityLevel seriesQualityLevel = QualityLevel.Level2Low;

        // localIp and tsProxyType are written into the playlist's segment and key URIs;
        // tsProxyType 0 makes the playlist use segments' own URIs and emit key lines.
        String localIp = "127.0.0.1";
        if (params.containsKey("localIp")) {
            localIp = URLDecoder.decode(params.get("localIp"));
        }
        int tsProxyType = 1;
        if (params.containsKey("tsProxyType")) {
            tsProxyType = Integer.parseInt(URLDecoder.decode(params.get("tsProxyType")), 10);
        }

        // reject requests from a player that has already been released
        if (params.containsKey("playerSessionId")) {
            int requestedPlayerSessionId = Integer.parseInt(params.get("playerSessionId"), 10);
            Logger2.logDebug("", String.format(Locale.US, "m3u8HttpServer playerSessionId: %d", requestedPlayerSessionId));
            // A mismatch with ProxyMediaPlayer.playerSessionCounter means the request carries the
            // id of an earlier player, so it gets a 500 with an empty body.
            int currentPlayerSessionId = ProxyMediaPlayer.playerSessionCounter;

            if (currentPlayerSessionId != requestedPlayerSessionId) {
                Logger2.logWarn("", String.format(Locale.US, "media player request the data was released, so return 500, currentPlayerSessionId: %d, requestedPlayerSessionId: %d", currentPlayerSessionId, requestedPlayerSessionId));
                return new Response(Response.Status.INTERNAL_ERROR, "text/html", "");
            }
        }

        // The branches are tried in this order and the first match wins, so a request with both
        // m3u8Url and seqId is served as a playlist. The /keyurl, /m3u8offline and /m paths are
        // compared case-insensitively.
        if (params.containsKey("m3u8Url")) {
            String url = URLDecoder.decode(params.get("m3u8Url"));
            // proxyType is an ordinal into QualityLevel.values(). vodSeekTo is a position that
            // serveM3u8Ra multiplies by 1000 before comparing it with segment durations.
            int type = Integer.parseInt(URLDecoder.decode(params.get("proxyType")), 10);
            QualityLevel qualityLevel = QualityLevel.values()[type];
            boolean onDemand = Boolean.parseBoolean(URLDecoder.decode(params.get("tsProxyOnDemand")));
            boolean needWait = Boolean.parseBoolean(URLDecoder.decode(params.get("needWait")));
            int startOfLastSegments = Integer.parseInt(URLDecoder.decode(params.get("vodSeekTo")), 10);
            if (qualityLevel == seriesQualityLevel || qualityLevel == QualityLevel.Level2High) {
                return serveRequestByType(url, qualityLevel, onDemand, needWait, startOfLastSegments, localIp, tsProxyType);
            } else {
                return serveM3u8Ra(url, qualityLevel, needWait, startOfLastSegments, localIp, tsProxyType);
            }
        } else if (params.containsKey("multiUrl")) {
            String url = URLDecoder.decode(params.get("multiUrl"));
            String ism = URLDecoder.decode(params.get("ism"));
            boolean needWait = Boolean.parseBoolean(URLDecoder.decode(params.get("needWait")));
            // With ism "1" the caller gets a one-entry playlist whose URI comes back here with
            // ism=0, and that second request reaches serveMulti.
            if (ism.equalsIgnoreCase("1")) {
                return serveM3u8BigTs(url, needWait);
            } else {
                return serveMulti(url, request.getSocket(), needWait);
            }
        } else if (params.containsKey("udpUrl")) {
            String url = URLDecoder.decode(params.get("udpUrl"));
            String ism = URLDecoder.decode(params.get("ism"));
            boolean needWait = Boolean.parseBoolean(URLDecoder.decode(params.get("needWait")));
            // Same two-step pattern as multiUrl: ism "1" returns the wrapper playlist, and the
            // follow-up with ism=0 reaches serveUdp.
            if (ism.equalsIgnoreCase("1")) {
                return serveM3u8BigTs(url, needWait);
            } else {
                return serveUdp(url, request.getSocket(), needWait);
            }
        } else if (params.containsKey("localUrl")) {
            return serveLocal(URLDecoder.decode(params.get("localUrl")));
        } else if (params.containsKey("fileUrl")) {
            // contentType and fileUrl are used as received, without the URLDecoder step applied to
            // the other parameters.
            String contentType = params.get("contentType");
            String fileUrl = params.get("fileUrl");

            return serveFile(fileUrl, contentType, rangeStart, rangeEnd);
        } else if (params.containsKey("tsUrl")) {
            // aesKey and aesIv are hex-decoded only when present and non-empty, otherwise null is
            // passed; the sequence id is fixed at 0.
            return serveTs(URLDecoder.decode(params.get("tsUrl")),
                    params.containsKey("aesKey") && !StringUtils.isEmpty(params.get("aesKey")) ? StringUtils.hexToBytes(URLDecoder.decode(params.get("aesKey"))) : null,
                    params.containsKey("aesIv") && !StringUtils.isEmpty(params.get("aesIv")) ? StringUtils.hexToBytes(URLDecoder.decode(params.get("aesIv"))) : null,
                    0, request.getSocket());
        } else if (uri.equalsIgnoreCase("/keyurl")) {
            // Key lines written by serveM3u8Ra point to this path. The segment's key is returned
            // through StringUtils.encode, or an empty body when there is no player or no segment.
            int seqId = Integer.parseInt(URLDecoder.decode(params.get("seqId")), 10);
            TsSegment segment = PlayerConfig.currentPlayer == null ? null : PlayerConfig.currentPlayer.takeSegment(seqId, Integer.MAX_VALUE);
            if (segment == null) return new Response(status, "application/x-mpegURL", "");
            return new Response(status, "application/x-mpegURL", StringUtils.encode(segment.key));
        } else if (params.containsKey("seqId")) {
            int averageSpeed = ProxyManager.getInstance().getAverageBitrate();
            // When no average bitrate has been measured and the mode is RAWithHigh, a fixed large
            // value is used, so hasEnoughData and takeSegment are not given zero.
            if (averageSpeed == 0 && proxyMode == QualityLevel.RAWithHigh) averageSpeed = 214748364;
            int seqId = Integer.parseInt(URLDecoder.decode(params.get("seqId")), 10);

            if (PlayerConfig.currentPlayer == null) return new Response(status, "video/mp2t", "");

            int count = 0;
            // At most 20 sleeps of 50 ms (about one second). On the 21st check count is 20 and the
            // loop exits even if data is still short; an interrupt only prints and the loop
            // continues.
            if (PlayerConfig.waitForM3u8) {
                while (!PlayerConfig.currentPlayer.hasEnoughData(averageSpeed)) {
                    if (count++ >= 20) break;

                    try {
                        Logger2.logVerbose("", "wait m3u8");
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            TsSegment tsSegment = PlayerConfig.currentPlayer.takeSegment(seqId, averageSpeed);
            if (tsSegment == null) return new Response(status, "video/mp2t", "");

            // Reports the chosen segment's bitrate through InfoDispatcher before the segment is
            // served.
            InfoDispatcher.notifyInfo(401002, tsSegment.bitrate);

            // A repeated request for the same seqId adds nothing. Example: seq 5 with duration
            // 4000, then seq 6 with 6000, gives offsets 4000 and then 10000.
            if (lastSeqId != seqId) {
                lastSeqId = seqId;
                tsTimeOffset += tsSegment.duration;
            }

            if (tsSegment.timestamp > 0) {
                Logger2.logInfo("m3u8_info_throw_TsTimestamp", String.valueOf(tsSegment.timestamp));
            }

            // The key is the segment's start offset, the running total minus its own duration; in
            // the example above, 0 maps to seq 5's bitrate and 4000 to seq 6's.
            PlayerConfig.viewDelayMap.put(tsTimeOffset - tsSegment.duration, tsSegment.bitrate);

            String tsUrl = tsSegment.uri;
            if (!tsUrl.toLowerCase().startsWith("http") && !StringUtils.isEmpty(PlayerConfig.lastIndexUrl)) {
                String baseUrl = PlayerConfig.lastIndexUrl.substring(0, PlayerConfig.lastIndexUrl.lastIndexOf("/") + 1);
                tsUrl = baseUrl + tsUrl;
            }

            return serveTs(tsUrl, tsSegment.key, tsSegment.iv, tsSegment.seqId, request.getSocket());
        } else if (uri.equalsIgnoreCase("/m3u8offline")) {
            // Offline playlist: empty URL, the Unavailable level, and waiting enabled.
            return serveM3u8Ra("", QualityLevel.Unavailable, true, 0, localIp, tsProxyType);
        } else if (uri.equalsIgnoreCase("/m")) {
            // Returns the text currently held in PlayerConfig.statusMessage.
            return new Response(status, "text/html", PlayerConfig.statusMessage);
        } else {
            return new Response(status, "text/html", "");
        }
    }

    /**
     * Passes every argument except onDemand straight to serveM3u8Ra and returns its response.
     */
    public Response serveRequestByType(String url, QualityLevel qualityLevel,
                                       final boolean onDemand, final boolean needWait,
                                       int startOfLastSegments, String localIp, int tsProxyType) {
        return serveM3u8Ra(url, qualityLevel, needWait, startOfLastSegments, localIp, tsProxyType);
    }

    /**
     * After optionally waiting for NativeSocket to buffer enough data, returns a one-entry
     * playlist that points back at this proxy for the raw stream.
     */
    public Response serveM3u8BigTs(final String url, final boolean needWait) {
        Logger2.logDebug("", String.format(Locale.US, "proxy received m3u8(big ts), sessionId: %d", sessionId));
        final int errorCode = 2001;
        if (needWait) {
            // Each round is maxAwait sleeps of 40 ms; udpTimeout 3000 gives 76 sleeps, about 3040
            // ms. The long cast keeps bytesReceived × bufferSize from overflowing int. Once a
            // round is used up, tryBackupOnError either starts a new round or ends the wait.
            int maxAwait = PlayerConfig.udpTimeout / 40 + 1;
            int att = 0;
            while (NativeSocket.bytesReceived == 0 ||
                    (long) NativeSocket.bytesReceived * NativeSocket.bufferSize < PlayerConfig.startPlayBuffer) {
                if (att >= maxAwait) {
                    if (NativeSocket.tryBackupOnError(String.valueOf(errorCode))) {
                        // start another round of waiting
                        att = 0;
                    } else {
                        break;
                    }
                } else {
                    try {
                        if (!isAlive()) {
                            Logger2.logDebug("", "proxy server is not alive");
                            break;
                        }

                        Logger2.logDebug("", String.format(Locale.US, "udp not ready(received:%dKB, desired:%dKB), wait 40 ms",
                                NativeSocket.bytesReceived * NativeSocket.bufferSize / 1024,
                                PlayerConfig.startPlayBuffer / 1024));
                        Thread.sleep(40L);
                        att++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Only a total of zero fails here; a buffer that is still below startPlayBuffer when the
        // wait ends goes on to the playlist.
        if (NativeSocket.bytesReceived == 0) {
            Logger2.logError("m3u8_err_throw", String.valueOf(errorCode));

            Response.Status status = Response.Status.NOT_FOUND;
            return new Response(status, "video/mp2t", "");//404
        }

        // The single entry's duration and the target duration are both Integer.MAX_VALUE, and the
        // "0.000" pattern formats it as 2147483647.000. No ENDLIST tag is written.
        int targetDur = Integer.MAX_VALUE;
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        df.applyPattern("0.000");

        StringBuilder b = new StringBuilder();
        b.append("#EXTM3U\n").append("#EXT-X-VERSION:3\n");
        b.append("#EXT-X-TARGETDURATION:" + String.valueOf(targetDur) + "\n");
        b.append("#EXT-X-MEDIA-SEQUENCE:0\n");
        b.append("#EXTINF:").append(df.format((long) targetDur)).append(",\n");
        // The entry points at ProxyManager's HTTP server port with the original URL encoded and
        // ism=0. The scheme is checked case-insensitively, and any scheme other than udp or multi
        // gives a playlist with no URI line.
        if (url.toLowerCase().startsWith("udp")) {
            b.append(String.format(Locale.US, "http://127.0.0.1:%d/?udpUrl=%s&ism=0", ProxyManager.getInstance().getHttpServer().getListeningPort(), URLEncoder.encode(url))); //using 0
        } else if (url.toLowerCase().startsWith("multi")) {
            b.append(String.format(Locale.US, "http://127.0.0.1:%d/?multiUrl=%s&ism=0", ProxyManager.getInstance().getHttpServer().getListeningPort(), URLEncoder.encode(url))); //using 0
        }

        String result = b.toString();
        Response.Status status = Response.Status.OK;
        Logger2.logVerbose("", String.format(Locale.US, "m3u8 proxy response result(m3u8 with big ts): %s", result));
        return new Response(status, "audio/x-mpegurl", result);
    }

    public Response serveM3u8Ra(String url, QualityLevel qualityLevel, final boolean needWait,
                                int startOfLastSegments, String localIp, int tsProxyType) {
        // Sets the static proxyMode for every later seqId request, including when the playlist
        // turns out empty.
        proxyMode = qualityLevel;
        Logger2.logDebug("", String.format(Locale.US, "proxy received m3u8 ra request: %s, sessionId: %d", url, sessionId));

        // Waits until the current player reports switching. The limit is (m3u8Timeout ×
        // (m3u8RetryTimes + 1)) / 40 + 1 sleeps: a timeout of 5000 with 2 retries gives 376
        // sleeps, about 15 s. The wait also ends early if the server stops.
        if (needWait) {
            int count = 0;
            while (!(PlayerConfig.currentPlayer != null && PlayerConfig.currentPlayer.switching) &&
                    count < (PlayerConfig.m3u8Timeout * (PlayerConfig.m3u8RetryTimes + 1)) / 40 + 1) {
                try {
                    if (!isAlive()) {
                        Logger2.logDebug("", "proxy server is not alive");
                        break;
                    }
                    Logger2.logDebug("", "m3u8 not ready, wait 40 ms");
                    Thread.sleep(40);
                    count++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        StringBuilder b = new StringBuilder();

        int firstSequence = 0;
        int elementCount = 0;
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        df.applyPattern("0.000");

        String result = "";
        // A playlist is built only when a player exists and is switching; otherwise result stays
        // empty and the status below becomes 404.
        if (PlayerConfig.currentPlayer != null && PlayerConfig.currentPlayer.switching) {
            b.append("#EXTM3U\n").append("#EXT-X-VERSION:3\n");

            // seqSizes maps sequence number to duration in ms. SparseIntArray keeps keys in
            // ascending order, so index 0 is the lowest sequence.
            SparseIntArray seqSizes = PlayerConfig.currentPlayer.getSeqSizes();
            int total = seqSizes.size();
            int len = 0;
            // Prebuffering with fewer than 2 pending segments lists at most one entry. Otherwise
            // up to 3 are listed, or all of them when segments are retained: with 5 buffered, that
            // is 3 normally and 5 when retaining.
            if (PlayerConfig.prebuffering && PlayerConfig.currentPlayer.getPendingCount() < 2 &&
                    !PlayerConfig.currentPlayer.retainSegments) {
                len = total > 0 ? 1 : 0;
            } else {
                len = total > 3 && !PlayerConfig.currentPlayer.retainSegments ? 3 : total;
            }

            Logger2.logDebug("", "unrequested ts num(" + String.valueOf(PlayerConfig.currentPlayer.getPendingCount()) + ") in buffer");

            int timeMs = 0;
            int maxDur = 0;

            for (int i = 0; i < len; i++) {
                int seq = seqSizes.keyAt(i);
                int dur = seqSizes.valueAt(i);
                timeMs += dur;

                // The first entry sets MEDIA-SEQUENCE. For tsProxyType 0 it also adds a key line
                // when the segment has both key and IV, with the IV in hex and a URI that serve
                // matches as /keyurl case-insensitively.
                if (i == 0) {
                    firstSequence = seq;

                    b.append("#EXT-X-MEDIA-SEQUENCE:");
                    b.append(String.valueOf(seq));
                    b.append("\n");

                    if (tsProxyType == 0) {
                        TsSegment segment = PlayerConfig.currentPlayer.takeSegment(seq, Integer.MAX_VALUE);
                        if (segment != null && segment.iv != null && segment.key != null) {
                            b.append(String.format(Locale.US, "#EXT-X-KEY:METHOD=AES-128,IV=0X%s,URI=\"http://%s:%d/keyUrl?seqId=%d\"",
                                    StringUtils.bytesToHex(segment.iv), localIp, getListeningPort(), seq));
                            b.append("\n");
                        }
                    }
                } else if (seq != seqSizes.keyAt(i - 1) + 1 && !PlayerConfig.currentPlayer.retainSegments) {
                    b = new StringBuilder();
                    b.append("#EXTM3U\n").append("#EXT-X-VERSION:3\n");
                    b.append("#EXT-X-MEDIA-SEQUENCE:");
                    b.append(String.valueOf(seq));
                    b.append("\n");
                }

                boolean show = false;
                if (PlayerConfig.currentPlayer.retainSegments) {
                    // with retained segments, hide entries before the position given by startOfLastSegments
                    int sumMs = startOfLastSegments * 1000;
                    show = !(sumMs > timeMs && (i == len - 1 || sumMs >= seqSizes.valueAt(i + 1) + timeMs));
                } else {
                    show = true;
                }

                if (show) {
                    b.append("#EXTINF:").append(df.format(dur / 1000f)).append(",\n");
                    TsSegment segment = tsProxyType == 0 ? PlayerConfig.currentPlayer.takeSegment(seq, Integer.MAX_VALUE) : null;
                    if (segment != null) {
                        b.append(segment.uri + "\n");
                    } else {
                        b.append(String.format(Locale.US, "http://%s:%d/%d.ts?seqId=%d\n", localIp, getListeningPort(), seq, seq));
                    }
                    elementCount++;
                    if (dur > maxDur) maxDur = dur;
                }
            }

            // Whole seconds rounded up by one: a 6000 ms maximum gives 7 and 5500 gives 6, and an
            // empty list gives 1. Offset 25 is the length of "#EXTM3U\n#EXT-X-VERSION:3\n" (8 +
            // 17), so the tag lands right after the version line, including after a restart.
            int targetDur = maxDur / 1000 + 1;
            b.insert(25, "#EXT-X-TARGETDURATION:" + String.valueOf(targetDur) + "\n");
            // When segments are retained, the list is closed with ENDLIST.
            if (PlayerConfig.currentPlayer.retainSegments) b.append("#EXT-X-ENDLIST\n");

            result = b.toString();
            // With no buffered segments the previous playlist is served again; any playlist built
            // from a non-empty buffer replaces the stored one.
            if (total == 0) {
                Logger2.logWarn("", "buffer no m3u8 data, in order to not return empty, so returned the previous results");
                result = lastM3u8;
            } else {
                lastM3u8 = result;
            }

            // Stamped with elapsedRealtime each time a playlist is built from the player's buffer.
            PlayerConfig.currentPlayer.startTimeMs = SystemClock.elapsedRealtime();
        }

        Response.Status status = Response.Status.OK;
        // The status is 404 when the server has stopped, when the result is empty (code 1001), or
        // when the player's lastRate is positive (code 1002), in which case the non-empty playlist
        // is still sent as the body.
        if (!isAlive()) {
            status = Response.Status.NOT_FOUND; //404
        } else {
            if (StringUtils.isEmpty(result)) {
                int errorCode = 1001;
                Logger2.logError("m3u8_err_throw", String.valueOf(errorCode));
                status = Response.Status.NOT_FOUND;
            } else {
                if (PlayerConfig.currentPlayer != null && PlayerConfig.currentPlayer.lastRate > 0) {
                    int errorCode = 1002;
                    Logger2.logError("m3u8_err_throw", String.valueOf(errorCode));
                    status = Response.Status.NOT_FOUND;
                }
            }
        }

        Logger2.logDebug("", String.format(Locale.US, "m3u8 proxy response result(%d, %d, %d): %s", status.getCode(), firstSequence, elementCount, result));
        return new Response(status, "audio/x-mpegurl", result);
    }

    @Override
    public void stop() {
        // Resets the per-playback fields before the server stops; sessionId and the burst counters
        // keep their values.
        this.url = "";
        lastTime = 0;
        lastSeqId = -1;
        tsTimeOffset = 0;
        lastM3u8 = "";

        super.stop();
    }

    public Response serveUdp(String url, final Socket socket, final boolean needWait) {
        Logger2.logDebug("", String.format(Locale.US, "proxy received udp request: %s, sessionId: %d", url, sessionId));
        final int errorCode = 2001;
        if (needWait) {
            // Same wait as serveM3u8Ra's UDP counterpart: rounds of udpTimeout / 40 + 1 sleeps of
            // 40 ms, renewed only while tryBackupOnError returns true.
            int maxAwait = PlayerConfig.udpTimeout / 40 + 1;
            int att = 0;
            while (NativeSocket.bytesReceived == 0 ||
                    (long) NativeSocket.bytesReceived * NativeSocket.bufferSize < PlayerConfig.startPlayBuffer) {
                if (att >= maxAwait) {
                    if (NativeSocket.tryBackupOnError(String.valueOf(errorCode))) {
                        // start another round of waiting
                        att = 0;
                    } else {
                        break;
                    }
                } else {
                    try {
                        if (!isAlive()) {
                            Logger2.logDebug("", "proxy server is not alive");
                            break;
                        }

                        Logger2.logDebug("", String.format(Locale.US, "udp not ready(received:%dKB, desired:%dKB), wait 40 ms",
                                NativeSocket.bytesReceived * NativeSocket.bufferSize / 1024,
                                PlayerConfig.startPlayBuffer / 1024));
                        Thread.sleep(40L);
                        att++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (NativeSocket.bytesReceived == 0) {
            Logger2.logError("m3u8_err_throw", String.valueOf(errorCode));

            Response.Status status = Response.Status.NOT_FOUND;
            return new Response(status, "video/mp2t", "");//404
        }

        Response.Status status = Response.Status.OK;
        String udpUrl;
        String proxyIp = "";
        int proxyPort = 0;

        try {
            udpUrl = url.substring(6);
            if (url.toLowerCase().startsWith("udp://@")) {
                udpUrl = url.substring(7);
            }

            if (!udpUrl.contains("]")) {
                if (udpUrl.contains(":")) {
                    String[] segments = udpUrl.split(":");
                    proxyIp = segments[0];
                    proxyPort = Integer.valueOf(segments[1], 10);
                } else {
                    proxyPort = Integer.valueOf(udpUrl, 10);
                }
            } else {
                // A bracketed address splits at the last colon: "[ff02::1]:5000" gives ip
                // "[ff02::1]", brackets kept, and port 5000. Any parse exception in this block
                // turns into a 500 with an empty body.
                if (udpUrl.contains("]:")) {
                    proxyIp = udpUrl.substring(0, udpUrl.lastIndexOf(":"));
                    proxyPort = Integer.valueOf(udpUrl.substring(udpUrl.lastIndexOf(":") + 1), 10);
                } else {
                    proxyPort = Integer.valueOf(udpUrl, 10);
                }
            }
        } catch (Exception e) {
            status = Response.Status.INTERNAL_ERROR;
        }

        if (status == Response.Status.INTERNAL_ERROR) {
            return new Response(status, "video/mp2t", "");
        }
        // The parsed address, the session id and the client socket are handed to the Response.
        return new Response(status, "video/mp2t", proxyIp, proxyPort, sessionId, socket);
    }

    public Response serveLocal(String url) {
        Logger2.logDebug("", String.format(Locale.US, "proxy received local request: %s, sessionId: %d", url, sessionId));
        Response.Status status = Response.Status.OK;
        // The first eight characters are dropped and the remainder is opened from the app's
        // assets. If opening fails, the response carries status 500 and a null stream.
        String localUrl = url.substring(8);

        AssetManager assetManager = PlayerConfig.appContext.getAssets();
        InputStream input = null;
        try {
            input = assetManager.open(localUrl);
        } catch (Exception e) {
            status = Response.Status.INTERNAL_ERROR;
            Logger2.logError("", "open local file failed: " + url);
        }

        return new Response(status, "video/mp2t", input);
    }

    public Response serveFile(String url, String contentType, int rangeStart, int rangeEnd) {
        Logger2.logDebug("", String.format(Locale.US, "proxy received file request: %s, rangeStart: %d, rangeEnd: %d, sessionId: %d", url, rangeStart, rangeEnd, sessionId));
        Response.Status status = Response.Status.OK;
        String filePath = url.substring(7);

        InputStream input = null;
        try {
            // Files under the data directory, where apps keep their private storage, are not served.
            if (new File(filePath).getCanonicalPath().startsWith(Environment.getDataDirectory().getCanonicalPath() + File.separator)) {
                throw new FileNotFoundException(filePath);
            }
            input = new FileInputStream(filePath);

            // The open-ended marker becomes the last byte index: for a 1000-byte file, available()
            // is 1000 and the end becomes 999.
            if (rangeEnd == Integer.MAX_VALUE) {
                rangeEnd = input.available() - 1;
                Logger2.logDebug("", String.format(Locale.US, "fixed range end: %d", rangeEnd));
            }
        } catch (Exception e) {
            status = Response.Status.INTERNAL_ERROR;
            Logger2.logError("", "open local file failed: " + url);
        }

        // Both ends must be set, so a suffix range or no Range header gives a whole-file response.
        // A failed open keeps its 500 status even when a range was requested.
        if (rangeStart != Integer.MIN_VALUE && rangeEnd != Integer.MIN_VALUE) {
            if (status == Response.Status.OK) status = Response.Status.PARTIAL_CONTENT;
            return new Response(status, contentType, input, rangeStart, rangeEnd);
        }

        return new Response(status, contentType, input);
    }

    public Response serveTs(String url, byte[] key, byte[] iv, int seqId, Socket socket) {
        // Requires PlayerConfig.currentPlayer to be non-null, since lastUpdateMs is written on it.
        // The seqId is recorded globally before the response is built.
        PlayerConfig.currentSeqId = seqId;
        Logger2.logDebug("", String.format(Locale.US, "proxy received ts request: %s, sessionId: %d, seqId: %d", url, sessionId, seqId));
        PlayerConfig.currentPlayer.lastUpdateMs = SystemClock.elapsedRealtime();

        Response.Status status = Response.Status.OK;
        return new Response(status, "video/mp2t", url, key, iv, socket);
    }

    public Response serveTsRa(String url, QualityLevel qualityLevel, int sessionId) {
        // The start is one-shot: ProxyManager.requesting is cleared before M3u8Manager starts, so
        // later calls skip it until the flag is set again. The Response receives both the
        // sessionId argument and the instance's own sessionId.
        lastSessionId = this.sessionId;
        Logger2.logDebug("", String.format(Locale.US, "proxy received ts ra request: %s, sessionId: %d", url, lastSessionId));
        if (ProxyManager.getInstance().requesting) {
            ProxyManager.getInstance().requesting = false;
            M3u8Manager.startOnlineManager(url, qualityLevel);
        }

        Response.Status status = Response.Status.OK;
        return new Response(status, "video/mp2t", qualityLevel, sessionId, this.sessionId);
    }

    public Response serveMulti(String url, final Socket socket, final boolean needWait) {
        Logger2.logDebug("", String.format(Locale.US, "proxy received multi request: %s, sessionId: %d", url, sessionId));
        final int errorCode = 2001;
        if (needWait) {
            // Identical waiting and zero-data handling to serveUdp, using the same error code.
            int maxAwait = PlayerConfig.udpTimeout / 40 + 1;
            int att = 0;
            while (NativeSocket.bytesReceived == 0 ||
                    (long) NativeSocket.bytesReceived * NativeSocket.bufferSize < PlayerConfig.startPlayBuffer) {
                if (att >= maxAwait) {
                    if (NativeSocket.tryBackupOnError(String.valueOf(errorCode))) {
                        // start another round of waiting
                        att = 0;
                    } else {
                        break;
                    }
                } else {
                    try {
                        if (!isAlive()) {
                            Logger2.logDebug("", "proxy server is not alive");
                            break;
                        }

                        Logger2.logDebug("", String.format(Locale.US, "udp not ready(received:%dKB, desired:%dKB), wait 40 ms",
                                NativeSocket.bytesReceived * NativeSocket.bufferSize / 1024,
                                PlayerConfig.startPlayBuffer / 1024));
                        Thread.sleep(40L);
                        att++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (NativeSocket.bytesReceived == 0) {
            Logger2.logError("m3u8_err_throw", String.valueOf(errorCode));

            Response.Status status = Response.Status.NOT_FOUND;
            return new Response(status, "video/mp2t", "");//404
        }

        Response.Status status = Response.Status.OK;
        String proxyIp = "";
        int proxyPort = 0;

        String[] pairs = url.split("/");
        for (String pair : pairs) {
            String keyValue = pair.toLowerCase();
            String[] tmp = keyValue.split(":");
            if (tmp.length > 1) {
                if (tmp[0].equalsIgnoreCase("ip")) {
                    proxyIp = keyValue.substring(3);
                } else if (tmp[0].equalsIgnoreCase("port")) {
                    proxyPort = Integer.parseInt(tmp[1], 10);
                }
            }
        }

        // A missing ip or a zero port gives a 500 with an empty body instead of a stream.
        if (proxyIp.equalsIgnoreCase("") || proxyPort == 0) {
            status = Response.Status.INTERNAL_ERROR;
        }

        if (status == Response.Status.INTERNAL_ERROR) {
            return new Response(status, "video/mp2t", "");
        }
        return new Response(status, "video/mp2t", proxyIp, proxyPort, sessionId, socket);
    }
}
