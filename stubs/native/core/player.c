/*
 * Stand-in for the video player of the native libraries "ffmpeg"/"core" (player/NativePlayer): a
 * player clock, with no decoding or drawing. open checks the source (the file exists, or the box
 * answers the hfs:// GET) and reads its duration (media.c: MP4 mvhd, MP3, WAV; else 0), then
 * goes LOADING, LOADED, READY and PLAYING; play/pause/stop/seek move the position, which runs
 * with the wall clock while playing and ends in PLAYER_DONE at the duration. State changes
 * (playerHandleMessage(0, state, 0)) and progress ticks (playerProgressChanged, every 250 ms while
 * playing) reach the PlayerInterface on the main looper: the Java side touches its views in them
 * and posts nothing itself, so each call is posted to a Handler of the main Looper as a Runnable
 * made with MethodHandleProxies from the interface's method bound to its arguments.
 */
#include "core.h"
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

enum { NONE = 0, LOADING = 1, LOADED = 2, STOPPED = 3, READY = 4, DONE = 5, PLAYING = 6, PAUSED = 7 };

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static JavaVM *vm;
static jobject handler, mh_state, mh_progress; /* global refs */
static int state = NONE, opened, running, quit;
static double duration, base_pos;
static long long base_ms;
static pthread_t thread;

static long long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

static double position(void)
{
	double p = base_pos + (state == PLAYING ? (now_ms() - base_ms) / 1000.0 : 0);
	return duration > 0 && p > duration ? duration : p;
}

/* Posts mh(args...) to the main looper. */
static void post(JNIEnv *env, jobject mh, jobject a0, jobject a1, jobject a2)
{
	if (!mh || !handler || (*env)->PushLocalFrame(env, 16) != 0) return;
	jclass ocls = (*env)->FindClass(env, "java/lang/Object");
	jobjectArray args = (*env)->NewObjectArray(env, a2 ? 3 : 2, ocls, NULL);
	(*env)->SetObjectArrayElement(env, args, 0, a0);
	(*env)->SetObjectArrayElement(env, args, 1, a1);
	if (a2) (*env)->SetObjectArrayElement(env, args, 2, a2);
	jclass mhs = (*env)->FindClass(env, "java/lang/invoke/MethodHandles");
	jobject bound = (*env)->CallStaticObjectMethod(env, mhs, (*env)->GetStaticMethodID(env, mhs, "insertArguments",
		"(Ljava/lang/invoke/MethodHandle;I[Ljava/lang/Object;)Ljava/lang/invoke/MethodHandle;"), mh, 0, args);
	if (jexc(env)) bound = NULL;
	jclass mhp = (*env)->FindClass(env, "java/lang/invoke/MethodHandleProxies");
	jclass rcls = (*env)->FindClass(env, "java/lang/Runnable");
	jobject r = bound ? (*env)->CallStaticObjectMethod(env, mhp, (*env)->GetStaticMethodID(env, mhp,
		"asInterfaceInstance", "(Ljava/lang/Class;Ljava/lang/invoke/MethodHandle;)Ljava/lang/Object;"), rcls, bound) : NULL;
	if (jexc(env)) r = NULL;
	if (r) {
		jclass hcls = (*env)->GetObjectClass(env, handler);
		(*env)->CallBooleanMethod(env, handler, (*env)->GetMethodID(env, hcls, "post", "(Ljava/lang/Runnable;)Z"), r);
	}
	jexc(env);
	(*env)->PopLocalFrame(env, NULL);
}

static jobject box_int(JNIEnv *env, int v)
{
	jclass c = (*env)->FindClass(env, "java/lang/Integer");
	jobject r = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(I)Ljava/lang/Integer;"), v);
	return jexc(env) ? NULL : r;
}

static jobject box_double(JNIEnv *env, double v)
{
	jclass c = (*env)->FindClass(env, "java/lang/Double");
	jobject r = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(D)Ljava/lang/Double;"), v);
	return jexc(env) ? NULL : r;
}

/* With mu held. */
static void set_state(JNIEnv *env, int st)
{
	state = st;
	if ((*env)->PushLocalFrame(env, 8) != 0) return;
	post(env, mh_state, box_int(env, 0), box_int(env, st), box_int(env, 0));
	(*env)->PopLocalFrame(env, NULL);
}

static void tick(JNIEnv *env)
{
	if ((*env)->PushLocalFrame(env, 8) != 0) return;
	post(env, mh_progress, box_double(env, duration), box_double(env, position()), NULL);
	(*env)->PopLocalFrame(env, NULL);
}

static void play(JNIEnv *env)
{
	if (!opened) return;
	if (state == DONE || state == STOPPED) base_pos = 0;
	base_ms = now_ms();
	set_state(env, PLAYING);
	pthread_cond_signal(&cv);
}

static void hold(JNIEnv *env, int st)
{
	base_pos = position();
	set_state(env, st);
}

static void *clock_main(void *arg)
{
	JNIEnv *env;
	if ((*vm)->AttachCurrentThreadAsDaemon(vm, (void **)&env, NULL) != JNI_OK) return NULL;
	pthread_mutex_lock(&mu);
	while (!quit) {
		if (state == PLAYING) {
			if (duration > 0 && position() >= duration) {
				base_pos = duration;
				set_state(env, DONE);
			}
			tick(env);
		}
		struct timespec ts;
		clock_gettime(CLOCK_REALTIME, &ts);
		ts.tv_nsec += 250 * 1000000L;
		if (ts.tv_nsec >= 1000000000L) ts.tv_sec++, ts.tv_nsec -= 1000000000L;
		pthread_cond_timedwait(&cv, &mu, &ts);
	}
	pthread_mutex_unlock(&mu);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

static void shut(void)
{
	pthread_mutex_lock(&mu);
	int was = running;
	quit = 1;
	running = 0;
	pthread_cond_signal(&cv);
	pthread_mutex_unlock(&mu);
	if (was) pthread_join(thread, NULL);
	quit = 0;
}

#define NP(name) JNIFN(player_NativePlayer, name)

JNIEXPORT jboolean JNICALL NP(open)(JNIEnv *env, jclass cls, jstring url)
{
	shut();
	(*env)->GetJavaVM(env, &vm);
	pthread_mutex_lock(&mu);
	opened = 0;
	duration = base_pos = 0;
	set_state(env, LOADING);
	pthread_mutex_unlock(&mu);

	char *u = jstr_dup(env, url);
	src_t *s = src_open(u);
	free(u);
	media_info_t mi;
	if (s) media_probe(s, &mi);
	src_close(s);

	pthread_mutex_lock(&mu);
	if (s) {
		opened = 1;
		duration = mi.duration;
		set_state(env, LOADED);
		set_state(env, READY);
		play(env);
		running = pthread_create(&thread, NULL, clock_main, NULL) == 0;
	} else {
		set_state(env, NONE);
	}
	pthread_mutex_unlock(&mu);
	return s ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL NP(close)(JNIEnv *env, jclass cls)
{
	shut();
	pthread_mutex_lock(&mu);
	opened = 0;
	duration = base_pos = 0;
	if (state != NONE) set_state(env, NONE);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL NP(start)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&mu);
	if (state != PLAYING) play(env);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL NP(stop)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&mu);
	if (opened && state != STOPPED) {
		base_pos = 0;
		set_state(env, STOPPED);
	}
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL NP(resume)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&mu);
	if (state == PAUSED) play(env);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL NP(pause)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&mu);
	if (state == PLAYING) hold(env, PAUSED);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL NP(playOrPause)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&mu);
	if (state == PLAYING) hold(env, PAUSED);
	else play(env);
	pthread_mutex_unlock(&mu);
}

JNIEXPORT jint JNICALL NP(getPlayState)(JNIEnv *env, jclass cls) { return state; }

JNIEXPORT void JNICALL NP(seek)(JNIEnv *env, jclass cls, jdouble d)
{
	pthread_mutex_lock(&mu);
	if (opened) {
		if (d < 0) d = 0;
		if (duration > 0 && d > duration) d = duration;
		base_pos = d;
		base_ms = now_ms();
		if (state == DONE && d < duration) hold(env, PAUSED);
		tick(env);
	}
	pthread_mutex_unlock(&mu);
}

JNIEXPORT jdouble JNICALL NP(getDuration)(JNIEnv *env, jclass cls) { return duration; }

JNIEXPORT jdouble JNICALL NP(getPosition)(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&mu);
	double p = opened ? position() : 0;
	pthread_mutex_unlock(&mu);
	return p;
}

/* Nothing is drawn or heard: the surface, its size and the audio settings are not used. */
JNIEXPORT void JNICALL NP(resize)(JNIEnv *env, jclass cls, jint w, jint h) {}
JNIEXPORT void JNICALL NP(setSurface)(JNIEnv *env, jclass cls, jobject surface) {}
JNIEXPORT void JNICALL NP(setAudioSampleRate)(JNIEnv *env, jclass cls, jint rate, jint frames) {}
JNIEXPORT void JNICALL NP(setAudioTrack)(JNIEnv *env, jclass cls, jint track) {}
JNIEXPORT void JNICALL NP(setSubtitleTrack)(JNIEnv *env, jclass cls, jint track) {}

static jobject bound_method(JNIEnv *env, jobject lookup, jclass iface, jobject target, const char *name,
	const char *rtype, const char *ptype, int np)
{
	jclass mt = (*env)->FindClass(env, "java/lang/invoke/MethodType");
	jclass ccls = (*env)->FindClass(env, "java/lang/Class");
	jclass rc = (*env)->FindClass(env, rtype), pc = (*env)->FindClass(env, ptype);
	jobject rt = (*env)->GetStaticObjectField(env, rc, (*env)->GetStaticFieldID(env, rc, "TYPE", "Ljava/lang/Class;"));
	jobject pt = (*env)->GetStaticObjectField(env, pc, (*env)->GetStaticFieldID(env, pc, "TYPE", "Ljava/lang/Class;"));
	jobjectArray ps = (*env)->NewObjectArray(env, np, ccls, pt);
	jobject type = (*env)->CallStaticObjectMethod(env, mt, (*env)->GetStaticMethodID(env, mt, "methodType",
		"(Ljava/lang/Class;[Ljava/lang/Class;)Ljava/lang/invoke/MethodType;"), rt, ps);
	if (jexc(env)) return NULL;
	jclass lcls = (*env)->GetObjectClass(env, lookup);
	jstring jn = (*env)->NewStringUTF(env, name);
	jobject mh = (*env)->CallObjectMethod(env, lookup, (*env)->GetMethodID(env, lcls, "findVirtual",
		"(Ljava/lang/Class;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/MethodHandle;"), iface, jn, type);
	if (jexc(env) || !mh) return NULL;
	jclass mhc = (*env)->GetObjectClass(env, mh);
	jobject b = (*env)->CallObjectMethod(env, mh, (*env)->GetMethodID(env, mhc, "bindTo",
		"(Ljava/lang/Object;)Ljava/lang/invoke/MethodHandle;"), target);
	return jexc(env) || !b ? NULL : (*env)->NewGlobalRef(env, b);
}

JNIEXPORT void JNICALL NP(setInterface)(JNIEnv *env, jclass cls, jobject iface)
{
	(*env)->GetJavaVM(env, &vm);
	if ((*env)->PushLocalFrame(env, 64) != 0) return;
	pthread_mutex_lock(&mu);
	if (handler) { /* drop what the previous interface has not run yet */
		jclass hc = (*env)->GetObjectClass(env, handler);
		(*env)->CallVoidMethod(env, handler, (*env)->GetMethodID(env, hc, "removeCallbacksAndMessages", "(Ljava/lang/Object;)V"), NULL);
		jexc(env);
		(*env)->DeleteGlobalRef(env, handler);
		handler = NULL;
	}
	if (mh_state) (*env)->DeleteGlobalRef(env, mh_state);
	if (mh_progress) (*env)->DeleteGlobalRef(env, mh_progress);
	mh_state = mh_progress = NULL;
	if (iface) {
		jclass lc = (*env)->FindClass(env, "android/os/Looper");
		jobject main = (*env)->CallStaticObjectMethod(env, lc, (*env)->GetStaticMethodID(env, lc, "getMainLooper", "()Landroid/os/Looper;"));
		if (jexc(env)) main = NULL;
		jclass hc = (*env)->FindClass(env, "android/os/Handler");
		jobject h = main ? (*env)->NewObject(env, hc, (*env)->GetMethodID(env, hc, "<init>", "(Landroid/os/Looper;)V"), main) : NULL;
		if (!jexc(env) && h) handler = (*env)->NewGlobalRef(env, h);
		jclass mhs = (*env)->FindClass(env, "java/lang/invoke/MethodHandles");
		jobject lookup = (*env)->CallStaticObjectMethod(env, mhs, (*env)->GetStaticMethodID(env, mhs, "publicLookup",
			"()Ljava/lang/invoke/MethodHandles$Lookup;"));
		if (jexc(env)) lookup = NULL;
		jclass ic = (*env)->FindClass(env, "com/mellaro/shared/player/PlayerInterface");
		if (!jexc(env) && lookup && ic) {
			mh_state = bound_method(env, lookup, ic, iface, "playerHandleMessage", "java/lang/Void", "java/lang/Integer", 3);
			mh_progress = bound_method(env, lookup, ic, iface, "playerProgressChanged", "java/lang/Void", "java/lang/Double", 2);
		}
	}
	pthread_mutex_unlock(&mu);
	(*env)->PopLocalFrame(env, NULL);
}
