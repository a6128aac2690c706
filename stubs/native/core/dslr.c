/*
 * Stand-in for the camera helper of the native library "core" (dslr/DSLRHelper).
 * parseLiveImage decodes the live-view frame (the bare JPEG from the first FF D8 of the buffer)
 * into a new LiveViewImage: its private bitmap, imageWidth/Height = the frame's size (the focus
 * coordinate space), a focus area of an eighth of each side in the middle (its centre for Nikon,
 * vendor extension 10, whose caller subtracts half the size; its corner otherwise), objectRect =
 * that area packed x | y << 16 | w << 32 | h << 48, zoom 1.
 * Value conversions (cameraType 1 Canon codes, 2 Nikon 0xD100 = numerator << 16 | denominator
 * seconds, 22 Nikon 0x500D in 1/10000 s, 3 Sony and 0 the PTP forms): aperture f x 100, ISO the
 * ISO number (Sony: low 24 bits), Canon codes on their 1/8-stop scales (f = 2^((code-8)/16),
 * t = 2^((0x38-code)/8) s, ISO = 100 * 2^((code-0x48)/8)). Bulb and other codes at or above
 * 0xFFFFFFF0 give 0 s. testImage and tuneScene change nothing; applySmartSceneMode sets up a
 * time-lapse preset (below).
 */
#include "core.h"
#include <math.h>
#include <stdint.h>
#include <stdlib.h>

#define NIKON 10

JNIEXPORT jlong JNICALL JNIFN(dslr_DSLRHelper, init)(JNIEnv *env, jclass cls) { return (jlong)(intptr_t)calloc(1, 16); }
JNIEXPORT void JNICALL JNIFN(dslr_DSLRHelper, close)(JNIEnv *env, jclass cls, jlong p) { free((void *)(intptr_t)p); }
JNIEXPORT void JNICALL JNIFN(dslr_DSLRHelper, testImage)(JNIEnv *env, jclass cls, jlong p, jobject bitmap) {}
JNIEXPORT jboolean JNICALL JNIFN(dslr_DSLRHelper, tuneScene)(JNIEnv *env, jclass cls, jlong p, jobject data) { return JNI_FALSE; }

/* A time-lapse preset (scene type 5) becomes one program at the camera's current exposure (custom
 * exposure on, as many photos as the card takes), a photo every exposure time rounded up plus one
 * second, handed to the helper's setIntervalometer. Other scenes change nothing. */
JNIEXPORT void JNICALL JNIFN(dslr_DSLRHelper, applySmartSceneMode)(JNIEnv *env, jclass cls, jobject data,
	jint cameraType, jint sceneType, jint scene)
{
	if (sceneType != 5 || !data) return;
	jclass hc = (*env)->GetObjectClass(env, data);
	jdouble f = (*env)->CallDoubleMethod(env, data, (*env)->GetMethodID(env, hc, "getCurrentAperture", "()D"));
	jdouble t = (*env)->CallDoubleMethod(env, data, (*env)->GetMethodID(env, hc, "getCurrentShutterspeed", "()D"));
	jint iso = (*env)->CallIntMethod(env, data, (*env)->GetMethodID(env, hc, "getCurrentISO", "()I"));
	jmethodID set = jexc(env) ? NULL : (*env)->GetMethodID(env, hc, "setIntervalometer", "(BBBBIIIDDI)V");
	if (!set) {
		jexc(env);
		return;
	}
	(*env)->CallVoidMethod(env, data, set, (jbyte)0, (jbyte)0, (jbyte)0, (jbyte)0, (jint)0, (jint)ceil(t) + 1,
		(jint)1, f, t, iso);
	jexc(env);
}

/* Arguments as DSLRClient passes them: (vendorExtensionID, model, vendorID, productID, data, length, autoSelect). */
JNIEXPORT jobject JNICALL JNIFN(dslr_DSLRHelper, parseLiveImage)(JNIEnv *env, jclass cls, jint vendor,
	jstring model, jint vid, jint pid, jbyteArray data, jint length, jboolean autoSelect)
{
	if (!data) return NULL;
	int n = (*env)->GetArrayLength(env, data);
	if (length < n) n = length;
	unsigned char *b = malloc(n > 0 ? n : 1);
	(*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *)b);
	int at = 0;
	while (at + 1 < n && !(b[at] == 0xFF && b[at + 1] == 0xD8)) at++;
	jobject bmp = at + 1 < n ? bmp_decode(env, b + at, n - at) : NULL;
	free(b);
	int w, h;
	if (!bmp || bmp_size(env, bmp, &w, &h) != 0) return NULL;

	jclass lc = (*env)->FindClass(env, "com/mellaro/shared/dslr/core/liveview/LiveViewImage");
	jobject img = (*env)->NewObject(env, lc, (*env)->GetMethodID(env, lc, "<init>", "()V"));
	if (jexc(env) || !img) return NULL;
#define SETI(name, v) (*env)->SetIntField(env, img, (*env)->GetFieldID(env, lc, name, "I"), v)
	int fw = w / 8, fh = h / 8, fx = (w - fw) / 2, fy = (h - fh) / 2;
	SETI("imageWidth", w);
	SETI("imageHeight", h);
	SETI("focusWidth", fw);
	SETI("focusHeight", fh);
	SETI("focusX", vendor == NIKON ? fx + fw / 2 : fx);
	SETI("focusY", vendor == NIKON ? fy + fh / 2 : fy);
	SETI("zoom", 1);
	(*env)->SetLongField(env, img, (*env)->GetFieldID(env, lc, "objectRect", "J"),
		(jlong)((uint64_t)fx | (uint64_t)fy << 16 | (uint64_t)fw << 32 | (uint64_t)fh << 48));
	(*env)->SetObjectField(env, img, (*env)->GetFieldID(env, lc, "bitmap", "Landroid/graphics/Bitmap;"), bmp);
	return jexc(env) ? NULL : img;
}

JNIEXPORT jdouble JNICALL JNIFN(dslr_DSLRHelper, convertApertureToFloat)(JNIEnv *env, jclass cls, jint type, jlong v)
{
	if (type == 1) return v ? pow(2, (v - 8) / 16.0) : 0;
	return v / 100.0;
}

JNIEXPORT jlong JNICALL JNIFN(dslr_DSLRHelper, convertApertureToInt)(JNIEnv *env, jclass cls, jint type, jdouble f)
{
	if (type == 1) return f > 0 ? lround(8 + 16 * log2(f)) : 0;
	return lround(f * 100);
}

JNIEXPORT jdouble JNICALL JNIFN(dslr_DSLRHelper, convertShutterspeedToTime)(JNIEnv *env, jclass cls, jint type, jint code)
{
	uint32_t v = (uint32_t)code;
	if (type == 1) return v >= 0x10 ? pow(2, (0x38 - (double)v) / 8) : 0;
	if (type == 22) return v / 10000.0;
	if (v >= 0xFFFFFFF0u || !(v & 0xFFFF)) return 0;
	return (double)(v >> 16) / (v & 0xFFFF);
}

JNIEXPORT jint JNICALL JNIFN(dslr_DSLRHelper, convertTimeToShutterspeed)(JNIEnv *env, jclass cls, jint type, jdouble t)
{
	if (t <= 0) return 0;
	if (type == 1) return (jint)lround(0x38 - 8 * log2(t));
	if (type == 22) return (jint)lround(t * 10000);
	if (t >= 1) return (jint)((uint32_t)lround(t) << 16 | 1);
	return (jint)(1u << 16 | (uint32_t)lround(1 / t));
}

JNIEXPORT jlong JNICALL JNIFN(dslr_DSLRHelper, convertISOToInt)(JNIEnv *env, jclass cls, jint type, jlong v)
{
	if (type == 1) return v ? lround(100 * pow(2, (v - 0x48) / 8.0)) : 0;
	if (type == 3) return v & 0xFFFFFF;
	return v;
}

JNIEXPORT jlong JNICALL JNIFN(dslr_DSLRHelper, convertISOToPropVal)(JNIEnv *env, jclass cls, jint type, jlong iso)
{
	if (type == 1) return iso > 0 ? lround(0x48 + 8 * log2(iso / 100.0)) : 0;
	return iso;
}
