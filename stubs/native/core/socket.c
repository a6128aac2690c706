/*
 * Stand-in for the native socket of the library "core" (socket/NativeSocket): a real TCP client.
 * The Java side keeps the handle in its long nativePtr (a pointer to the struct below) and passes
 * connect (ipv4 packed little-endian as ByteUtils.bytesToInt gives it, port, timeout ms).
 */
#include "core.h"
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef struct { int fd; } nsock_t;

#define SOCK(p) ((nsock_t *)(intptr_t)(p))

JNIEXPORT jlong JNICALL JNIFN(socket_NativeSocket, nativeNewSocket)(JNIEnv *env, jobject thiz)
{
	nsock_t *s = malloc(sizeof(*s));
	s->fd = -1;
	return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL JNIFN(socket_NativeSocket, nativeClose)(JNIEnv *env, jobject thiz, jlong ptr)
{
	if (!ptr) return;
	if (SOCK(ptr)->fd >= 0) close(SOCK(ptr)->fd);
	free(SOCK(ptr));
}

/* 0 when connected, 1 when not. */
JNIEXPORT jint JNICALL JNIFN(socket_NativeSocket, nativeConnect)(JNIEnv *env, jobject thiz, jlong ptr,
	jint host, jint port, jint timeout)
{
	if (!ptr) return 1;
	nsock_t *s = SOCK(ptr);
	if (s->fd >= 0) close(s->fd);
	unsigned int h = (unsigned int)host;
	unsigned char b[4] = { h & 255, (h >> 8) & 255, (h >> 16) & 255, h >> 24 };
	unsigned int addr;
	memcpy(&addr, b, 4); /* first octet first in memory: network order */
	s->fd = tcp_connect_addr(addr, port, timeout > 0 ? timeout : 5000);
	return s->fd >= 0 ? 0 : 1;
}

/* All size bytes, or -2 on a timeout, or -1 on end of stream / error. */
JNIEXPORT jint JNICALL JNIFN(socket_NativeSocket, nativeRead)(JNIEnv *env, jobject thiz, jlong ptr,
	jbyteArray data, jint offset, jint size, jint timeout)
{
	if (!ptr || SOCK(ptr)->fd < 0) return -1;
	char tmp[65536];
	int done = 0;
	while (done < size) {
		int n = size - done < (int)sizeof(tmp) ? size - done : (int)sizeof(tmp);
		int r = io_read_full(SOCK(ptr)->fd, tmp, n, timeout);
		if (r != n) return r == -2 ? -2 : -1;
		(*env)->SetByteArrayRegion(env, data, offset + done, n, (jbyte *)tmp);
		done += n;
	}
	return size;
}

JNIEXPORT jint JNICALL JNIFN(socket_NativeSocket, nativeWrite)(JNIEnv *env, jobject thiz, jlong ptr,
	jbyteArray data, jint offset, jint size, jint timeout)
{
	if (!ptr || SOCK(ptr)->fd < 0) return -1;
	char tmp[65536];
	int done = 0;
	while (done < size) {
		int n = size - done < (int)sizeof(tmp) ? size - done : (int)sizeof(tmp);
		(*env)->GetByteArrayRegion(env, data, offset + done, n, (jbyte *)tmp);
		int r = io_write_full(SOCK(ptr)->fd, tmp, n, timeout);
		if (r != n) return r == -2 ? -2 : -1;
		done += n;
	}
	return size;
}
