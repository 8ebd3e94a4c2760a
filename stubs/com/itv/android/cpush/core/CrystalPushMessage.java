/*
 * Stand-in for the vendor push SDK's com.itv.android.cpush.core.CrystalPushMessage (not published
 * on any registry). It is Eclipse Paho's MqttMessage under the SDK's name.
 */
package com.itv.android.cpush.core;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * A pushed message: payload, QoS, retained and duplicate flags (getPayload, clearPayload, getQos,
 * setQos, isRetained, setRetained, isDuplicate, setPayload, validateQos).
 */
public class CrystalPushMessage extends MqttMessage {

    /**
     * A copy of a message that arrived through Paho, with its payload and flags.
     */
    public CrystalPushMessage(MqttMessage message) {
        super(message.getPayload());
        setQos(message.getQos());
        setRetained(message.isRetained());
        setDuplicate(message.isDuplicate());
    }
}
