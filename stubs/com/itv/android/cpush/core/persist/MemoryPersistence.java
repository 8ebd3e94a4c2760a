/*
 * Stand-in for the vendor push SDK's com.itv.android.cpush.core.persist.MemoryPersistence (not
 * published on any registry). It is Eclipse Paho's MemoryPersistence under the SDK's name.
 */
package com.itv.android.cpush.core.persist;

/**
 * Keeps messages in flight in memory only, for the life of the process.
 */
public class MemoryPersistence extends org.eclipse.paho.client.mqttv3.persist.MemoryPersistence {
}
