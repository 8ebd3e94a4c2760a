package dd;

import java.util.regex.Pattern;

/**
 * Host name checks of the TLS code.
 */
public final class HostnameUtils {

    /**
     * A dotted IPv4 address ("1.2.3.4") or an IPv6 address ("::1", "fe80::1"); a host name is
     * neither.
     */
    public static final Pattern IP_ADDRESS = Pattern.compile("([0-9a-fA-F]*:[0-9a-fA-F:.]*)|([\\d.]+)");

    private HostnameUtils() {
    }

    /** True when host is written as an IP address rather than a name. */
    public static boolean isIpAddress(String host) {
        return IP_ADDRESS.matcher(host).matches();
    }
}
