/*
 * Stand-in for the firmware upgrade of the native library "core"
 * (configuration/PackageManager.doUpgrade): uploads the firmware file to the box on port 8080 with
 * the verb "UPGRADE /<file name>" and reports UpgradeTask.updateProgress(step, progress): step 1
 * uploading (progress 0..10000, the dialog's scale), step 3 upgrading (0, then 10000 once the box
 * answered 200), step 4 finished with the reboot countdown in seconds; step 2 when the upload fails.
 */
#include "core.h"
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define REBOOT_SECONDS 70 /* the same countdown the app shows after a factory reset */

static void progress(JNIEnv *env, jobject task, jmethodID m, int step, int value)
{
	(*env)->CallVoidMethod(env, task, m, step, value);
	jexc(env);
}

/* 0 on success, 1 on failure. */
JNIEXPORT jint JNICALL JNIFN(configuration_PackageManager, doUpgrade)(JNIEnv *env, jclass cls,
	jobject task, jint host, jstring file)
{
	jclass tcls = (*env)->GetObjectClass(env, task);
	jmethodID m = (*env)->GetMethodID(env, tcls, "updateProgress", "(II)V");
	if (!m) return jexc(env), 1;
	char *path = jstr_dup(env, file);
	int fd = path ? open(path, O_RDONLY | O_CLOEXEC) : -1;
	struct stat st;
	int ok = 0, sock = -1;
	if (fd < 0 || fstat(fd, &st) != 0) goto done;
	unsigned int h = (unsigned int)host;
	unsigned char b[4] = { h & 255, (h >> 8) & 255, (h >> 16) & 255, h >> 24 };
	unsigned int addr;
	memcpy(&addr, b, 4);
	sock = tcp_connect_addr(addr, 8080, 5000);
	if (sock < 0) goto done;

	const char *name = strrchr(path, '/') ? strrchr(path, '/') + 1 : path;
	char enc[4096], req[4400], ip[16];
	url_encode_path(name, enc, sizeof(enc));
	snprintf(ip, sizeof(ip), "%u.%u.%u.%u", b[0], b[1], b[2], b[3]);
	int rl = snprintf(req, sizeof(req), "UPGRADE /%s HTTP/1.1\r\nHost: %s:8080\r\n"
		"Content-Length: %lld\r\nConnection: close\r\n\r\n", enc, ip, (long long)st.st_size);
	if (io_write_full(sock, req, rl, 5000) != rl) goto done;
	progress(env, task, m, 1, 0);
	char chunk[65536];
	long long sent = 0;
	int last = 0;
	while (sent < st.st_size) {
		ssize_t n = read(fd, chunk, sizeof(chunk));
		if (n <= 0 || io_write_full(sock, chunk, n, 10000) != n) goto done;
		sent += n;
		int p = (int)(sent * 10000 / st.st_size);
		if (p - last >= 100 || sent == st.st_size) {
			progress(env, task, m, 1, p);
			last = p;
		}
	}
	progress(env, task, m, 3, 0);
	long long cl, rt;
	if (http_read_head(sock, 60000, &cl, &rt) != 200) goto done;
	progress(env, task, m, 3, 10000);
	progress(env, task, m, 4, REBOOT_SECONDS);
	ok = 1;
done:
	if (!ok) progress(env, task, m, 2, 0);
	if (sock >= 0) close(sock);
	if (fd >= 0) close(fd);
	free(path);
	return ok ? 0 : 1;
}
