/*
 * Stand-in for the PDF renderer of the native library "core" (pdf/PDFDocument). Opens a PDF from
 * file:// or hfs://, reads its pages from the page tree (Catalog -> /Pages -> /Kids, in order,
 * /MediaBox and /Rotate inherited from the parents) of a plain, uncompressed PDF, or else the
 * /Type /Page objects in file order. Page sizes are the MediaBox in points (612 x 792 when a page
 * names none). Rendering paints the page plainly: white, a grey border and its page number drawn
 * as blocks. Page handles belong to the document, so closing a page does nothing.
 */
#include "core.h"
#include <ctype.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct { int index, w, h; } page_t;
typedef struct { page_t *pages; int n, cap; } doc_t;
typedef struct { const char *d; size_t n; long *start, *stop; long nobj; } pdf_t;

/* The dictionary text of object num: [start, stop) up to "stream" or "endobj". */
static int obj_text(pdf_t *f, long num, const char **s, const char **e)
{
	if (num <= 0 || num >= f->nobj || f->start[num] < 0) return -1;
	*s = f->d + f->start[num];
	*e = f->d + f->stop[num];
	return 0;
}

static const char *find_key(const char *s, const char *e, const char *key)
{
	size_t kl = strlen(key);
	for (const char *p = s; p + kl <= e; p++)
		if (!memcmp(p, key, kl) && (p + kl == e || !isalnum((unsigned char)p[kl]))) return p + kl;
	return NULL;
}

static const char *skip_ws(const char *p, const char *e)
{
	while (p < e && isspace((unsigned char)*p)) p++;
	return p;
}

static int has_type(const char *s, const char *e, const char *type)
{
	const char *p = find_key(s, e, "/Type");
	if (!p) return 0;
	p = skip_ws(p, e);
	size_t tl = strlen(type);
	return p + tl <= e && !memcmp(p, type, tl) && (p + tl == e || !isalnum((unsigned char)p[tl]));
}

/* "N G R" at p: N, else 0. */
static long ref_after(const char *p, const char *e)
{
	char *q, *r;
	long n = strtol(p, &q, 10);
	strtol(q, &r, 10);
	r = (char *)skip_ws(r, e);
	return q > p && r > q && r < e && *r == 'R' ? n : 0;
}

/* The four numbers of the MediaBox value at p (an array, or a reference to one). */
static int media_box(pdf_t *f, const char *p, const char *e, double b[4])
{
	p = skip_ws(p, e);
	if (p < e && *p != '[') {
		const char *s, *oe;
		if (obj_text(f, ref_after(p, e), &s, &oe)) return -1;
		p = skip_ws(s, oe);
		e = oe;
	}
	if (p >= e || *p != '[') return -1;
	p++;
	for (int i = 0; i < 4; i++) {
		char *q;
		b[i] = strtod(p, &q);
		if (q == p) return -1;
		p = q;
	}
	return 0;
}

static void add_page(doc_t *d, double box[4], int rotate)
{
	if (d->n == d->cap) {
		d->cap = d->cap ? d->cap * 2 : 16;
		d->pages = realloc(d->pages, d->cap * sizeof(page_t));
	}
	int w = (int)(box[2] - box[0] + 0.5), h = (int)(box[3] - box[1] + 0.5);
	if (w < 0) w = -w;
	if (h < 0) h = -h;
	page_t *pg = &d->pages[d->n];
	pg->index = d->n++;
	pg->w = rotate % 180 ? h : w;
	pg->h = rotate % 180 ? w : h;
}

static void walk(pdf_t *f, doc_t *d, long num, double box[4], int rotate, int depth)
{
	const char *s, *e, *p;
	if (depth > 32 || obj_text(f, num, &s, &e)) return;
	double b[4] = { box[0], box[1], box[2], box[3] };
	if ((p = find_key(s, e, "/MediaBox"))) media_box(f, p, e, b);
	if ((p = find_key(s, e, "/Rotate"))) rotate = atoi(skip_ws(p, e));
	if (has_type(s, e, "/Pages")) {
		if (!(p = find_key(s, e, "/Kids"))) return;
		p = skip_ws(p, e);
		if (p >= e || *p != '[') return;
		const char *ke = memchr(p, ']', e - p);
		if (!ke) return;
		for (p++; p < ke;) {
			char *q;
			long kid = strtol(p, &q, 10);
			if (q == p) { p++; continue; }
			strtol(q, &q, 10);
			q = (char *)skip_ws(q, ke);
			if (q < ke && *q == 'R') {
				walk(f, d, kid, b, rotate, depth + 1);
				q++;
			}
			p = q;
		}
	} else if (has_type(s, e, "/Page")) {
		add_page(d, b, ((rotate % 360) + 360) % 360);
	}
}

static int by_offset(const void *a, const void *b)
{
	long x = *(const long *)a, y = *(const long *)b;
	return x < y ? -1 : x > y;
}

/* data ends with a NUL after its n bytes. */
static doc_t *parse(const char *data, size_t n)
{
	pdf_t f = { data, n, NULL, NULL, 0 };
	/* object table: "<num> <gen> obj" */
	for (int pass = 0; pass < 2; pass++) {
		for (size_t i = 0; i + 3 <= n; i++) {
			if (memcmp(data + i, "obj", 3) || (i + 3 < n && isalnum((unsigned char)data[i + 3]))) continue;
			size_t j = i;
			while (j > 0 && isspace((unsigned char)data[j - 1])) j--;
			size_t g = j;
			while (g > 0 && isdigit((unsigned char)data[g - 1])) g--;
			if (g == j || g == 0 || !isspace((unsigned char)data[g - 1])) continue;
			size_t k = g - 1;
			while (k > 0 && isspace((unsigned char)data[k - 1])) k--;
			size_t m = k;
			while (m > 0 && isdigit((unsigned char)data[m - 1])) m--;
			if (m == k) continue;
			long num = strtol(data + m, NULL, 10);
			if (pass == 0) {
				if (num >= f.nobj) f.nobj = num + 1;
				continue;
			}
			const char *s = data + i + 3, *e = s;
			const char *stop[2] = { "endobj", "stream" };
			for (e = s; e + 6 <= data + n && memcmp(e, stop[0], 6) && memcmp(e, stop[1], 6); e++) {}
			f.start[num] = s - data;
			f.stop[num] = (e + 6 <= data + n ? e : data + n) - data;
		}
		if (pass == 0) {
			if (f.nobj > 10000000) return NULL;
			f.start = malloc(sizeof(long) * (f.nobj + 1));
			f.stop = malloc(sizeof(long) * (f.nobj + 1));
			for (long i = 0; i <= f.nobj; i++) f.start[i] = f.stop[i] = -1;
		}
	}
	doc_t *d = calloc(1, sizeof(*d));
	double letter[4] = { 0, 0, 612, 792 };
	for (long i = 1; i < f.nobj && !d->n; i++) {
		const char *s, *e, *p;
		if (!obj_text(&f, i, &s, &e) && has_type(s, e, "/Catalog") && (p = find_key(s, e, "/Pages")))
			walk(&f, d, ref_after(p, e), letter, 0, 0);
	}
	if (!d->n) { /* the page objects in file order */
		long (*order)[2] = malloc(sizeof(*order) * (f.nobj + 1)), no = 0;
		for (long i = 1; i < f.nobj; i++)
			if (f.start[i] >= 0) order[no][0] = f.start[i], order[no++][1] = i;
		qsort(order, no, sizeof(*order), by_offset);
		for (long i = 0; i < no; i++) {
			const char *s, *e;
			if (!obj_text(&f, order[i][1], &s, &e) && has_type(s, e, "/Page")) walk(&f, d, order[i][1], letter, 0, 0);
		}
		free(order);
	}
	free(f.start);
	free(f.stop);
	return d;
}

#define DOC(p) ((doc_t *)(intptr_t)(p))
#define PAGE(p) ((page_t *)(intptr_t)(p))

JNIEXPORT jlong JNICALL JNIFN(pdf_PDFDocument, nativeOpenDocument)(JNIEnv *env, jobject thiz, jobject uri)
{
	src_t *s = src_open_uri(env, uri);
	if (!s) return 0;
	long long n;
	unsigned char *data = src_read_all(s, &n);
	src_close(s);
	if (!data) return 0;
	data = realloc(data, n + 1);
	data[n] = 0;
	doc_t *d = n >= 5 && !memcmp(data, "%PDF-", 5) ? parse((const char *)data, n) : NULL;
	free(data);
	return (jlong)(intptr_t)d;
}

JNIEXPORT void JNICALL JNIFN(pdf_PDFDocument, nativeCloseDocument)(JNIEnv *env, jobject thiz, jlong p)
{
	if (!p) return;
	free(DOC(p)->pages);
	free(DOC(p));
}

JNIEXPORT jint JNICALL JNIFN(pdf_PDFDocument, nativeDocumentGetPageCount)(JNIEnv *env, jobject thiz, jlong p)
{ return p ? DOC(p)->n : 0; }

JNIEXPORT jlong JNICALL JNIFN(pdf_PDFDocument, nativeOpenPage)(JNIEnv *env, jobject thiz, jlong p, jint index)
{ return p && index >= 0 && index < DOC(p)->n ? (jlong)(intptr_t)&DOC(p)->pages[index] : 0; }

JNIEXPORT jlongArray JNICALL JNIFN(pdf_PDFDocument, nativeOpenPages)(JNIEnv *env, jobject thiz, jlong p,
	jint start, jint stop)
{
	int n = stop >= start ? stop - start + 1 : 0;
	jlongArray a = (*env)->NewLongArray(env, n);
	for (int i = 0; i < n; i++) {
		jlong h = JNIFN(pdf_PDFDocument, nativeOpenPage)(env, thiz, p, start + i);
		(*env)->SetLongArrayRegion(env, a, i, 1, &h);
	}
	return a;
}

JNIEXPORT jlong JNICALL JNIFN(pdf_PDFDocument, nativeClosePage)(JNIEnv *env, jobject thiz, jlong p) { return 0; }
JNIEXPORT void JNICALL JNIFN(pdf_PDFDocument, nativeClosePages)(JNIEnv *env, jobject thiz, jlongArray a) {}
JNIEXPORT jint JNICALL JNIFN(pdf_PDFDocument, nativeGetPageWidth)(JNIEnv *env, jobject thiz, jlong p) { return p ? PAGE(p)->w : 0; }
JNIEXPORT jint JNICALL JNIFN(pdf_PDFDocument, nativeGetPageHeight)(JNIEnv *env, jobject thiz, jlong p) { return p ? PAGE(p)->h : 0; }

/* 3 x 5 block digits, one bit per block, rows top to bottom. */
static const unsigned short digits[10] = {
	075557, 022222, 071747, 071717, 055711, 074717, 074757, 071111, 075757, 075717
};

JNIEXPORT void JNICALL JNIFN(pdf_PDFDocument, nativeRenderPageBitmap)(JNIEnv *env, jobject thiz, jlong p,
	jobject bitmap, jint x, jint y, jint w, jint h, jboolean ann)
{
	int bw, bh;
	if (!p || w <= 0 || h <= 0 || bmp_size(env, bitmap, &bw, &bh) != 0) return;
	int *px = malloc(sizeof(int) * (size_t)w * h);
	int border = (w < h ? w : h) / 100 + 1;
	for (int j = 0; j < h; j++)
		for (int i = 0; i < w; i++)
			px[(size_t)j * w + i] = i < border || j < border || i >= w - border || j >= h - border ? (int)0xFF808080 : (int)0xFFFFFFFF;
	char num[16];
	int nd = snprintf(num, sizeof(num), "%d", PAGE(p)->index + 1);
	int cell = (w < h ? w : h) / 30;
	if (cell < 1) cell = 1;
	int dw = 4 * cell * nd - cell;
	int ox = (w - dw) / 2, oy = (h - 5 * cell) / 2;
	for (int k = 0; k < nd; k++)
		for (int r = 0; r < 5; r++)
			for (int c = 0; c < 3; c++) {
				if (!(digits[num[k] - '0'] >> ((4 - r) * 3 + (2 - c)) & 1)) continue;
				for (int j = 0; j < cell; j++)
					for (int i = 0; i < cell; i++) {
						int xx = ox + (4 * k + c) * cell + i, yy = oy + r * cell + j;
						if (xx >= 0 && yy >= 0 && xx < w && yy < h) px[(size_t)yy * w + xx] = (int)0xFF202020;
					}
			}
	/* the part of [x, x+w) x [y, y+h) inside the bitmap */
	int x0 = x < 0 ? 0 : x, y0 = y < 0 ? 0 : y, x1 = x + w > bw ? bw : x + w, y1 = y + h > bh ? bh : y + h;
	if (x1 > x0 && y1 > y0) {
		int cw = x1 - x0, ch = y1 - y0;
		int *clip = malloc(sizeof(int) * (size_t)cw * ch);
		for (int j = 0; j < ch; j++)
			memcpy(clip + (size_t)j * cw, px + (size_t)(y0 - y + j) * w + (x0 - x), sizeof(int) * cw);
		bmp_put_pixels(env, bitmap, clip, x0, y0, cw, ch);
		free(clip);
	}
	free(px);
}
