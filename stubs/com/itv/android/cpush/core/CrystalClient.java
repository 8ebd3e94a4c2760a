/*
 * Stand-in for the vendor push SDK's com.itv.android.cpush.core.CrystalClient (not published on any
 * registry). Eclipse Paho's MqttClient does the MQTT work; this class gives it the SDK's names.
 */
package com.itv.android.cpush.core;

import com.itv.android.cpush.core.persist.MemoryPersistence;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttPersistenceException;

/**
 * A blocking MQTT client: each call returns when the broker has answered.
 */
public class CrystalClient {

    private final MqttClient client;

    /**
     * @param serverUri the broker, e.g. "tcp://host:1883"
     * @param clientId  the id this client connects under
     */
    public CrystalClient(String serverUri, String clientId, MemoryPersistence persistence) throws CrystalException {
        try {
            client = new MqttClient(serverUri, clientId, persistence);
        } catch (MqttException e) {
            throw wrap(e);
        }
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void connect(CrystalConnectOptions options) throws CrystalException {
        try {
            client.connect(options);
        } catch (MqttException e) {
            throw wrap(e);
        }
    }

    /**
     * Subscribes to every topic with QoS 1.
     */
    public void subscribe(String[] topics) throws CrystalException {
        try {
            client.subscribe(topics);
        } catch (MqttException e) {
            throw wrap(e);
        }
    }

    public void unsubscribe(String topic) throws CrystalException {
        try {
            client.unsubscribe(topic);
        } catch (MqttException e) {
            throw wrap(e);
        }
    }

    public void unsubscribe(String[] topics) throws CrystalException {
        try {
            client.unsubscribe(topics);
        } catch (MqttException e) {
            throw wrap(e);
        }
    }

    /**
     * Returns once the message is delivered as far as its QoS asks.
     */
    public void publish(String topic, byte[] payload, int qos, boolean retained)
            throws CrystalPersistenceException, CrystalException {
        try {
            client.publish(topic, payload, qos, retained);
        } catch (MqttException e) {
            throw wrap(e);
        }
    }

    /**
     * Waits for work in progress to finish, then disconnects.
     */
    public void disconnect() throws CrystalException {
        try {
            client.disconnect();
        } catch (MqttException e) {
            throw wrap(e);
        }
    }

    /**
     * The callback is told of lost connections, arrived messages and completed deliveries.
     */
    public void setCallback(final CrystalCallback callback) {
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
                callback.connectionLost(cause);
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                callback.messageArrived(topic, new CrystalPushMessage(message));
            }

            @Override
            public void deliveryComplete(final IMqttDeliveryToken token) {
                callback.deliveryComplete(new ICrystalPushDeliveryToken() {
                    @Override
                    public CrystalException getException() {
                        MqttException e = token.getException();
                        return e == null ? null : wrap(e);
                    }

                    @Override
                    public String[] getTopics() {
                        return token.getTopics();
                    }

                    @Override
                    public boolean isComplete() {
                        return token.isComplete();
                    }
                });
            }
        });
    }

    private static CrystalException wrap(MqttException e) {
        if (e instanceof MqttPersistenceException) {
            return new CrystalPersistenceException(e);
        }
        return new CrystalException(e);
    }
}
