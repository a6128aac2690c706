/*
 * Stand-in for the media readers of the native libraries "ffmpeg"/"core" and for
 * media/MediaThumbnail: picture sizes from JPEG and PNG headers; duration, frame size and tags read
 * plainly from MP4/MOV boxes (mvhd, tkhd, udta/meta/ilst), MP3 (ID3v2 text frames, ID3v1, the
 * first frame header with its Xing/Info/VBRI frame count, else its bit rate) and WAV (fmt/data
 * chunks, LIST/INFO); other files open with empty tags and duration 0. Frames come only from MP4
 * tracks whose samples are JPEG pictures (the kind ImageMerger.exportVideo writes); otherwise
 * getImage returns null.
 */
#include "core.h"
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static unsigned be16(const unsigned char *p) { return p[0] << 8 | p[1]; }
static uint32_t be32(const unsigned char *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static uint64_t be64(const unsigned char *p) { return (uint64_t)be32(p) << 32 | be32(p + 4); }
static uint32_t le32(const unsigned char *p) { return (uint32_t)p[3] << 24 | p[2] << 16 | p[1] << 8 | p[0]; }

/* Size of the JPEG or PNG picture stored at [base, base+len) of the source. */
int img_size(src_t *s, long long base, long long len, int *w, int *h)
{
	unsigned char b[10];
	if (src_read(s, base, b, 8) != 8) return -1;
	if (!memcmp(b, "\x89PNG", 4)) {
		unsigned char ih[8];
		if (src_read(s, base + 16, ih, 8) != 8) return -1;
		*w = (int)be32(ih);
		*h = (int)be32(ih + 4);
		return 0;
	}
	if (b[0] != 0xFF || b[1] != 0xD8) return -1;
	long long p = base + 2, end = base + len;
	while (p + 4 <= end) {
		if (src_read(s, p, b, 4) != 4 || b[0] != 0xFF) return -1;
		if (b[1] == 0xFF) { p++; continue; }
		int m = b[1];
		if (m == 0xD8 || m == 0x01 || (m >= 0xD0 && m <= 0xD7)) { p += 2; continue; }
		if (m >= 0xC0 && m <= 0xCF && m != 0xC4 && m != 0xC8 && m != 0xCC) {
			if (src_read(s, p + 4, b, 5) != 5) return -1;
			*h = (int)be16(b + 1);
			*w = (int)be16(b + 3);
			return 0;
		}
		if (m == 0xD9 || m == 0xDA) return -1;
		p += 2 + be16(b + 2);
	}
	return -1;
}

/* ---- MP4 / MOV boxes ---- */

/* The box of this type among the children of [start, end): its content range. */
static int box_find(src_t *s, long long start, long long end, const char *type, long long *cs, long long *ce)
{
	unsigned char h[16];
	long long p = start;
	while (p + 8 <= end) {
		if (src_read(s, p, h, 16) < 8) return -1;
		long long size = be32(h), hl = 8;
		if (size == 1) {
			size = (long long)be64(h + 8);
			hl = 16;
		} else if (size == 0) {
			size = end - p;
		}
		if (size < hl) return -1;
		if (!memcmp(h + 4, type, 4)) {
			*cs = p + hl;
			*ce = p + size < end ? p + size : end;
			return 0;
		}
		p += size;
	}
	return -1;
}

static int box_path(src_t *s, long long start, long long end, const char *path, long long *cs, long long *ce)
{
	for (; *path; path += path[4] ? 5 : 4) {
		if (box_find(s, start, end, path, &start, &end)) return -1;
	}
	*cs = start;
	*ce = end;
	return 0;
}

/* The first track whose handler is 'vide': its trak content range. */
static int mp4_video_trak(src_t *s, long long ms, long long me, long long *ts, long long *te)
{
	long long p = ms, cs, ce, hs, he;
	while (box_find(s, p, me, "trak", &cs, &ce) == 0) {
		unsigned char t[12];
		if (box_path(s, cs, ce, "mdia/hdlr", &hs, &he) == 0 && src_read(s, hs, t, 12) == 12 &&
		    !memcmp(t + 8, "vide", 4)) {
			*ts = cs;
			*te = ce;
			return 0;
		}
		p = ce;
	}
	return -1;
}

static void mp4_tag(src_t *s, long long is, long long ie, const char *key, char *out, size_t outlen, int track)
{
	long long cs, ce, ds, de;
	if (box_find(s, is, ie, key, &cs, &ce) || box_find(s, cs, ce, "data", &ds, &de)) return;
	long long n = de - ds - 8;
	if (n <= 0) return;
	unsigned char v[256];
	if (n > (long long)sizeof(v)) n = sizeof(v);
	if (src_read(s, ds + 8, v, (int)n) != n) return;
	if (track) {
		if (n >= 4) snprintf(out, outlen, "%u", be16(v + 2));
	} else {
		if ((size_t)n >= outlen) n = outlen - 1;
		memcpy(out, v, n);
		out[n] = 0;
	}
}

static int mp4_probe(src_t *s, media_info_t *mi)
{
	long long ms, me, cs, ce;
	if (box_find(s, 0, src_size(s), "moov", &ms, &me)) return -1;
	unsigned char b[32];
	if (box_find(s, ms, me, "mvhd", &cs, &ce) == 0 && src_read(s, cs, b, 32) == 32) {
		double scale = b[0] == 1 ? be32(b + 20) : be32(b + 12);
		double dur = b[0] == 1 ? (double)be64(b + 24) : be32(b + 16);
		if (scale > 0) mi->duration = dur / scale;
	}
	long long ts, te;
	if (mp4_video_trak(s, ms, me, &ts, &te) == 0 && box_find(s, ts, te, "tkhd", &cs, &ce) == 0) {
		long long off = cs + ((src_read(s, cs, b, 1) == 1 && b[0] == 1) ? 88 : 76);
		if (src_read(s, off, b, 8) == 8) {
			mi->width = (int)(be32(b) >> 16);
			mi->height = (int)(be32(b + 4) >> 16);
		}
	}
	if (box_path(s, ms, me, "udta/meta", &cs, &ce) == 0) {
		long long is, ie;
		if (src_read(s, cs, b, 4) == 4 && be32(b) == 0) cs += 4; /* full box version and flags */
		if (box_find(s, cs, ce, "ilst", &is, &ie) == 0) {
			mp4_tag(s, is, ie, "\xA9nam", mi->title, sizeof(mi->title), 0);
			mp4_tag(s, is, ie, "\xA9" "ART", mi->artist, sizeof(mi->artist), 0);
			mp4_tag(s, is, ie, "\xA9" "alb", mi->album, sizeof(mi->album), 0);
			mp4_tag(s, is, ie, "\xA9" "day", mi->year, sizeof(mi->year), 0);
			mp4_tag(s, is, ie, "trkn", mi->track, sizeof(mi->track), 1);
		}
	}
	return 0;
}

static unsigned char *box_load(src_t *s, long long cs, long long ce)
{
	if (ce - cs <= 0 || ce - cs > (64 << 20)) return NULL;
	unsigned char *p = malloc(ce - cs);
	if (src_read(s, cs, p, (int)(ce - cs)) != ce - cs) {
		free(p);
		return NULL;
	}
	return p;
}

/* The JPEG sample shown at time t of the first video track, when its samples are 'jpeg'. */
int mp4_jpeg_frame(src_t *s, double t, unsigned char **data, int *len)
{
	long long ms, me, ts, te, ss, se, cs, ce;
	unsigned char b[24];
	if (box_find(s, 0, src_size(s), "moov", &ms, &me) || mp4_video_trak(s, ms, me, &ts, &te) ||
	    box_path(s, ts, te, "mdia/minf/stbl", &ss, &se))
		return -1;
	if (box_find(s, ss, se, "stsd", &cs, &ce) || src_read(s, cs, b, 16) != 16 || memcmp(b + 12, "jpeg", 4))
		return -1;
	double timescale = 0;
	if (box_path(s, ts, te, "mdia/mdhd", &cs, &ce) == 0 && src_read(s, cs, b, 24) == 24)
		timescale = b[0] == 1 ? be32(b + 20) : be32(b + 12);
	unsigned char *stts = NULL, *stsc = NULL, *stsz = NULL, *stco = NULL;
	int co64 = 0, r = -1;
	if (box_find(s, ss, se, "stts", &cs, &ce) == 0) stts = box_load(s, cs, ce);
	if (box_find(s, ss, se, "stsc", &cs, &ce) == 0) stsc = box_load(s, cs, ce);
	if (box_find(s, ss, se, "stsz", &cs, &ce) == 0) stsz = box_load(s, cs, ce);
	if (box_find(s, ss, se, "stco", &cs, &ce) == 0) stco = box_load(s, cs, ce);
	else if (box_find(s, ss, se, "co64", &cs, &ce) == 0) stco = box_load(s, cs, ce), co64 = 1;
	if (!stts || !stsc || !stsz || !stco || timescale <= 0) goto out;

	/* time -> sample */
	long long target = (long long)(t * timescale), tick = 0;
	uint32_t sample = 0, nsamples = be32(stsz + 8);
	for (uint32_t i = 0, n = be32(stts + 4); i < n; i++) {
		uint32_t count = be32(stts + 8 + i * 8), delta = be32(stts + 12 + i * 8);
		if (delta && target < tick + (long long)count * delta) {
			sample += (uint32_t)((target - tick) / delta);
			break;
		}
		tick += (long long)count * delta;
		sample += count;
	}
	if (sample >= nsamples) sample = nsamples ? nsamples - 1 : 0;
	if (!nsamples) goto out;

	/* sample -> chunk, first sample of that chunk */
	uint32_t nchunks = be32(stco + 4), nent = be32(stsc + 4), first = 0, chunk = 0;
	for (uint32_t i = 0; i < nent; i++) {
		uint32_t fc = be32(stsc + 8 + i * 12) - 1, spc = be32(stsc + 12 + i * 12);
		uint32_t next = i + 1 < nent ? be32(stsc + 20 + i * 12) - 1 : nchunks;
		if (spc && sample < first + (next - fc) * spc) {
			chunk = fc + (sample - first) / spc;
			first += (chunk - fc) * spc;
			break;
		}
		first += (next - fc) * spc;
	}
	if (chunk >= nchunks) goto out;
	long long off = co64 ? (long long)be64(stco + 8 + chunk * 8) : be32(stco + 8 + chunk * 4);
	uint32_t fixed = be32(stsz + 4);
	for (uint32_t i = first; i < sample; i++)
		off += fixed ? fixed : be32(stsz + 12 + i * 4);
	*len = (int)(fixed ? fixed : be32(stsz + 12 + sample * 4));
	*data = malloc(*len > 0 ? *len : 1);
	if (src_read(s, off, *data, *len) == *len) {
		r = 0;
	} else {
		free(*data);
		*data = NULL;
	}
out:
	free(stts);
	free(stsc);
	free(stsz);
	free(stco);
	return r;
}

/* ---- MP3 ---- */

static void text_utf8(const unsigned char *p, int n, int enc, char *out, size_t outlen)
{
	size_t o = 0;
	int be = enc == 2;
	if (enc == 1 && n >= 2) {
		be = p[0] == 0xFE;
		p += 2;
		n -= 2;
	}
	for (int i = 0; i < n && o + 4 < outlen;) {
		unsigned c;
		if (enc == 0) {
			c = p[i++];
		} else if (enc == 3) {
			if (!p[i]) break;
			out[o++] = (char)p[i++];
			continue;
		} else {
			if (i + 1 >= n) break;
			c = be ? be16(p + i) : (unsigned)(p[i] | p[i + 1] << 8);
			i += 2;
			if (c >= 0xD800 && c < 0xDC00 && i + 1 < n) {
				unsigned lo = be ? be16(p + i) : (unsigned)(p[i] | p[i + 1] << 8);
				i += 2;
				c = 0x10000 + ((c - 0xD800) << 10) + (lo - 0xDC00);
			}
		}
		if (!c) break;
		if (c < 0x80) out[o++] = (char)c;
		else if (c < 0x800) out[o++] = (char)(0xC0 | c >> 6), out[o++] = (char)(0x80 | (c & 63));
		else if (c < 0x10000) out[o++] = (char)(0xE0 | c >> 12), out[o++] = (char)(0x80 | ((c >> 6) & 63)), out[o++] = (char)(0x80 | (c & 63));
		else out[o++] = (char)(0xF0 | c >> 18), out[o++] = (char)(0x80 | ((c >> 12) & 63)), out[o++] = (char)(0x80 | ((c >> 6) & 63)), out[o++] = (char)(0x80 | (c & 63));
	}
	out[o] = 0;
}

static unsigned syncsafe(const unsigned char *p) { return (p[0] & 127) << 21 | (p[1] & 127) << 14 | (p[2] & 127) << 7 | (p[3] & 127); }

/* ID3v2 tag at the start: returns its total size (0 when absent), fills the text frames. */
static long long id3v2(src_t *s, media_info_t *mi, double *tlen)
{
	unsigned char h[10];
	if (src_read(s, 0, h, 10) != 10 || memcmp(h, "ID3", 3)) return 0;
	int ver = h[3];
	long long size = syncsafe(h + 6) + 10;
	unsigned char *tag = malloc(size);
	int n = src_read(s, 0, tag, (int)size), p = 10;
	if (h[5] & 0x40 && n > 14) p += ver >= 4 ? (int)syncsafe(tag + 10) : 4 + (int)be32(tag + 10);
	int idl = ver == 2 ? 3 : 4, hl = ver == 2 ? 6 : 10;
	while (p + hl <= n && tag[p]) {
		const unsigned char *f = tag + p;
		int fs = ver == 2 ? (f[3] << 16 | f[4] << 8 | f[5]) : ver >= 4 ? (int)syncsafe(f + 4) : (int)be32(f + 4);
		if (fs <= 0 || p + hl + fs > n) break;
		const unsigned char *d = f + hl;
		char *dst = NULL;
		size_t dl = 0;
		char id[5] = { 0 };
		memcpy(id, f, idl);
		if (!strcmp(id, "TIT2") || !strcmp(id, "TT2")) dst = mi->title, dl = sizeof(mi->title);
		else if (!strcmp(id, "TPE1") || !strcmp(id, "TP1")) dst = mi->artist, dl = sizeof(mi->artist);
		else if (!strcmp(id, "TALB") || !strcmp(id, "TAL")) dst = mi->album, dl = sizeof(mi->album);
		else if (!strcmp(id, "TYER") || !strcmp(id, "TDRC") || !strcmp(id, "TYE")) dst = mi->year, dl = sizeof(mi->year);
		else if (!strcmp(id, "TRCK") || !strcmp(id, "TRK")) dst = mi->track, dl = sizeof(mi->track);
		if (dst) {
			text_utf8(d + 1, fs - 1, d[0], dst, dl);
		} else if (!strcmp(id, "TLEN") || !strcmp(id, "TLE")) {
			char ms[32];
			text_utf8(d + 1, fs - 1, d[0], ms, sizeof(ms));
			*tlen = atof(ms) / 1000.0;
		}
		p += hl + fs;
	}
	free(tag);
	return size;
}

static void id3v1_field(const unsigned char *p, int n, char *out, size_t outlen)
{
	if (*out) return;
	while (n > 0 && (p[n - 1] == ' ' || p[n - 1] == 0)) n--;
	text_utf8(p, n, 0, out, outlen);
}

static const short br_v1[16] = { 0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0 };
static const short br_v2[16] = { 0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0 };
static const int sr_tab[3] = { 44100, 48000, 32000 };

static int mp3_probe(src_t *s, media_info_t *mi)
{
	double tlen = 0;
	long long start = id3v2(s, mi, &tlen), end = src_size(s);
	unsigned char t[128];
	if (end >= 128 && src_read(s, end - 128, t, 128) == 128 && !memcmp(t, "TAG", 3)) {
		id3v1_field(t + 3, 30, mi->title, sizeof(mi->title));
		id3v1_field(t + 33, 30, mi->artist, sizeof(mi->artist));
		id3v1_field(t + 63, 30, mi->album, sizeof(mi->album));
		id3v1_field(t + 93, 4, mi->year, sizeof(mi->year));
		if (!*mi->track && t[125] == 0 && t[126]) snprintf(mi->track, sizeof(mi->track), "%d", t[126]);
		end -= 128;
	}
	if (tlen > 0) {
		mi->duration = tlen;
		return 0;
	}
	unsigned char b[4096];
	int n = src_read(s, start, b, sizeof(b));
	for (int i = 0; i + 4 <= n; i++) {
		if (b[i] != 0xFF || (b[i + 1] & 0xE0) != 0xE0) continue;
		int ver = (b[i + 1] >> 3) & 3, layer = (b[i + 1] >> 1) & 3;
		int bri = b[i + 2] >> 4, sri = (b[i + 2] >> 2) & 3, mono = (b[i + 3] >> 6) == 3;
		if (ver == 1 || layer != 1 || bri == 0 || bri == 15 || sri == 3) continue;
		int sr = sr_tab[sri] >> (ver == 3 ? 0 : ver == 2 ? 1 : 2);
		int spf = ver == 3 ? 1152 : 576, kbps = ver == 3 ? br_v1[bri] : br_v2[bri];
		int side = ver == 3 ? (mono ? 17 : 32) : (mono ? 9 : 17);
		const unsigned char *x = b + i + 4 + side, *v = b + i + 36;
		if (i + 4 + side + 12 <= n && (!memcmp(x, "Xing", 4) || !memcmp(x, "Info", 4)) && (be32(x + 4) & 1))
			mi->duration = (double)be32(x + 8) * spf / sr;
		else if (i + 36 + 18 <= n && !memcmp(v, "VBRI", 4))
			mi->duration = (double)be32(v + 14) * spf / sr;
		else
			mi->duration = (double)(end - start - i) * 8 / (kbps * 1000.0);
		break;
	}
	return 0;
}

/* ---- WAV ---- */

static int wav_probe(src_t *s, media_info_t *mi)
{
	unsigned char h[8];
	long long p = 12, end = src_size(s);
	uint32_t rate = 0;
	while (p + 8 <= end && src_read(s, p, h, 8) == 8) {
		uint32_t len = le32(h + 4);
		if (!memcmp(h, "fmt ", 4)) {
			unsigned char f[12];
			if (src_read(s, p + 8, f, 12) == 12) rate = le32(f + 8);
		} else if (!memcmp(h, "data", 4)) {
			if (rate) mi->duration = (double)len / rate;
		} else if (!memcmp(h, "LIST", 4) && len > 4 && len < (1 << 20)) {
			unsigned char *l = malloc(len);
			if (src_read(s, p + 8, l, len) == (int)len && !memcmp(l, "INFO", 4)) {
				for (uint32_t q = 4; q + 8 <= len;) {
					uint32_t il = le32(l + q + 4);
					if (q + 8 + il > len) break;
					char *dst = NULL;
					size_t dl = 0;
					if (!memcmp(l + q, "INAM", 4)) dst = mi->title, dl = sizeof(mi->title);
					if (!memcmp(l + q, "IART", 4)) dst = mi->artist, dl = sizeof(mi->artist);
					if (!memcmp(l + q, "IPRD", 4)) dst = mi->album, dl = sizeof(mi->album);
					if (!memcmp(l + q, "ICRD", 4)) dst = mi->year, dl = sizeof(mi->year);
					if (!memcmp(l + q, "ITRK", 4)) dst = mi->track, dl = sizeof(mi->track);
					if (dst) text_utf8(l + q + 8, il, 3, dst, dl);
					q += 8 + il + (il & 1);
				}
			}
			free(l);
		}
		p += 8 + len + (len & 1);
	}
	return 0;
}

int media_probe(src_t *s, media_info_t *mi)
{
	memset(mi, 0, sizeof(*mi));
	unsigned char h[12] = { 0 };
	src_read(s, 0, h, 12);
	if (!memcmp(h, "RIFF", 4) && !memcmp(h + 8, "WAVE", 4)) return wav_probe(s, mi);
	if (!memcmp(h + 4, "ftyp", 4) || !memcmp(h + 4, "moov", 4) || !memcmp(h + 4, "mdat", 4) ||
	    !memcmp(h + 4, "wide", 4) || !memcmp(h + 4, "free", 4))
		return mp4_probe(s, mi);
	if (!memcmp(h, "ID3", 3) || (h[0] == 0xFF && (h[1] & 0xE0) == 0xE0)) return mp3_probe(s, mi);
	return 0;
}

/* ---- media/MediaThumbnail ---- */

typedef struct { src_t *src; media_info_t mi; } thumb_t;
#define TH(p) ((thumb_t *)(intptr_t)(p))

JNIEXPORT jlong JNICALL JNIFN(media_MediaThumbnail, open)(JNIEnv *env, jobject thiz, jstring url)
{
	char *u = jstr_dup(env, url);
	src_t *s = src_open(u);
	free(u);
	if (!s) return 0;
	thumb_t *t = calloc(1, sizeof(*t));
	t->src = s;
	media_probe(s, &t->mi);
	return (jlong)(intptr_t)t;
}

JNIEXPORT void JNICALL JNIFN(media_MediaThumbnail, close)(JNIEnv *env, jobject thiz, jlong p)
{
	if (!p) return;
	src_close(TH(p)->src);
	free(TH(p));
}

JNIEXPORT jint JNICALL JNIFN(media_MediaThumbnail, getWidth)(JNIEnv *env, jobject thiz, jlong p) { return TH(p)->mi.width; }
JNIEXPORT jint JNICALL JNIFN(media_MediaThumbnail, getHeight)(JNIEnv *env, jobject thiz, jlong p) { return TH(p)->mi.height; }
JNIEXPORT jdouble JNICALL JNIFN(media_MediaThumbnail, getDuration)(JNIEnv *env, jobject thiz, jlong p) { return TH(p)->mi.duration; }
#define TAG_GETTER(Name, field) \
	JNIEXPORT jstring JNICALL JNIFN(media_MediaThumbnail, Name)(JNIEnv *env, jobject thiz, jlong p) \
	{ return jstr_new(env, TH(p)->mi.field, (int)strlen(TH(p)->mi.field)); }
TAG_GETTER(getTitle, title)
TAG_GETTER(getArtist, artist)
TAG_GETTER(getAlbum, album)
TAG_GETTER(getYear, year)
TAG_GETTER(getTrack, track)

/* The caller passes (time in seconds, width, height) in the (scale, quality, pos) slots. */
JNIEXPORT jobject JNICALL JNIFN(media_MediaThumbnail, getImage)(JNIEnv *env, jobject thiz, jlong p,
	jdouble time, jint width, jint height)
{
	unsigned char *d;
	int n;
	if (!p || mp4_jpeg_frame(TH(p)->src, time, &d, &n) != 0) return NULL;
	jobject bmp = bmp_decode(env, d, n);
	free(d);
	int w, h;
	if (bmp && width > 0 && height > 0 && bmp_size(env, bmp, &w, &h) == 0 && (w != width || h != height)) {
		jobject sc = bmp_scale(env, bmp, width, height);
		bmp_recycle(env, bmp);
		bmp = sc;
	}
	return bmp;
}
