/*
 * Stand-in for the native game's library llhindesdk, the other side of UniIndeJni. Each native
 * callback prints its name and arguments through Java's System.out, one line each, so a test or
 * the start sees what the game would hear.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void print_line(JNIEnv *env, const char *line) {
    jclass systemClass = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, systemClass, outField);
    jclass streamClass = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, streamClass, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
}

/* Appends ", <text>" (or the first argument without the comma) to buf. */
static void add(char *buf, size_t size, const char *text) {
    size_t len = strlen(buf);
    snprintf(buf + len, size - len, "%s%s", buf[len - 1] == '(' ? "" : ", ", text);
}

static void add_string(JNIEnv *env, char *buf, size_t size, jstring s) {
    if (s == NULL) {
        add(buf, size, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    add(buf, size, chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void add_int(char *buf, size_t size, jint value) {
    char num[16];
    snprintf(num, sizeof num, "%d", (int) value);
    add(buf, size, num);
}

#define BEGIN(name) char buf[8192]; snprintf(buf, sizeof buf, "[native] %s(", name)
#define END() strncat(buf, ")", sizeof buf - strlen(buf) - 1); print_line(env, buf)

JNIEXPORT void JNICALL Java_com_galnotra_sdk_uni_inde_UniIndeJni_onPermissionCallback(JNIEnv *env, jobject self, jboolean success) {
    BEGIN("onPermissionCallback");
    add(buf, sizeof buf, success ? "true" : "false");
    END();
}

static void result_callback(JNIEnv *env, const char *name, jboolean success, jstring data, jint code, jstring errMsg) {
    BEGIN(name);
    add(buf, sizeof buf, success ? "true" : "false");
    add_string(env, buf, sizeof buf, data);
    add_int(buf, sizeof buf, code);
    add_string(env, buf, sizeof buf, errMsg);
    END();
}

JNIEXPORT void JNICALL Java_com_galnotra_sdk_uni_inde_UniIndeJni_onLoginCallback(JNIEnv *env, jobject self, jboolean success, jstring user, jint code, jstring errMsg) {
    result_callback(env, "onLoginCallback", success, user, code, errMsg);
}

JNIEXPORT void JNICALL Java_com_galnotra_sdk_uni_inde_UniIndeJni_onPayCallback(JNIEnv *env, jobject self, jboolean success, jstring order, jint code, jstring errMsg) {
    result_callback(env, "onPayCallback", success, order, code, errMsg);
}

static void status_callback(JNIEnv *env, const char *name, jboolean success, jint code, jstring errMsg) {
    BEGIN(name);
    add(buf, sizeof buf, success ? "true" : "false");
    add_int(buf, sizeof buf, code);
    add_string(env, buf, sizeof buf, errMsg);
    END();
}

JNIEXPORT void JNICALL Java_com_galnotra_sdk_uni_inde_UniIndeJni_onQuitCallback(JNIEnv *env, jobject self, jboolean success, jint code, jstring errMsg) {
    status_callback(env, "onQuitCallback", success, code, errMsg);
}

JNIEXPORT void JNICALL Java_com_galnotra_sdk_uni_inde_UniIndeJni_onExitCallback(JNIEnv *env, jobject self, jboolean success, jint code, jstring errMsg) {
    status_callback(env, "onExitCallback", success, code, errMsg);
}

JNIEXPORT void JNICALL Java_com_galnotra_sdk_uni_inde_UniIndeJni_onSkuRequestCallback(JNIEnv *env, jobject self, jboolean success, jint code, jstring errMsg, jstring skus, jstring skuIds) {
    BEGIN("onSkuRequestCallback");
    add(buf, sizeof buf, success ? "true" : "false");
    add_int(buf, sizeof buf, code);
    add_string(env, buf, sizeof buf, errMsg);
    add_string(env, buf, sizeof buf, skus);
    add_string(env, buf, sizeof buf, skuIds);
    END();
}

static void text_callback(JNIEnv *env, const char *name, jstring text) {
    BEGIN(name);
    add_string(env, buf, sizeof buf, text);
    END();
}

JNIEXPORT void JNICALL Java_com_galnotra_sdk_uni_inde_UniIndeJni_onPhoneLinkCallback(JNIEnv *env, jobject self, jstring phone) {
    text_callback(env, "onPhoneLinkCallback", phone);
}

JNIEXPORT void JNICALL Java_com_galnotra_sdk_uni_inde_UniIndeJni_onRedeemCallback(JNIEnv *env, jobject self, jstring code) {
    text_callback(env, "onRedeemCallback", code);
}

JNIEXPORT void JNICALL Java_com_galnotra_sdk_uni_inde_UniIndeJni_onPurchaseResumedCallback(JNIEnv *env, jobject self, jstring data) {
    text_callback(env, "onPurchaseResumedCallback", data);
}

JNIEXPORT void JNICALL Java_com_galnotra_sdk_uni_inde_UniIndeJni_onGameRecordCallback(JNIEnv *env, jobject self, jstring record) {
    text_callback(env, "onGameRecordCallback", record);
}
