/* libgetac: the native half of com.alvonor.touchPTT.mainndk.
 * jni1 encrypts a password for storage, jni2 decrypts it: RC4 under a fixed key, so a value
 * stored (or exported in a backup) on one machine reads back on every other; the text is
 * UTF-8, the ciphertext lowercase hex. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static const char KEY[] = "touchPTT.getac";

static void rc4(unsigned char *buf, size_t n) {
    unsigned char s[256], t;
    size_t k, klen = sizeof(KEY) - 1;
    int i, j = 0;
    for (i = 0; i < 256; i++) s[i] = (unsigned char)i;
    for (i = 0; i < 256; i++) {
        j = (j + s[i] + (unsigned char)KEY[i % klen]) & 255;
        t = s[i]; s[i] = s[j]; s[j] = t;
    }
    i = j = 0;
    for (k = 0; k < n; k++) {
        i = (i + 1) & 255;
        j = (j + s[i]) & 255;
        t = s[i]; s[i] = s[j]; s[j] = t;
        buf[k] ^= s[(s[i] + s[j]) & 255];
    }
}

/* Java String <-> UTF-8 bytes through String.getBytes / new String, so every character survives */
static jbyteArray utf8(JNIEnv *env, jstring s) {
    jclass cls = (*env)->GetObjectClass(env, s);
    jmethodID m = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    return (jbyteArray)(*env)->CallObjectMethod(env, s, m, (*env)->NewStringUTF(env, "UTF-8"));
}

static jstring fromUtf8(JNIEnv *env, const unsigned char *b, jsize n) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID m = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jbyteArray arr = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *)b);
    return (jstring)(*env)->NewObject(env, cls, m, arr, (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT jstring JNICALL Java_com_alvonor_touchPTT_mainndk_jnitemp(JNIEnv *env, jobject self, jobject ctx) {
    return (*env)->NewStringUTF(env, KEY);
}

JNIEXPORT jstring JNICALL Java_com_alvonor_touchPTT_mainndk_jni1(JNIEnv *env, jobject self, jobject ctx, jstring text) {
    static const char hex[] = "0123456789abcdef";
    jbyteArray in = utf8(env, text);
    jsize n = (*env)->GetArrayLength(env, in), k;
    unsigned char *buf = malloc(n + 1);
    char *out = malloc(2 * n + 1);
    (*env)->GetByteArrayRegion(env, in, 0, n, (jbyte *)buf);
    rc4(buf, n);
    for (k = 0; k < n; k++) {
        out[2 * k] = hex[buf[k] >> 4];
        out[2 * k + 1] = hex[buf[k] & 15];
    }
    out[2 * n] = 0;
    jstring r = (*env)->NewStringUTF(env, out);
    free(buf);
    free(out);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_alvonor_touchPTT_mainndk_jni2(JNIEnv *env, jobject self, jobject ctx, jstring text) {
    const char *s = (*env)->GetStringUTFChars(env, text, NULL);
    size_t len = strlen(s), k;
    if (len % 2) {
        (*env)->ReleaseStringUTFChars(env, text, s);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "not an encrypted value");
        return NULL;
    }
    unsigned char *buf = malloc(len / 2 + 1);
    for (k = 0; k < len / 2; k++) {
        char pair[3] = { s[2 * k], s[2 * k + 1], 0 };
        char *end;
        buf[k] = (unsigned char)strtol(pair, &end, 16);
        if (*end) {
            free(buf);
            (*env)->ReleaseStringUTFChars(env, text, s);
            (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "not an encrypted value");
            return NULL;
        }
    }
    (*env)->ReleaseStringUTFChars(env, text, s);
    rc4(buf, len / 2);
    jstring r = fromUtf8(env, buf, (jsize)(len / 2));
    free(buf);
    return r;
}
