/*
 * Fetches a URL with GET over a per-instance SSLContext built from the same LocalKeyParser key
 * material as SslHttpClient. Here a failure while building the context propagates from the
 * constructor rather than being logged. get uses 3-second connect and read timeouts, sets the
 * client-certificate socket factory only on HTTPS connections, and returns the whole body as a
 * string, or null on any exception.
 */
package com.jaldelio.playProxy.ssl;

import android.util.Base64;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import util.StringUtils;

/**
 * 使用SSL的HttpClient访问
 */
public class SslHttpFetcher {

    public SSLContext sslContext;

    /**
     * Throws if decoding or context creation fails, so no instance exists without a context.
     */
    public SslHttpFetcher() throws Exception {
        LocalKeyParser parser = new LocalKeyParser();
        SslKeyMaterial keyMaterial = new SslKeyMaterial();
        keyMaterial.setCaCertificate(Base64.decode(parser.getCertificateCA(), Base64.DEFAULT));
        keyMaterial.setKeyP12(Base64.decode(parser.getCertificateP12(), Base64.DEFAULT));
        keyMaterial.setPassword(parser.getKeyP12());

        sslContext = SslContextFactory.getInstance().createSslContext(
                keyMaterial.getKeyP12(),
                keyMaterial.getPassword(),
                keyMaterial.getCaCertificate());

    }

    /**
     * 返回http结果, or null when the request fails.
     */
    public String get(String url) {
        String text = "";
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();

            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection)conn).setSSLSocketFactory(sslContext.getSocketFactory());
            }

            conn.setRequestMethod("GET");

            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);

            // There is no status check; an error status makes getInputStream throw, which leads to
            // the null result.
            text = StringUtils.readString(conn.getInputStream());
        } catch (Exception e) {
            // On any failure null is returned in place of the body; nothing is thrown to the
            // caller.
            text = null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return text;
    }
}
