/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.RemoteMessage
 * (firebase-messaging, whose dependency tree does not resolve under Maven). The app calls two of
 * its members: getNotification() and Notification.getBody().
 */
package com.google.firebase.messaging;

import android.os.Bundle;

/**
 * A message delivered by FCM: the extras of the intent it came in.
 */
public class RemoteMessage {

    /** Extras of a notification message start with this; "gcm.notification.body" is its text. */
    static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * The notification part of the message, or null for a data-only message.
     */
    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                return new Notification(bundle);
            }
        }
        return null;
    }

    /**
     * What the sender asked to show.
     */
    public static class Notification {

        private final String body;

        Notification(Bundle bundle) {
            this.body = bundle.getString(NOTIFICATION_PREFIX + "body");
        }

        /**
         * The notification text, or null when the sender gave none.
         */
        public String getBody() {
            return body;
        }
    }
}
