/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService
 * (firebase-messaging, whose dependency tree does not resolve under Maven). It turns the intents FCM
 * starts it with into the callbacks below.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Subclassed to receive FCM messages and token changes. Each start intent is handled on the main
 * thread and the service stops itself when none is left.
 */
public class FirebaseMessagingService extends Service {

    /** A message arrived; its extras are the message. */
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /** The registration token changed; extra "token" is the new one. */
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            } else if (ACTION_RECEIVE.equals(intent.getAction())) {
                handleMessage(intent);
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * "message_type" tells a message from notices: messages the server dropped
     * ("deleted_messages") and upstream messages sent ("send_event", id in "google.message_id").
     */
    private void handleMessage(Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String type = extras.getString("message_type");
        if ("deleted_messages".equals(type)) {
            onDeletedMessages();
        } else if ("send_event".equals(type)) {
            onMessageSent(extras.getString("google.message_id"));
        } else {
            onMessageReceived(new RemoteMessage(extras));
        }
    }

    /**
     * Not bound to; FCM starts the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A message arrived while the app is in the foreground, or a data message at any time.
     */
    public void onMessageReceived(RemoteMessage message) {
    }

    /**
     * The server dropped messages meant for this app (too many pending, or too old).
     */
    public void onDeletedMessages() {
    }

    /**
     * An upstream message with this id went out.
     */
    public void onMessageSent(String msgId) {
    }

    /**
     * The app has a new registration token, to be sent to the app's server.
     */
    public void onNewToken(String token) {
    }
}
