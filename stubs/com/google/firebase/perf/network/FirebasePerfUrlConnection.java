/*
 * Stand-in for Firebase Performance's com.google.firebase.perf.network.FirebasePerfUrlConnection
 * (firebase-perf, not served by any registry). Without Firebase Performance there is nothing to
 * measure, so connections pass through untouched.
 */
package com.google.firebase.perf.network;

/**
 * Wraps URL connections so their timings can be reported.
 */
public class FirebasePerfUrlConnection {

    private FirebasePerfUrlConnection() {
    }

    /**
     * Returns the connection (a URLConnection from URL.openConnection()) as it is.
     */
    public static Object instrument(Object connection) {
        return connection;
    }
}
