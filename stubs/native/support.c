/*
 * Stand-in for the support libraries the player's native code was linked with (libglib-2.0.so,
 * libgthread-2.0.so) and for libdrmtsmux.so (the DRM TS remuxer), which no registry serves. The
 * Java side only loads them by name before libitvdrmmc, libuitvenc and libuitvsock; they declare
 * no natives of their own, so each is this file compiled under its name, telling the JVM the JNI
 * version it needs.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
