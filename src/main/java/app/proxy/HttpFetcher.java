/*
 * Issues GET and POST requests over HttpURLConnection with retries, an optional Range start, gzip
 * unwrapping and a shared TLS context. Every public fetch method funnels into executeRequest,
 * which rewrites the URL through PlayerConfig, may swap the host for a cached IP, and retries
 * failed connections while treating any status of 400 or more as final. Connections in flight sit
 * in a shared list guarded by runningConnectionsLock, so releaseAll can disconnect them from
 * another thread, and a connection removed that way is not retried. Methods that read the body
 * return filled data and text; the others hand back an open stream.
 */
package app.proxy;

import android.net.Uri;

import error.ProxyException;
import app.playback.HttpResponse;
import com.jaldelio.playProxy.PlayerConfig;
import util.StringUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpFetcher {

    /**
     * The POST branch in executeRequest is taken only when the method argument is this methodPost
     * constant itself, because it is compared with ==.
     */
    public class HttpMethod {
        public static final String methodGet = "GET";
        public static final String methodPost = "POST";
    }

    /**
     * TLS context created with default key and trust managers (null arguments to init), applied to
     * HTTPS connections unless PlayerConfig.useDefaultSsl is set; it stays null if getInstance
     * fails.
     */
    public static SSLContext sslContext = null;
    /**
     * Connections that executeRequest is currently opening or reading a body from; read or change
     * it only while holding runningConnectionsLock.
     */
    public static List<HttpURLConnection> runningConnections;
    public static final Object runningConnectionsLock = new Object();

    static {
        runningConnections = new ArrayList<>();

        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new SecureRandom());
        } catch (Exception e) {
            Logger2.logDebug("m3u8", "init ssl context failure: " + e.toString());
        }
    }

    /**
     * After this, an in-flight executeRequest fails, finds its connection missing from the list
     * and rethrows without retrying; the count is taken before clearing so the log reports how
     * many were dropped.
     */
    public static void releaseAll() {
        synchronized (runningConnectionsLock) {
            Logger2.logDebug("m3u8", "releasing request");

            int size = runningConnections.size();
            for (HttpURLConnection conn: runningConnections) {
                conn.disconnect();
            }
            runningConnections.clear();

            Logger2.logDebug("m3u8", String.format(Locale.US, "released request count: %d", size));
        }
    }

    /**
     * Reads the whole body into memory; the log line always reports start 0 because these helpers
     * never request a range.
     */
    public static byte[] getBytes(String url, int timeoutMilliseconds, int maxRetries) throws Exception {
        HttpResponse response = executeRequest(HttpFetcher.HttpMethod.methodGet, url, null, timeoutMilliseconds, maxRetries, 0, true);
        byte[] data = response.data;
        Logger2.logDebug("m3u8", String.format(Locale.US, "requested url: %s, start: %d", url, 0));
        return data;
    }

    /**
     * Returns with response.stream still open and data and text unset; the caller reads and closes
     * the stream, and since the connection is no longer tracked, releaseAll cannot abort that
     * read.
     */
    public static HttpResponse openResponse(String url, int timeoutMilliseconds, int maxRetries) throws Exception {
        return executeRequest(HttpFetcher.HttpMethod.methodGet, url, null, timeoutMilliseconds, maxRetries, 0, false);
    }

    /**
     * A start above 0 adds a Range header so the body begins at that byte offset, e.g. start 1024
     * sends "bytes=1024-".
     */
    public static HttpResponse openResponseFrom(String url, int timeoutMilliseconds, int maxRetries, int start) throws Exception {
        return executeRequest(HttpFetcher.HttpMethod.methodGet, url, null, timeoutMilliseconds, maxRetries, start, false);
    }

    /**
     * The returned text is the same body bytes decoded with StringUtils.bytesToString.
     */
    public static String getText(String url, int timeoutMilliseconds, int maxRetries) throws Exception {
        HttpResponse response = executeRequest(HttpFetcher.HttpMethod.methodGet, url, null, timeoutMilliseconds, maxRetries, 0, true);
        String text = response.text;
        Logger2.logDebug("m3u8", String.format(Locale.US, "requested url: %s, start: %d", url, 0));
        return text;
    }

    /**
     * Like getBytes but returns the whole HttpResponse, so status, gzip and redirect flags and
     * both body forms are available.
     */
    public static HttpResponse fetchResponse(String url, int timeoutMilliseconds, int maxRetries) throws Exception {
        HttpResponse response = executeRequest(HttpFetcher.HttpMethod.methodGet, url, null, timeoutMilliseconds, maxRetries, 0, true);
        Logger2.logDebug("m3u8", String.format(Locale.US, "requested url: %s, start: %d", url, 0));
        return response;
    }

    /**
     * payload must be non-null; its bytes in the platform default charset are written as the
     * request body.
     */
    public static byte[] postBytes(String url, String payload, int timeoutMilliseconds, int maxRetries) throws Exception {
        HttpResponse response = executeRequest(HttpFetcher.HttpMethod.methodPost, url, payload, timeoutMilliseconds, maxRetries, 0, true);
        byte[] data = response.data;
        Logger2.logDebug("m3u8", String.format(Locale.US, "requested url: %s, start: %d", url, 0));
        return data;
    }

    public static String postText(String url, String payload, int timeoutMilliseconds, int maxRetries) throws Exception {
        HttpResponse response = executeRequest(HttpFetcher.HttpMethod.methodPost, url, payload, timeoutMilliseconds, maxRetries, 0, true);
        String text = response.text;
        Logger2.logDebug("m3u8", String.format(Locale.US, "requested url: %s, start: %d", url, 0));
        return text;
    }

    /**
     * With readBody true the body is drained into response.data and response.text, and with false
     * response.stream is left open for the caller. A status of 400 or more throws ProxyException
     * at once; a connection failure throws a wrapping Exception once attempts run out or when
     * releaseAll has dropped the connection.
     */
    public static HttpResponse executeRequest(String method, String url, String payload, int timeoutMilliseconds, int maxRetries, int start, boolean readBody) throws Exception {
        String requestUrl = PlayerConfig.rewriteWithProxy(url, false);
        Logger2.logDebug("m3u8", String.format(Locale.US, "requesting url: %s, method: %s, start: %d", requestUrl, method, start));

        // Replace the host with a cached IP when one is available
        Uri uri = Uri.parse(requestUrl);
        String host = uri.getHost();
        String ip = HostCache.getCachedIp(host);
        if (!StringUtils.isEmpty(ip)) {
            // The first occurrence of the host name is replaced by the IP; the name still reaches
            // the server through the HOST header added on each attempt.
            requestUrl = requestUrl.replaceFirst(host, ip);
            Logger2.logDebug("m3u8", String.format(Locale.US, "ip url: %s, host: %s", requestUrl, host));
        }

        HttpResponse response = new HttpResponse();
        int responseCode = 0;
        long contentLength = 0;
        HttpURLConnection httpConn = null;
        InputStream inputStream = null;

        // A negative retry count becomes 0, meaning a single attempt; in general the loop allows
        // maxRetries + 1 attempts, e.g. 2 → up to 3 connections.
        if (maxRetries < 0)
            maxRetries = 0;

        int retriedTimes = 0;
        while (retriedTimes <= maxRetries) {
            try {
                httpConn = (HttpURLConnection)new URL(requestUrl).openConnection();

                // Registered before any network I/O so releaseAll can abort this attempt while it
                // connects or waits for headers.
                synchronized (runningConnectionsLock) {
                    runningConnections.add(httpConn);
                }

                if (httpConn instanceof HttpsURLConnection && !PlayerConfig.useDefaultSsl) {
                    ((HttpsURLConnection)httpConn).setSSLSocketFactory(sslContext.getSocketFactory());
                }

                httpConn.setRequestMethod(method);
                httpConn.setConnectTimeout(timeoutMilliseconds);
                httpConn.setReadTimeout(timeoutMilliseconds);
                httpConn.setInstanceFollowRedirects(true);
                httpConn.addRequestProperty("User-Agent", PlayerConfig.userAgent);
                if (!StringUtils.isEmpty(ip)) {
                    httpConn.addRequestProperty("HOST", host);
                }
                // gzip is requested only for paths ending in .m3u8, but the Content-Encoding check
                // below applies to every response.
                if (uri.getPath().toLowerCase().endsWith(".m3u8")) {
                    httpConn.addRequestProperty("Accept-Encoding", "gzip");
                }
                if (start > 0) {
                    httpConn.addRequestProperty("Range", "bytes=" + String.valueOf(start) + "-");
                }

                if (method == HttpMethod.methodPost) {
                    httpConn.setDoOutput(true);
                    byte[] data = payload.getBytes();
                    httpConn.getOutputStream().write(data, 0, data.length);
                    httpConn.getOutputStream().flush();
                    httpConn.getOutputStream().close();
                } else {
                    httpConn.setDoOutput(false);
                }

                // getResponseCode sends the request; redirects are followed, so this is the status
                // of the last hop.
                responseCode = httpConn.getResponseCode();

                // True when the final URL differs from requestUrl, ignoring case.
                response.redirected = !requestUrl.equalsIgnoreCase(httpConn.getURL().toString());

                Map<String, List<String>> headers = httpConn.getHeaderFields();
                // Only the first Content-Encoding value is checked.
                if (headers.get("Content-Encoding") != null && headers.get("Content-Encoding").get(0).equalsIgnoreCase("gzip")) {
                    response.gzipped = true;
                } else {
                    response.gzipped = false;
                }

                // Any status under 400 counts as success, including any 3xx that the connection
                // did not follow.
                if (responseCode < 400) {
                    // getContentLength returns -1 when the server sends no length.
                    contentLength = httpConn.getContentLength();
                    inputStream = httpConn.getInputStream();
                    break;
                } else {
                    maxRetries = 0;  // do not try again
                    String errorMessage = String.format(Locale.US, "http request return exception code(don't try again): %d, url: %s, start: %d",
                            responseCode, requestUrl, start);
                    Logger2.logError("m3u8_err_http", String.valueOf(responseCode));
                    // The ProxyException carries the status code; the first catch below rethrows
                    // it without entering the retry logic.
                    throw new ProxyException(responseCode, errorMessage);
                }
            } catch (ProxyException ex){
                if (httpConn != null) {
                    httpConn.disconnect();
                }
                throw ex;
            } catch (Exception e) {
                if (httpConn != null) {
                    httpConn.disconnect();
                }
                // A connection that releaseAll has taken out of the list was aborted on purpose,
                // so it is not retried.
                synchronized (runningConnectionsLock) {
                    if (httpConn != null && !runningConnections.contains(httpConn)) {
                        throw new Exception(e);
                    }
                }
                // retriedTimes counts failed attempts; with maxRetries 2 the third failure throws
                // and the log reports 2 retries.
                retriedTimes++;
                if (retriedTimes > maxRetries) {
                    Logger2.logError("m3u8", String.format(Locale.US, "http request retried %d times, failed yet, %s, url: %s, start: %d",
                            retriedTimes - 1, e.toString(), requestUrl, start));
                    throw new Exception(e);
                } else {
                    // With proxy hosts configured, each retry rewrites the URL again through
                    // PlayerConfig.rewriteWithProxy with true, which the log calls a url switch.
                    if (PlayerConfig.proxyHosts.size() > 0) {
                        requestUrl = PlayerConfig.rewriteWithProxy(requestUrl, true);
                        Logger2.logWarn("m3u8", "switch url...");
                    }
                    Logger2.logWarn("m3u8", String.format(Locale.US, "http request failed, retry(%d)... : %s, url: %s, start: %d",
                            retriedTimes, e.toString(), requestUrl, start));
                    // HTTP request failed, wait 100 milliseconds before retry
                    Thread.sleep(100);
                    continue;
                }
            } finally {
                // Runs after every attempt, including the successful break, so a connection handed
                // back is no longer tracked here.
                if (httpConn != null) {
                    synchronized (runningConnectionsLock) {
                        runningConnections.remove(httpConn);
                    }
                }
            }
        }

        // Wrapping here means every variant reads decompressed bytes when the server sent gzip.
        if (response.gzipped) {
            response.stream = new GZIPInputStream(inputStream);
        } else {
            response.stream = inputStream;
        }
        response.contentLength = contentLength;
        response.statusCode = responseCode;

        if (readBody) {
            if (httpConn != null) {
                // Re-registered while the body is drained so releaseAll can cut off a slow
                // download; it is removed again once reading finishes.
                synchronized (runningConnectionsLock) {
                    runningConnections.add(httpConn);
                }
            }

            // data holds the body after gzip decoding, and text decodes those same bytes.
            response.data = StringUtils.readBytes(response.stream);
            response.text = StringUtils.bytesToString(response.data);

            if (httpConn != null) {
                synchronized (runningConnectionsLock) {
                    runningConnections.remove(httpConn);
                }
            }
        }

        return response;
    }
}
