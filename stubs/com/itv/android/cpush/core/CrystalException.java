/*
 * Stand-in for the vendor push SDK's com.itv.android.cpush.core.CrystalException (not published on
 * any registry). It carries the Eclipse Paho MqttException that CrystalClient met.
 */
package com.itv.android.cpush.core;

/**
 * A push client call failed; the message says why.
 */
public class CrystalException extends Exception {

    public CrystalException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
