/* Stand-in for libtwg_android.so, the app's native core (the dataplane engine plus its client of
 * the control server). It is not the real library: each of the five natives of app.twg.Core hands
 * its arguments to the Kotlin stand-in app.twg.stub.CoreStub and returns that object's JSON reply.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libtwg_android.so */
#include <jni.h>
#include <stdarg.h>

/* Calls the static CoreStub.<name>(...) and returns its String; on a Java exception the exception
 * stays pending and reaches the Kotlin caller. */
static jstring forward(JNIEnv *env, const char *name, const char *sig, ...) {
    jclass stub = (*env)->FindClass(env, "app/twg/stub/CoreStub");
    if (stub == NULL) return NULL;
    jmethodID method = (*env)->GetStaticMethodID(env, stub, name, sig);
    if (method == NULL) return NULL;
    va_list args;
    va_start(args, sig);
    jstring reply = (jstring)(*env)->CallStaticObjectMethodV(env, stub, method, args);
    va_end(args);
    return reply;
}

JNIEXPORT jstring JNICALL Java_app_twg_Core_nativeInit(JNIEnv *env, jclass core, jstring stateDir,
                                                       jstring controlUrl, jstring logFile) {
    return forward(env, "init", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
                   stateDir, controlUrl, logFile);
}

JNIEXPORT jstring JNICALL Java_app_twg_Core_nativeCall(JNIEnv *env, jclass core, jstring request) {
    return forward(env, "call", "(Ljava/lang/String;)Ljava/lang/String;", request);
}

JNIEXPORT jstring JNICALL Java_app_twg_Core_nativeRun(JNIEnv *env, jclass core, jint fd) {
    return forward(env, "run", "(I)Ljava/lang/String;", fd);
}

JNIEXPORT jstring JNICALL Java_app_twg_Core_nativeStop(JNIEnv *env, jclass core) {
    return forward(env, "stop", "()Ljava/lang/String;");
}

JNIEXPORT jstring JNICALL Java_app_twg_Core_nativeStatus(JNIEnv *env, jclass core) {
    return forward(env, "status", "()Ljava/lang/String;");
}
