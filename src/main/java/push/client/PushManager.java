/*
 * Manages one process-wide connection to a push broker. The register methods validate a
 * PushConfig, then connect builds a CrystalClient, connects, subscribes to the configured topics
 * and registers this object as the client's callback. Arriving messages are filtered by the client
 * id in their JSON payload and handed to the PushListener on the main thread, and publishToClient
 * wraps outgoing text in the same JSON shape. A lost connection notifies the listener and starts a
 * single-thread executor that retries every ten seconds until the client is connected again or has
 * been cleared by unregister. State lives in the singleton's fields, so connect must run before
 * publish, subscribe or reconnect can do anything.
 */
package push.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.itv.android.cpush.core.CrystalCallback;
import com.itv.android.cpush.core.CrystalClient;
import com.itv.android.cpush.core.CrystalConnectOptions;
import com.itv.android.cpush.core.CrystalException;
import com.itv.android.cpush.core.CrystalPersistenceException;
import com.itv.android.cpush.core.CrystalPushMessage;
import com.itv.android.cpush.core.ICrystalPushDeliveryToken;
import com.itv.android.cpush.core.persist.MemoryPersistence;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class PushManager implements CrystalCallback {

    public static final String TAG = "itv.mqtt";
    public String topic;
    public PushMessage message;
    /**
     * Static, and set on every registerWithConfig call; isNetworkAvailable reads it, so it needs a
     * registration first.
     */
    public static Context context;
    /**
     * Holds the last error built by connectionLost and is replaced on each loss.
     */
    public ClientException error;
    public DeliveryToken token;
    public String version = "-ver:2017070601-";
    public PushListener listener;
    public static PushManager instance;
    // 用于在Activity线程中运行用
    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while a reconnect loop is running; scheduleReconnect checks it under the
     * instance lock so repeated losses share one loop.
     */
    public ScheduledExecutorService reconnectExecutor = null;

    /**
     * Replaced on each connect and cleared by unregister or a failed connect; reconnect reuses
     * connectOptions, so retries log in with the same session settings.
     */
    public CrystalClient client;
    public PushConfig config;
    public CrystalConnectOptions connectOptions;

    /**
     * Creates the shared instance on the first call; every static helper goes through it.
     */
    public static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * 向指定的client发送消息
     *
     * @param clientId      "*"代表全体
     * @param topic
     * @param message
     * @param qos
     */
    public static int publishToClient(String clientId, String topic, String message, int qos) {
        // An empty or null clientId becomes "*", which PushMessage.isForClient accepts on every
        // receiver.
        if (TextUtils.isEmpty(clientId))
            clientId = "*";
        StringBuilder sb = new StringBuilder();
        // Builds {"clientid":"<id>","content":<message>} with message inserted unquoted, so it
        // must already be JSON text for receivers to parse it; clientId "tv1" and message "\"hi\""
        // give {"clientid":"tv1","content":"hi"}.
        sb.append("{\"clientid\":\"").append(clientId).append("\",");
        sb.append("\"content\":").append(message).append("}");
        // Returns 1 on success and 0 when there is no connection or the publish fails.
        return PushManager.getInstance().publishMessage(topic, sb.toString(), qos);
    }

    public static int publishDefaultQos(String clientId, String topic,
                                        String message) {
        //默认qos=1
        return publishToClient(clientId, topic, message, 1);
    }

    /**
     * cleanSession is passed into PushConfig's persistent parameter, so true here makes connect
     * ask for a non-clean session.
     */
    public static int registerTopic(String host, int port, String topic, String clientName, String userName, String password, boolean cleanSession, PushListener listener, Context context) {
        return registerTopics(host, port, new String[]{topic}, clientName, userName, password, cleanSession, listener, context);
    }

    public static int registerTopics(String host, int port, String[] topics, String clientName, String userName, String password, boolean cleanSession, PushListener listener, Context context) {
        final PushConfig config = new PushConfig(host, port, topics, clientName, userName, password, cleanSession);
        return registerWithConfig(config, listener, context);
    }

    /**
     * Checks run in order and the first failure wins: -1 empty host, -2 port outside 1024..65535,
     * -3 null topics, -4 empty client name. Otherwise connect's result (1 or -999) is returned,
     * and any exception, including one from a null config, maps to -999.
     */
    public static int registerWithConfig(PushConfig config, PushListener listener, Context context) {
        // Stored before validation, so even a rejected call replaces the static context.
        PushManager.context = context;
        try {
            if (TextUtils.isEmpty(config.getHost())) {
                Log.d("CrystalPush", "CrystalPushManager register ErrorCode=-1");
                return -1;
            }
            // This value follows the colon in the first CrystalClient argument (host + ":" +
            // port), so it must lie in 1024..65535.
            if (config.getPort() < 1024 || config.getPort() > 65535) {
                Log.d("CrystalPush", "CrystalPushManager register ErrorCode=-2");
                return -2;
            }
            if (config.getTopics() == null) {
                Log.d("CrystalPush", "CrystalPushManager register ErrorCode=-3");
                return -3;
            }
            if (TextUtils.isEmpty(config.getClientName())) {
                Log.d("CrystalPush", "CrystalPushManager register ErrorCode=-4");
                return -4;
            }
            return PushManager.getInstance().connect(config, listener);
        } catch (Exception e) {
            Log.d("CrystalPush", "CrystalPushManager register ErrorCode=-999");
            e.printStackTrace();
            return -999;
        }
    }

    /**
     * False before connect has built a client, and after unregister or a failed connect.
     */
    public static Boolean isConnected() {
        Boolean result;
        if (PushManager.getInstance().client == null) {
            result = false;
        } else {
            result = PushManager.getInstance().client.isConnected();
        }
        return result;
    }

    public static void unsubscribeTopic(String topic) {
        PushManager.getInstance().unsubscribe(topic);
    }

    public static void unsubscribeTopics(String[] topics) {
        PushManager.getInstance().unsubscribe(topics);
    }

    /**
     * True when disconnect succeeded or there was no client; if disconnect throws, the result is
     * false and the fields stay set.
     */
    public static Boolean unregisterClient() {
        return PushManager.getInstance().unregister();
    }

    @Override
    public void connectionLost(Throwable cause) {
        try {
            // cause.getMessage() may be null. Every lost connection gets error code 32110.
            error = new ClientException(cause.getMessage());
            error.setErrorCode(32110);
            Log.i("CrystalPush", "connectionLost " + error.getMessage() + ",will reconnect later");
            // The listener runs on whatever thread calls connectionLost, unlike onMessage, which
            // is posted to the main thread.
            if (listener != null) {
                listener.onError(error);
            }
            // scheduleReconnect first sleeps 3 seconds on this thread; the surrounding catch also
            // absorbs its InterruptedException.
            scheduleReconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //做重连
    public final void reconnect() {
        try {
            // Called from the reconnect loop only after it has seen a non-null client. Subscribing
            // again is needed because the new session may not hold the old subscriptions.
            client.connect(connectOptions);
            subscribe(config.getTopics());
        } catch (Exception e) {
            e.printStackTrace();
            // 失败不做重试，下次再做
        }
    }

    //检查网络状态
    public final boolean isNetworkAvailable() {
        // True only when an active network is connected or connecting; a null context or any other
        // exception is logged and gives false.
        boolean available = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnectedOrConnecting()) {
                available = true;
            }
            Log.d("CrystalPush", "bool=" + available);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("CrystalPush", "Exception=" + e.toString());
        }
        return available;
    }

    @Override
    public void deliveryComplete(ICrystalPushDeliveryToken crystalPushDeliveryToken) {
    }

    //日志输出
    public final void log(String msg) {
        Log.i("CrystalPush", msg);
    }

    // Delivers an arrived message to the listener on the main thread
    @Override
    public void messageArrived(String topicName, CrystalPushMessage crystalPushMessage) throws Exception {
        // With no listener the message is dropped before its payload is parsed.
        if (listener != null) {
            // The posted Runnable delivers the values captured here, so a newer arrival does not
            // replace what it delivers.
            topic = topicName;
            message = new PushMessage(crystalPushMessage);
            final String arrivedTopic = topic;
            final PushMessage arrivedMessage = message;
            // config.getClientName() is the client name given at registration.
            if (!arrivedMessage.isForClient(config.getClientName())) {
                //clientname不一致的话，不处理
                return;
            }
            // Posting moves the listener call onto the main looper; exceptions thrown by the
            // listener are printed so they do not reach the main thread's loop.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        log("messageArrived");
                        listener.onMessage(arrivedTopic, arrivedMessage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Returns 1 when publish returns normally, and 0 when there is no client, it is not connected,
     * or the library throws. The retained flag passed is false, and the text is encoded with the
     * platform default charset.
     */
    public final int publishMessage(String topic, String msg, int qos) {
        if (client != null) {
            // This is the static isConnected, which reads the client of the same singleton.
            if (!isConnected()) {
                Log.d(TAG, "mqtt connected error");
                return 0;
            }
            try {
                client.publish(topic, msg.getBytes(), qos, false);
                return 1;
            } catch (CrystalPersistenceException e) {
                log(e.getMessage());
                e.printStackTrace();
                return 0;
            } catch (CrystalException e) {
                log(e.getMessage());
                e.printStackTrace();
                return 0;
            }
        }
        return 0;
    }

    /**
     * Replaces any existing client: the old one is disconnected with errors ignored, then a new
     * client on host:port with in-memory persistence is built, configured and connected before
     * subscribing.
     */
    public final int connect(PushConfig config, PushListener listener) {
        log("CrystalPushManager register start" + version);
        this.config = config;
        try {
            log("CrystalPushManager register (new CrystalClient)");
            this.listener = listener;
            if (client != null) {
                try {
                    client.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            client = new CrystalClient(config.getHost() + ":" + config.getPort(), config.getClientName(), new MemoryPersistence());
            connectOptions = new CrystalConnectOptions();
            // persistent=true gives cleanSession=false, so the broker is asked to keep the session
            // across connects.
            connectOptions.setCleanSession(!config.isPersistent());
            if (!TextUtils.isEmpty(config.getUserName())) {
                connectOptions.setUserName(config.getUserName());
            }
            if (!TextUtils.isEmpty(config.getPassword())) {
                connectOptions.setPassword(config.getPassword().toCharArray());
            }
            connectOptions.setConnectionTimeout(10);
            // getKeepAlive substitutes 120 when the configured value is zero or negative.
            connectOptions.setKeepAliveInterval(config.getKeepAlive());
            if (config.isWillEnabled()) {
                // The will uses the subject (default "monitor_subject") and a payload that falls
                // back to clientName, with QoS 1 and the retained flag set.
                connectOptions.setWill(config.getSubject(), config.getPayloadBytes(), 1, true);
            }
            // The callback is set before connect, so a loss or a message arriving during connect
            // already reaches this object.
            client.setCallback(this);
            client.connect(connectOptions);
            // If the client is not connected here, subscribe only logs, and the method still
            // returns 1.
            subscribe(config.getTopics());
            log("CrystalPushManager register end");
            log("CrystalPushManager register ErrorCode=1");
            return 1;
        } catch (Exception e) {
            // Clearing client makes isConnected false and publishMessage return 0; config and
            // listener keep the new values.
            client = null;
            connectOptions = null;
            log("CrystalPushManager register ErrorCode=-999");
            e.printStackTrace();
            return -999;
        }
    }

    // Retries the connection every 10 seconds until it is back
    public final void scheduleReconnect() throws InterruptedException {
        // The 3-second pause runs on the caller's thread before the lock is taken.
        Thread.sleep(3 * 1000);
        final ScheduledExecutorService executor;
        synchronized (this) {
            // A loss while a loop is still live returns here, so at most one loop runs at a time.
            if (reconnectExecutor != null && !reconnectExecutor.isShutdown()) {
                return;
            }
            reconnectExecutor = executor = Executors.newSingleThreadScheduledExecutor();
        }
        executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                CrystalClient current = client;
                // The first tick runs immediately because the initial delay is 0; a null client,
                // as after unregister, makes that tick shut the loop down.
                if (current != null && !current.isConnected()) {
                    reconnect();
                } else {
                    // The loop ends itself once connected or unregistered and clears the field so
                    // the next loss can start a new one.
                    synchronized (PushManager.this) {
                        executor.shutdown();
                        if (reconnectExecutor == executor) {
                            reconnectExecutor = null;
                        }
                    }
                }
            }
        }, 0, 10 * 1000, TimeUnit.MILLISECONDS);
    }

    public final void subscribe(String[] topics) throws Exception {
        // Subscribes all topics in one call; with no connected client it only logs, so callers get
        // no exception in that case.
        if ((this.client != null) && (this.client.isConnected())) {
            this.client.subscribe(topics);
        } else {
            log("Connection errorNo connection");
        }
    }

    public final Boolean unregister() {
        Boolean result = true;
        try {
            log("CrystalPushManager unregister start");
            if (client != null) {
                client.disconnect();
            }
            // Clearing client also stops a running reconnect loop at its next tick.
            client = null;
            connectOptions = null;
            listener = null;
            log("CrystalPushManager unregister end");
        } catch (Exception e) {
            result = false;
            log("CrystalPushManager unregister Error");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Unsubscription from a topic
     */
    public final void unsubscribe(String topic) {
        // Does nothing without a client; library errors are printed, not rethrown.
        if (client != null) {
            try {
                client.unsubscribe(topic);
            } catch (CrystalException e) {
                e.printStackTrace();
            }
        }
    }

    public final void unsubscribe(String[] topics) {
        if (client != null) {
            try {
                // Same as the single-topic form, but removes all the given topics in one call.
                client.unsubscribe(topics);
            } catch (CrystalException e) {
                e.printStackTrace();
            }
        }
    }
}
