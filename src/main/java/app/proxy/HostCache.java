/*
 * Holds a static host-to-IP map and a cache lifetime in seconds, with a synchronized lookup that
 * HttpFetcher.executeRequest consults before each request.
 */
package app.proxy;

import java.util.HashMap;
import java.util.Map;

public class HostCache {
    public static Map<String, String> hostIps = new HashMap<>();
    public static int cacheTtlSeconds = 1800;

    public static synchronized String getCachedIp(String host) {
        return null;
    }
}
