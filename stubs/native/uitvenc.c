/*
 * Stand-in for libuitvenc.so, the play proxy's key library, which no registry serves. It answers the
 * natives of com.jaldelio.playProxy.LocalKeyParser and com.jaldelio.playProxy.ssl.LocalKeyParser.
 * The original hides its keys and certificates; these are plain placeholders made up for the
 * stand-in: fixed 24-byte test keys, and a self-signed client certificate (PKCS12 and its
 * certificate as the CA) that build/native.sh generates with keytool into certs.h.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#include "certs.h"

static const char KEY_HTTP[] = "standin-uitvenc-http-key";
static const char KEY_HTTPS[] = "standin-uitvenc-tls--key";
static const char KEY_DATA[] = "standin-uitvenc-data-key";

static jstring base64(JNIEnv *env, const char *data, size_t len) {
    static const char digits[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    char *out = malloc((len + 2) / 3 * 4 + 1);
    size_t o = 0;
    for (size_t i = 0; i < len; i += 3) {
        unsigned v = (unsigned char) data[i] << 16;
        if (i + 1 < len) v |= (unsigned char) data[i + 1] << 8;
        if (i + 2 < len) v |= (unsigned char) data[i + 2];
        out[o++] = digits[(v >> 18) & 63];
        out[o++] = digits[(v >> 12) & 63];
        out[o++] = i + 1 < len ? digits[(v >> 6) & 63] : '=';
        out[o++] = i + 2 < len ? digits[v & 63] : '=';
    }
    out[o] = 0;
    jstring s = (*env)->NewStringUTF(env, out);
    free(out);
    return s;
}

/* Base64 of the 24-byte key for https key requests. */
JNIEXPORT jstring JNICALL Java_com_jaldelio_playProxy_LocalKeyParser_getKeyHttps(JNIEnv *env, jobject o) {
    return base64(env, KEY_HTTPS, 24);
}

/* Base64 of the 24-byte key for http key requests and playlists. */
JNIEXPORT jstring JNICALL Java_com_jaldelio_playProxy_LocalKeyParser_getKeyHttp(JNIEnv *env, jobject o) {
    return base64(env, KEY_HTTP, 24);
}

JNIEXPORT jbyteArray JNICALL Java_com_jaldelio_playProxy_LocalKeyParser_getKey(JNIEnv *env, jobject o) {
    jbyteArray a = (*env)->NewByteArray(env, 24);
    (*env)->SetByteArrayRegion(env, a, 0, 24, (const jbyte *) KEY_DATA);
    return a;
}

/* Password of the PKCS12 store. */
JNIEXPORT jstring JNICALL Java_com_jaldelio_playProxy_ssl_LocalKeyParser_getKeyP12(JNIEnv *env, jobject o) {
    return (*env)->NewStringUTF(env, STANDIN_P12_PASSWORD);
}

/* Base64 of the client PKCS12 store (key and certificate). */
JNIEXPORT jstring JNICALL Java_com_jaldelio_playProxy_ssl_LocalKeyParser_getCertificateP12(JNIEnv *env, jobject o) {
    return (*env)->NewStringUTF(env, STANDIN_P12_BASE64);
}

/* Base64 of the CA certificate (DER) that server certificates are checked against. */
JNIEXPORT jstring JNICALL Java_com_jaldelio_playProxy_ssl_LocalKeyParser_getCertificateCA(JNIEnv *env, jobject o) {
    return (*env)->NewStringUTF(env, STANDIN_CA_BASE64);
}
