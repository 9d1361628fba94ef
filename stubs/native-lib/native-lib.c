/*
 * Stand-in for the app's native-lib (the JNI functions of com.talderix.easysudokuclassic.core.Native),
 * built by the Maven build with gcc for this machine. It holds no keys and decodes nothing: every
 * function returns an empty string, so the purchase signature check keeps refusing and the SQLCipher
 * stand-in gets an empty key, which it ignores.
 */
#include <jni.h>

static jstring empty(JNIEnv *env) {
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_talderix_easysudokuclassic_core_Native_dec(JNIEnv *env, jobject self, jobject context, jstring apiKey) {
    return empty(env);
}

JNIEXPORT jstring JNICALL
Java_com_talderix_easysudokuclassic_core_Native_base64enc(JNIEnv *env, jobject self, jstring apiKey) {
    return empty(env);
}

JNIEXPORT jstring JNICALL
Java_com_talderix_easysudokuclassic_core_Native_base64dec(JNIEnv *env, jobject self, jstring enc) {
    return empty(env);
}

JNIEXPORT jstring JNICALL
Java_com_talderix_easysudokuclassic_core_Native_a(JNIEnv *env, jobject self, jobject context) {
    return empty(env);
}

JNIEXPORT jstring JNICALL
Java_com_talderix_easysudokuclassic_core_Native_b(JNIEnv *env, jobject self, jobject context) {
    return empty(env);
}

JNIEXPORT jstring JNICALL
Java_com_talderix_easysudokuclassic_core_Native_c(JNIEnv *env, jobject self, jobject context) {
    return empty(env);
}

JNIEXPORT jstring JNICALL
Java_com_talderix_easysudokuclassic_core_Native_publicKey(JNIEnv *env, jobject self, jobject context) {
    return empty(env);
}
