/*
 * Stand-in for the vendor push SDK's com.itv.android.cpush.core.ICrystalPushDeliveryToken (not
 * published on any registry), the SDK's name for Eclipse Paho's IMqttDeliveryToken.
 */
package com.itv.android.cpush.core;

/**
 * Tracks the delivery of one published message.
 */
public interface ICrystalPushDeliveryToken {

    /**
     * Why the delivery failed, or null while it has not failed.
     */
    CrystalException getException();

    /**
     * The topics the message was published to.
     */
    String[] getTopics();

    /**
     * Whether the delivery has finished, successfully or not.
     */
    boolean isComplete();
}
