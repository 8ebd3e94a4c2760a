/*
 * Stand-in for the vendor push SDK's com.itv.android.cpush.core.CrystalCallback (not published on
 * any registry), the SDK's name for Eclipse Paho's MqttCallback.
 */
package com.itv.android.cpush.core;

/**
 * Told about a CrystalClient's connection and messages, on the client's own thread.
 */
public interface CrystalCallback {

    /**
     * The connection to the broker was lost; cause says why.
     */
    void connectionLost(Throwable cause);

    /**
     * A message arrived on a subscribed topic. Throwing closes the connection.
     */
    void messageArrived(String topic, CrystalPushMessage message) throws Exception;

    /**
     * A published message has been delivered (for QoS 1 and 2, acknowledged by the broker).
     */
    void deliveryComplete(ICrystalPushDeliveryToken token);
}
