/*
 * Stand-in for the native library "ffmpeg" (libffmpeg.so), which NativeUtils.init() loads before
 * "core". Its work (media headers, the player) stands in inside "core" (core/media.c,
 * core/player.c); this library only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	return JNI_VERSION_1_6;
}
