/*
 * Stand-in for the acoustic echo canceller library bdspilaec (the natives of
 * com.baidu.speech.spil.sdk.aec.AECJni). Only what a job reaches: init and free, which answer 0.
 * Nothing here cancels echo.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_baidu_speech_spil_sdk_aec_AECJni_init(JNIEnv *env, jclass cls, jint frequency)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_baidu_speech_spil_sdk_aec_AECJni_free(JNIEnv *env, jclass cls)
{
    return 0;
}
