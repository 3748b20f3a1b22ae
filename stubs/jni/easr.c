/*
 * Stand-in for the native library bd_easr (the static natives of
 * com.baidu.speech.easr.easrNativeJni). AudioSeg* is an energy VAD over 16 kHz 16-bit PCM in
 * 10 ms frames: a frame is loud when its mean absolute sample is at least SPEECH_LEVEL.
 * AudioSegDetect answers "B E" in ms counted from AudioSegInitial/AudioSegReset: "-1 -1" while
 * silent, "B -1" from the first loud frame on (B = its start), and "B E" once when END_QUIET_MS
 * of quiet follow speech or the call has last set (E = end of the last loud frame). The licence
 * check stays in force and no licence exists: GetLicense refuses (-1), VerifyLicense reports no
 * valid licence (-1) and writes no key, GetLicenseFlag is false, and WakeUpInitial/KWSInitial
 * refuse (-1) because nothing sets the verified flag. Wake-up and KWS decode nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define SPEECH_LEVEL 1000
#define END_QUIET_MS 600
#define FRAME 160
#define SAMPLES_PER_MS 16
#define LICENSE_REFUSED (-1)

/* Set only by a passing VerifyLicense, which never happens here. */
static int license_verified;
static int seg_on;
static long seg_samples;
static int seg_speaking;
static long seg_begin_ms;
static long seg_last_loud_ms;
static int seg_quiet_ms;
static long seg_done_begin = -1;
static long seg_done_end = -1;
static long frame_sum;
static int frame_fill;

static void seg_reset(void)
{
    seg_samples = 0;
    seg_speaking = 0;
    seg_begin_ms = -1;
    seg_last_loud_ms = -1;
    seg_quiet_ms = 0;
    seg_done_begin = -1;
    seg_done_end = -1;
    frame_sum = 0;
    frame_fill = 0;
}

static void seg_end(void)
{
    seg_done_begin = seg_begin_ms;
    seg_done_end = seg_last_loud_ms;
    seg_speaking = 0;
    seg_quiet_ms = 0;
}

/* One frame of fill samples ending at seg_samples. */
static void seg_frame(int fill)
{
    long end_ms = seg_samples / SAMPLES_PER_MS;
    if (frame_sum >= (long) SPEECH_LEVEL * fill) {
        if (!seg_speaking) {
            seg_speaking = 1;
            seg_begin_ms = (seg_samples - fill) / SAMPLES_PER_MS;
        }
        seg_last_loud_ms = end_ms;
        seg_quiet_ms = 0;
    } else if (seg_speaking) {
        seg_quiet_ms += fill / SAMPLES_PER_MS;
        if (seg_quiet_ms >= END_QUIET_MS) {
            seg_end();
        }
    }
    frame_sum = 0;
    frame_fill = 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_easr_easrNativeJni_AudioSegInitial(JNIEnv *env, jclass cls,
        jstring params, jint mode)
{
    seg_reset();
    seg_on = 1;
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_baidu_speech_easr_easrNativeJni_AudioSegDetect(JNIEnv *env, jclass cls,
        jshortArray pcm, jint len, jboolean last)
{
    char out[48];
    jshort *s = NULL;
    int i;
    if (!seg_on) {
        return (*env)->NewStringUTF(env, "-1 -1");
    }
    if (pcm != NULL && len > 0) {
        if (len > (*env)->GetArrayLength(env, pcm)) len = (*env)->GetArrayLength(env, pcm);
        s = (*env)->GetShortArrayElements(env, pcm, NULL);
    }
    if (s != NULL) {
        for (i = 0; i < len; i++) {
            frame_sum += abs(s[i]);
            seg_samples++;
            if (++frame_fill == FRAME) {
                seg_frame(FRAME);
            }
        }
        (*env)->ReleaseShortArrayElements(env, pcm, s, JNI_ABORT);
    }
    if (last) {
        if (frame_fill > 0) {
            seg_frame(frame_fill);
        }
        if (seg_speaking) {
            seg_end();
        }
    }
    if (seg_done_end >= 0) {
        snprintf(out, sizeof out, "%ld %ld", seg_done_begin, seg_done_end);
        seg_done_begin = -1;
        seg_done_end = -1;
    } else if (seg_speaking) {
        snprintf(out, sizeof out, "%ld -1", seg_begin_ms);
    } else {
        snprintf(out, sizeof out, "-1 -1");
    }
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_easr_easrNativeJni_AudioSegReset(JNIEnv *env, jclass cls)
{
    seg_reset();
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_easr_easrNativeJni_AudioSegFree(JNIEnv *env, jclass cls)
{
    seg_on = 0;
    seg_reset();
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_easr_easrNativeJni_GetLicense(JNIEnv *env, jclass cls,
        jobject ctx, jstring appId, jstring cuid, jstring stat, jstring path)
{
    return LICENSE_REFUSED;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_easr_easrNativeJni_VerifyLicense(JNIEnv *env, jclass cls,
        jobject ctx, jstring appId, jstring cuid, jbyteArray lic, jint len, jbyteArray key, jstring logDir)
{
    return LICENSE_REFUSED;
}

JNIEXPORT jboolean JNICALL Java_com_baidu_speech_easr_easrNativeJni_GetLicenseFlag(JNIEnv *env, jclass cls)
{
    return license_verified ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_easr_easrNativeJni_SetSampleRateMode(JNIEnv *env, jclass cls,
        jint mode)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_easr_easrNativeJni_WakeUpInitial(JNIEnv *env, jclass cls,
        jstring words, jstring resFile, jint mode)
{
    return license_verified ? 0 : LICENSE_REFUSED;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_easr_easrNativeJni_WakeUpDecodeByte(JNIEnv *env, jclass cls,
        jbyteArray pcm, jint len, jobjectArray words, jint rows, jboolean last)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_easr_easrNativeJni_WakeUpFree(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_easr_easrNativeJni_KWSSetParam(JNIEnv *env, jclass cls,
        jint id, jfloat value)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_easr_easrNativeJni_KWSInitial(JNIEnv *env, jclass cls,
        jstring grammar, jstring resFile, jstring extra, jint mode)
{
    return license_verified ? 0 : LICENSE_REFUSED;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_easr_easrNativeJni_KWSReset(JNIEnv *env, jclass cls,
        jintArray scenes, jint n)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_easr_easrNativeJni_KWSDecode(JNIEnv *env, jclass cls,
        jshortArray pcm, jint len, jbyteArray out, jboolean last)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_easr_easrNativeJni_KWSFree(JNIEnv *env, jclass cls)
{
    return 0;
}
