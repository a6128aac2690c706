/*
 * Stand-in for the device search of the native library "core" (configuration/QSCtl.searchDevices):
 * a real UDP search. The datagram goes to the port Java passes, at the IPv4 address named by the
 * Java system property "box.address" (or each of several, comma separated), else to
 * 255.255.255.255 as a broadcast. Each reply that arrives within about one second is handed to
 * ScanThread.echoFromDevice(reply, sender address packed little-endian, first octet in the low
 * byte).
 */
#include "core.h"
#include <arpa/inet.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static char *box_address(JNIEnv *env)
{
	jclass sys = (*env)->FindClass(env, "java/lang/System");
	jmethodID m = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring key = (*env)->NewStringUTF(env, "box.address");
	jstring v = (*env)->CallStaticObjectMethod(env, sys, m, key);
	char *r = jexc(env) ? NULL : jstr_dup(env, v);
	(*env)->DeleteLocalRef(env, key);
	(*env)->DeleteLocalRef(env, v);
	(*env)->DeleteLocalRef(env, sys);
	return r;
}

JNIEXPORT void JNICALL JNIFN(configuration_QSCtl, searchDevices)(JNIEnv *env, jclass cls, jobject thread,
	jint port, jint timeZone, jobject manager)
{
	jclass tcls = (*env)->GetObjectClass(env, thread);
	jmethodID echo = (*env)->GetMethodID(env, tcls, "echoFromDevice", "(Ljava/lang/String;I)V");
	if (!echo) {
		jexc(env);
		return;
	}
	int fd = socket(AF_INET, SOCK_DGRAM | SOCK_CLOEXEC, 0);
	if (fd < 0) return;
	struct sockaddr_in to;
	memset(&to, 0, sizeof(to));
	to.sin_family = AF_INET;
	to.sin_port = htons((unsigned short)port);
	to.sin_addr.s_addr = htonl(INADDR_BROADCAST);
	char msg[64];
	int n = snprintf(msg, sizeof(msg), "search tz=%d", timeZone);
	char *addr = box_address(env);
	if (addr && *addr) {
		/* several boxes on one network: the property lists them, comma separated */
		for (char *a = strtok(addr, ","); a; a = strtok(NULL, ",")) {
			inet_pton(AF_INET, a, &to.sin_addr);
			sendto(fd, msg, n, 0, (struct sockaddr *)&to, sizeof(to));
		}
	} else {
		int one = 1;
		setsockopt(fd, SOL_SOCKET, SO_BROADCAST, &one, sizeof(one));
		sendto(fd, msg, n, 0, (struct sockaddr *)&to, sizeof(to));
	}
	free(addr);

	long long end = now_ms() + 1000;
	for (;;) {
		long long left = end - now_ms();
		if (left <= 0) break;
		struct pollfd pfd = { fd, POLLIN, 0 };
		if (poll(&pfd, 1, (int)left) <= 0) break;
		char buf[2048];
		struct sockaddr_in from;
		socklen_t fl = sizeof(from);
		ssize_t r = recvfrom(fd, buf, sizeof(buf), 0, (struct sockaddr *)&from, &fl);
		if (r < 0) break;
		const unsigned char *b = (const unsigned char *)&from.sin_addr.s_addr;
		jint packed = (jint)(b[0] | (b[1] << 8) | (b[2] << 16) | ((unsigned int)b[3] << 24));
		jstring reply = jstr_new(env, buf, (int)r);
		if (reply) {
			(*env)->CallVoidMethod(env, thread, echo, reply, packed);
			(*env)->DeleteLocalRef(env, reply);
			if ((*env)->ExceptionCheck(env)) break; /* left for the Java caller */
		}
	}
	close(fd);
}
