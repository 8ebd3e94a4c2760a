/*
 * Builds a shared SSLContext from client key material and posts request bodies over HTTP(S) with
 * retries. loadCertificates decodes Base64 values from LocalKeyParser into a key store, password
 * and CA certificate, then creates the context. postWithRetry rewrites the URL through
 * PlayerConfig, may swap the host for a cached IP, and registers each attempt's connection in a
 * lock-guarded list so disconnectAll can abort requests from another thread. A status of 400 or
 * above ends with ProxyException and no retry; other failures retry after 100 ms until the
 * attempts run out.
 */
package com.jaldelio.playProxy.ssl;

import android.net.Uri;
import android.util.Base64;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import app.proxy.HostCache;
import app.proxy.Logger2;
import util.StringUtils;
import com.jaldelio.playProxy.PlayerConfig;
import error.ProxyException;

/**
 * 使用SSL和多次重试的HttpClient访问
 */
public class SslHttpClient {

    /**
     * Set by loadCertificates from the static initializer; it stays null if context creation
     * failed, and postWithRetry then tries loading once more.
     */
    public static SSLContext sslContext;

    /**
     * Guards every read and write of connections, which is touched by request threads and by
     * disconnectAll.
     */
    public static final Object lock = new Object();

    /**
     * Connections of attempts in flight: postWithRetry adds one per attempt and removes it in its
     * finally block.
     */
    public static List<HttpURLConnection> connections = new ArrayList<>();

    static {
        loadCertificates();
    }

    /**
     * After this clears the list, a failing attempt finds its connection missing and rethrows
     * instead of retrying.
     */
    public static void disconnectAll() {
        synchronized (lock) {
            for (HttpURLConnection conn : connections) {
                conn.disconnect();
            }
            connections.clear();
        }
    }

    public static void loadCertificates() {
        LocalKeyParser parser = new LocalKeyParser();
        SslKeyMaterial keyMaterial = new SslKeyMaterial();
        // Decoding and parser calls sit outside the try, so their exceptions propagate from here,
        // including out of the static initializer.
        keyMaterial.setCaCertificate(Base64.decode(parser.getCertificateCA(), Base64.DEFAULT));
        keyMaterial.setKeyP12(Base64.decode(parser.getCertificateP12(), Base64.DEFAULT));
        keyMaterial.setPassword(parser.getKeyP12());

        try {
            // A failure here is only logged, so sslContext keeps its previous value, which may be
            // null.
            sslContext = SslContextFactory.getInstance().createSslContext(
                    keyMaterial.getKeyP12(),
                    keyMaterial.getPassword(),
                    keyMaterial.getCaCertificate());

            Logger2.logDebug("m3u8", "load ssl certificate success");
        } catch (Exception e) {
            Logger2.logDebug("m3u8", "load ssl certificate failure: " + e.toString());
        }
    }

    /**
     * 通过SSL发送POST请求，失败时重试；状态码>=400时不再重试，直接抛出
     */
    public static byte[] postWithRetry(String url, String content, int timeout, int maxRetry) throws Exception {
        int count = 0;

        if (sslContext == null) {
            loadCertificates();
        }

        byte[] data = null;
        url = PlayerConfig.rewriteWithProxy(url, false);
        Logger2.logDebug("m3u8", "requesting url: " + url);
        // The host comes from the rewritten URL; a cached IP replaces its first occurrence in the
        // URL, and the original name is then sent in the HOST header.
        String host = Uri.parse(url).getHost();
        String ip = HostCache.getCachedIp(host);
        if (!StringUtils.isEmpty(ip)) {
            url = url.replaceFirst(host, ip);
            Logger2.logDebug("m3u8", String.format(Locale.US, "ip url: %s, host: %s", url, host));
        }

        // A negative maxRetry counts as 0, so there is at least one attempt; maxRetry 2 gives 3
        // attempts.
        if (maxRetry < 0) {
            maxRetry = 0;
        }
        int attempts = maxRetry + 1;

        while (count < attempts) {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();

                // Registered before any I/O, so disconnectAll can abort it while it blocks on
                // connect or read.
                synchronized (lock) {
                    connections.add(conn);
                }

                // Plain http URLs skip the client-certificate socket factory.
                if (conn instanceof HttpsURLConnection) {
                    ((HttpsURLConnection)conn).setSSLSocketFactory(sslContext.getSocketFactory());
                }

                conn.setRequestMethod("POST");

                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout);
                conn.addRequestProperty("User-Agent", PlayerConfig.userAgent);
                if (!StringUtils.isEmpty(ip)) {
                    conn.addRequestProperty("HOST", host);
                }

                conn.setDoOutput(true);

                // getBytes uses the platform default charset.
                byte[] out = content.getBytes();
                conn.getOutputStream().write(out, 0, out.length);
                conn.getOutputStream().flush();
                conn.getOutputStream().close();

                // Reading the code sends the request and reads the status line.
                int statusCode = conn.getResponseCode();
                // ProxyException skips the generic handler, so it leaves the method at once with
                // no retry.
                if (statusCode >= 400) {
                    String message = String.format(Locale.US, "https request return exception code(don't try again): %d, url: %s", statusCode, url);
                    Logger2.logError("m3u8_err_http", String.valueOf(statusCode));
                    attempts = 0;
                    throw new ProxyException(statusCode, message);
                }

                data = StringUtils.readBytes(conn.getInputStream());
                Logger2.logDebug("m3u8", "requested url: " + url);
                // Breaking still runs the finally block, which disconnects and unregisters this
                // connection.
                break;
            } catch (ProxyException pe) {
                throw pe;
            } catch (Exception e) {
                // A connection that disconnectAll has taken out of the list was aborted on purpose,
                // so it is not retried.
                synchronized (lock) {
                    if (conn != null && !connections.contains(conn)) {
                        throw new Exception(e);
                    }
                }
                // With 3 attempts, the first two failures pause and retry and the third throws;
                // the log then reports count - 1, which is 2 retries.
                if (++count < attempts) {
                    if (PlayerConfig.proxyHosts.size() > 0) {
                        url = PlayerConfig.rewriteWithProxy(url, true);
                        Logger2.logWarn("m3u8", "switch url...");
                    }

                    Logger2.logWarn("m3u8", String.format(Locale.US, "https request failed, retry(%d)... : %s, url: %s", count, e.toString(), url));
                    Thread.sleep(100);
                } else {
                    Logger2.logError("m3u8", String.format(Locale.US, "http request retried %d times\uff0cfailed yet, url: %s", count - 1, url));
                    throw new Exception(e);
                }
            } finally {
                // Runs on success, retry and throw alike, so the list never keeps a finished
                // connection.
                if (conn != null) {
                    conn.disconnect();
                    synchronized (lock) {
                        connections.remove(conn);
                    }
                }
            }
        }

        // Non-null only after a successful read.
        return data;
    }
}
