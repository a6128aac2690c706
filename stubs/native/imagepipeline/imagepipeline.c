/*
 * Stand-in for Fresco's native library "imagepipeline" (its Android builds can't load on this
 * host): the native memory that Fresco's NativeMemoryChunk keeps encoded images in, as plain heap
 * memory. Only the NativeMemoryChunk methods are here; nothing in the app reaches the others.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define CHUNK(name) Java_com_facebook_imagepipeline_memory_NativeMemoryChunk_##name

JNIEXPORT jlong JNICALL CHUNK(nativeAllocate)(JNIEnv *env, jclass cls, jint size)
{
	void *p = malloc(size > 0 ? (size_t)size : 1);
	if (!p) {
		jclass oom = (*env)->FindClass(env, "java/lang/OutOfMemoryError");
		(*env)->ThrowNew(env, oom, "nativeAllocate");
	}
	return (jlong)(intptr_t)p;
}

JNIEXPORT void JNICALL CHUNK(nativeFree)(JNIEnv *env, jclass cls, jlong address)
{
	free((void *)(intptr_t)address);
}

JNIEXPORT void JNICALL CHUNK(nativeCopyToByteArray)(JNIEnv *env, jclass cls, jlong address,
		jbyteArray array, jint offset, jint count)
{
	(*env)->SetByteArrayRegion(env, array, offset, count, (const jbyte *)(intptr_t)address);
}

JNIEXPORT void JNICALL CHUNK(nativeCopyFromByteArray)(JNIEnv *env, jclass cls, jlong address,
		jbyteArray array, jint offset, jint count)
{
	(*env)->GetByteArrayRegion(env, array, offset, count, (jbyte *)(intptr_t)address);
}

JNIEXPORT void JNICALL CHUNK(nativeMemcpy)(JNIEnv *env, jclass cls, jlong dst, jlong src, jint count)
{
	memmove((void *)(intptr_t)dst, (const void *)(intptr_t)src, (size_t)count);
}

JNIEXPORT jbyte JNICALL CHUNK(nativeReadByte)(JNIEnv *env, jclass cls, jlong address)
{
	return *(const jbyte *)(intptr_t)address;
}
