/*
 * Stand-in for the JNI glue of the native library "core": Java strings and android.net.Uri to C,
 * and the android.graphics calls (BitmapFactory, Bitmap.createScaledBitmap/createBitmap,
 * getPixels/setPixels, compress as JPEG) through which the image natives do their pixel work.
 */
#include "core.h"
#include <stdlib.h>
#include <string.h>

int jexc(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env)) return 0;
	(*env)->ExceptionClear(env);
	return 1;
}

char *jstr_dup(JNIEnv *env, jstring s)
{
	if (!s) return NULL;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	if (!c) return NULL;
	char *r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

jstring jstr_new(JNIEnv *env, const char *s, int len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)s);
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	jstring cs = (*env)->NewStringUTF(env, "UTF-8");
	jstring r = (*env)->NewObject(env, cls, ctor, a, cs);
	(*env)->DeleteLocalRef(env, a);
	(*env)->DeleteLocalRef(env, cs);
	(*env)->DeleteLocalRef(env, cls);
	return jexc(env) ? NULL : r;
}

char *juri_str(JNIEnv *env, jobject uri)
{
	if (!uri) return NULL;
	jclass cls = (*env)->FindClass(env, "java/lang/Object");
	jmethodID m = (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;");
	jstring s = (*env)->CallObjectMethod(env, uri, m);
	(*env)->DeleteLocalRef(env, cls);
	if (jexc(env)) return NULL;
	char *r = jstr_dup(env, s);
	(*env)->DeleteLocalRef(env, s);
	return r;
}

/* The local path of a file:// Uri (or of a plain path string's Uri), else NULL. */
char *juri_file_path(JNIEnv *env, jobject uri)
{
	char *s = juri_str(env, uri);
	url_t u;
	char *r = NULL;
	if (s && url_parse(s, &u) == 0 && !strcmp(u.scheme, "file")) r = strdup(u.path);
	free(s);
	return r;
}

static jbyteArray jbytes(JNIEnv *env, const unsigned char *data, int len)
{
	jbyteArray a = (*env)->NewByteArray(env, len);
	if (a) (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)data);
	return a;
}

jobject bmp_decode(JNIEnv *env, const unsigned char *data, int len)
{
	jclass cls = (*env)->FindClass(env, "android/graphics/BitmapFactory");
	jmethodID m = (*env)->GetStaticMethodID(env, cls, "decodeByteArray", "([BII)Landroid/graphics/Bitmap;");
	jbyteArray a = jbytes(env, data, len);
	jobject b = (*env)->CallStaticObjectMethod(env, cls, m, a, 0, len);
	(*env)->DeleteLocalRef(env, a);
	(*env)->DeleteLocalRef(env, cls);
	return jexc(env) ? NULL : b;
}

int bmp_bounds(JNIEnv *env, const unsigned char *data, int len, int *w, int *h)
{
	jclass cls = (*env)->FindClass(env, "android/graphics/BitmapFactory");
	jclass ocls = (*env)->FindClass(env, "android/graphics/BitmapFactory$Options");
	jobject o = (*env)->NewObject(env, ocls, (*env)->GetMethodID(env, ocls, "<init>", "()V"));
	(*env)->SetBooleanField(env, o, (*env)->GetFieldID(env, ocls, "inJustDecodeBounds", "Z"), JNI_TRUE);
	jmethodID m = (*env)->GetStaticMethodID(env, cls, "decodeByteArray",
		"([BIILandroid/graphics/BitmapFactory$Options;)Landroid/graphics/Bitmap;");
	jbyteArray a = jbytes(env, data, len);
	(*env)->CallStaticObjectMethod(env, cls, m, a, 0, len, o);
	int bad = jexc(env);
	*w = (*env)->GetIntField(env, o, (*env)->GetFieldID(env, ocls, "outWidth", "I"));
	*h = (*env)->GetIntField(env, o, (*env)->GetFieldID(env, ocls, "outHeight", "I"));
	(*env)->DeleteLocalRef(env, a);
	(*env)->DeleteLocalRef(env, o);
	(*env)->DeleteLocalRef(env, ocls);
	(*env)->DeleteLocalRef(env, cls);
	return bad || *w <= 0 || *h <= 0 ? -1 : 0;
}

jobject bmp_scale(JNIEnv *env, jobject bmp, int w, int h)
{
	jclass cls = (*env)->FindClass(env, "android/graphics/Bitmap");
	jmethodID m = (*env)->GetStaticMethodID(env, cls, "createScaledBitmap",
		"(Landroid/graphics/Bitmap;IIZ)Landroid/graphics/Bitmap;");
	jobject r = (*env)->CallStaticObjectMethod(env, cls, m, bmp, w < 1 ? 1 : w, h < 1 ? 1 : h, JNI_TRUE);
	(*env)->DeleteLocalRef(env, cls);
	return jexc(env) ? NULL : r;
}

int bmp_size(JNIEnv *env, jobject bmp, int *w, int *h)
{
	jclass cls = (*env)->FindClass(env, "android/graphics/Bitmap");
	*w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	int bad = jexc(env);
	*h = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	bad |= jexc(env);
	(*env)->DeleteLocalRef(env, cls);
	return bad ? -1 : 0;
}

static int bmp_compress(JNIEnv *env, jobject bmp, int quality, jobject stream)
{
	jclass cls = (*env)->FindClass(env, "android/graphics/Bitmap");
	jclass fcls = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
	jobject jpeg = (*env)->GetStaticObjectField(env, fcls,
		(*env)->GetStaticFieldID(env, fcls, "JPEG", "Landroid/graphics/Bitmap$CompressFormat;"));
	jmethodID m = (*env)->GetMethodID(env, cls, "compress",
		"(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z");
	jboolean ok = (*env)->CallBooleanMethod(env, bmp, m, jpeg, quality, stream);
	(*env)->DeleteLocalRef(env, jpeg);
	(*env)->DeleteLocalRef(env, fcls);
	(*env)->DeleteLocalRef(env, cls);
	return jexc(env) || !ok ? -1 : 0;
}

int bmp_save_jpeg(JNIEnv *env, jobject bmp, const char *path, int quality)
{
	jclass cls = (*env)->FindClass(env, "java/io/FileOutputStream");
	jstring p = (*env)->NewStringUTF(env, path);
	jobject fos = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V"), p);
	int r = -1;
	if (!jexc(env) && fos) {
		r = bmp_compress(env, bmp, quality, fos);
		(*env)->CallVoidMethod(env, fos, (*env)->GetMethodID(env, cls, "close", "()V"));
		if (jexc(env)) r = -1;
	}
	(*env)->DeleteLocalRef(env, fos);
	(*env)->DeleteLocalRef(env, p);
	(*env)->DeleteLocalRef(env, cls);
	return r;
}

unsigned char *bmp_jpeg_bytes(JNIEnv *env, jobject bmp, int quality, int *len)
{
	jclass cls = (*env)->FindClass(env, "java/io/ByteArrayOutputStream");
	jobject bos = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	unsigned char *r = NULL;
	if (bmp_compress(env, bmp, quality, bos) == 0) {
		jbyteArray a = (*env)->CallObjectMethod(env, bos, (*env)->GetMethodID(env, cls, "toByteArray", "()[B"));
		if (!jexc(env) && a) {
			*len = (*env)->GetArrayLength(env, a);
			r = malloc(*len > 0 ? *len : 1);
			(*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)r);
		}
		(*env)->DeleteLocalRef(env, a);
	}
	(*env)->DeleteLocalRef(env, bos);
	(*env)->DeleteLocalRef(env, cls);
	return r;
}

int *bmp_pixels(JNIEnv *env, jobject bmp, int *w, int *h)
{
	if (bmp_size(env, bmp, w, h) != 0 || *w <= 0 || *h <= 0) return NULL;
	jintArray a = (*env)->NewIntArray(env, *w * *h);
	if (!a) {
		jexc(env);
		return NULL;
	}
	jclass cls = (*env)->FindClass(env, "android/graphics/Bitmap");
	(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
		a, 0, *w, 0, 0, *w, *h);
	int *px = NULL;
	if (!jexc(env)) {
		px = malloc(sizeof(int) * (size_t)*w * *h);
		(*env)->GetIntArrayRegion(env, a, 0, *w * *h, px);
	}
	(*env)->DeleteLocalRef(env, a);
	(*env)->DeleteLocalRef(env, cls);
	return px;
}

jobject bmp_new(JNIEnv *env, int w, int h)
{
	jclass cls = (*env)->FindClass(env, "android/graphics/Bitmap");
	jclass ccls = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
	jobject argb = (*env)->GetStaticObjectField(env, ccls,
		(*env)->GetStaticFieldID(env, ccls, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
	jobject b = (*env)->CallStaticObjectMethod(env, cls, (*env)->GetStaticMethodID(env, cls, "createBitmap",
		"(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), w, h, argb);
	(*env)->DeleteLocalRef(env, argb);
	(*env)->DeleteLocalRef(env, ccls);
	(*env)->DeleteLocalRef(env, cls);
	return jexc(env) ? NULL : b;
}

int bmp_put_pixels(JNIEnv *env, jobject bmp, const int *px, int x, int y, int w, int h)
{
	jintArray a = (*env)->NewIntArray(env, w * h);
	if (!a) return jexc(env), -1;
	(*env)->SetIntArrayRegion(env, a, 0, w * h, px);
	jclass cls = (*env)->FindClass(env, "android/graphics/Bitmap");
	(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
		a, 0, w, x, y, w, h);
	(*env)->DeleteLocalRef(env, a);
	(*env)->DeleteLocalRef(env, cls);
	return jexc(env) ? -1 : 0;
}

void bmp_recycle(JNIEnv *env, jobject bmp)
{
	if (!bmp) return;
	jclass cls = (*env)->FindClass(env, "android/graphics/Bitmap");
	(*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, cls, "recycle", "()V"));
	(*env)->DeleteLocalRef(env, cls);
	jexc(env);
}
