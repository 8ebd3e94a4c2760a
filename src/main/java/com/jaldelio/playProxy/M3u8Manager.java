package com.jaldelio.playProxy;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import error.ProxyException;
import app.playback.BitrateBucket;
import app.playback.HttpResponse;
import app.playback.PlayerType;
import app.playback.QualityLevel;
import app.playback.SegmentStats;
import app.playback.TsSegmentQueue;
import app.proxy.Clock;
import app.proxy.CryptoUtils;
import app.proxy.HttpFetcher;
import app.proxy.InfoDispatcher;
import app.proxy.Logger2;
import util.StringUtils;
import com.jaldelio.playProxy.ssl.SslHttpClient;

public class M3u8Manager {
    /**
     * Maps a channel or media id to the m3u8 address the play API returned. getPlayUrl fills it
     * only after a zero ResultCode and nothing here clears it, so later calls for the same id skip
     * the HTTP request.
     */
    public static HashMap<String, String> urlCache;

    /**
     * Masks decoded from Base64 when the class loads; the xor methods and combineKeys read their
     * first 24 bytes. If loading fails they stay null, and any method that XORs with them then
     * throws NullPointerException.
     */
    public static byte[] keyHttp;
    public static byte[] keyHttps;
    /**
     * A non-empty value makes requestMasterM3u8 return at once without fetching. stopManager
     * resets it, and the online loop resets it through setMasterM3u8 every 30000 clock units while
     * no LASTTIMESTAMP tag is seen.
     */
    public static String masterM3u8 = "";
    /**
     * Holds the master text when that text has no #EXT-X-STREAM-INF; downloadIndexM3u8 then parses
     * it instead of making a second request. requestMasterM3u8 clears it on every call.
     */
    public static String indexM3u8 = "";
    public static Thread managerThread;
    /**
     * Id of the only manager thread allowed to keep looping; stopManager sets it to -1, so the
     * loop condition of an older thread fails.
     */
    public static long threadId = -1;
    /**
     * Counts master fetches since the last stopManager; requestMasterM3u8 adds variant buckets to
     * the queue only when the count is exactly 1.
     */
    public static int masterRequestCount;

    static {
        // The two key loads share one try, so if the first decode throws, keyHttps is never
        // assigned either.
        try {
            LocalKeyParser ky = new LocalKeyParser();
            byte[] key1Data = Base64.decode(ky.getKeyHttp(), Base64.DEFAULT);
            keyHttp = key1Data;
            key1Data = Base64.decode(ky.getKeyHttps(), Base64.DEFAULT);
            keyHttps = key1Data;
        } catch (Exception e) {
            Logger2.logError("m3u8", "load key failed from so: " + e.toString());
        }
        // Created after the try block, so the cache exists even when key loading fails.
        urlCache = new HashMap<String, String>();
    }

    public static String requestMediaUrl(String mediaId) throws Exception {
        return requestEpgUrl(mediaId);
    }

    /**
     * Packs the request fields into a query string, Base64-encodes it without line wraps,
     * URI-encodes it as the data parameter and sends serverInfo.extra as checkkey. The response
     * body is Base64 text that decodes to JSON carrying MainDomain, Path, ResultCode and
     * ResultDesc.
     */
    public static String requestEpgUrl(String encUrl) throws Exception {
        String path;
        String domain;
        String tpl = "id=%s&ec=1&tz=-480&dt=4&pk=1&u=%s&pt=1&cc=0&version=%s&mc=1&lg=chinese&hs=2&oid=%s";
        String pa = String.format(Locale.US, tpl, encUrl, PlayerConfig.serverInfo.backupUrl, PlayerConfig.appVersion, PlayerConfig.serverInfo.label);
        String okey = Uri.encode(Base64.encodeToString(pa.getBytes(), Base64.NO_WRAP));
        domain = PlayerConfig.serverInfo.path;
        tpl = "%s/api/Play?checkkey=%s&data=%s";
        String url = String.format(Locale.US, tpl, domain, PlayerConfig.serverInfo.extra, okey);
        // The last argument is 0 here and 3 in getPlayUrl; it is the same position that other
        // calls fill with m3u8RetryTimes.
        String resp = HttpFetcher.getText(url, PlayerConfig.m3u8Timeout, 0);
        Logger2.logDebug("m3u8", "epg play result(base64): " + resp);

        String jdata = new String(Base64.decode(resp.getBytes(), Base64.DEFAULT));
        Logger2.logDebug("m3u8", "epg play result: " + jdata);

        JSONObject jo = new JSONObject(jdata);
        domain = jo.getString("MainDomain");
        path = jo.getString("Path");
        int rc = jo.getInt("ResultCode");
        String rd = jo.getString("ResultDesc");
        // The address is always built with the http scheme, whatever scheme the play API itself
        // uses.
        String m3u8 = "http://" + domain + "/" + path;

        // Server codes are moved into ranges of their own: ResultCode 5 becomes 300005 and -5
        // becomes 310005, and the code travels up in the ProxyException.
        if (rc != 0) {
            if (rc > 0) {
                rc += 300000;
            } else if (rc < 0) {
                rc = 310000 + -rc;
            }
            throw new ProxyException(rc, rd);
        }

        Logger2.logDebug("m3u8", "m3u8 url: " + m3u8);

        return m3u8;
    }

    // 通过http方式获得m3u8地址
    public static String getPlayUrl(String mid, String openId, int delay, int start, int end) throws Exception {
        // Delay takes priority over a range: delay 30 appends "&delay=30"; with delay 0, start 100
        // and end 200 it appends "&start=100&end=200"; the range is used only when both start and
        // end are positive.
        try {
            String m3u8 = null;

            // A cache hit skips the API request entirely, and the suffix below is still added
            // fresh for this call.
            if (urlCache.containsKey(mid)) {
                m3u8 = urlCache.get(mid);
                Logger2.logDebug("m3u8", "loaded url from memory: " + m3u8);
            } else {
                String tpl = "id=%s&ec=1&tz=-480&dt=4&pk=1&u=%s&pt=1&cc=0&version=%s&mc=0&lg=chinese&hs=2&oid=%s";
                String pa = String.format(Locale.US, tpl, mid, PlayerConfig.serverInfo.backupUrl, PlayerConfig.appVersion, PlayerConfig.serverInfo.label);
                // checkkey here is "0x" followed by the current local time in yyyyMMddHHmmss form,
                // not the configured value used by requestEpgUrl.
                String dt = Clock.formatDate(new Date(), "yyyyMMddHHmmss");
                String url = String.format(Locale.US, "%s/api/Play?checkkey=0x%s&data=%s", PlayerConfig.serverInfo.path, dt, Uri.encode(Base64.encodeToString(pa.getBytes(), Base64.NO_WRAP)));
                String resp = HttpFetcher.getText(url, PlayerConfig.m3u8Timeout, 3);
                Logger2.logDebug("m3u8", "epg play result(base64): " + resp);

                String jdata = new String(Base64.decode(resp.getBytes(), Base64.DEFAULT));
                Logger2.logDebug("m3u8", "epg play result: " + jdata);

                JSONObject jo = new JSONObject(jdata);
                String domain = jo.getString("MainDomain");
                String path = jo.getString("Path");
                int rc = jo.getInt("ResultCode");
                String rd = jo.getString("ResultDesc");

                m3u8 = "http://" + domain + "/" + path;
                // Same code mapping as requestEpgUrl: positive codes gain 300000, and negative
                // codes become 310000 plus their absolute value.
                if (rc != 0) {
                    if (rc > 0) {
                        rc += 300000;
                    } else if (rc < 0) {
                        rc = 310000 + -rc;
                    }

                    throw new ProxyException(rc, rd);
                }

                // The address is cached before the delay or range suffix is appended, so cached
                // entries never hold per-call parameters.
                urlCache.put(mid, m3u8);
            }

            // The suffix is appended with "&", so it relies on the returned Path already carrying
            // a query string.
            if (delay > 0) {
                m3u8 += "&delay=" + delay;
            } else if (start > 0 && end > 0) {
                m3u8 += "&start=" + start + "&end=" + end;
            }

            Logger2.logDebug("m3u8", "m3u8 url: " + m3u8);

            return m3u8;

        } catch (Exception e) {
            Logger2.logDebug("m3u8", "request epg play error: " + e.toString());
            // ProxyExceptions are rethrown unchanged so the server's mapped code reaches the
            // manager loop; any other failure, such as a Base64, JSON or network error, becomes
            // code 1008.
            if (e instanceof ProxyException) {
                throw e;
            }
            throw new ProxyException(1008, e.toString());
        }
    }

    /**
     * Builds the 24-byte key by XOR of the two masks, position by position; downloadIndexM3u8 uses
     * it for playlists that start with #BODY= and carry no key URL.
     */
    public static byte[] combineKeys() {
        byte[] key = new byte[24];
        byte[] key_1 = keyHttp;
        byte[] key_2 = keyHttps;

        for (int i = 0; i < 24; i++) {
            key[i] = (byte)(key_1[i] ^ key_2[i]);
        }

        String kx = new String(Base64.encode(key, Base64.NO_WRAP));

        return key;
    }

    /**
     * Unmasks a key fetched over http. The input must hold at least 24 bytes; any bytes past 24
     * are ignored.
     */
    public static byte[] xorWithHttpKey(byte[] keyBytes) {
        byte[] key = new byte[24];
        for (int i = 0; i < 24; i++) {
            key[i] = (byte)(keyBytes[i] ^ keyHttp[i]);
        }

        return key;
    }

    /**
     * The https counterpart of xorWithHttpKey, with the same 24-byte rule.
     */
    public static byte[] xorWithHttpsKey(byte[] keyBytes) {
        byte[] key = new byte[24];
        for (int i = 0; i < 24; i++) {
            key[i] = (byte)(keyBytes[i] ^ keyHttps[i]);
        }

        return key;
    }

    /**
     * Walks the decrypted index line by line and keeps a running media sequence and key state,
     * adding one segment per #EXTINF. It stops once the summed durations would pass
     * maxBufferDuration, then stores the first and last raw sequence in the bucket's SegmentStats
     * so the next parse can detect a sequence wrap.
     */
    public static void parseM3u8(TsSegmentQueue mnq, BitrateBucket item) throws Exception {
        if (StringUtils.isEmpty(item.content)) {
            return;
        }

        Logger2.logDebug("m3u8", "parse m3u8 begin");

        // Each bitrate gets one SegmentStats the first time it is parsed; it lives across
        // refreshes and carries the wrap offsets.
        if (PlayerConfig.sessionsById.indexOfKey(item.bitrate) < 0) {
            PlayerConfig.sessionsById.put(item.bitrate, SegmentStats.create(item.bitrate));
        }

        SegmentStats stats = PlayerConfig.sessionsById.get(item.bitrate);
        String eol = "\n";

        // The split uses CRLF if the text holds even one CRLF, otherwise LF.
        if (item.content.contains("\r\n")) {
            eol = "\r\n";
        }

        String[] lines = item.content.split(eol);
        int duration = 0;
        int sequence = -1;
        int currentSeq = -1;
        int startTs = -1;
        int lastSeq = -1;
        boolean addSeq = false;
        String curKeyUri = "";
        String curIv = "";
        byte[] curKey = null;
        byte[] curIvData = null;

        int length = lines.length;

        // When both markers are present, LASTTIMESTAMP wins and the queue is treated as live; when
        // neither is present, retainSegments keeps its earlier value.
        if (item.content.contains("#EXT-X-LASTTIMESTAMP")) {
            mnq.retainSegments = false;
        } else if (item.content.contains("#EXT-X-ENDLIST")) {
            mnq.retainSegments = true;
        }

        // Reset on every parse and set to 1 only when a #EXT-X-LASTTIMESTAMP line is read; the
        // online loop reads it to decide on buffer waits and master refreshes.
        PlayerConfig.lastTimestampFlag = 0;

        for (int i = 0; i < length; i++) {
            String line = lines[i];

            // substring(22) skips the tag itself. addSeq is true while the new number is at least
            // the stored lastSeq; when it is false, the finished offset is applied below instead
            // of started.
            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                int ns = Integer.parseInt(line.substring(22), 10);
                addSeq = (ns < stats.lastSeq) ? false : true;
                // For the playlist's first MEDIA-SEQUENCE, a number more than 10 below the
                // previous parse's first sequence is treated as a counter restart. Example with
                // finished 0, previous range 995..1000 and new ns 3: started becomes 0, finished
                // becomes 0+1000+1-3 = 998, and the first segment gets 998+3 = 1001, continuing
                // after 1000. The firstSeq check stops a second adjustment for the same wrap.
                if (sequence == -1) {
                    if (ns < (stats.firstTs - 10) && stats.firstSeq != stats.firstTs) {
                        stats.started = stats.finished;
                        stats.finished += (stats.lastTs + 1 - ns);
                        stats.firstSeq = stats.lastTs;
                        stats.lastSeq = stats.firstTs;
                        Log.d("m3u8", String.format(Locale.US, "sequence cycle: %d, %d, %d, %d, %d",
                                stats.firstSeq,
                                ns,
                                stats.started,
                                stats.finished,
                                stats.lastSeq
                        ));
                        addSeq = false;
                    }
                    startTs = ns;
                } else if (ns < sequence - 10 && stats.firstSeq != sequence - 1) {
                    stats.started = stats.finished;
                    stats.finished += (sequence - ns);
                    stats.firstSeq = sequence - 1;
                    stats.lastSeq = startTs;
                    Log.d("m3u8", String.format(Locale.US, "sequence cycle: %d, %d, %d, %d, %d",
                            stats.firstSeq,
                            ns,
                            stats.started,
                            stats.finished,
                            stats.lastSeq
                    ));
                    addSeq = false;
                }
                // Segments after this tag count up from ns, one per #EXTINF.
                sequence = ns;
            } else if (line.startsWith("#EXTINF:")) {
                // The title after the comma is dropped, and seconds become whole milliseconds:
                // "#EXTINF:2.5,x" gives 2500.
                if (line.contains(",")) {
                    String[] parts = line.split(",");
                    line = parts[0];
                }
                float duration_f = Float.parseFloat(line.substring(8));
                int segDuration = (int) (duration_f * 1000);
                int total = duration + segDuration;

                // Segments past the limit are not parsed at all, so lastSeq and the stats cover
                // only the part that fits in the buffer window.
                if (total > PlayerConfig.maxBufferDuration) {
                    break;
                }

                // The URI is always the very next line, so no other tag or blank line may sit
                // between #EXTINF and its URI.
                String uri = lines[i + 1];
                Uri url = Uri.parse(uri);
                // Only the first segment's host is reported, because the flag stays set after
                // this.
                if (!PlayerConfig.hostReported) {
                    InfoDispatcher.notifyInfo(401003, url.getHost());
                    PlayerConfig.hostReported = true;
                }

                int vt = 0;
                // Only live queues extract vt: a file name shaped
                // digits_tenDigits_digits_digits.ts, such as /7_1234567890_1_2.ts, gives vt
                // 1234567890. When nothing matches, vt stays 0, and a ten-digit group above
                // Integer.MAX_VALUE makes parseInt throw.
                if (!mnq.retainSegments) {
                    Pattern pt = Pattern.compile("/\\d{1,}_(\\d{10})_\\d{1,}_\\d{1,}\\.ts", Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pt.matcher(uri);
                    if (matcher.find()) {
                        vt = Integer.parseInt(matcher.group(1), 10);
                    }
                }

                // curKeyUri holds the key bytes as hex text, whether they came from the cache or
                // from the key server, and they are turned back into bytes for each segment.
                if (!StringUtils.isEmpty(curKeyUri)) {
                    curKey = StringUtils.hexToBytes(curKeyUri);
                }

                if (!StringUtils.isEmpty(curIv)) {
                    curIvData = StringUtils.hexToBytes(curIv);
                } else if (curKey != null) {
                    // A key without IV uses the segment's media sequence number as its IV.
                    curIvData = java.nio.ByteBuffer.allocate(16).putLong(8, sequence).array();
                }

                // 序列号加上循环偏移量
                currentSeq = (addSeq ? stats.started : stats.finished) + sequence;
                // lastSeq keeps the raw playlist number, not the wrap-adjusted one, because
                // stats.lastTs must be compared with raw numbers on the next parse.
                lastSeq = sequence;
                // The queue gets the adjusted sequence, so segment numbers keep rising across
                // counter restarts.
                mnq.addSegment(item, currentSeq, segDuration, vt, uri, curIvData, curKey);

                // maxSequence is a global high-water mark across every bitrate parsed.
                if (PlayerConfig.maxSequence < currentSeq) {
                    PlayerConfig.maxSequence = currentSeq;
                }

                // Advancing here lets the next #EXTINF take the following number when no new
                // MEDIA-SEQUENCE appears.
                sequence = lastSeq + 1;
                duration = total;
            } else if (line.startsWith("#EXT-X-KEY:")) {
                // The NONE check is a prefix match, so it requires METHOD to be the first
                // attribute on the line.
                if (line.startsWith("#EXT-X-KEY:METHOD=NONE")) {
                    curKeyUri = "";
                    curIv = "";
                    curKey = null;
                    curIvData = null;
                } else {
                    String keyUri = line.substring(line.indexOf("URI=") + 4).replaceFirst("^\"([^\"]*)\".*$", "$1").replaceAll("\"", "");

                    int ivPos = line.indexOf("IV=");
                    if (ivPos >= 0) {
                        // Exactly 34 characters are taken after IV=, which fits a 0x prefix plus
                        // 32 hex digits for a 16-byte IV; a shorter value makes substring throw.
                        curIv = line.substring(ivPos + 3, ivPos + 37);
                    } else {
                        curIv = "";
                        curIvData = null;
                    }

                    // The version parameter is the cache key, so key URIs that share a version
                    // reuse the same bytes without a request. The cache is the same map
                    // downloadIndexM3u8 uses.
                    String version = StringUtils.getQueryParam(keyUri, "version");

                    // 直接从url中获取版本号
                    if (PlayerConfig.byteCache.containsKey(version)) {
                        curKeyUri = StringUtils.bytesToHex(PlayerConfig.byteCache.get(version));
                    } else {
                        byte[] keyData = null;
                        try {
                            // The scheme picks both the transport and the token: https uses
                            // SslHttpClient with the https token, and http uses HttpFetcher with
                            // the http token.
                            if (keyUri.toLowerCase(Locale.ENGLISH).startsWith("https")) {
                                keyData = SslHttpClient.postWithRetry(keyUri, PlayerConfig.userTokenHttpsEncrypted, PlayerConfig.m3u8Timeout, PlayerConfig.m3u8RetryTimes);
                                Logger2.logVerbose("m3u8", String.format(Locale.US, "play traffic m3u8(aes key) size: %d, %d, total:%d",
                                        PlayerConfig.httpHeaderBytes,
                                        keyData.length,
                                        ProxyManager.getInstance().getTrafficBytes()
                                ));
                            } else {
                                keyData = HttpFetcher.postBytes(keyUri, PlayerConfig.userTokenHttpEncrypted, PlayerConfig.m3u8Timeout, PlayerConfig.m3u8RetryTimes);
                                Logger2.logVerbose("m3u8", String.format(Locale.US, "play traffic m3u8(aes key) size: %d, %d, total:%d",
                                        PlayerConfig.httpHeaderBytes,
                                        keyData.length,
                                        ProxyManager.getInstance().getTrafficBytes()
                                ));
                            }
                        } catch (Exception e) {
                            // Key failures are logged as 1101 and rethrown, which ends the parse;
                            // segments already added to the queue stay there.
                            Logger2.logError("m3u8_err_throw", String.valueOf(1101));
                            throw e;
                        }

                        // A key is cached only after a fetch succeeds, so a failed fetch is tried
                        // again on the next refresh.
                        PlayerConfig.byteCache.put(version, keyData);
                        curKeyUri = StringUtils.bytesToHex(keyData);
                    }
                }
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                continue;
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                // The value parsed here, in milliseconds, is overwritten with 2000 right after the
                // loop, so the manager's refresh pacing uses 2000 once parsing ends.
                PlayerConfig.targetDuration = Integer.parseInt(line.substring(22), 10) * 1000;
            } else if (line.startsWith("#EXT-X-LASTTIMESTAMP:")) {
                // Stored on the bucket; downloadIndexM3u8 sends it as the start parameter on the
                // next index request.
                item.lastTimestamp = Integer.parseInt(line.substring(21), 10);
                PlayerConfig.lastTimestampFlag = 1;
            }
        }

        // These raw first and last numbers are what the next parse compares against to spot a
        // sequence restart.
        stats.firstTs = startTs;
        stats.lastTs = lastSeq;
        PlayerConfig.targetDuration = 2000;

        // 点播时获取总缓冲时间, 直播不需要
        if (mnq.retainSegments && duration > mnq.bufferedCount) {
            // bufferedCount only grows here; loadIndexes resets it to 0 before each round of
            // parses.
            mnq.bufferedCount = duration;
        }

        Logger2.logDebug("m3u8", String.format(Locale.US, "parse m3u8 end(%d; %d; %d; %,d)",
                sequence - 1,
                currentSeq,
                item.segments.size(),
                item.content.length()
        ));
    }

    // 获取索引m3u8
    public static void downloadIndexM3u8(BitrateBucket item) throws Exception {
        // A lastTimestamp of -1 or less means the index URL is requested without a start
        // parameter. The result lands in item.content in one of three forms: a key URL plus
        // encrypted body, an encrypted body alone, or plain text.
        int start = item.lastTimestamp;
        String m3u8x = indexM3u8;
        // 如果是master中分析点播, 不需要再次请求
        if (StringUtils.isEmpty(m3u8x)) {
            String uri = item.url;
            if (start > -1) {
                uri = StringUtils.setQueryParam(uri, "start", String.valueOf(start));
            }
            m3u8x = HttpFetcher.getText(uri, PlayerConfig.m3u8Timeout, PlayerConfig.m3u8RetryTimes);
            // Traffic is counted as the configured header estimate plus the text length in
            // characters.
            ProxyManager.getInstance().setTrafficBytes(PlayerConfig.httpHeaderBytes + m3u8x.length() + ProxyManager.getInstance().getTrafficBytes());
            Logger2.logVerbose("m3u8", String.format(Locale.US, "play traffic m3u8(index) bitrate:%d size: %d, %d, total:%d",
                    item.bitrate,
                    PlayerConfig.httpHeaderBytes,
                    m3u8x.length(),
                    ProxyManager.getInstance().getTrafficBytes()
            ));
        }

        // In this form the first line holds the key URL and the second line holds "#BODY=" plus
        // the Base64 ciphertext, so the text must have at least two lines.
        if (m3u8x.startsWith("#KEYURI=")) {
            String eol = "\n";
            if (m3u8x.contains("\r\n")) {
                eol = "\r\n";
            }
            String[] lines = m3u8x.split(eol);
            String keyUrl = lines[0].substring("#KEYURI=".length());
            String body = lines[1].substring("#BODY=".length());
            byte[] key = null;
            byte[] keyData = null;

            String verison = StringUtils.getQueryParam(keyUrl, "version");

            // The scheme decides both the transport and which mask unwraps the fetched key: https
            // responses are XORed with keyHttps, http responses with keyHttp.
            if (keyUrl.toLowerCase(Locale.ENGLISH).startsWith("https")) {
                // 使用缓存
                if (PlayerConfig.byteCache.containsKey(verison)) {
                    keyData = PlayerConfig.byteCache.get(verison);
                } else {
                    try {
                        keyData = SslHttpClient.postWithRetry(keyUrl, PlayerConfig.userTokenHttpsEncrypted, PlayerConfig.m3u8Timeout, PlayerConfig.m3u8RetryTimes);
                        ProxyManager.getInstance().setTrafficBytes(PlayerConfig.httpHeaderBytes + keyData.length + ProxyManager.getInstance().getTrafficBytes());
                        Logger2.logVerbose("m3u8", String.format(Locale.US, "play traffic m3u8(3des key) size: %d, %d, total:%d",
                                PlayerConfig.httpHeaderBytes,
                                keyData.length,
                                ProxyManager.getInstance().getTrafficBytes()
                        ));
                    } catch (Exception e) {
                        Logger2.logError("m3u8_err_throw", String.valueOf(1101));
                        throw e;
                    }

                    PlayerConfig.byteCache.put(verison, keyData);
                }

                // Cached bytes are stored still masked, so the XOR is applied on every call,
                // whether or not the cache was hit.
                key = xorWithHttpsKey(keyData);
            } else {
                // 使用缓存
                if (PlayerConfig.byteCache.containsKey(verison)) {
                    keyData = PlayerConfig.byteCache.get(verison);
                } else {
                    try {
                        keyData = HttpFetcher.postBytes(keyUrl, PlayerConfig.userTokenHttpEncrypted, PlayerConfig.m3u8Timeout, PlayerConfig.m3u8RetryTimes);
                        ProxyManager.getInstance().setTrafficBytes(PlayerConfig.httpHeaderBytes + keyData.length + ProxyManager.getInstance().getTrafficBytes());
                        Logger2.logVerbose("m3u8", String.format(Locale.US, "play traffic m3u8(3des key) size: %d, %d, total:%d",
                                PlayerConfig.httpHeaderBytes,
                                keyData.length,
                                ProxyManager.getInstance().getTrafficBytes()
                        ));
                    } catch (Exception e) {
                        Logger2.logError("m3u8_err_throw", String.valueOf(1101));
                        throw e;
                    }

                    PlayerConfig.byteCache.put(verison, keyData);
                }

                key = xorWithHttpKey(keyData);
            }

            Logger2.logDebug("m3u8", "m3u8 decrypting");

            String m3u8 = CryptoUtils.decryptDesBase64(body, key);
            item.content = m3u8;

            Logger2.logDebug("m3u8", "m3u8 decrypted");
        } else if (m3u8x.startsWith("#BODY=")) {
            // Without a key URL, the body is decrypted with the fixed key from combineKeys, so
            // nothing is fetched.
            String body = m3u8x.substring("#BODY=".length());

            Logger2.logDebug("m3u8", "m3u8 decrypting.");

            byte[] key = combineKeys();
            item.content = CryptoUtils.decryptDesBase64(body, key);

            Logger2.logDebug("m3u8", "m3u8 decrypted.");
        } else {
            // Text that is neither form is taken as a plain playlist and stored as it is.
            item.content = m3u8x;
        }

        Logger2.logVerbose("m3u8", String.format(Locale.US, "request index m3u8 result: %s", item.content));
    }

    public static void requestMasterM3u8(TsSegmentQueue mn) throws Exception {
        // Cleared first so a stale single-variant index is never reused when the master fetch is
        // skipped or produces variants.
        indexM3u8 = "";

        if (!StringUtils.isEmpty(masterM3u8)) {
            return;
        }

        // fetchResponse also reports whether a redirect was followed; that flag sets the bitrate
        // lock at the end.
        HttpResponse rsp = HttpFetcher.fetchResponse(mn.url, PlayerConfig.m3u8Timeout, PlayerConfig.m3u8RetryTimes);
        masterM3u8 = rsp.text;
        masterRequestCount++;

        Logger2.logVerbose("m3u8", "request master m3u8 result: " + masterM3u8);
        ProxyManager.getInstance().setTrafficBytes(PlayerConfig.httpHeaderBytes + rsp.text.length() + ProxyManager.getInstance().getTrafficBytes());
        Logger2.logVerbose("m3u8", String.format(Locale.US, "play traffic m3u8(master) size: %d, %d, total:%d",
                PlayerConfig.httpHeaderBytes,
                rsp.text.length(),
                ProxyManager.getInstance().getTrafficBytes()
        ));

        // 不包含子媒体分段
        if (!masterM3u8.contains("#EXT-X-STREAM-INF")) {
            // A master with no variant tags is itself the index: one bucket with bitrate 0 is
            // added, and its text is kept so downloadIndexM3u8 does not fetch it again.
            mn.addBucket(0, 0, mn.url);
            indexM3u8 = masterM3u8;
            PlayerConfig.lastIndexUrl = mn.url;
            Logger2.logDebug("m3u8", "m3u8 is index m3u8");
            return;
        }

        boolean redirected = rsp.redirected;
        String eol = "\n";
        if (masterM3u8.contains("\r\n")) {
            eol = "\r\n";
        }
        List<BitrateBucket> m3u8Items = new ArrayList<>();
        List<Integer> bitrates = new ArrayList<>();

        String[] lines = masterM3u8.split(eol);

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                line = line.substring("#EXT-X-STREAM-INF:".length());
                String uri = lines[i + 1];
                // Attributes are split on commas, so a quoted CODECS value breaks into pieces;
                // pieces without exactly one "=" are skipped, and only BANDWIDTH and TOTALSIZE are
                // read.
                String[] paras = line.split(",");
                int avgBitrate = 0;
                long totalSize = 0;
                for (String para : paras) {
                    para = para.trim();
                    String[] kvi = para.split("=");
                    if (kvi.length == 2) {
                        if (kvi[0].equalsIgnoreCase("BANDWIDTH")) {
                            avgBitrate = Integer.parseInt(kvi[1], 10);
                        } else if (kvi[0].equalsIgnoreCase("TOTALSIZE")) {
                            totalSize = Long.parseLong(kvi[1], 10);
                        }
                    }
                }
                Logger2.logDebug("m3u8", String.format(Locale.US, "bitrate:%d, totalSize:%d", avgBitrate, totalSize));
                // 对于相对地址, 需要拼接完整的地址
                if (!uri.toLowerCase().startsWith("http")) {
                    String indexPath = mn.url.substring(0, mn.url.lastIndexOf("/") + 1);
                    uri = indexPath + lines[i + 1];
                }

                // Overwritten for each variant, so it ends up holding the last variant's URL.
                PlayerConfig.lastIndexUrl = uri;
                BitrateBucket item = new BitrateBucket(avgBitrate, totalSize, uri);
                m3u8Items.add(item);
            }
        }

        // Buckets are added only on the first master fetch since stopManager; later refetches
        // leave the queue's buckets as they are. A master with no parseable variants adds none.
        if (masterRequestCount == 1 && m3u8Items.size() > 0) {
            QualityLevel level = mn.level;
            // Level2Low and Level2High map to the lowest and highest fixed levels, so the range
            // check below accepts them.
            if (level == QualityLevel.Level2Low) {
                level = QualityLevel.Bitrate0;
            } else if (level == QualityLevel.Level2High) {
                level = QualityLevel.Bitrate9;
            }

            if (level.getCode() >= QualityLevel.Bitrate0.getCode() && level.getCode() <= QualityLevel.Bitrate9.getCode()) {
                Logger2.logDebug("m3u8", "m3u8Items size: " + m3u8Items.size());

                // The index is the level code minus 100. With exactly two variants, indexes 0 and
                // 1 pick the first and anything higher picks the second. With more variants, an
                // index past the end is clamped: 5 variants and index 7 give index 4.
                int bitrateIndex = level.getCode() - 100;

                if (m3u8Items.size() == 2) {
                    if (bitrateIndex == 0 || bitrateIndex == 1) {
                        bitrateIndex = 0;
                    } else {
                        bitrateIndex = 1;
                    }
                } else if (bitrateIndex > m3u8Items.size() - 1) {
                    bitrateIndex = m3u8Items.size() - 1;
                }

                Logger2.logDebug("m3u8", "manual bitrate index: " + bitrateIndex);

                BitrateBucket item = m3u8Items.get(bitrateIndex);
                mn.addBucket(item.bitrate, item.totalSize, item.url);
                bitrates.add(item.bitrate);
            } else {
                // 不做码率限制, 全部添加到m3u8队列中
                for (BitrateBucket item : m3u8Items) {
                    mn.addBucket(item.bitrate, item.totalSize, item.url);
                    bitrates.add(item.bitrate);
                }
            }
        }

        // On refetches the list is empty, because buckets were only collected on the first fetch.
        InfoDispatcher.notifyInfo(401001, bitrates);

        List<JSONObject> jos = new ArrayList<>();
        for (BitrateBucket item : m3u8Items) {
            JSONObject jo = new JSONObject();
            jo.put("bitrate", item.bitrate);
            jo.put("totalSize", item.totalSize);
            jos.add(jo);
        }

        JSONArray jary = new JSONArray(jos);
        Logger2.logInfo("m3u8_info_throw_M3u8Master", jary.toString());

        // The lock mirrors whether this master fetch followed a redirect; the online loop ends
        // with code 1003 when that state changes between rounds.
        if (redirected) {
            mn.bitrateLocked = true;
        } else if (!redirected) {
            mn.bitrateLocked = false;
        }
    }

    // 加载索引m3u8
    public static void loadIndexes(TsSegmentQueue mn) throws Exception {
        // bufferedCount is reset so parseM3u8 can build it up again from this round's durations.
        mn.bufferedCount = 0;
        for (BitrateBucket item : mn.getBuckets()) {
            downloadIndexM3u8(item);
            parseM3u8(mn, item);
            // In on-demand mode only the first bucket is loaded here; requestOnDemandBitrate fills
            // other buckets later.
            if (PlayerConfig.onDemandMode) {
                break;
            }
        }
        // switching is set after the loop, so it is set even when there are no buckets.
        mn.switching = true;
    }

    /**
     * The queue's average bitrate is multiplied by 8, then buckets are scanned from last to first,
     * and the first one that satisfies both limits is picked. With a product of 2000000,
     * speedFactor 1.5 and bitrates [500000, 1000000, 2000000], the last one fails (2000000 is not
     * above 3000000) and 1000000 is picked. The scan stops at the first match, even if that bucket
     * already has segments.
     */
    public static synchronized void requestOnDemandBitrate() {
        if (!PlayerConfig.onDemandMode) {
            return;
        }

        int avgBit = ProxyManager.getInstance().getAverageBitrate() * 8;

        ArrayList<BitrateBucket> buckets = PlayerConfig.currentPlayer.getBuckets();
        for (int i = buckets.size() - 1; i > -1; i--) {
            final BitrateBucket bucket = buckets.get(i);
            if (avgBit > PlayerConfig.speedFactor * bucket.bitrate && bucket.bitrate <= PlayerConfig.raMaxBitrate) {
                // Only a bucket with no segments is fetched, on a daemon thread, so this
                // synchronized method returns without waiting for the network; failures there are
                // only logged.
                if (bucket.segments.size() == 0) {
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Logger2.logDebug("m3u8", String.format(Locale.US, "request bitrate:%d", bucket.bitrate));
                                fetchIndex(bucket);
                                parseIndex(PlayerConfig.currentPlayer, bucket);
                            } catch (Exception e) {
                                Logger2.logWarn("m3u8", "m3u8OnDemand thread failed: " + e.toString());
                            }
                        }
                    });
                    thread.setDaemon(true);
                    thread.setName("m3u8OnDemand thread");
                    thread.start();
                }
                break;
            }
        }
    }

    // 持续获取最新的m3u8
    public static void startOnlineManager(final String url, final QualityLevel level) {
        Logger2.logDebug("m3u8", String.format(Locale.US, "start online m3u8 manager: %d", level.getCode()));

        stopManager();

        managerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Starting at 0 means the first pass clears the cached master when no
                // LASTTIMESTAMP has been seen.
                long lastMpOpen = 0;
                int lastBitrateLock = -1;
                while (Thread.currentThread().getId() == threadId) {
                    if (PlayerConfig.playerType == PlayerType.MediaPlayer) {
                        // The watchdogs apply only to MediaPlayer on a live queue: 30000 ms after
                        // startTimeMs gives 1005, and 60000 ms since lastUpdateMs gives 1009.
                        if (PlayerConfig.currentPlayer != null && !PlayerConfig.currentPlayer.retainSegments && PlayerConfig.currentPlayer.startTimeMs > 0) {
                            if (SystemClock.elapsedRealtime() - PlayerConfig.currentPlayer.startTimeMs > 30000) {
                                Logger2.logDebug("m3u8", String.format(Locale.US, "mediaplayer was no longer requested m3u8: %d > %d",
                                        SystemClock.elapsedRealtime() - PlayerConfig.currentPlayer.startTimeMs,
                                        30000
                                ));
                                // 1005代表播放器没有请求m3u8
                                Logger2.logError("m3u8_err_throw", "1005");
                                break;
                            }
                        }
                    }

                    if (PlayerConfig.playerType == PlayerType.MediaPlayer) {
                        if (PlayerConfig.currentPlayer != null && !PlayerConfig.currentPlayer.retainSegments && PlayerConfig.currentPlayer.lastUpdateMs > 0) {
                            if (SystemClock.elapsedRealtime() - PlayerConfig.currentPlayer.lastUpdateMs > 60000) {
                                Logger2.logDebug("m3u8", String.format(Locale.US, "mediaplayer was no longer requested ts: %d > %d",
                                        SystemClock.elapsedRealtime() - PlayerConfig.currentPlayer.lastUpdateMs,
                                        60000
                                ));
                                // 1009代表播放器没有请求ts
                                Logger2.logError("m3u8_err_throw", "1009");
                                break;
                            }
                        }
                    }

                    long now = Clock.now();
                    // Clearing the master forces requestMasterM3u8 to fetch it again, but because
                    // masterRequestCount is then past 1, no new buckets are added.
                    if (PlayerConfig.lastTimestampFlag == 0 && now - lastMpOpen > 30000) {
                        setMasterM3u8("");
                        lastMpOpen = now;
                    }

                    try {
                        if (PlayerConfig.currentPlayer == null) {
                            String realUrl = url;
                            if (url.toLowerCase().startsWith("mediaid://")) {
                                realUrl = requestMediaUrl(url.substring("mediaid://".length()));
                            } else if (url.toLowerCase().startsWith("channelid://")) {
                                String kv = url.substring("channelid://".length());
                                String id = StringUtils.getQueryParam(kv, "channelId");
                                String oid = StringUtils.getQueryParam(kv, "openId");
                                String sd = StringUtils.getQueryParam(kv, "delay");
                                int delay = StringUtils.toInt(sd, 0);
                                int start = Integer.parseInt(StringUtils.getQueryParam(kv, "start"));
                                int end = Integer.parseInt(StringUtils.getQueryParam(kv, "end"));
                                realUrl = getPlayUrlWithRange(id, oid, delay, start, end);
                            }
                            // The queue is created only once per manager run; later passes reuse
                            // it until stopManager sets it to null.
                            PlayerConfig.currentPlayer = new TsSegmentQueue(realUrl, level);
                        } else {
                            // 查看片段缓冲区时间大于缓冲值时, 停止获取
                            long timeNow = SystemClock.elapsedRealtime();
                            long elapse = timeNow - PlayerConfig.currentPlayer.createdAtMs;
                            long total = PlayerConfig.currentPlayer.getMaxBufferedDuration();
                            // Fetching pauses while the buffer runs more than 5000 ms ahead of
                            // play time, but only for streams with LASTTIMESTAMP. Example: created
                            // 20000 ms ago with 26000 ms buffered, 26000 > 25000, so the loop
                            // sleeps 1000 ms and checks again.
                            if (total > elapse + 5000 && PlayerConfig.lastTimestampFlag == 1) {
                                Log.d("M3u8", String.format(Locale.US, "m3u8 buffer total duration: %d, play total duraion: %d",
                                        total,
                                        elapse
                                ));
                                Thread.sleep(1000);
                                continue;
                            }
                        }

                        requestMaster(PlayerConfig.currentPlayer);

                        // The master fetch can block, and a new manager may have started in the
                        // meantime, so this thread stops before touching the shared queue.
                        if (Thread.currentThread().getId() != threadId) {
                            break;
                        }

                        // -1 means no earlier round; the first round only records the lock state.
                        if (lastBitrateLock == -1) {
                            lastBitrateLock = PlayerConfig.currentPlayer.bitrateLocked ? 1 : 0;
                        } else if (lastBitrateLock != (PlayerConfig.currentPlayer.bitrateLocked ? 1 : 0)) {
                            // A lock change resets per-index retry counts and clears the queue
                            // before the thread exits.
                            PlayerConfig.retryCountByIndex = new SparseIntArray();
                            PlayerConfig.currentPlayer.clear();
                            // 1003代表码率锁定类型发生变更
                            Logger2.logError("m3u8_err_throw", String.valueOf(1003));
                            break;
                        }

                        lastBitrateLock = PlayerConfig.currentPlayer.bitrateLocked ? 1 : 0;
                        loadAllIndexes(PlayerConfig.currentPlayer);

                        if (Thread.currentThread().getId() != threadId) {
                            break;
                        }

                        // Live queues keep refreshing; a retaining (VOD) queue reaches the break
                        // below after one full pass.
                        if (!PlayerConfig.currentPlayer.retainSegments) {
                            if (Thread.currentThread().getId() == threadId) {
                                int sz = PlayerConfig.currentPlayer.getSeqSizes().size();
                                if (sz > PlayerConfig.maxSeqSize) {
                                    // 1006代表时间序列超出上限, 请检查流是否正常
                                    Logger2.logError("m3u8_err_throw", String.valueOf(1006));
                                    break;
                                }
                            } else {
                                break;
                            }

                            // du covers the whole round, master and index work included. With a
                            // target of 2000 ms, du 700 sleeps 1300 ms, du 2500 sleeps 1000 ms,
                            // and a negative du sleeps the full 2000 ms.
                            int du = (int) (Clock.now() - now);
                            if (du < 0) {
                                Thread.sleep(PlayerConfig.targetDuration);
                            } else if (PlayerConfig.targetDuration > du) {
                                Thread.sleep(PlayerConfig.targetDuration - du);
                            } else {
                                Thread.sleep(1000);
                            }
                            continue;
                        }
                        break;
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                        Logger2.logError("m3u8", "backgroud m3u8 task stopped request: " + e.toString());

                        // ProxyException codes, such as the 300000 and 310000 ranges or 1008, are
                        // kept as lastRate; any other exception is recorded as 1004.
                        if (e instanceof ProxyException) {
                            int rc = ((ProxyException) e).getCode();
                            if (PlayerConfig.currentPlayer != null) {
                                PlayerConfig.currentPlayer.lastRate = rc;
                            }

                            // 输出错误
                            Logger2.logError("m3u8_err_throw", String.valueOf(rc));
                        } else {
                            if (PlayerConfig.currentPlayer != null) {
                                PlayerConfig.currentPlayer.lastRate = 1004;
                            }

                            // 1004代表未知错误
                            Logger2.logError("m3u8_err_throw", "1004");
                        }

                        break;
                    }
                }
            }
        });
        // threadId is assigned before start, so the loop condition holds on the thread's first
        // check.
        threadId = managerThread.getId();
        managerThread.setDaemon(true);
        managerThread.setName("online m3u8 manager");
        managerThread.start();
    }

    /**
     * Builds a single-bucket retaining queue from the playlist saved for the task and adds every
     * segment, with no duration limit and no sequence-wrap handling. It runs one pass and exits;
     * errors are recorded as 1004.
     */
    public static void startOfflineManager(final OfflineTask task) {
        Logger2.logDebug("m3u8", "start offline m3u8 manager");

        stopManager();

        managerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (Thread.currentThread().getId() == threadId) {
                    try {
                        PlayerConfig.currentPlayer = new TsSegmentQueue("i am offline vod", QualityLevel.Unavailable);
                        // Marked as retaining before parsing, so the queue is treated as VOD.
                        PlayerConfig.currentPlayer.retainSegments = true;
                        PlayerConfig.currentPlayer.addBucket(0, 0, "");
                        BitrateBucket item = PlayerConfig.currentPlayer.getBuckets().get(0);

                        String localPath = OfflineTaskManager.getTaskDir(task);
                        String offlineMaster = OfflineTaskManager.loadString(localPath + "/offline");
                        String m3u8 = M3u8Utils.toLocalPlaylist(localPath, offlineMaster);
                        item.content = m3u8;
                        String eol = "\n";
                        if (m3u8.contains("\r\n")) {
                            eol = "\r\n";
                        }

                        String[] lines = item.content.split(eol);
                        int length = lines.length;
                        String curKeyUri = "";
                        String curIv = "";

                        // Numbering starts at 0 unless a MEDIA-SEQUENCE tag sets it, and it rises
                        // by one per segment.
                        int sequence = 0;
                        byte[] key = null;
                        byte[] iv = null;

                        for (int i = 0; i < length; i++) {
                            String line = lines[i];
                            if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                                sequence = Integer.parseInt(line.substring(22), 10);
                            } else if (line.startsWith("#EXTINF:")) {
                                if (line.contains(",")) {
                                    String[] parts = line.split(",");
                                    line = parts[0];
                                }
                                float duration_f = Float.parseFloat(line.substring(8));

                                String uri = lines[i + 1];

                                if (!StringUtils.isEmpty(curKeyUri)) {
                                    key = StringUtils.hexToBytes(curKeyUri);
                                }

                                if (!StringUtils.isEmpty(curIv)) {
                                    iv = StringUtils.hexToBytes(curIv);
                                } else if (key != null) {
                                    // As in the online parse, a key without an IV uses the
                                    // big-endian sequence number in the last 8 bytes of a 16-byte
                                    // IV.
                                    iv = java.nio.ByteBuffer.allocate(16).putLong(8, sequence).array();
                                }

                                int vt = 0;
                                PlayerConfig.currentPlayer.addSegment(item, sequence, (int) (duration_f * 1000), vt, uri, iv, key);
                                sequence++;
                            } else if (line.startsWith("#EXT-X-KEY-OFFLINE:")) {
                                // The tag must carry IV= followed later by ",KEY=": the IV is the
                                // text between them, and the key is the Base64 text after KEY=.
                                // The key is decrypted with the raw http mask, and the result is
                                // kept as text that hexToBytes turns into key bytes for each
                                // following segment.
                                curIv = line.substring(line.indexOf("IV=") + 3, line.indexOf(",KEY="));
                                String keyBase64 = line.substring(line.indexOf("KEY=") + 4);
                                curKeyUri = CryptoUtils.decryptDesBase64(keyBase64, Base64.decode(new LocalKeyParser().getKeyHttp(), Base64.DEFAULT));
                            }
                        }

                        // Set only after every segment has been added.
                        PlayerConfig.currentPlayer.switching = true;

                        if (!PlayerConfig.currentPlayer.retainSegments) {
                            continue;
                        }
                    } catch (Exception e) {
                        Logger2.logError("m3u8", "backgroud m3u8 task stopped request: " + e.toString());

                        if (PlayerConfig.currentPlayer != null) {
                            PlayerConfig.currentPlayer.lastRate = 1004;
                        }
                        // 1004代表未知错误
                        Logger2.logError("m3u8_err_throw", "1004");

                        break;
                    }
                    break;
                }
            }
        });
        threadId = managerThread.getId();
        managerThread.setDaemon(true);
        managerThread.setName("offline m3u8 manager");
        managerThread.start();
    }

    /**
     * Connections are released and the thread interrupted first, so a blocking fetch or sleep can
     * end. Then the shared state is reset: the cleared master and a count of 0 let the next
     * manager add buckets again, and threadId -1 makes any old loop fail its check.
     */
    public static void stopManager() {
        if (managerThread != null) {
            try {
                HttpFetcher.releaseAll();
                SslHttpClient.disconnectAll();
                managerThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The field is cleared in finally, so it is null even if the release or interrupt
                // calls throw.
                managerThread = null;
            }
        }

        masterM3u8 = "";
        masterRequestCount = 0;
        PlayerConfig.currentPlayer = null;
        PlayerConfig.retryCountByIndex = new SparseIntArray();
        threadId = -1;
    }

    /**
     * The manager thread calls these entry points, and the on-demand thread calls fetchIndex and
     * parseIndex.
     */
    public static void requestMaster(TsSegmentQueue mn) throws Exception {
        requestMasterM3u8(mn);
    }

    public static void loadAllIndexes(TsSegmentQueue mn) throws Exception {
        loadIndexes(mn);
    }

    public static void fetchIndex(BitrateBucket bucket) throws Exception {
        downloadIndexM3u8(bucket);
    }

    public static void parseIndex(TsSegmentQueue queue, BitrateBucket bucket) throws Exception {
        parseM3u8(queue, bucket);
    }

    /**
     * Returns the value it assigns; passing "" makes the next requestMasterM3u8 fetch the master
     * again.
     */
    public static String setMasterM3u8(String masterM3u8) {
        return M3u8Manager.masterM3u8 = masterM3u8;
    }

    public static String getPlayUrlWithRange(String channelId, String openId, int delay, int start, int end) throws Exception {
        return getPlayUrl(channelId, openId, delay, start, end);
    }

    /**
     * Returns -1 whenever no manager has been started since the last stopManager.
     */
    public static long getThreadId() {
        return threadId;
    }
}
