/*
 * Provides device network helpers: a rough timing probe of a URL, parsing of a URL's host and
 * port, local IP and MAC lookup, and queries of the active network's transport. measureSpeed
 * drives the parsing helpers. extractHost feeds getHost, getPort, resolveIp and buildRequest, and
 * the timings land in a SpeedResult. The connectivity checks read the ConnectivityManager's active
 * network on each call. The class has only static members and keeps no state between calls.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NetworkUtils {

    public static final Pattern ipPattern = Pattern.compile("\\b((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\.((?!\\d\\d\\d)\\d+|1\\d\\d|2[0-4]\\d|25[0-5])\\b");
    /**
     * getNetworkType returns OFFLINE_MULTI for ethernet, Wi-Fi or cellular when loginCalled is
     * true. The other values name the transport, and DISCONNECTED means no capabilities were
     * found.
     */
    public enum ConnectionType {
        OFFLINE_MULTI, LINE_CONNECTED, WIFI_CONNECTED, DISCONNECTED, MOBILE, UNKNOWN
    }

    /**
     * Times three phases in milliseconds against the URL's host: name resolution, connect plus
     * request write, and the first read. It returns null only for a null URL. On any other failure
     * the exception is logged and the partly filled result is still returned, with unreached
     * phases left at 0.
     */
    public static SpeedResult measureSpeed(String url) {
        if (url == null) {
            Log.d("itvapp", "url == null");
            return null;
        }
        SpeedResult result = new SpeedResult();
        long time = System.currentTimeMillis();
        String domain = extractHost(url);
        Log.d("itvapp", "domain = " + domain);
        // The resolved address is only logged; the socket below resolves the host name again on
        // its own.
        String ip = resolveIp(domain);
        if (ip != null) {
            Log.d("itvapp", "ip = " + ip);
        } else {
            Log.d("itvapp", "ip == null");
        }

        // dnsTime covers both the host extraction and the lookup, even when the lookup failed and
        // ip is null.
        result.setDnsTime(System.currentTimeMillis() - time);
        long connectStart = System.currentTimeMillis();
        Socket s = null;
        OutputStream out = null;
        InputStream in = null;
        byte[] buf = null;

        try {
            int port = getPort(url);
            s = new Socket(getHost(url), port);
            s.setSoTimeout(Integer.MAX_VALUE);

            out = s.getOutputStream();
            in = s.getInputStream();

            buf = buildRequest(url);

            out.write(buf);
            out.flush();

            // connectTime is measured from connectStart, so it covers the TCP connect and sending
            // the request but not DNS.
            result.setConnectTime(System.currentTimeMillis() - connectStart);
            // At most 64 bytes are read, because the probe only waits for the first response
            // bytes, not the whole body.
            buf = new byte[64];

            Log.d("cn.drarito.net.speed.moon", "downloading ... start..........");
            int read = in.read(buf);
            // firstByteTime is also measured from connectStart; a read returning -1 (stream closed
            // at once) leaves it at 0.
            if (read > 0) {
                result.setFirstByteTime(System.currentTimeMillis() - connectStart);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("itvapp", "Exception = " + e.getMessage());
        } finally {
            // Each close runs only for what was opened, so a failure before the socket exists
            // closes nothing.
            try {
                if (s != null) {
                    s.close();
                }
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     *
     * @return domain | ip
     */
    public static String extractHost(String url) {
        String host = "";
        // Null or blank input returns null before any matching.
        if (url == null || url.trim().equals("")) {
            return null;
        }
        String regex = "(?<=//|)((\\w)+\\.)+\\w+";
        Pattern p = Pattern.compile(regex);
        Matcher matcher = p.matcher(url);
        if (matcher.find()) {
            host = matcher.group();
        }
        // host is still empty when find failed, so no match yields null rather than an empty
        // string.
        if (host != null && ("".equals(host) || host.length() == 0)) {
            return null;
        }
        return host;
    }

    public static String getHost(String url) {
        String hostPort = extractHost(url);
        if (hostPort == null) {
            return null;
        }

        // Cuts at the first colon; returns null whenever extractHost does.
        int i = hostPort.indexOf(":");
        if (i >= 0) {
            return hostPort.substring(0, i);
        }

        return hostPort;
    }

    public static byte[] buildRequest(String url) {
        // The request target is the whole URL, Host is the host without its port, Referer is the
        // extractHost result, and lines are joined with a bare newline. The text is encoded as
        // ISO-8859-1 bytes.
        String ru = "";
        ru = "GET" + " ";
        ru += url + "\n";
        ru += "Host:" + " ";
        ru += getHost(url) + "\n";
        ru += "Accept:" + " ";
        ru += "*/*" + "\n";
        ru += "Pragma:" + " ";
        ru += "no-cache" + "\n";
        ru += "Cache-Control:" + " ";
        ru += "no-cache" + "\n";
        ru += "Referer:" + " ";
        ru += extractHost(url) + "\n";
        ru += "User-Agent:" + " ";
        ru += "Mozilla/4.04[en](Win95;I;Nav) Android Net Speed";
        try {
            return ru.getBytes(StandardCharsets.ISO_8859_1);
        } catch (Exception e) {
        }
        return null;
    }

    public static String getLocalIp() {
        // Walks every address of every interface. If an address's text contains eth0 (such as a
        // scoped IPv6 address ending in %eth0) and another address follows, that next address is
        // returned at once when it is non-loopback and matches ipPattern. The wlan0 case only
        // records its candidate and keeps scanning, so an eth0 hit wins and otherwise the last
        // wlan0 hit is kept. Any exception ends the scan and returns what was found so far, or
        // null.
        String ip = null;
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            while (nifs.hasMoreElements()) {
                NetworkInterface nif = nifs.nextElement();
                Enumeration<InetAddress> inetAddressEnumeration = nif.getInetAddresses();
                while (inetAddressEnumeration.hasMoreElements()) {
                    InetAddress inetAddress = inetAddressEnumeration.nextElement();
                    if (null != inetAddress.getHostAddress()) {
                        if (inetAddress.getHostAddress().contains("eth0") && inetAddressEnumeration.hasMoreElements()) {
                            inetAddress = inetAddressEnumeration.nextElement();
                            if (!inetAddress.isLoopbackAddress()) {
                                String hostAddress = inetAddress.getHostAddress();
                                if (null != hostAddress) {
                                    Matcher m = ipPattern.matcher(hostAddress);
                                    if (m.find()) {
                                        return hostAddress;
                                    }
                                }
                            }
                            // The address just consumed must not be tested again by the wlan0
                            // branch.
                            continue;
                        }
                        if (inetAddress.getHostAddress().contains("wlan0") && inetAddressEnumeration.hasMoreElements()) {
                            inetAddress = inetAddressEnumeration.nextElement();
                            if (!inetAddress.isLoopbackAddress()) {
                                String hostAddress = inetAddress.getHostAddress();
                                if (null != hostAddress) {
                                    Matcher m = ipPattern.matcher(hostAddress);
                                    if (m.find()) {
                                        ip = hostAddress;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        return ip;
    }

    public static String resolveIp(String host) {
        try {
            // The argument goes through extractHost first, so both a full URL and a bare host
            // work. A failed lookup is logged and gives null.
            return InetAddress.getByName(extractHost(host)).getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getMacAddress() {
        String strMacAddr = null;
        InputStreamReader ir = null;
        try {
            // Needs a busybox binary that can run ifconfig. If the command cannot start, the
            // IOException is caught and null is returned, as it also is when no output line
            // contains HWaddr.
            Process process = Runtime.getRuntime().exec("busybox ifconfig");
            ir = new InputStreamReader(process.getInputStream());
            BufferedReader input = new BufferedReader(ir);
            String line = null;
            // Skips lines without a hardware address
            while ((line = input.readLine()) != null) {
                if (!line.contains("HWaddr")) {
                    continue;
                }
                // Takes the text after "HWaddr", drops the line's last character, then trims. The
                // first qualifying line gives the value.
                strMacAddr = line.substring(line.indexOf("HWaddr") + 6, line.length() - 1);
                strMacAddr = strMacAddr.trim();
                break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (ir != null) {
                try {
                    ir.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return strMacAddr;
    }

    public static ConnectionType getNetworkType(Context context, boolean loginCalled) {
        // Transports are tested in the order ethernet, Wi-Fi, cellular, so a network reporting
        // more than one gets the first. With loginCalled true, each of these three gives
        // OFFLINE_MULTI, while other transports still give UNKNOWN and missing capabilities give
        // DISCONNECTED.
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(connManager.getActiveNetwork());
        if (networkCapabilities != null) {
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                if (loginCalled) {
                    return NetworkUtils.ConnectionType.OFFLINE_MULTI;
                }
                return ConnectionType.LINE_CONNECTED;
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                if (loginCalled) {
                    return NetworkUtils.ConnectionType.OFFLINE_MULTI;
                }
                return ConnectionType.WIFI_CONNECTED;
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                // Mobile network
                if (loginCalled) {
                    return NetworkUtils.ConnectionType.OFFLINE_MULTI;
                }
                return ConnectionType.MOBILE;
            } else {
                // Unknown network type
                return ConnectionType.UNKNOWN;
            }
        }
        return ConnectionType.DISCONNECTED;
    }

    public static ConnectionType getConnectionType(Context context){
        // Uses the same transport order as getNetworkType but without the loginCalled override. No
        // active network, or no capabilities for it, gives DISCONNECTED.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connMgr.getActiveNetwork() != null) {
            NetworkCapabilities networkCapabilities = connMgr.getNetworkCapabilities(connMgr.getActiveNetwork());
            if (networkCapabilities != null) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return ConnectionType.LINE_CONNECTED;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return ConnectionType.WIFI_CONNECTED;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    // Mobile network
                    return ConnectionType.MOBILE;
                } else {
                    // Unknown network type
                    return ConnectionType.UNKNOWN;
                }
            }
        }
        return ConnectionType.DISCONNECTED;
    }

    /**
     * Returns 80 when no host or port is found or the parsed text is not a plain integer.
     */
    public static int getPort(String url) {
        String hostPort = extractHost(url);
        if (hostPort == null) {
            return 80;
        }
        int index = url.indexOf(hostPort) + hostPort.length();
        String port = null;
        Matcher m = Pattern.compile(":(\\d+)").matcher(url).region(index, url.length());
        if (m.lookingAt()) {
            port = m.group(1);
        }
        if (port == null || port.trim().length() == 0) {
            return 80;
        }
        try {
            return Integer.parseInt(port.trim());
        } catch (Exception e) {
        }
        return 80;
    }

    public static boolean hasInternet(Context context){
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connMgr.getActiveNetwork() != null){
            NetworkCapabilities networkCapabilities = connMgr.getNetworkCapabilities(connMgr.getActiveNetwork());
            if(networkCapabilities != null){
                // NET_CAPABILITY_VALIDATED is set once the system has confirmed the network
                // reaches the internet, so a network that is connected but not validated reports
                // false.
                return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        }
        return false;
    }

    public static boolean isWifiConnected(Context context) {
        // Any exception from the connectivity calls is swallowed and gives false, the same as
        // having no active network.
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        return true;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    public static boolean isMobileConnected(Context context) {
        // Same checks as isWifiConnected, testing the cellular transport instead.
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isEthernetConnected(Context context) {
        // Same checks as isWifiConnected, testing the ethernet transport instead; null
        // capabilities give false.
        try {
            ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connManager.getActiveNetwork();
            if (network != null) {
                NetworkCapabilities networkCapabilities = connManager.getNetworkCapabilities(network);
                return networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            }
        } catch (Exception ignored) {
        }
        return false;
    }


}
