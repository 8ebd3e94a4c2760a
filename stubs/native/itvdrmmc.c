/*
 * Stand-in for libitvdrmmc.so, the DRM multicast library, which no registry serves. It answers the
 * natives of com.jaldelio.playProxy.utils.NativeSocketDrmW: startMultiDrm joins the multicast
 * address and hands every run of TS packets, copied into the given buffer, to
 * NativeSocketDrmW.writeSamples(buffer, length) from its receiving thread; the loss figures come
 * from the TS continuity counters. Streams are taken as clear (no DRM, no FCC).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#include "mc.h"

static JavaVM *vm;
static mc_receiver drm;
static jclass drm_class;
static jmethodID write_samples;
static jbyteArray drm_buffer;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    mc_init(&drm, 4 * 1024 * 1024);
    return JNI_VERSION_1_6;
}

static void on_samples(void *ctx, const unsigned char *data, int len) {
    JNIEnv *env;
    if ((*vm)->AttachCurrentThread(vm, (void **) &env, NULL) != JNI_OK) {
        return;
    }
    jsize cap = (*env)->GetArrayLength(env, drm_buffer);
    int n = len < cap ? len : cap;
    (*env)->SetByteArrayRegion(env, drm_buffer, 0, n, (const jbyte *) data);
    (*env)->CallStaticVoidMethod(env, drm_class, write_samples, drm_buffer, (jint) n);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
    }
}

/* The receiving thread is attached on its first samples and detached as it ends. */
static void on_end(void *ctx) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) == JNI_OK) {
        (*vm)->DetachCurrentThread(vm);
    }
}

#define CLASS(name) Java_com_jaldelio_playProxy_utils_NativeSocketDrmW_##name

JNIEXPORT jint JNICALL CLASS(getSpeed)(JNIEnv *env, jclass c) {
    return drm.speed_bps;
}

JNIEXPORT jfloat JNICALL CLASS(getLostRateLastSecond)(JNIEnv *env, jclass c) { return drm.stats.current_rate; }
JNIEXPORT jfloat JNICALL CLASS(getLostRateAvg)(JNIEnv *env, jclass c) { return ts_stats_avg(&drm.stats); }
JNIEXPORT jfloat JNICALL CLASS(getLostRateMax)(JNIEnv *env, jclass c) { return drm.stats.max_rate; }

/* fccURL/fccPort, the loss threshold and the loss report address are kept by the original for its
 * FCC and loss reports; the stand-in receives mcUrl:mcPort only. 0 when receiving, -1 otherwise. */
JNIEXPORT jint JNICALL CLASS(startMultiDrm)(JNIEnv *env, jclass c, jstring mcUrl, jint mcPort, jstring fccURL,
                                            jint fccPort, jfloat threshold, jstring lostTime, jstring lostUrl,
                                            jbyteArray buffer) {
    char ip[128] = "";
    if (mcUrl != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, mcUrl, NULL);
        int port;
        if (mc_parse_udp_url(s, ip, sizeof(ip), &port) != 0 || strchr(s, ':') == NULL) {
            snprintf(ip, sizeof(ip), "%s", s);
        }
        (*env)->ReleaseStringUTFChars(env, mcUrl, s);
    }
    mc_stop(&drm);
    if (drm_buffer != NULL) {
        (*env)->DeleteGlobalRef(env, drm_buffer);
    }
    if (drm_class == NULL) {
        drm_class = (*env)->NewGlobalRef(env, c);
        write_samples = (*env)->GetStaticMethodID(env, c, "writeSamples", "([BI)V");
    }
    drm_buffer = (*env)->NewGlobalRef(env, buffer);
    return mc_start(&drm, ip[0] ? ip : "0.0.0.0", mcPort, NULL, on_samples, on_end, NULL) ? 0 : -1;
}

JNIEXPORT jint JNICALL CLASS(stopMultiDrm)(JNIEnv *env, jclass c) {
    mc_stop(&drm);
    return 0;
}
