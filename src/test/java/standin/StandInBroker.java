package standin;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Properties;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.junit.rules.ExternalResource;

import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.service.PushService;
import cn.drarito.mobile.tv.utils.MqttManager;
import cn.drarito.mobile.tv.utils.PushRegistrar;
import config2.ConfigKeys;
import push.client.PushManager;

/**
 * Starts an MQTT broker (Moquette, anonymous, in memory) on a free loopback port for a test and
 * points the app's MQTT settings at it, as the UserCenter reply would: MQTT_HOST_URL and the
 * MQTT_SUBJECT topic. Afterwards the app's push client leaves, the broker stops and the
 * registration state is cleared.
 */
public class StandInBroker extends ExternalResource {
    public static final String SUBJECT = "ItvMqttStandInSubject";

    private Server server;
    private String uri;

    @Override
    protected void before() throws Throwable {
        // a port of its own: Moquette given port 0 binds nothing once an earlier broker of the JVM has stopped
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        server = new Server();
        server.startServer(new MemoryConfig(p));
        uri = "tcp://127.0.0.1:" + port;
        ItvContext.setParam(ConfigKeys.ParamKeys.MQTT_HOST_URL, uri);
        ItvContext.setParam(ConfigKeys.ParamKeys.MQTT_SUBJECT, SUBJECT);
    }

    /**
     * The broker's address, e.g. "tcp://127.0.0.1:40123".
     */
    public String getUri() {
        return uri;
    }

    @Override
    protected void after() {
        PushManager.unregisterClient();
        server.stopServer();
        PushRegistrar.registered = false;
        PushService.registered = false;
        PushService.loginInfoSent = false;
        PushService.setLastTopic(null);
        PushService.setConnected(false);
        MqttManager.instance = null;
    }
}
