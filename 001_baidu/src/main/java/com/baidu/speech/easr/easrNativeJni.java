/*
 * Loads bd_easr once, when the class initializes, and declares the entry points of its licence,
 * wake-up, voice activity and command-word parts. Callers check loadSuccessful first, because
 * after a failed load no native is bound.
 */
package com.baidu.speech.easr;

import android.content.Context;

/**
 * Static natives of the offline engine library bd_easr. EasrFactory.makeJni finds them by
 * reflection under the names and parameter types of EasrNativeJniInterface; EventManagerWp and
 * EventManagerVadModule call some directly. Only the methods that callers reach are declared.
 */
public class easrNativeJni {

    private static boolean sLoaded;

    static {
        // Catching Throwable keeps an UnsatisfiedLinkError or SecurityException from failing class
        // initialization, which would also make loadSuccessful unreachable.
        try {
            System.loadLibrary("bd_easr");
            sLoaded = true;
        } catch (Throwable e) {
            sLoaded = false;
        }
    }

    /**
     * True when the library loaded; otherwise every native here throws UnsatisfiedLinkError.
     */
    public static boolean loadSuccessful() {
        return sLoaded;
    }

    // license
    public static native int GetLicense(Context ctx, String path, String appKey, String packageName, String signature);
    public static native boolean GetLicenseFlag();
    public static native int VerifyLicense(Context ctx, String path, String appKey, byte[] key, int len, byte[] signature, String packageName);

    public static native int SetSampleRateMode(int resMode);

    // wakeup
    public static native int WakeUpInitial(String resource, String params, int mode);
    /**
     * WakeUpDecodeByte takes a byte buffer, while AudioSegDetect and KWSDecode take 16-bit
     * samples. Every decode call passes its buffer length and a lastFrame flag.
     */
    public static native int WakeUpDecodeByte(byte[] buffer, int bufferLen, byte[][] keywordNodes, int words, boolean lastFrame);
    public static native int WakeUpFree();

    // voice activity detection
    public static native int AudioSegInitial(String params, int mode);
    public static native String AudioSegDetect(short[] buffer, int bufferLen, boolean lastFrame);
    public static native int AudioSegReset();
    public static native int AudioSegFree();

    // offline command words
    public static native int KWSSetParam(int paramId, float value);
    public static native int KWSInitial(String outCmd, String inCmd1, String inCmd2, int mode);
    public static native int KWSReset(int[] words, int len);
    public static native int KWSDecode(short[] buffer, int bufferLen, byte[] command, boolean lastFrame);
    public static native int KWSFree();
}
