/*
 * Stand-in for the storage registry of the native library "core": StorageInfo.setStorage(type,
 * host, ip, user, password, port, path) records device name -> address and port, through which
 * the other natives read hfs://<name>/<path> as http://<ip>:<port>/<path>.
 */
#include "core.h"
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

typedef struct entry {
	char name[256];
	char ip[256];
	int port;
	int type;
	struct entry *next;
} entry_t;

static entry_t *entries;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT void JNICALL JNIFN(common_StorageInfo, setStorage)(JNIEnv *env, jclass cls, jint type,
	jstring host, jstring ip, jstring user, jstring password, jint port, jstring path)
{
	char *name = jstr_dup(env, host), *addr = jstr_dup(env, ip);
	if (name && addr) {
		pthread_mutex_lock(&lock);
		entry_t *e = entries;
		while (e && strcasecmp(e->name, name) != 0)
			e = e->next;
		if (!e) {
			e = calloc(1, sizeof(*e));
			snprintf(e->name, sizeof(e->name), "%s", name);
			e->next = entries;
			entries = e;
		}
		snprintf(e->ip, sizeof(e->ip), "%s", addr);
		e->port = port;
		e->type = type;
		pthread_mutex_unlock(&lock);
	}
	free(name);
	free(addr);
}

int registry_lookup(const char *name, char *ip, size_t iplen, int *port)
{
	int r = -1;
	pthread_mutex_lock(&lock);
	for (entry_t *e = entries; e; e = e->next) {
		if (strcasecmp(e->name, name) == 0) {
			snprintf(ip, iplen, "%s", e->ip);
			*port = e->port;
			r = 0;
			break;
		}
	}
	pthread_mutex_unlock(&lock);
	return r;
}
