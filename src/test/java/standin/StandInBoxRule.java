package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import cn.drarito.mobile.tv.utils.SmartManager;
import telvirix.TelviRix;

/**
 * Puts the stand-in set-top box on this machine for a test: the phone's Wi-Fi state names
 * 127.0.0.1 with mask 255.255.255.255, so its search reaches the box on loopback. The test class
 * also needs {@code @Config(shadows = ShadowNetworkUtils.class)} for the box's own address.
 * Afterwards the box stops and the phone's TelviRix state (search, link, listeners) is cleared.
 */
public class StandInBoxRule extends ExternalResource {
    public static final String USER = "standin-user";
    public static final String PASSWORD = "standin-pwd";

    private StandInBox box;

    @Override
    protected void before() {
        SmartManager.mInstance = null;
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /**
     * Starts the box and the phone's search (as the web screen does after sign-in) and waits until
     * the phone lists the box.
     */
    public StandInBox start() throws Exception {
        box = StandInBox.start(RuntimeEnvironment.getApplication(), USER, PASSWORD, "standin-mcid", "http://127.0.0.1/");
        SmartManager.getInstance().startSearch(RuntimeEnvironment.getApplication());
        StandInRule.await(() -> !SmartManager.getInstance().getDeviceList().isEmpty());
        if (SmartManager.getInstance().getDeviceList().isEmpty()) {
            throw new AssertionError("the phone did not find the box");
        }
        return box;
    }

    /**
     * Starts the box and links the phone to it, as a tap on it in the box list does.
     */
    public StandInBox connect() throws Exception {
        start();
        SmartManager.getInstance().connect(SmartManager.getInstance().getDeviceList().get(0));
        StandInRule.await(() -> SmartManager.getInstance().isConnected());
        if (!SmartManager.getInstance().isConnected()) {
            throw new AssertionError("the phone did not link to the box");
        }
        return box;
    }

    /**
     * Waits until the box has a command with the given "a" and returns the last one (null when
     * none came in 10 s).
     */
    public org.json.JSONObject await(String action) throws InterruptedException {
        StandInRule.await(() -> box.lastCommand(action) != null);
        return box.lastCommand(action);
    }

    @Override
    protected void after() {
        try {
            if (box != null) {
                box.stop();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        TelviRix.stopSearch();
        TelviRix.setChannel(null);
        TelviRix.clearListeners();
        SmartManager.mInstance = null;
    }
}
