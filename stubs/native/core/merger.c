/*
 * Stand-in for the picture merger of the native library "core" (image/ImageMerger). Each merge
 * loads the input pictures (file:// or hfs://) through android.graphics at the first one's size
 * (its longer side capped at the int the callers pass, a size limit), combines them per pixel and
 * writes a JPEG: denoise mean = mean, denoise max = maximum, denoise medium = median, HDR = mean
 * weighted by how well exposed each pixel is, focus stack = the pixel of the picture that is
 * sharpest there (local Laplacian energy), dehaze = mean with each channel's levels stretched.
 * exportVideo writes an MP4 (ISO base media) file with one video track whose samples are the
 * frames as JPEG pictures ('jpeg' sample entry), at the fps passed in "mode", 1080 or 720 lines
 * high for scale 2 or 1. Progress goes out through reportProgress(stage, per-mille): stage 1
 * loading, 7 (focus stack) or 10 merging, 11 saving; exportVideo reports (frame count, per-mille).
 * A false answer stops the work.
 */
#include "core.h"
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define QUALITY 90
#define VIDEO_QUALITY 85

enum { M_MEAN, M_MAX, M_MEDIAN, M_HDR, M_FOCUS, M_DEHAZE };

typedef struct { char *tmp; } merger_t;

JNIEXPORT jlong JNICALL JNIFN(image_ImageMerger, initMerger)(JNIEnv *env, jobject thiz, jstring tmpDir)
{
	merger_t *m = calloc(1, sizeof(*m));
	m->tmp = jstr_dup(env, tmpDir);
	return (jlong)(intptr_t)m;
}

JNIEXPORT void JNICALL JNIFN(image_ImageMerger, destroyMerger)(JNIEnv *env, jobject thiz, jlong p)
{
	merger_t *m = (merger_t *)(intptr_t)p;
	if (!m) return;
	free(m->tmp);
	free(m);
}

static int report(JNIEnv *env, jobject thiz, int a, int b)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID m = (*env)->GetMethodID(env, cls, "reportProgress", "(II)Z");
	(*env)->DeleteLocalRef(env, cls);
	if (!m) return jexc(env), 1;
	jboolean go = (*env)->CallBooleanMethod(env, thiz, m, a, b);
	return jexc(env) ? 0 : go;
}

static int list_size(JNIEnv *env, jobject list)
{
	jclass cls = (*env)->FindClass(env, "java/util/List");
	int n = (*env)->CallIntMethod(env, list, (*env)->GetMethodID(env, cls, "size", "()I"));
	(*env)->DeleteLocalRef(env, cls);
	return jexc(env) ? 0 : n;
}

/* Picture i of the list decoded; scaled to *w x *h when those are > 0, else capped at cap. */
static jobject load(JNIEnv *env, jobject list, int i, int *w, int *h, int cap)
{
	jclass cls = (*env)->FindClass(env, "java/util/List");
	jobject uri = (*env)->CallObjectMethod(env, list, (*env)->GetMethodID(env, cls, "get", "(I)Ljava/lang/Object;"), i);
	(*env)->DeleteLocalRef(env, cls);
	if (jexc(env) || !uri) return NULL;
	src_t *s = src_open_uri(env, uri);
	(*env)->DeleteLocalRef(env, uri);
	if (!s) return NULL;
	long long n;
	unsigned char *d = src_read_all(s, &n);
	src_close(s);
	jobject bmp = d ? bmp_decode(env, d, (int)n) : NULL;
	free(d);
	int bw, bh;
	if (!bmp || bmp_size(env, bmp, &bw, &bh) != 0) return NULL;
	if (*w <= 0 || *h <= 0) {
		double k = cap > 0 && (bw > cap || bh > cap) ? (double)cap / (bw > bh ? bw : bh) : 1;
		*w = (int)(bw * k);
		*h = (int)(bh * k);
	}
	if (bw != *w || bh != *h) {
		jobject sc = bmp_scale(env, bmp, *w, *h);
		bmp_recycle(env, bmp);
		(*env)->DeleteLocalRef(env, bmp);
		bmp = sc;
	}
	return bmp;
}

#define R(c) (((c) >> 16) & 255)
#define G(c) (((c) >> 8) & 255)
#define B(c) ((c) & 255)
#define RGB(r, g, b) ((int)(0xFF000000u | (unsigned)(r) << 16 | (unsigned)(g) << 8 | (unsigned)(b)))
#define LUM(c) ((R(c) * 299 + G(c) * 587 + B(c) * 114) / 1000)

static int cmp_int(const void *a, const void *b) { return *(const int *)a - *(const int *)b; }

/* Sharpness of every pixel: |Laplacian| of the luminance summed over the 3x3 around it. */
static void sharpness(const int *px, int w, int h, int *out)
{
	int *lap = calloc((size_t)w * h, sizeof(int));
	for (int y = 1; y < h - 1; y++)
		for (int x = 1; x < w - 1; x++) {
			const int *p = px + (size_t)y * w + x;
			lap[(size_t)y * w + x] = abs(4 * LUM(p[0]) - LUM(p[-1]) - LUM(p[1]) - LUM(p[-w]) - LUM(p[w]));
		}
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			int s = 0;
			for (int dy = -1; dy <= 1; dy++)
				for (int dx = -1; dx <= 1; dx++) {
					int yy = y + dy, xx = x + dx;
					if (yy >= 0 && yy < h && xx >= 0 && xx < w) s += lap[(size_t)yy * w + xx];
				}
			out[(size_t)y * w + x] = s;
		}
	free(lap);
}

static void stretch(int *px, size_t n)
{
	for (int ch = 0; ch < 3; ch++) {
		size_t hist[256] = { 0 }, acc = 0;
		int lo = 0, hi = 255, shift = 16 - 8 * ch;
		for (size_t i = 0; i < n; i++) hist[(px[i] >> shift) & 255]++;
		for (lo = 0; lo < 255 && (acc += hist[lo]) <= n / 200; lo++) {}
		acc = 0;
		for (hi = 255; hi > 0 && (acc += hist[hi]) <= n / 200; hi--) {}
		if (hi <= lo) continue;
		for (size_t i = 0; i < n; i++) {
			int v = ((px[i] >> shift) & 255) - lo;
			v = v < 0 ? 0 : v * 255 / (hi - lo);
			px[i] = (px[i] & ~(255 << shift)) | (v > 255 ? 255 : v) << shift;
		}
	}
}

static jboolean merge(JNIEnv *env, jobject thiz, jobject list, jstring output, int cap, int mode)
{
	int n = list_size(env, list), w = 0, h = 0, ok = 0;
	if (n <= 0) return JNI_FALSE;
	int **img = calloc(n, sizeof(int *));
	char *out = NULL;
	int *res = NULL;
	if (!report(env, thiz, 1, 0)) goto done;
	for (int i = 0; i < n; i++) {
		jobject bmp = load(env, list, i, &w, &h, cap);
		int bw, bh;
		if (!bmp) goto done;
		img[i] = bmp_pixels(env, bmp, &bw, &bh);
		bmp_recycle(env, bmp);
		(*env)->DeleteLocalRef(env, bmp);
		if (!img[i] || !report(env, thiz, 1, (i + 1) * 1000 / n)) goto done;
	}
	size_t np = (size_t)w * h;
	res = malloc(np * sizeof(int));
	int stage = mode == M_FOCUS ? 7 : 10;
	if (!report(env, thiz, stage, 0)) goto done;
	if (mode == M_FOCUS) {
		int *best = malloc(np * sizeof(int)), *score = malloc(np * sizeof(int));
		for (int k = 0; k < n; k++) {
			sharpness(img[k], w, h, score);
			for (size_t i = 0; i < np; i++)
				if (k == 0 || score[i] > best[i]) best[i] = score[i], res[i] = img[k][i];
			if (!report(env, thiz, stage, (k + 1) * 1000 / n)) {
				free(best);
				free(score);
				goto done;
			}
		}
		free(best);
		free(score);
	} else {
		int *v[3];
		for (int c = 0; c < 3; c++) v[c] = malloc(n * sizeof(int));
		int step = h / 20 > 0 ? h / 20 : 1;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				size_t i = (size_t)y * w + x;
				long long s[3] = { 0 }, ws = 0;
				int mx[3] = { 0 };
				for (int k = 0; k < n; k++) {
					int c = img[k][i], c3[3] = { R(c), G(c), B(c) };
					long long wt = mode == M_HDR ? 256 - abs(2 * LUM(c) - 255) : 1;
					ws += wt;
					for (int ch = 0; ch < 3; ch++) {
						s[ch] += wt * c3[ch];
						if (c3[ch] > mx[ch]) mx[ch] = c3[ch];
						v[ch][k] = c3[ch];
					}
				}
				if (mode == M_MAX) {
					res[i] = RGB(mx[0], mx[1], mx[2]);
				} else if (mode == M_MEDIAN) {
					for (int ch = 0; ch < 3; ch++) qsort(v[ch], n, sizeof(int), cmp_int);
					res[i] = n % 2 ? RGB(v[0][n / 2], v[1][n / 2], v[2][n / 2])
					               : RGB((v[0][n / 2 - 1] + v[0][n / 2]) / 2, (v[1][n / 2 - 1] + v[1][n / 2]) / 2,
					                     (v[2][n / 2 - 1] + v[2][n / 2]) / 2);
				} else {
					res[i] = RGB(s[0] / ws, s[1] / ws, s[2] / ws);
				}
			}
			if ((y + 1) % step == 0 && !report(env, thiz, stage, (y + 1) * 1000 / h)) {
				for (int c = 0; c < 3; c++) free(v[c]);
				goto done;
			}
		}
		for (int c = 0; c < 3; c++) free(v[c]);
		if (mode == M_DEHAZE) stretch(res, np);
	}
	if (!report(env, thiz, stage, 1000) || !report(env, thiz, 11, 0)) goto done;
	jobject bmp = bmp_new(env, w, h);
	out = jstr_dup(env, output);
	if (bmp && out && bmp_put_pixels(env, bmp, res, 0, 0, w, h) == 0 && bmp_save_jpeg(env, bmp, out, QUALITY) == 0)
		ok = 1;
	bmp_recycle(env, bmp);
	if (ok) report(env, thiz, 11, 1000);
done:
	for (int i = 0; i < n; i++) free(img[i]);
	free(img);
	free(res);
	free(out);
	return ok ? JNI_TRUE : JNI_FALSE;
}

#define MERGE_FN(name, mode) \
	JNIEXPORT jboolean JNICALL JNIFN(image_ImageMerger, name)(JNIEnv *env, jobject thiz, jlong p, \
		jobject list, jstring output, jint cap) { return merge(env, thiz, list, output, cap, mode); }
MERGE_FN(focusStackMergeImages, M_FOCUS)
MERGE_FN(hdrMergeImages, M_HDR)
MERGE_FN(dehazeImage, M_DEHAZE)
MERGE_FN(denoiseImagesMean, M_MEAN)
MERGE_FN(denoiseImagesMax, M_MAX)
MERGE_FN(denoiseImagesMedium, M_MEDIAN)

/* ---- MP4 writer ---- */

static void put32(buf_t *b, uint32_t v)
{
	unsigned char c[4] = { v >> 24, v >> 16, v >> 8, v };
	buf_add(b, c, 4);
}
static void put16(buf_t *b, unsigned v)
{
	unsigned char c[2] = { v >> 8, v };
	buf_add(b, c, 2);
}
static void zeros(buf_t *b, int n)
{
	static const unsigned char z[64];
	buf_add(b, z, n);
}
static size_t box(buf_t *b, const char *type)
{
	size_t at = b->n;
	put32(b, 0);
	buf_add(b, type, 4);
	return at;
}
static void end(buf_t *b, size_t at)
{
	uint32_t n = (uint32_t)(b->n - at);
	unsigned char c[4] = { n >> 24, n >> 16, n >> 8, n };
	memcpy(b->p + at, c, 4);
}
static void matrix(buf_t *b)
{
	put32(b, 0x10000); put32(b, 0); put32(b, 0);
	put32(b, 0); put32(b, 0x10000); put32(b, 0);
	put32(b, 0); put32(b, 0); put32(b, 0x40000000);
}

static void write_moov(buf_t *b, int w, int h, int fps, int n, const uint32_t *sizes, uint32_t first)
{
	uint32_t ms = (uint32_t)((long long)n * 1000 / fps);
	size_t moov = box(b, "moov"), a, t, md, mi, st, e;
	a = box(b, "mvhd");
	put32(b, 0); put32(b, 0); put32(b, 0); put32(b, 1000); put32(b, ms);
	put32(b, 0x10000); put16(b, 0x100); zeros(b, 10); matrix(b); zeros(b, 24); put32(b, 2);
	end(b, a);
	t = box(b, "trak");
	a = box(b, "tkhd");
	put32(b, 3); put32(b, 0); put32(b, 0); put32(b, 1); put32(b, 0); put32(b, ms);
	zeros(b, 8); put16(b, 0); put16(b, 0); put16(b, 0); put16(b, 0); matrix(b);
	put32(b, (uint32_t)w << 16); put32(b, (uint32_t)h << 16);
	end(b, a);
	md = box(b, "mdia");
	a = box(b, "mdhd");
	put32(b, 0); put32(b, 0); put32(b, 0); put32(b, fps); put32(b, n); put16(b, 0x55C4); put16(b, 0);
	end(b, a);
	a = box(b, "hdlr");
	put32(b, 0); put32(b, 0); buf_add(b, "vide", 4); zeros(b, 12); buf_add(b, "VideoHandler", 13);
	end(b, a);
	mi = box(b, "minf");
	a = box(b, "vmhd");
	put32(b, 1); zeros(b, 8);
	end(b, a);
	a = box(b, "dinf");
	e = box(b, "dref");
	put32(b, 0); put32(b, 1); put32(b, 12); buf_add(b, "url ", 4); put32(b, 1);
	end(b, e);
	end(b, a);
	st = box(b, "stbl");
	a = box(b, "stsd");
	put32(b, 0); put32(b, 1);
	e = box(b, "jpeg");
	zeros(b, 6); put16(b, 1); put16(b, 0); put16(b, 0); zeros(b, 12);
	put16(b, w); put16(b, h); put32(b, 0x480000); put32(b, 0x480000); put32(b, 0); put16(b, 1);
	unsigned char name[32] = { 12, 'P', 'h', 'o', 't', 'o', ' ', '-', ' ', 'J', 'P', 'E', 'G' };
	buf_add(b, name, 32); put16(b, 24); put16(b, 0xFFFF);
	end(b, e);
	end(b, a);
	a = box(b, "stts");
	put32(b, 0); put32(b, 1); put32(b, n); put32(b, 1);
	end(b, a);
	a = box(b, "stsc");
	put32(b, 0); put32(b, 1); put32(b, 1); put32(b, n); put32(b, 1);
	end(b, a);
	a = box(b, "stsz");
	put32(b, 0); put32(b, 0); put32(b, n);
	for (int i = 0; i < n; i++) put32(b, sizes[i]);
	end(b, a);
	a = box(b, "stco");
	put32(b, 0); put32(b, 1); put32(b, first);
	end(b, a);
	end(b, st);
	end(b, mi);
	end(b, md);
	end(b, t);
	end(b, moov);
}

JNIEXPORT jboolean JNICALL JNIFN(image_ImageMerger, exportVideo)(JNIEnv *env, jobject thiz, jlong p,
	jobject list, jstring output, jint scale, jint mode)
{
	int n = list_size(env, list), fps = mode > 0 ? mode : 15, w = 0, h = 0, ok = 0;
	char *path = jstr_dup(env, output);
	FILE *f = path && n > 0 ? fopen(path, "wb") : NULL;
	uint32_t *sizes = calloc(n > 0 ? n : 1, sizeof(uint32_t));
	if (!f) goto done;
	buf_t b = { 0 };
	size_t ft = box(&b, "ftyp");
	buf_add(&b, "isom", 4); put32(&b, 0x200); buf_add(&b, "isomiso2mp41", 12);
	end(&b, ft);
	box(&b, "mdat");
	uint32_t first = (uint32_t)b.n, total = 8;
	fwrite(b.p, 1, b.n, f);
	free(b.p);
	for (int i = 0; i < n; i++) {
		jobject bmp;
		if (i == 0) {
			int bw = 0, bh = 0;
			bmp = load(env, list, 0, &bw, &bh, 0);
			if (!bmp) goto done;
			h = scale == 2 ? 1080 : scale == 1 ? 720 : (bh > 1080 ? 1080 : bh);
			w = ((int)((double)h * bw / bh) + 1) & ~1;
			if (bw != w || bh != h) {
				jobject sc = bmp_scale(env, bmp, w, h);
				bmp_recycle(env, bmp);
				(*env)->DeleteLocalRef(env, bmp);
				bmp = sc;
			}
		} else {
			bmp = load(env, list, i, &w, &h, 0);
		}
		if (!bmp) goto done;
		int len = 0;
		unsigned char *jpg = bmp_jpeg_bytes(env, bmp, VIDEO_QUALITY, &len);
		bmp_recycle(env, bmp);
		(*env)->DeleteLocalRef(env, bmp);
		if (!jpg || fwrite(jpg, 1, len, f) != (size_t)len) {
			free(jpg);
			goto done;
		}
		free(jpg);
		sizes[i] = len;
		total += len;
		if (!report(env, thiz, n, (i + 1) * 1000 / n)) goto done;
	}
	unsigned char sz[4] = { total >> 24, total >> 16, total >> 8, total };
	fseek(f, first - 8, SEEK_SET);
	fwrite(sz, 1, 4, f);
	fseek(f, 0, SEEK_END);
	buf_t m = { 0 };
	write_moov(&m, w, h, fps, n, sizes, first);
	ok = fwrite(m.p, 1, m.n, f) == m.n;
	free(m.p);
done:
	if (f && fclose(f) != 0) ok = 0;
	if (f && !ok) unlink(path);
	free(sizes);
	free(path);
	return ok ? JNI_TRUE : JNI_FALSE;
}
