/*
 * Stand-in for libuitvsock.so, the play proxy's socket library, which no registry serves. It holds
 * the natives of com.jaldelio.playProxy.utils.NativeSocket (local addresses, name lookup, speed
 * probe), NativeSocketW (blocking UDP receiver calling back onData) and NativeSocketDrm (the
 * multicast session: setMCUrl, MCPlay, getMCSamples, getMCInfo, MCStop...). Streams are received
 * as they come: no DRM, no FCC burst (FCCEnabled stays 0).
 */
#include <jni.h>
#include <errno.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

#include "mc.h"

#define CLASS_SOCKET(name) Java_com_jaldelio_playProxy_utils_NativeSocket_##name
#define CLASS_W(name) Java_com_jaldelio_playProxy_utils_NativeSocketW_##name
#define CLASS_DRM(name) Java_com_jaldelio_playProxy_utils_NativeSocketDrm_##name

static void copy_string(JNIEnv *env, jstring s, char *out, size_t n) {
    out[0] = 0;
    if (s != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        if (c != NULL) {
            snprintf(out, n, "%s", c);
            (*env)->ReleaseStringUTFChars(env, s, c);
        }
    }
}

static jstring local_ip(JNIEnv *env, int which) {
    char out[512];
    net_local_ip(which, out, sizeof(out));
    return (*env)->NewStringUTF(env, out);
}

static jstring domain_ip(JNIEnv *env, jstring host) {
    char name[256], out[64];
    copy_string(env, host, name, sizeof(name));
    net_domain_ip(name, out, sizeof(out));
    return (*env)->NewStringUTF(env, out);
}

/* Fills SpeedInfo's minSpeed, maxSpeed and avgSpeed (bytes per second). */
static jint speed(JNIEnv *env, jstring host, jstring path, jint port, jobject info) {
    char h[256], p[1024];
    int min, max, avg;
    copy_string(env, host, h, sizeof(h));
    copy_string(env, path, p, sizeof(p));
    int rc = net_speed(h, p[0] ? p : "/", port, &min, &max, &avg);
    if (info != NULL) {
        jclass c = (*env)->GetObjectClass(env, info);
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, c, "minSpeed", "I"), min);
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, c, "maxSpeed", "I"), max);
        (*env)->SetIntField(env, info, (*env)->GetFieldID(env, c, "avgSpeed", "I"), avg);
    }
    return rc;
}

/* ---- NativeSocket ---- */

JNIEXPORT jstring JNICALL CLASS_SOCKET(getLocalIp)(JNIEnv *env, jclass c) { return local_ip(env, 1); }
JNIEXPORT jstring JNICALL CLASS_SOCKET(getLocalIp2)(JNIEnv *env, jclass c) { return local_ip(env, 2); }
JNIEXPORT jstring JNICALL CLASS_SOCKET(getLocalIp3)(JNIEnv *env, jclass c) { return local_ip(env, 3); }
JNIEXPORT jstring JNICALL CLASS_SOCKET(getDomainIp)(JNIEnv *env, jclass c, jstring host) { return domain_ip(env, host); }
JNIEXPORT jint JNICALL CLASS_SOCKET(getSpeed)(JNIEnv *env, jclass c, jstring host, jstring path, jint port, jobject info) {
    return speed(env, host, path, port, info);
}

/* ---- NativeSocketW: one blocking session at a time ---- */

#define NO_STOP INT_MIN

static volatile int w_stop_code = NO_STOP;
static volatile int w_initialized = 0;
static volatile long long w_received = 0;
static volatile long long w_lost = 0;
static ts_stats w_stats;

/* Receives on the calling thread and hands every datagram to NativeSocketW.onData until stopUdp(M)
 * gives the code to return, or (with a timeout) no data came for timeoutMs: then 0. -1 when the
 * socket cannot be opened. */
static jint w_receive(JNIEnv *env, jclass cls, const char *ip, int port, int length, int timeout_ms) {
    int err = 0;
    w_stop_code = NO_STOP;
    w_received = w_lost = 0;
    ts_stats_clear(&w_stats);
    int fd = mc_open_socket(ip, port, NULL, &err);
    /* Initialised either way, so a caller waiting on getInitialized goes on. */
    w_initialized = 1;
    if (fd < 0) {
        return -1;
    }
    if (length <= 0 || length > 65536) {
        length = 65536;
    }
    jmethodID on_data = (*env)->GetStaticMethodID(env, cls, "onData", "([BI)V");
    jbyteArray array = (*env)->NewByteArray(env, length);
    unsigned char *buf = malloc(length);
    long long last_data = mc_now_ms();
    jint rc = 0;
    for (;;) {
        if (w_stop_code != NO_STOP) {
            rc = w_stop_code;
            break;
        }
        ssize_t n = recv(fd, buf, length, 0);
        long long now = mc_now_ms();
        if (n > 0) {
            w_lost += ts_stats_feed(&w_stats, buf, (int) n, now) * TS_PACKET;
            w_received += n;
            last_data = now;
            (*env)->SetByteArrayRegion(env, array, 0, (jsize) n, (const jbyte *) buf);
            (*env)->CallStaticVoidMethod(env, cls, on_data, array, (jint) n);
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionClear(env);
            }
        } else if (timeout_ms > 0 && now - last_data > timeout_ms) {
            rc = 0;
            break;
        } else if (n < 0 && errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR) {
            rc = -errno;
            break;
        }
    }
    free(buf);
    (*env)->DeleteLocalRef(env, array);
    close(fd);
    return rc;
}

JNIEXPORT jint JNICALL CLASS_W(startUdp)(JNIEnv *env, jclass c, jint port, jint length) {
    return w_receive(env, c, "0.0.0.0", port, length, 0);
}

/* savePath is where the original kept its settings; nothing is saved here. */
JNIEXPORT jint JNICALL CLASS_W(startUdpM)(JNIEnv *env, jclass c, jstring ip, jint port, jint maxTimeoutMs, jstring savePath) {
    char addr[128];
    copy_string(env, ip, addr, sizeof(addr));
    return w_receive(env, c, addr[0] ? addr : "0.0.0.0", port, 65536, maxTimeoutMs);
}

JNIEXPORT jint JNICALL CLASS_W(stopUdp)(JNIEnv *env, jclass c, jint code) {
    w_stop_code = code == NO_STOP ? 0 : code;
    return 0;
}

JNIEXPORT jint JNICALL CLASS_W(stopUdpM)(JNIEnv *env, jclass c, jint code) {
    w_stop_code = code == NO_STOP ? 0 : code;
    return 0;
}

JNIEXPORT jlong JNICALL CLASS_W(getReceivedBytes)(JNIEnv *env, jclass c) { return w_received; }
JNIEXPORT jlong JNICALL CLASS_W(getLostBytes)(JNIEnv *env, jclass c) { return w_lost; }

JNIEXPORT jint JNICALL CLASS_W(setInitialize)(JNIEnv *env, jclass c) {
    w_initialized = 0;
    w_received = w_lost = 0;
    return 0;
}

JNIEXPORT jboolean JNICALL CLASS_W(getInitialized)(JNIEnv *env, jclass c) { return w_initialized ? JNI_TRUE : JNI_FALSE; }
JNIEXPORT jstring JNICALL CLASS_W(getLocalIp)(JNIEnv *env, jclass c) { return local_ip(env, 1); }
JNIEXPORT jstring JNICALL CLASS_W(getLocalIp2)(JNIEnv *env, jclass c) { return local_ip(env, 2); }
JNIEXPORT jstring JNICALL CLASS_W(getLocalIp3)(JNIEnv *env, jclass c) { return local_ip(env, 3); }
JNIEXPORT jint JNICALL CLASS_W(getSpeed)(JNIEnv *env, jclass c, jstring host, jstring path, jint port, jobject info) {
    return speed(env, host, path, port, info);
}

/* ---- NativeSocketDrm: the multicast session ---- */

static mc_receiver mc;
static int mc_ready = 0;
static char mc_url[512];
static char mc_device[64];
static char mc_fcc_url[512];
static int mc_audio; /* the audio track asked for; the whole stream is handed on */

static mc_receiver *session(void) {
    if (!mc_ready) {
        mc_init(&mc, 8 * 1024 * 1024);
        mc_ready = 1;
    }
    return &mc;
}

JNIEXPORT void JNICALL CLASS_DRM(setMCUrl)(JNIEnv *env, jobject o, jstring url) { copy_string(env, url, mc_url, sizeof(mc_url)); }
JNIEXPORT void JNICALL CLASS_DRM(setMCNetworkDevice)(JNIEnv *env, jobject o, jstring d) { copy_string(env, d, mc_device, sizeof(mc_device)); }
JNIEXPORT void JNICALL CLASS_DRM(setMCFCCUrl)(JNIEnv *env, jobject o, jstring u) { copy_string(env, u, mc_fcc_url, sizeof(mc_fcc_url)); }
/* The DRM settings are kept by the original for encrypted multicast; the stand-in's streams are
 * clear, so they are taken and not used. */
JNIEXPORT void JNICALL CLASS_DRM(setMCKeyUrl)(JNIEnv *env, jobject o, jstring s) {}
JNIEXPORT void JNICALL CLASS_DRM(setMCUserAgent)(JNIEnv *env, jobject o, jstring s) {}
JNIEXPORT void JNICALL CLASS_DRM(setMCUrlFragment)(JNIEnv *env, jobject o, jstring s) {}
JNIEXPORT void JNICALL CLASS_DRM(setMCUserCertFilePath)(JNIEnv *env, jobject o, jstring s) {}
JNIEXPORT void JNICALL CLASS_DRM(setMCUserKeyFilePath)(JNIEnv *env, jobject o, jstring s) {}
JNIEXPORT void JNICALL CLASS_DRM(setMCAudioIdentifier)(JNIEnv *env, jobject o, jint track) { mc_audio = track; }

/* Joins the address set by setMCUrl; false when it cannot be received. */
JNIEXPORT jboolean JNICALL CLASS_DRM(MCPlay)(JNIEnv *env, jobject o) {
    char ip[128];
    int port;
    if (mc_parse_udp_url(mc_url, ip, sizeof(ip), &port) != 0) {
        return JNI_FALSE;
    }
    return mc_start(session(), ip, port, mc_device, NULL, NULL, NULL) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL CLASS_DRM(MCStop)(JNIEnv *env, jobject o) { mc_stop(session()); }

/* Moves the whole TS packets received since the last call into buf; returns their byte count. */
JNIEXPORT jint JNICALL CLASS_DRM(getMCSamples)(JNIEnv *env, jobject o, jbyteArray buf) {
    static unsigned char *taken;
    mc_receiver *r = session();
    if (taken == NULL) {
        taken = malloc(r->ring_size);
    }
    jsize cap = (*env)->GetArrayLength(env, buf);
    int n = mc_take(r, taken, cap < (jsize) r->ring_size ? cap : (int) r->ring_size);
    (*env)->SetByteArrayRegion(env, buf, 0, n, (const jbyte *) taken);
    return n;
}

JNIEXPORT jstring JNICALL CLASS_DRM(getMCInfo)(JNIEnv *env, jobject o) {
    char out[512];
    mc_info(session(), out, sizeof(out), 0);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT void JNICALL CLASS_DRM(itvMCClearLostRate)(JNIEnv *env, jobject o) { mc_clear_loss(session()); }
