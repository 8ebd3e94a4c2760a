/*
 * Sends remote-control messages to the set-top box over MQTT push topics, and reports failure
 * through a callback if no receipt arrives in time. send picks the plain path, the encrypted path
 * or both from the last push topic, and each path adds sender fields to the caller's map before
 * publishing. A Runnable posted on a main-thread Handler acts as the timeout. onReceiptSuccess
 * removes it and reports onStbReceipt, while the Runnable firing reports onFail and drops the
 * callback. connected is set from outside through setConnected. One callback is held at a time, so
 * each send that passes its checks replaces the previous callback.
 */
package cn.drarito.mobile.tv.utils;

import android.os.Handler;
import android.os.Looper;

import cn.drarito.framework.base.encode.AESCoder;
import cn.drarito.framework.base.util.Logger;
import cn.drarito.framework.vedio.api.v3.ItvContext;
import config.AppConfig;
import cn.drarito.mobile.tv.service.PushService;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import push.client.PushManager;

public class MqttManager {
    public static MqttManager instance;
    public final String TAG = "itvapp.mqtt";
    // 回调
    public MqttCallback callback = null;
    // 主线程handler
    public final Handler handler;
    // 超时任务
    public final Runnable timeoutRunnable = this::onTimeout;

    public boolean connected = false;

    public MqttManager() {
        handler = new Handler(Looper.getMainLooper());
    }

    public static MqttManager getInstance() {
        if (instance == null) {
            instance = new MqttManager();
        }

        return instance;
    }

    public interface MqttCallback {
        void onFail();
        void onStbReceipt();
    }

    private void onTimeout() {
        if (callback != null)
            callback.onFail();

        clearCallback();
    }

    public void onReceiptSuccess() {
        handler.removeCallbacks(timeoutRunnable); //取消超时回调
        if (callback != null)
            callback.onStbReceipt();
    }

    public void cancelTimeout() {
        if (handler == null) return;
        handler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Fails at once, without touching the pending callback, when not connected, when the
     * REMOTE_CONTROL_FOR_MQTT param (default 1) is not 1, or when msg is null.
     */
    public void send(Map<String, String> msg, MqttCallback cb) {
        if (!connected ||
                ItvContext.getParamInt("cn.drarito.api.config.parm.REMOTE_CONTROL_FOR_MQTT", 1) != 1 ||
                msg == null) {
            if (cb != null)
                cb.onFail();

            return;
        }

        callback = cb;
        handler.removeCallbacks(timeoutRunnable); //每次发送重新计时
        handler.postDelayed(timeoutRunnable, 5000);

        // connected is already true here, so the branch depends on the last topic. A topic
        // containing "encrypt" in any case gives the encrypted path only. Any other non-null topic
        // gives the plain path only. A null topic gives both, encrypted first.
        if (isConnected() && PushService.getLastTopic() != null && PushService.getLastTopic().toLowerCase().contains("encrypt")) {
            sendEncrypted(msg, cb);
        }else if (isConnected() && PushService.getLastTopic() != null && !PushService.getLastTopic().toLowerCase().contains("encrypt")) {
            sendPlain(msg, cb);
        }else {
            sendEncrypted(msg, cb);
            sendPlain(msg, cb);
        }
    }

    public void sendPlain(Map<String, String> msg, MqttCallback cb) {
        callback = cb;
        handler.removeCallbacks(timeoutRunnable); //每次发送重新计时
        // This repost replaces the 5000 ms timeout set by send. The plain-only and both paths
        // therefore report onFail after 1500 ms, and the encrypted-only path after 5000 ms.
        handler.postDelayed(timeoutRunnable, 1500);

        // The map is changed in place. In the both case it arrives here already filled by
        // sendEncrypted: ver stays, and the other sender fields, including FromTopic, are
        // overwritten.
        if (!msg.containsKey("Code"))
            msg.put("ActionCode", "ITVMQTT03001");

        msg.put("TimeMillis", String.valueOf(System.currentTimeMillis()));
        msg.put("FromId", ItvContext.getToken());
        msg.put("FromTopic", "ItvMqttToMobileUser" + ItvContext.getParam("cn.drarito.api.config.auth.USER_ID"));
        msg.put("v", StoragePaths.formatVersion("431.1.2024112001a"));

        JSONObject jsonObject = new JSONObject(msg);
        Logger.d(TAG, "mqttcode = " + PushManager.publishDefaultQos(null,
                "ItvMqttToStbUser" + ItvContext.getParam("cn.drarito.api.config.auth.USER_ID"), jsonObject.toString()));
    }

    public void sendEncrypted(Map<String, String> msg, MqttCallback cb) {
        if (!msg.containsKey("Code"))
            msg.put("ActionCode", "ITVMQTT03001");

        msg.put("TimeMillis", String.valueOf(System.currentTimeMillis()));
        msg.put("FromId", ItvContext.getToken());
        msg.put("FromTopic", "ItvMqttToMobileUser" + ItvContext.getParam("cn.drarito.api.config.auth.USER_ID") + "_encrypt");
        msg.put("v", StoragePaths.formatVersion("431.1.2024112001a"));
        msg.put("ver", String.valueOf(AppConfig.VERSION_CODE));

        String mqttBodyStr = null;
        try {
            mqttBodyStr = AESCoder.encrypt(new JSONObject(msg).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject json = new JSONObject();
        try {
            // putOpt leaves out content when encryption failed and mqttBodyStr is still null.
            json.putOpt("content", mqttBodyStr);
            json.put("clientid", "*");
        } catch (JSONException e) {
            Logger.e(TAG, "send mqtt info error");
            e.printStackTrace();
        }
        Logger.d(TAG, "mqttcode = " + PushManager.publishDefaultQos(null,
                "ItvMqttToStbUser" + ItvContext.getParam("cn.drarito.api.config.auth.USER_ID") + "_encrypt", json.toString()));
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void clearCallback() {
        callback = null;
    }
}
