/*
 * Registers the app with a push broker through PushManager, using connection settings built from
 * ItvContext parameters. The constructor fills the static host, port, clientId and topics, which
 * every instance shares. register then blocks the calling thread in a loop until PushManager
 * accepts the config or unregister sets stopped. Success and unregister both pass the registered
 * state on to PushService.
 */
package cn.drarito.mobile.tv.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import cn.drarito.mobile.tv.service.PushService;

import java.net.URI;
import java.util.Arrays;

import crypto.CryptoUtil;
import push.client.PushConfig;
import push.client.PushListener;
import push.client.PushManager;
import util.StringUtils;

public class PushRegistrar {

    public static final String TAG = "itvapp.PushService";
    public static String host;
    /**
     * Default broker port, kept when the configured URL names no port.
     */
    public static int port = 1883;
    public static String clientId;
    public static String[] topics = null;
    /**
     * volatile so that a register loop running on one thread sees writes made from another.
     */
    public static volatile boolean registered = false;
    public static volatile boolean stopped = false;

    public final Context context;
    public final PushListener pushListener;

    public PushRegistrar(Context context, PushListener pushListener) {
        this.context = context;
        this.pushListener = pushListener;
        host = ItvContext.getParam("cn.drarito.api.config.parm.MQTT_HOST_URL");
        clientId = ItvContext.getToken();
        try {
            URI uri = new URI(host);
            host = uri.getScheme() + "://" + uri.getHost();
            if (uri.getPort() > 0) {
                port = uri.getPort();
            }
            topics = new String[]{
                    "ItvMqttToMobileUser" + ItvContext.getParam("cn.drarito.api.config.auth.USER_ID") + "_encrypt",
                    "ItvMqttToMobileUser" + ItvContext.getParam("cn.drarito.api.config.auth.USER_ID"),
                    "ItvMqttToMobileArea" + ItvContext.getParam("cn.drarito.api.config.auth.CITY_ID") + "_encrypt",
                    "ItvMqttToMobileOperator" + ItvContext.getParam("cn.drarito.api.config.parm.NODE_ID") + "_encrypt",
                    "ItvMqttToMobileAll_encrypt",
                    ItvContext.getParam("cn.drarito.api.config.parm.MQTT_SUBJECT"),
                    ItvContext.getParam("cn.drarito.api.config.parm.MQTT_SUBJECT") + "_encrypt",
                    ItvContext.getParam("cn.drarito.api.config.auth.USER_ID") + "_encrypt",
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void register() {
        // An empty host or client id returns before stopped is cleared and before any attempt is
        // made.
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(clientId)) {
            Logger.d(TAG, "PushService register() host,CLIENT_ID == null return");
            return;
        }
        stopped = false;
        // Retry every two minutes until registered or unregistered
        while (!registered && !stopped) {
            try {
                String userId = ItvContext.getParam("cn.drarito.api.config.auth.USER_ID");
                String userPwd = ItvContext.getParam("cn.drarito.api.config.auth.USER_PWD");
                // A non-empty password is sent AES-encrypted and upper-cased; an empty one is
                // passed as read.
                if (!StringUtils.isEmpty(userPwd)) {
                    userPwd = CryptoUtil.encrypt(
                            AESCoder.create_AAA_Login_KEY(),
                            ItvContext.getParam("cn.drarito.api.config.auth.USER_PWD")).toUpperCase();
                }
                PushConfig pushConfig = new PushConfig(host, port, topics, clientId,
                        userId,
                        userPwd,
                        true);
                pushConfig.setKeepAlive(300);
                Logger.d(TAG, "registerPush--" + Arrays.toString(topics));
                int errorNum = PushManager.registerWithConfig(pushConfig, pushListener, context);
                Logger.d(TAG, "PushService mqtt register errorNum=" + errorNum);
                // Any non-negative result counts as success.
                if (errorNum >= 0) {
                    registered = true;
                    PushService.setConnected(registered);
                    break;
                }
                Thread.sleep(120000L);
            } catch (Exception e) {
                Logger.d(TAG, e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void unregister() {
        // Set first, so a running register loop stops at its next check even if unregisterClient
        // throws. registered and PushService are reset only when it does not throw.
        stopped = true;
        try {
            PushManager.unregisterClient();
            Logger.d(TAG, "unregister push");
            registered = false;
            PushService.setLastTopic(null);
            PushService.setConnected(registered);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
