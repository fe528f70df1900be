/*
 * Stand-in for libkxqpplatform.so, the platform's native library, whose native work is not
 * rebuilt here. ApplicationProxy loads it and calls nativeInit; this one only prints the two paths.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_galtenor_kxqp_platform_gameplugin_ApplicationProxy_nativeInit(
		JNIEnv *env, jclass cls, jstring pluginDataPath, jstring proxyDataPath) {
	const char *plugin = (*env)->GetStringUTFChars(env, pluginDataPath, NULL);
	const char *proxy = (*env)->GetStringUTFChars(env, proxyDataPath, NULL);
	fprintf(stderr, "libkxqpplatform nativeInit: %s %s\n", plugin, proxy);
	fflush(stderr);
	(*env)->ReleaseStringUTFChars(env, pluginDataPath, plugin);
	(*env)->ReleaseStringUTFChars(env, proxyDataPath, proxy);
}
