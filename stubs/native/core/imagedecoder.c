/*
 * Stand-in for the picture decoder of the native library "core" (image/tiff/ImageDecoder) for
 * JPEG and PNG pictures read from file:// or hfs:// (through the storage registry); other formats
 * that BitmapFactory reads get their size from it. Sizes come from the headers; a JPEG's EXIF
 * tags (IFD0 and the EXIF IFD) go to onEXIFTagParsed and its embedded thumbnail (IFD1) is used as
 * the thumbnail. Pixels are decoded, scaled and written as JPEG through android.graphics.
 * The *ToPath calls return 0 on success. ptp:// sources are not opened (no caller passes one).
 */
#include "core.h"
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define QUALITY 90
#define THUMB_FALLBACK 512 /* longer side of extractThumbnail's bitmap for a picture without one */

typedef struct {
	src_t *src;
	int jpeg;
	int w, h;
	long long toff, tlen;
	int tw, th;
} dec_t;
#define DEC(p) ((dec_t *)(intptr_t)(p))

static unsigned rd16(const unsigned char *p, int le) { return le ? (unsigned)(p[0] | p[1] << 8) : (unsigned)(p[0] << 8 | p[1]); }
static uint32_t rd32(const unsigned char *p, int le)
{
	return le ? (uint32_t)p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24
	          : (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
}

static int type_size(int t)
{
	static const int sz[19] = { 0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4, 0, 0, 8, 8, 8 };
	return t > 0 && t < 19 ? sz[t] : 0;
}

typedef struct { JNIEnv *env; jobject thiz; jmethodID cb; dec_t *d; long long base, end; int le; } exif_t;

/* Walks one IFD; which: 0 = IFD0, 1 = the EXIF IFD, 2 = IFD1 (thumbnail). */
static void walk_ifd(exif_t *x, long long ifd, int which)
{
	unsigned char b[12];
	if (ifd <= x->base || ifd + 2 > x->end || src_read(x->d->src, ifd, b, 2) != 2) return;
	int n = rd16(b, x->le);
	long long exif = 0;
	for (int i = 0; i < n; i++) {
		long long e = ifd + 2 + 12LL * i;
		if (e + 12 > x->end || src_read(x->d->src, e, b, 12) != 12) return;
		int tag = rd16(b, x->le), type = rd16(b + 2, x->le);
		uint32_t count = rd32(b + 4, x->le), value = rd32(b + 8, x->le);
		long long pos = (long long)count * type_size(type) <= 4 ? e + 8 : x->base + value;
		if (which == 2) {
			unsigned v = type == 3 ? rd16(b + 8, x->le) : value;
			if (tag == 513) x->d->toff = x->base + v;
			if (tag == 514) x->d->tlen = v;
			continue;
		}
		if (x->cb) {
			(*x->env)->CallVoidMethod(x->env, x->thiz, x->cb, (jlong)(intptr_t)x->d, tag, type, (jint)count,
				x->le ? 0x4949 : 0x4D4D, (jlong)pos);
			jexc(x->env);
		}
		if (tag == 34665 && which == 0) exif = x->base + value;
	}
	if (exif) walk_ifd(x, exif, 1);
	if (which == 0 && src_read(x->d->src, ifd + 2 + 12LL * n, b, 4) == 4 && rd32(b, x->le))
		walk_ifd(x, x->base + rd32(b, x->le), 2);
}

static void parse_exif(JNIEnv *env, jobject thiz, dec_t *d)
{
	unsigned char b[14];
	long long p = 2, end = src_size(d->src);
	while (p + 4 <= end && src_read(d->src, p, b, 4) == 4 && b[0] == 0xFF && b[1] >= 0xE0 && b[1] <= 0xEF) {
		int len = rd16(b + 2, 0);
		if (b[1] == 0xE1 && src_read(d->src, p + 4, b, 14) == 14 && !memcmp(b, "Exif\0\0", 6)) {
			exif_t x = { env, thiz, NULL, d, p + 10, p + 2 + len, b[6] == 'I' };
			jclass cls = (*env)->GetObjectClass(env, thiz);
			x.cb = (*env)->GetMethodID(env, cls, "onEXIFTagParsed", "(JIIIIJ)V");
			if (!x.cb) jexc(env);
			(*env)->DeleteLocalRef(env, cls);
			walk_ifd(&x, x.base + rd32(b + 10, x.le), 0);
			break;
		}
		p += 2 + len;
	}
	if (d->toff > 0 && d->tlen > 0 && img_size(d->src, d->toff, d->tlen, &d->tw, &d->th) != 0) {
		d->toff = d->tlen = 0;
		d->tw = d->th = 0;
	}
}

JNIEXPORT jlong JNICALL JNIFN(image_tiff_ImageDecoder, initParser)(JNIEnv *env, jobject thiz, jobject uri)
{
	src_t *s = src_open_uri(env, uri);
	if (!s) return 0;
	dec_t *d = calloc(1, sizeof(*d));
	d->src = s;
	unsigned char b[2] = { 0 };
	src_read(s, 0, b, 2);
	d->jpeg = b[0] == 0xFF && b[1] == 0xD8;
	if (img_size(s, 0, src_size(s), &d->w, &d->h) != 0) {
		long long n;
		unsigned char *all = src_read_all(s, &n);
		if (!all || bmp_bounds(env, all, (int)n, &d->w, &d->h) != 0) d->w = d->h = 0;
		free(all);
	}
	if (d->jpeg) parse_exif(env, thiz, d);
	return (jlong)(intptr_t)d;
}

JNIEXPORT void JNICALL JNIFN(image_tiff_ImageDecoder, destroyParser)(JNIEnv *env, jobject thiz, jlong p)
{
	if (!p) return;
	src_close(DEC(p)->src);
	free(DEC(p));
}

JNIEXPORT jboolean JNICALL JNIFN(image_tiff_ImageDecoder, isRaw)(JNIEnv *env, jobject thiz, jlong p) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL JNIFN(image_tiff_ImageDecoder, hasImage)(JNIEnv *env, jobject thiz, jlong p) { return p && DEC(p)->w > 0 && DEC(p)->h > 0; }
JNIEXPORT jint JNICALL JNIFN(image_tiff_ImageDecoder, getImageWidth)(JNIEnv *env, jobject thiz, jlong p) { return p ? DEC(p)->w : 0; }
JNIEXPORT jint JNICALL JNIFN(image_tiff_ImageDecoder, getImageHeight)(JNIEnv *env, jobject thiz, jlong p) { return p ? DEC(p)->h : 0; }
JNIEXPORT jint JNICALL JNIFN(image_tiff_ImageDecoder, getThumbnailWidth)(JNIEnv *env, jobject thiz, jlong p) { return p ? DEC(p)->tw : 0; }
JNIEXPORT jint JNICALL JNIFN(image_tiff_ImageDecoder, getThumbnailHeight)(JNIEnv *env, jobject thiz, jlong p) { return p ? DEC(p)->th : 0; }

static unsigned char *read_part(dec_t *d, int thumb, int *n)
{
	if (thumb && d->tlen > 0) {
		unsigned char *b = malloc(d->tlen);
		*n = src_read(d->src, d->toff, b, (int)d->tlen);
		return b;
	}
	long long len;
	unsigned char *b = src_read_all(d->src, &len);
	*n = (int)len;
	return b;
}

/* Decoded picture (thumb: the embedded thumbnail when there is one), scaled to w x h when w > 0. */
static jobject decode(JNIEnv *env, dec_t *d, int thumb, int w, int h)
{
	int n;
	if (!d) return NULL;
	unsigned char *b = read_part(d, thumb, &n);
	jobject bmp = b ? bmp_decode(env, b, n) : NULL;
	free(b);
	int bw, bh;
	if (bmp && w > 0 && h > 0 && bmp_size(env, bmp, &bw, &bh) == 0 && (bw != w || bh != h)) {
		jobject sc = bmp_scale(env, bmp, w, h);
		bmp_recycle(env, bmp);
		bmp = sc;
	}
	return bmp;
}

/* Writes a JPEG to the file:// Uri: the stored bytes when they already are the JPEG asked for. */
static int to_path(JNIEnv *env, dec_t *d, int thumb, int w, int h, jobject uri)
{
	char *path = juri_file_path(env, uri);
	int r = 1;
	if (!path || !d) goto out;
	if (w <= 0 && (d->jpeg || (thumb && d->tlen > 0))) {
		int n;
		unsigned char *b = read_part(d, thumb, &n);
		FILE *f = b ? fopen(path, "wb") : NULL;
		if (f) {
			r = fwrite(b, 1, n, f) == (size_t)n ? 0 : 1;
			if (fclose(f) != 0) r = 1;
		}
		free(b);
		goto out;
	}
	jobject bmp = decode(env, d, thumb, w, h);
	if (bmp) {
		r = bmp_save_jpeg(env, bmp, path, QUALITY) == 0 ? 0 : 1;
		bmp_recycle(env, bmp);
	}
out:
	free(path);
	return r;
}

JNIEXPORT jint JNICALL JNIFN(image_tiff_ImageDecoder, extractThumbnailToPath)(JNIEnv *env, jobject thiz, jlong p, jobject uri)
{ return to_path(env, DEC(p), 1, 0, 0, uri); }
JNIEXPORT jint JNICALL JNIFN(image_tiff_ImageDecoder, extractScaledThumbnailToPath)(JNIEnv *env, jobject thiz, jlong p, jint w, jint h, jobject uri)
{ return to_path(env, DEC(p), 1, w, h, uri); }
JNIEXPORT jint JNICALL JNIFN(image_tiff_ImageDecoder, extractImageToPath)(JNIEnv *env, jobject thiz, jlong p, jobject uri)
{ return to_path(env, DEC(p), 0, 0, 0, uri); }
JNIEXPORT jint JNICALL JNIFN(image_tiff_ImageDecoder, extractScaledImageToPath)(JNIEnv *env, jobject thiz, jlong p, jint w, jint h, jobject uri)
{ return to_path(env, DEC(p), 0, w, h, uri); }

JNIEXPORT jobject JNICALL JNIFN(image_tiff_ImageDecoder, extractThumbnail)(JNIEnv *env, jobject thiz, jlong p)
{
	dec_t *d = DEC(p);
	if (d && d->tlen > 0) return decode(env, d, 1, 0, 0);
	if (!d || d->w <= 0 || d->h <= 0) return NULL;
	double k = (double)THUMB_FALLBACK / (d->w > d->h ? d->w : d->h);
	if (k > 1) k = 1;
	return decode(env, d, 0, (int)(d->w * k), (int)(d->h * k));
}

JNIEXPORT jobject JNICALL JNIFN(image_tiff_ImageDecoder, extractImage)(JNIEnv *env, jobject thiz, jlong p)
{ return decode(env, DEC(p), 0, 0, 0); }
JNIEXPORT jobject JNICALL JNIFN(image_tiff_ImageDecoder, extractScaledImage)(JNIEnv *env, jobject thiz, jlong p, jint w, jint h)
{ return decode(env, DEC(p), 0, w, h); }
JNIEXPORT jobject JNICALL JNIFN(image_tiff_ImageDecoder, extractScaledThumbnail)(JNIEnv *env, jobject thiz, jlong p, jint w, jint h)
{ return decode(env, DEC(p), 1, w, h); }

/* The picture scaled to at most maxPixels pixels, also written as JPEG to toPath. */
JNIEXPORT jobject JNICALL JNIFN(image_tiff_ImageDecoder, generatePreviewImageToPath)(JNIEnv *env, jobject thiz,
	jlong p, jint maxPixels, jstring toPath)
{
	dec_t *d = DEC(p);
	if (!d || d->w <= 0 || d->h <= 0) return NULL;
	double k = (double)d->w * d->h > maxPixels && maxPixels > 0 ? sqrt((double)maxPixels / ((double)d->w * d->h)) : 1;
	jobject bmp = decode(env, d, 0, (int)(d->w * k), (int)(d->h * k));
	char *path = jstr_dup(env, toPath);
	if (bmp && path) bmp_save_jpeg(env, bmp, path, QUALITY);
	free(path);
	return bmp;
}

JNIEXPORT jbyteArray JNICALL JNIFN(image_tiff_ImageDecoder, readStream)(JNIEnv *env, jobject thiz, jlong p,
	jlong offset, jint size)
{
	if (!p || size < 0) return NULL;
	unsigned char *b = malloc(size ? size : 1);
	int n = src_read(DEC(p)->src, offset, b, size);
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (jbyte *)b);
	free(b);
	return a;
}
