/*
 * Stand-in for the private headers of the native library "core" (libcore.so): declarations shared
 * by the C files beside this one (network and HTTP helpers, the storage registry, the reader of
 * file:// and hfs:// sources, android.graphics calls made through JNI, media header readers).
 */
#ifndef CORE_H
#define CORE_H

#include <jni.h>
#include <stddef.h>

#define JNIFN(cls, name) Java_com_mellaro_shared_##cls##_##name

typedef struct { unsigned char *p; size_t n, cap; } buf_t;
void buf_add(buf_t *b, const void *d, size_t n);

/* registry.c: device name -> address and port (StorageInfo.setStorage) */
int registry_lookup(const char *name, char *ip, size_t iplen, int *port);

/* net.c */
typedef struct { char scheme[16]; char host[256]; int port; char path[4096]; } url_t;
int url_parse(const char *s, url_t *u);               /* path is percent-decoded */
void url_encode_path(const char *path, char *out, size_t outlen);
int tcp_connect_addr(unsigned int addr_be, int port, int timeout_ms);
int tcp_connect(const char *ip, int port, int timeout_ms);
int io_read_full(int fd, void *buf, size_t n, int timeout_ms);   /* n, 0 EOF, -1 error, -2 timeout */
int io_write_full(int fd, const void *buf, size_t n, int timeout_ms);
int http_read_head(int fd, int timeout_ms, long long *content_length, long long *range_total);
int http_get(const char *ip, int port, const char *path, long long off, long long len,
             buf_t *out, long long *total);

typedef struct src src_t;
src_t *src_open(const char *url);
src_t *src_open_uri(JNIEnv *env, jobject uri);
long long src_size(src_t *s);
int src_read(src_t *s, long long off, void *dst, int len);
unsigned char *src_read_all(src_t *s, long long *n);
void src_close(src_t *s);

/* jni.c */
char *jstr_dup(JNIEnv *env, jstring s);
jstring jstr_new(JNIEnv *env, const char *s, int len);
char *juri_str(JNIEnv *env, jobject uri);
char *juri_file_path(JNIEnv *env, jobject uri);
int jexc(JNIEnv *env);
jobject bmp_decode(JNIEnv *env, const unsigned char *data, int len);
int bmp_bounds(JNIEnv *env, const unsigned char *data, int len, int *w, int *h);
jobject bmp_scale(JNIEnv *env, jobject bmp, int w, int h);
int bmp_size(JNIEnv *env, jobject bmp, int *w, int *h);
int bmp_save_jpeg(JNIEnv *env, jobject bmp, const char *path, int quality);
unsigned char *bmp_jpeg_bytes(JNIEnv *env, jobject bmp, int quality, int *len);
int *bmp_pixels(JNIEnv *env, jobject bmp, int *w, int *h);
jobject bmp_new(JNIEnv *env, int w, int h);
int bmp_put_pixels(JNIEnv *env, jobject bmp, const int *px, int x, int y, int w, int h);
void bmp_recycle(JNIEnv *env, jobject bmp);

/* media.c */
int img_size(src_t *s, long long base, long long len, int *w, int *h);
typedef struct {
	double duration;
	int width, height;
	char title[256], artist[256], album[256], year[32], track[32];
} media_info_t;
int media_probe(src_t *s, media_info_t *mi);
int mp4_jpeg_frame(src_t *s, double t, unsigned char **data, int *len);

#endif
