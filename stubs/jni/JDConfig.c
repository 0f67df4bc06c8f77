/*
 * Stand-in for the native library JDConfig of com.jd.smart.jdlink.JDConfig (not to be had): it keeps the
 * credentials that startWifiConfig hands it under the handle of init, and loop reports them and its progress
 * through the instance's callbackHandler until init's sec seconds have passed. It sends nothing itself.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

struct config {
    int mode;
    int sec;
    int started;
    char ssid[64];
    char pwd[128];
    char uid[128];
};

static void copy(JNIEnv *env, jstring s, int len, char *to, size_t size) {
    const char *c;
    to[0] = 0;
    if (s == NULL || (c = (*env)->GetStringUTFChars(env, s, NULL)) == NULL) return;
    if (len < 0 || (size_t) len > strlen(c)) len = (int) strlen(c);
    if ((size_t) len >= size) len = (int) size - 1;
    memcpy(to, c, len);
    to[len] = 0;
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* Calls a method of this->callbackHandler; returns 0 if it threw. Frees its local references, since loop calls it
   many times in one native frame. */
static int callback(JNIEnv *env, jobject thiz, const char *name, const char *sig, ...) {
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID fid = (*env)->GetFieldID(env, cls, "callbackHandler", "Lcom/jd/smart/jdlink/JDConfig$CallbackHandler;");
    jobject handler = fid ? (*env)->GetObjectField(env, thiz, fid) : NULL;
    jclass hcls;
    jmethodID mid;
    va_list args;
    (*env)->DeleteLocalRef(env, cls);
    if (handler == NULL) return !(*env)->ExceptionCheck(env);
    hcls = (*env)->GetObjectClass(env, handler);
    mid = (*env)->GetMethodID(env, hcls, name, sig);
    (*env)->DeleteLocalRef(env, hcls);
    if (mid != NULL) {
        va_start(args, sig);
        (*env)->CallVoidMethodV(env, handler, mid, args);
        va_end(args);
    }
    (*env)->DeleteLocalRef(env, handler);
    return mid != NULL && !(*env)->ExceptionCheck(env);
}

JNIEXPORT jlong JNICALL Java_com_jd_smart_jdlink_JDConfig_init(JNIEnv *env, jobject thiz, jint mode, jint sec) {
    struct config *c = calloc(1, sizeof *c);
    if (c == NULL) return 0;
    c->mode = mode;
    c->sec = sec;
    return (jlong) (intptr_t) c;
}

JNIEXPORT void JNICALL Java_com_jd_smart_jdlink_JDConfig_release(JNIEnv *env, jobject thiz, jlong handle) {
    free((void *) (intptr_t) handle);
}

JNIEXPORT void JNICALL Java_com_jd_smart_jdlink_JDConfig_startWifiConfig(JNIEnv *env, jobject thiz, jlong handle,
        jstring ssid, jint ssidLen, jstring pwd, jint pwdLen, jstring uid, jint uidLen, jbyteArray bmac) {
    struct config *c = (struct config *) (intptr_t) handle;
    if (c == NULL) return;
    copy(env, ssid, ssidLen, c->ssid, sizeof c->ssid);
    copy(env, pwd, pwdLen, c->pwd, sizeof c->pwd);
    copy(env, uid, uidLen, c->uid, sizeof c->uid);
    c->started = 1;
}

JNIEXPORT void JNICALL Java_com_jd_smart_jdlink_JDConfig_loop(JNIEnv *env, jobject thiz, jlong handle) {
    struct config *c = (struct config *) (intptr_t) handle;
    char line[256];
    struct timespec step = {0, 100000000};
    int steps, i;
    jstring s;
    if (c == NULL) return;
    if (!c->started) {
        s = (*env)->NewStringUTF(env, "startWifiConfig not called");
        callback(env, thiz, "onConfigLogCallBack", "(ILjava/lang/String;)V", c->mode, s);
        return;
    }
    snprintf(line, sizeof line, "ssid=%s pwdLen=%d uid=%s", c->ssid, (int) strlen(c->pwd), c->uid);
    s = (*env)->NewStringUTF(env, line);
    if (!callback(env, thiz, "onConfigLogCallBack", "(ILjava/lang/String;)V", c->mode, s)) return;
    /* progress in percent and elapsed seconds, every 100 ms */
    steps = c->sec > 0 ? c->sec * 10 : 1;
    for (i = 1; i <= steps; i++) {
        nanosleep(&step, NULL);
        if (!callback(env, thiz, "onConfigProcessCallBack", "(II)V", i * 100 / steps, i / 10)) return;
    }
    /* no device answers a stand-in: the run ends by its timeout */
    s = (*env)->NewStringUTF(env, "timeout");
    callback(env, thiz, "onConfigNotifyCallBack", "(ILjava/lang/String;)V", 0, s);
}

JNIEXPORT jstring JNICALL Java_com_jd_smart_jdlink_JDConfig_getVersion(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "JDConfig stand-in 1.0");
}
