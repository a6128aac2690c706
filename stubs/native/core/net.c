/*
 * Stand-in for the network layer of the native library "core": URL parsing, TCP with timeouts,
 * a small HTTP GET client (with Range) over the box's file server, and one reader for the sources
 * the other natives open: file:// paths, hfs://<device>/<path> (read as http://<ip>:<port>/<path>
 * through the storage registry) and http:// URLs.
 */
#include "core.h"
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#define HEAD_MAX (256 * 1024)

void buf_add(buf_t *b, const void *d, size_t n)
{
	if (b->n + n > b->cap) {
		size_t cap = b->cap ? b->cap : 4096;
		while (cap < b->n + n)
			cap *= 2;
		b->p = realloc(b->p, cap);
		b->cap = cap;
	}
	memcpy(b->p + b->n, d, n);
	b->n += n;
}

static int hexval(int c)
{
	if (c >= '0' && c <= '9') return c - '0';
	if (c >= 'a' && c <= 'f') return c - 'a' + 10;
	if (c >= 'A' && c <= 'F') return c - 'A' + 10;
	return -1;
}

int url_parse(const char *s, url_t *u)
{
	memset(u, 0, sizeof(*u));
	u->port = -1;
	const char *p = strstr(s, "://");
	if (!p) {
		strcpy(u->scheme, "file");
		p = s;
	} else {
		size_t n = p - s;
		if (n >= sizeof(u->scheme)) return -1;
		for (size_t i = 0; i < n; i++) u->scheme[i] = (char)(s[i] | 0x20);
		p += 3;
		const char *e = p;
		while (*e && *e != '/' && *e != '?' && *e != '#') e++;
		const char *c = memchr(p, ':', e - p);
		size_t hl = (c ? c : e) - p;
		if (hl >= sizeof(u->host)) return -1;
		memcpy(u->host, p, hl);
		if (c) u->port = atoi(c + 1);
		p = e;
	}
	size_t o = 0;
	for (; *p && *p != '?' && *p != '#' && o < sizeof(u->path) - 1; p++) {
		if (*p == '%' && hexval(p[1]) >= 0 && hexval(p[2]) >= 0) {
			u->path[o++] = (char)(hexval(p[1]) * 16 + hexval(p[2]));
			p += 2;
		} else {
			u->path[o++] = *p;
		}
	}
	if (o == 0) u->path[o++] = '/';
	u->path[o] = 0;
	return 0;
}

/* The box takes paths encoded like Uri.encode(path, "/"). */
void url_encode_path(const char *path, char *out, size_t outlen)
{
	static const char *hex = "0123456789ABCDEF";
	size_t o = 0;
	for (const unsigned char *p = (const unsigned char *)path; *p && o + 4 < outlen; p++) {
		if ((*p >= 'a' && *p <= 'z') || (*p >= 'A' && *p <= 'Z') || (*p >= '0' && *p <= '9') ||
		    strchr("_-!.~'()*/", *p)) {
			out[o++] = (char)*p;
		} else {
			out[o++] = '%';
			out[o++] = hex[*p >> 4];
			out[o++] = hex[*p & 15];
		}
	}
	out[o] = 0;
}

static int wait_fd(int fd, short ev, int timeout_ms)
{
	struct pollfd pfd = { fd, ev, 0 };
	int r;
	do {
		r = poll(&pfd, 1, timeout_ms);
	} while (r < 0 && errno == EINTR);
	return r; /* 1 ready, 0 timeout, -1 error */
}

int tcp_connect_addr(unsigned int addr_be, int port, int timeout_ms)
{
	int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
	if (fd < 0) return -1;
	struct sockaddr_in sa;
	memset(&sa, 0, sizeof(sa));
	sa.sin_family = AF_INET;
	sa.sin_port = htons((unsigned short)port);
	sa.sin_addr.s_addr = addr_be;
	int fl = fcntl(fd, F_GETFL);
	fcntl(fd, F_SETFL, fl | O_NONBLOCK);
	int r = connect(fd, (struct sockaddr *)&sa, sizeof(sa));
	if (r < 0 && errno == EINPROGRESS) {
		int err = 0;
		socklen_t el = sizeof(err);
		if (wait_fd(fd, POLLOUT, timeout_ms) == 1 &&
		    getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &el) == 0 && err == 0)
			r = 0;
	}
	if (r < 0) {
		close(fd);
		return -1;
	}
	fcntl(fd, F_SETFL, fl);
	int one = 1;
	setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof(one));
	return fd;
}

int tcp_connect(const char *host, int port, int timeout_ms)
{
	struct in_addr a;
	if (inet_pton(AF_INET, host, &a) != 1) {
		struct addrinfo hints, *res = NULL;
		memset(&hints, 0, sizeof(hints));
		hints.ai_family = AF_INET;
		if (getaddrinfo(host, NULL, &hints, &res) != 0 || !res) return -1;
		a = ((struct sockaddr_in *)res->ai_addr)->sin_addr;
		freeaddrinfo(res);
	}
	return tcp_connect_addr(a.s_addr, port, timeout_ms);
}

int io_read_full(int fd, void *buf, size_t n, int timeout_ms)
{
	size_t got = 0;
	while (got < n) {
		int w = wait_fd(fd, POLLIN, timeout_ms);
		if (w == 0) return -2;
		if (w < 0) return -1;
		ssize_t r = recv(fd, (char *)buf + got, n - got, 0);
		if (r == 0) return 0;
		if (r < 0) {
			if (errno == EINTR || errno == EAGAIN) continue;
			return -1;
		}
		got += r;
	}
	return (int)n;
}

int io_write_full(int fd, const void *buf, size_t n, int timeout_ms)
{
	size_t put = 0;
	while (put < n) {
		int w = wait_fd(fd, POLLOUT, timeout_ms);
		if (w == 0) return -2;
		if (w < 0) return -1;
		ssize_t r = send(fd, (const char *)buf + put, n - put, MSG_NOSIGNAL);
		if (r < 0) {
			if (errno == EINTR || errno == EAGAIN) continue;
			return -1;
		}
		put += r;
	}
	return (int)n;
}

/* Reads a response head; returns the status code, or -1. */
int http_read_head(int fd, int timeout_ms, long long *content_length, long long *range_total)
{
	char line[1024];
	int status = -1, n = 0, first = 1;
	*content_length = -1;
	*range_total = -1;
	for (;;) {
		char c;
		if (io_read_full(fd, &c, 1, timeout_ms) != 1) return -1;
		if (c != '\n') {
			if (n < (int)sizeof(line) - 1) line[n++] = c;
			continue;
		}
		if (n > 0 && line[n - 1] == '\r') n--;
		line[n] = 0;
		if (n == 0) return status;
		if (first) {
			const char *sp = strchr(line, ' ');
			status = sp ? atoi(sp + 1) : -1;
			first = 0;
		} else if (!strncasecmp(line, "Content-Length:", 15)) {
			*content_length = atoll(line + 15);
		} else if (!strncasecmp(line, "Content-Range:", 14)) {
			const char *sl = strrchr(line, '/');
			if (sl && sl[1] != '*') *range_total = atoll(sl + 1);
		}
		n = 0;
	}
}

/* GET path (decoded) from ip:port; len 0 = to the end. Returns the status, or -1. */
int http_get(const char *ip, int port, const char *path, long long off, long long len,
             buf_t *out, long long *total)
{
	char enc[12288], req[14000], range[96] = "";
	url_encode_path(path, enc, sizeof(enc));
	if (len > 0)
		snprintf(range, sizeof(range), "Range: bytes=%lld-%lld\r\n", off, off + len - 1);
	else if (off > 0)
		snprintf(range, sizeof(range), "Range: bytes=%lld-\r\n", off);
	int rl = snprintf(req, sizeof(req), "GET %s HTTP/1.1\r\nHost: %s:%d\r\n%sConnection: close\r\n\r\n",
	                  enc, ip, port, range);
	int fd = tcp_connect(ip, port, 3000);
	if (fd < 0) return -1;
	if (io_write_full(fd, req, rl, 5000) != rl) {
		close(fd);
		return -1;
	}
	long long cl, rt;
	int status = http_read_head(fd, 10000, &cl, &rt);
	if (total) *total = status == 206 || status == 416 ? rt : (status == 200 ? cl : -1);
	long long skip = status == 200 ? off : 0; /* a server that ignored the range */
	long long want = status >= 200 && status < 300 ? (cl >= 0 ? cl : -1) : 0;
	if (status == 200 && len > 0 && (want < 0 || want > off + len)) want = off + len;
	char tmp[65536];
	long long done = 0;
	while (want < 0 || done < want) {
		size_t n = sizeof(tmp);
		if (want >= 0 && (long long)n > want - done) n = (size_t)(want - done);
		if (wait_fd(fd, POLLIN, 10000) != 1) break;
		ssize_t r = recv(fd, tmp, n, 0);
		if (r <= 0) break;
		long long s = done < skip ? (skip - done < r ? skip - done : r) : 0;
		if (out && r > s) buf_add(out, tmp + s, r - s);
		done += r;
	}
	close(fd);
	if (want >= 0 && done < want) return -1;
	return status;
}

struct src {
	int fd;            /* local file, or -1 for HTTP */
	char ip[256];
	int port;
	char path[4096];
	long long size;
	unsigned char *head;
	int headlen;
};

src_t *src_open(const char *url)
{
	url_t u;
	if (!url || url_parse(url, &u) != 0) return NULL;
	src_t *s = calloc(1, sizeof(*s));
	s->fd = -1;
	if (!strcmp(u.scheme, "file")) {
		struct stat st;
		s->fd = open(u.path, O_RDONLY | O_CLOEXEC);
		if (s->fd < 0 || fstat(s->fd, &st) != 0 || !S_ISREG(st.st_mode)) goto fail;
		s->size = st.st_size;
		return s;
	}
	if (!strcmp(u.scheme, "hfs")) {
		if (registry_lookup(u.host, s->ip, sizeof(s->ip), &s->port) != 0) goto fail;
	} else if (!strcmp(u.scheme, "http")) {
		snprintf(s->ip, sizeof(s->ip), "%s", u.host);
		s->port = u.port > 0 ? u.port : 80;
	} else {
		goto fail;
	}
	strcpy(s->path, u.path);
	buf_t b = { 0 };
	long long total = -1;
	int st = http_get(s->ip, s->port, s->path, 0, HEAD_MAX, &b, &total);
	if (st != 206 && st != 200) {
		free(b.p);
		b = (buf_t){ 0 };
		st = http_get(s->ip, s->port, s->path, 0, 0, &b, &total);
		if (st != 200) {
			free(b.p);
			goto fail;
		}
	}
	s->head = b.p;
	s->headlen = (int)b.n;
	s->size = total >= 0 ? total : (long long)b.n;
	return s;
fail:
	src_close(s);
	return NULL;
}

src_t *src_open_uri(JNIEnv *env, jobject uri)
{
	char *str = juri_str(env, uri);
	src_t *s = src_open(str);
	free(str);
	return s;
}

long long src_size(src_t *s) { return s->size; }

int src_read(src_t *s, long long off, void *dst, int len)
{
	if (off < 0 || off >= s->size || len <= 0) return 0;
	if (off + len > s->size) len = (int)(s->size - off);
	if (s->fd >= 0) {
		int got = 0;
		while (got < len) {
			ssize_t r = pread(s->fd, (char *)dst + got, len - got, off + got);
			if (r <= 0) break;
			got += r;
		}
		return got;
	}
	if (off + len <= s->headlen) {
		memcpy(dst, s->head + off, len);
		return len;
	}
	buf_t b = { 0 };
	int st = http_get(s->ip, s->port, s->path, off, len, &b, NULL);
	int n = (st == 206 || st == 200) ? (int)(b.n < (size_t)len ? b.n : (size_t)len) : 0;
	memcpy(dst, b.p, n);
	free(b.p);
	return n;
}

unsigned char *src_read_all(src_t *s, long long *n)
{
	unsigned char *p = malloc(s->size > 0 ? s->size : 1);
	if (s->fd < 0 && s->headlen < s->size) {
		buf_t b = { 0 };
		if (http_get(s->ip, s->port, s->path, 0, 0, &b, NULL) != 200 || (long long)b.n != s->size) {
			free(b.p);
			free(p);
			return NULL;
		}
		free(p);
		*n = s->size;
		return b.p ? b.p : malloc(1);
	}
	*n = src_read(s, 0, p, (int)s->size);
	return p;
}

void src_close(src_t *s)
{
	if (!s) return;
	if (s->fd >= 0) close(s->fd);
	free(s->head);
	free(s);
}
