/*
 * Reports connectivity from ConnectivityManager, finds a local IP address by walking the network
 * interfaces, and looks up a MAC address. getConnectedNetworkInfo is the shared base: the mobile,
 * Wi-Fi and general connected checks all return false when it yields null. getDeviceMac tries
 * three sources in turn (busybox ifconfig output, then the wlan0 interface, then eth0) and keeps
 * the first usable result.
 */
package app.proxy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class NetworkUtils {
    /**
     * Returns the active network only when its state is CONNECTED; a missing service, no active
     * network or a network still connecting all give null.
     */
    public static NetworkInfo getConnectedNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED)
                return netInfo;
        }

        return null;
    }

    /**
     * Returns the first non-loopback IPv4 address. Every non-loopback address seen is stored, so
     * without an IPv4 one the last other address found (such as IPv6) is returned, or "" when
     * there is none.
     */
    public static String getLocalIp() {
        String ip = "";
        try {
            // 遍历所有的网络接口
            NetworkInterface networkInterface;
            for (Enumeration<NetworkInterface> networkInterfaceEnumeration = NetworkInterface
                    .getNetworkInterfaces(); networkInterfaceEnumeration
                         .hasMoreElements(); ) {
                networkInterface = networkInterfaceEnumeration.nextElement();

                // 在所有的接口下再遍历IP
                for (Enumeration<InetAddress> inetAddresses = networkInterface
                        .getInetAddresses(); inetAddresses.hasMoreElements(); ) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        ip = inetAddress.getHostAddress();
                        if (inetAddress instanceof Inet4Address) {
                            Logger2.logDebug("m3u8", "getLocalHostIp: " + ip);
                            return ip;
                        }
                    }
                }
            }
        } catch (SocketException e) {
            Logger2.logDebug("m3u8", "get local ip address failed");
        }

        Logger2.logDebug("m3u8", "getLocalHostIp: " + ip);
        return ip;
    }

    public static String getDeviceMac() {
        String mac = getMacFromIfconfig();
        // A result counts as missing when null, the empty literal, or starting with "00-00-00-00";
        // if all three sources miss, "" is returned.
        if (mac == null || mac == "" || mac.startsWith("00-00-00-00"))
            mac = getInterfaceMac("wlan0");

        if (mac == null || mac == "" || mac.startsWith("00-00-00-00"))
            mac = getInterfaceMac("eth0");

        return (mac == null || mac == "" || mac.startsWith("00-00-00-00")) ? "" : mac;
    }

    /**
     * Reads the MAC address from the first line of the "busybox ifconfig" output.
     *
     * @return String 设备的MAC地址
     */
    public static String getMacFromIfconfig() {
        String mac = null;
        BufferedReader br = null;
        Process p = null;
        InputStreamReader isr = null;
        try {
            p = Runtime
                    .getRuntime()
                    .exec("busybox ifconfig");
            isr = new InputStreamReader(p.getInputStream());
            br = new BufferedReader(isr);
            String line;

            if ((line = br.readLine()) != null) {
                if (line.contains("HWaddr")) {
                    // Skips the 6 characters of "HWaddr" and drops the line's last character
                    // before trimming, e.g. "eth0 Link encap:Ethernet HWaddr AA:BB:CC:DD:EE:FF " →
                    // "AA:BB:CC:DD:EE:FF". Without HWaddr on the first line, or when the command
                    // fails, mac stays null.
                    mac = line.substring(line.indexOf("HWaddr") + 6, line.length() - 1).trim();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return mac;
    }

    /**
     * Returns the hardware address of the named interface as colon-separated hex digits.
     *
     * @param interfaceName "wlan0" or "eth0"
     * @return String 设备的MAC地址, or an empty string if none is found
     */
    public static String getInterfaceMac(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(
                    NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // Names are matched ignoring case, and the first matching interface decides the
                // result.
                if (!intf.getName().equalsIgnoreCase(interfaceName))
                    continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                    return "";

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Formatter adds 256 to a negative byte for %X, so -1 prints "FF"; e.g. {0x0A,
                    // 0xFF} builds "0A:FF:" before the trailing colon is removed.
                    buf.append(String.format(Locale.US, "%02X:", aMac));
                }

                // An empty hardware address leaves the buffer empty, so nothing is deleted and ""
                // is returned.
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);

                return buf.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo networkInfo = getConnectedNetworkInfo(context);
        if (networkInfo == null)
            return false;

        final int type = networkInfo.getType();
        // Any of the five mobile connection types counts as mobile.
        return type == ConnectivityManager.TYPE_MOBILE ||
                type == ConnectivityManager.TYPE_MOBILE_DUN ||
                type == ConnectivityManager.TYPE_MOBILE_HIPRI ||
                type == ConnectivityManager.TYPE_MOBILE_MMS ||
                type == ConnectivityManager.TYPE_MOBILE_SUPL;
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo networkInfo = getConnectedNetworkInfo(context);
        if (networkInfo == null)
            return false;

        final int type = networkInfo.getType();
        return type == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isNetworkConnected(Context context) {
        return (getConnectedNetworkInfo(context) != null);
    }
}
