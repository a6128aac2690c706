/*
 * Stand-in for Fresco's native library "native-imagetranscoder" (its Android builds can't load on
 * this host): NativeJpegTranscoder's JPEG resize and rotate, done through android.graphics
 * (BitmapFactory, Matrix, Bitmap.createBitmap, Bitmap.compress) instead of libjpeg.
 */
#include <jni.h>

#define SCALE_DENOMINATOR 8

static void throw_io(JNIEnv *env, const char *message)
{
	if (!(*env)->ExceptionCheck(env))
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), message);
}

/* Decodes in, applies scale then the matrix steps (degrees, mirror x), writes a JPEG to out. */
static void transcode(JNIEnv *env, jobject in, jobject out, float degrees, int mirror, int scale, int quality)
{
	jclass factory = (*env)->FindClass(env, "android/graphics/BitmapFactory");
	jmethodID decode = (*env)->GetStaticMethodID(env, factory, "decodeStream",
			"(Ljava/io/InputStream;)Landroid/graphics/Bitmap;");
	jobject source = (*env)->CallStaticObjectMethod(env, factory, decode, in);
	if (!source) {
		throw_io(env, "not a decodable image");
		return;
	}
	jclass bitmap = (*env)->FindClass(env, "android/graphics/Bitmap");
	jint width = (*env)->CallIntMethod(env, source, (*env)->GetMethodID(env, bitmap, "getWidth", "()I"));
	jint height = (*env)->CallIntMethod(env, source, (*env)->GetMethodID(env, bitmap, "getHeight", "()I"));

	jclass matrixClass = (*env)->FindClass(env, "android/graphics/Matrix");
	jobject matrix = (*env)->NewObject(env, matrixClass, (*env)->GetMethodID(env, matrixClass, "<init>", "()V"));
	jmethodID postScale = (*env)->GetMethodID(env, matrixClass, "postScale", "(FF)Z");
	float factor = (float)scale / SCALE_DENOMINATOR;
	(*env)->CallBooleanMethod(env, matrix, postScale, mirror ? -factor : factor, factor);
	(*env)->CallBooleanMethod(env, matrix, (*env)->GetMethodID(env, matrixClass, "postRotate", "(F)Z"), degrees);

	jmethodID create = (*env)->GetStaticMethodID(env, bitmap, "createBitmap",
			"(Landroid/graphics/Bitmap;IIIILandroid/graphics/Matrix;Z)Landroid/graphics/Bitmap;");
	jobject result = (*env)->CallStaticObjectMethod(env, bitmap, create, source, 0, 0, width, height, matrix, JNI_TRUE);
	if (!result) {
		throw_io(env, "transform failed");
		return;
	}
	jclass formatClass = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
	jobject jpeg = (*env)->GetStaticObjectField(env, formatClass, (*env)->GetStaticFieldID(env, formatClass,
			"JPEG", "Landroid/graphics/Bitmap$CompressFormat;"));
	jmethodID compress = (*env)->GetMethodID(env, bitmap, "compress",
			"(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z");
	if (!(*env)->CallBooleanMethod(env, result, compress, jpeg, quality, out))
		throw_io(env, "JPEG encoding failed");
}

JNIEXPORT void JNICALL Java_com_facebook_imagepipeline_nativecode_NativeJpegTranscoder_nativeTranscodeJpeg(
		JNIEnv *env, jclass cls, jobject in, jobject out, jint rotationAngle, jint scaleNumerator, jint quality)
{
	transcode(env, in, out, (float)rotationAngle, 0, scaleNumerator, quality);
}

/* EXIF orientations 2-8: the mirror and rotation that bring the picture upright. */
JNIEXPORT void JNICALL Java_com_facebook_imagepipeline_nativecode_NativeJpegTranscoder_nativeTranscodeJpegWithExifOrientation(
		JNIEnv *env, jclass cls, jobject in, jobject out, jint orientation, jint scaleNumerator, jint quality)
{
	static const float degrees[] = {0, 0, 0, 180, 180, 270, 90, 90, 270};
	static const int mirror[] = {0, 0, 1, 0, 1, 1, 0, 1, 0};
	int o = orientation >= 1 && orientation <= 8 ? orientation : 1;
	transcode(env, in, out, degrees[o], mirror[o], scaleNumerator, quality);
}
