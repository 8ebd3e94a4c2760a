/*
 * Declares private static native entry points for reading receive speed and loss rates, and for
 * starting and stopping a multicast DRM session from URLs, ports, a threshold and a buffer.
 */
package com.jaldelio.playProxy.utils;

public class NativeSocketDrmW {

    public static void setAudioTrack(int audioTrack) {
    }

    public static void writeSamples(byte[] samples, int length) {
    }

    private static native int getSpeed();

    private static native float getLostRateLastSecond();

    private static native float getLostRateAvg();

    private static native float getLostRateMax();

    private static native int startMultiDrm(String mcUrl, int mcPort, String fccURL, int fccPort, float threshold, String lostTime, String lostUrl, byte[] buffer);

    private static native int stopMultiDrm();
}
