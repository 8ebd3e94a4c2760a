/*
 * Stand-in for the vendor push SDK's com.itv.android.cpush.core.CrystalPersistenceException (not
 * published on any registry). It carries Eclipse Paho's MqttPersistenceException.
 */
package com.itv.android.cpush.core;

/**
 * A message could not be stored for delivery.
 */
public class CrystalPersistenceException extends CrystalException {

    public CrystalPersistenceException(Throwable cause) {
        super(cause);
    }
}
