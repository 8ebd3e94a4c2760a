package telvirix;

import app.device.NetworkUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The LAN address that the host reports for the stand-in box: this machine's loopback, so the box's
 * stb_info reply and its TCP link stay on 127.0.0.1.
 */
@Implements(NetworkUtils.class)
public class ShadowNetworkUtils {

    @Implementation
    public static String getLocalIp() {
        return "127.0.0.1";
    }
}
