/*
 * Stand-in for the vendor push SDK's com.itv.android.cpush.core.CrystalConnectOptions (not
 * published on any registry). It is Eclipse Paho's MqttConnectOptions under the SDK's name.
 */
package com.itv.android.cpush.core;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;

/**
 * Session, credentials, timeouts and last-will of a connect (setCleanSession, setUserName,
 * setPassword, setConnectionTimeout, setKeepAliveInterval, setWill).
 */
public class CrystalConnectOptions extends MqttConnectOptions {
}
