/*
 * Stand-in for pbnativo, the native library that attests the device (not in this project and not
 * rebuilt). It defines MainActivity.attN only: the answer is "stub-" and the FNV-1a hash of the
 * name in hex, so it is computed from the name and proves nothing about the device.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jstring JNICALL
Java_app_fenrira_nativo_MainActivity_attN(JNIEnv *env, jclass cls, jobject ctx, jstring nome) {
    const char *s = (*env)->GetStringUTFChars(env, nome, NULL);
    unsigned int h = 2166136261u;
    for (const unsigned char *p = (const unsigned char *) s; *p; p++) h = (h ^ *p) * 16777619u;
    (*env)->ReleaseStringUTFChars(env, nome, s);
    char out[16];
    snprintf(out, sizeof out, "stub-%08x", h);
    return (*env)->NewStringUTF(env, out);
}
