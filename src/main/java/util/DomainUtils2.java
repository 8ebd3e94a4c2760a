package util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import okhttp3.HttpUrl;

/**
 * URL and domain helpers. A "domain" here is the base the request classes put their path after:
 * scheme, host and port, ending with "/" (e.g. "http://10.0.0.1:8080/").
 */
public class DomainUtils2 {

    /**
     * Domain form of a server address: a "/" is added when missing. Empty or null is returned as
     * given. Example: "http://a.b:80" gives "http://a.b:80/".
     */
    public static String formatDomain(String domain) {
        if (domain == null || domain.isEmpty()) {
            return domain;
        }
        domain = domain.trim();
        if (!domain.endsWith("/")) {
            domain = domain + "/";
        }
        return domain;
    }

    /**
     * Puts a domain into the stored form the request classes use as their base (see formatDomain).
     */
    public static String encode(String domain) {
        return formatDomain(domain);
    }

    /**
     * Scheme, host and port of a URL, without the path. Example: "http://a.b:80/live/x.m3u8"
     * gives "http://a.b:80". A text without "://" is cut at its first "/". Null or empty is
     * returned as given.
     */
    public static String getDomain(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        int start = url.indexOf("://");
        start = start < 0 ? 0 : start + 3;
        int end = url.indexOf('/', start);
        return end < 0 ? url : url.substring(0, end);
    }

    /**
     * True for an http or https URL with a host (a URL a request can be sent to). Null gives false.
     */
    public static boolean isValidUrl(String url) {
        return url != null && HttpUrl.parse(url.trim()) != null;
    }

    /**
     * A server URL in domain form: trimmed, "http://" added when there is no scheme, ending with "/".
     * Example: "cdn.a.b" gives "http://cdn.a.b/".
     */
    public static String normalize(String url) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        url = url.trim();
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        return formatDomain(url);
    }

    /**
     * Joins a path to a URL with exactly one "/" between them.
     * Example: ("http://a.b/", "/app.aspx") gives "http://a.b/app.aspx".
     */
    public static String appendPath(String url, String path) {
        if (url == null || url.isEmpty()) {
            return path;
        }
        if (path == null || path.isEmpty()) {
            return url;
        }
        if (url.endsWith("/") && path.startsWith("/")) {
            return url + path.substring(1);
        }
        if (!url.endsWith("/") && !path.startsWith("/")) {
            return url + "/" + path;
        }
        return url + path;
    }

    /**
     * Adds the parameters to the query of a URL, values URL-encoded (UTF-8), after "?" or, when
     * the URL already has a query, after "&". Example: ("http://a/s", {id=1}) gives "http://a/s?id=1".
     */
    public static String appendParams(String url, Map<String, String> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        char sep = url.contains("?") ? '&' : '?';
        if (url.endsWith("?") || url.endsWith("&")) {
            sep = 0;
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sep != 0) {
                sb.append(sep);
            }
            sb.append(entry.getKey()).append('=').append(encodeValue(entry.getValue()));
            sep = '&';
        }
        return sb.toString();
    }

    /**
     * Last part of a path or URL, after the last "/". Example: "/x/abc.ts" gives "abc.ts".
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String encodeValue(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
