/*
 * Stand-in for the native libraries BDVoiceRecognitionClient_MFE_V1 and _V1_s2 (the natives of
 * com.baidu.voicerecognition.android.MJNI): the BV encoder copies the PCM through unchanged, and
 * the MFE VAD is an energy detector over 16-bit PCM in 10 ms frames. A frame is loud when its
 * mean absolute sample is at least SPEECH_LEVEL. mfeDetect gives 0 before speech, 1 from the first
 * loud frame on (short pauses included), and 2 once when END_QUIET_MS of quiet frames have
 * followed speech; then 0 again. The state is global: one session at a time.
 */
#include <jni.h>
#include <stdlib.h>

#define SPEECH_LEVEL 1000
#define END_QUIET_MS 600
#define PARAM_COUNT 64
#define PARAM_SAMPLE_RATE 13

static int params[PARAM_COUNT];
static int speaking;
static int quiet_ms;
static int end_pending;
static long frame_sum;
static int frame_fill;

static void mfe_reset(void)
{
    speaking = 0;
    quiet_ms = 0;
    end_pending = 0;
    frame_sum = 0;
    frame_fill = 0;
}

/* Samples per 10 ms frame, from the sample-rate parameter (16 kHz when unset). */
static int frame_len(void)
{
    int rate = params[PARAM_SAMPLE_RATE];
    return rate >= 800 ? rate / 100 : 160;
}

static void mfe_frame(int loud)
{
    if (loud) {
        speaking = 1;
        quiet_ms = 0;
    } else if (speaking) {
        quiet_ms += 10;
        if (quiet_ms >= END_QUIET_MS) {
            speaking = 0;
            quiet_ms = 0;
            end_pending = 1;
        }
    }
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_MJNI_bvEncoderInit(JNIEnv *env, jobject self)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_baidu_voicerecognition_android_MJNI_bvEncoderExit(JNIEnv *env, jobject self)
{
}

/* Copies in[0..len) to out[0..), at most outCap bytes, and returns the count. */
JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_MJNI_pcm2bv(JNIEnv *env, jobject self,
        jbyteArray in, jint len, jbyteArray out, jint outCap, jint fmt, jboolean end)
{
    jint n = len;
    jbyte *buf;
    if (in == NULL || out == NULL || n <= 0) {
        return 0;
    }
    if (n > (*env)->GetArrayLength(env, in)) n = (*env)->GetArrayLength(env, in);
    if (n > outCap) n = outCap;
    if (n > (*env)->GetArrayLength(env, out)) n = (*env)->GetArrayLength(env, out);
    if (n <= 0) {
        return 0;
    }
    buf = malloc(n);
    if (buf == NULL) {
        return 0;
    }
    (*env)->GetByteArrayRegion(env, in, 0, n, buf);
    (*env)->SetByteArrayRegion(env, out, 0, n, buf);
    free(buf);
    return n;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_MJNI_mfeInit(JNIEnv *env, jobject self)
{
    mfe_reset();
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_MJNI_mfeExit(JNIEnv *env, jobject self)
{
    mfe_reset();
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_MJNI_mfeSetParam(JNIEnv *env, jobject self,
        jint id, jint value)
{
    if (id < 0 || id >= PARAM_COUNT) {
        return -1;
    }
    params[id] = value;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_MJNI_mfeGetParam(JNIEnv *env, jobject self, jint id)
{
    return id < 0 || id >= PARAM_COUNT ? 0 : params[id];
}

/* Feeds n samples; a frame left incomplete is finished by the next call. */
JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_MJNI_mfeSendData(JNIEnv *env, jobject self,
        jshortArray pcm, jint n)
{
    jshort *s;
    int i, flen = frame_len();
    if (pcm == NULL || n <= 0) {
        return 0;
    }
    if (n > (*env)->GetArrayLength(env, pcm)) n = (*env)->GetArrayLength(env, pcm);
    s = (*env)->GetShortArrayElements(env, pcm, NULL);
    if (s == NULL) {
        return -1;
    }
    for (i = 0; i < n; i++) {
        frame_sum += abs(s[i]);
        if (++frame_fill == flen) {
            mfe_frame(frame_sum >= (long) SPEECH_LEVEL * flen);
            frame_sum = 0;
            frame_fill = 0;
        }
    }
    (*env)->ReleaseShortArrayElements(env, pcm, s, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_MJNI_mfeDetect(JNIEnv *env, jobject self)
{
    if (end_pending) {
        end_pending = 0;
        return 2;
    }
    return speaking;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_MJNI_mfeGetCallbackData(JNIEnv *env, jobject self,
        jbyteArray out, jint n)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_voicerecognition_android_MJNI_mfeEnableNoiseDetection(JNIEnv *env,
        jobject self, jboolean enable)
{
    return 0;
}

JNIEXPORT void JNICALL Java_com_baidu_voicerecognition_android_MJNI_mfeSetLogLevel(JNIEnv *env, jobject self,
        jint level)
{
}
