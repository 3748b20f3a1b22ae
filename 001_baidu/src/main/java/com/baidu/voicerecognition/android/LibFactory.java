/*
 * Picks and builds the voice activity detector a session uses. create maps a
 * VoiceRecognitionConfig library type to an implementation of JNI. MfeJNI forwards each call one
 * for one to the matching mfe method of its own MJNI instance. The factory keeps no state, so two
 * detectors made by create never share an MJNI.
 */
package com.baidu.voicerecognition.android;

/**
 * Makes a voice activity detector for one of the VoiceRecognitionConfig VAD library types.
 */
public class LibFactory {

    /**
     * A voice activity detector fed with 16-bit PCM. Detect gives 0 for silence, 1 for speech and
     * 2 at the end of speech; ModeVad_JNI also gives 3 when its detector answers a begin of -4.
     */
    public interface JNI {
        int Init();

        int Exit();

        int SendData(short[] pDataBuf, int iLen);

        int GetCallbackData(byte[] pDataBuf, int iLen);

        int Detect();

        int SetParam(int iParamID, int iValue);

        int GetParam(int iParamID);

        int EnableNoiseDetection(boolean bEnable);

        void SetLogLevel(int iLevel);

        int GetVADVersion();
    }

    /**
     * Returns a new detector on each call: MFE_VAD_LIB over MJNI, any other type the easr model
     * VAD (ModeVad_JNI). The caller loads the native library MJNI needs.
     */
    public static JNI create(int type) {
        // Only an exact match of MFE_VAD_LIB picks MfeJNI; any other type value, known or not,
        // falls through to ModeVad_JNI rather than failing.
        if (type == VoiceRecognitionConfig.MFE_VAD_LIB) {
            return new MfeJNI();
        } else {
            return new ModeVad_JNI();
        }
    }

    private static class MfeJNI implements JNI {
        /**
         * Each MfeJNI owns the MJNI made with it, and every method below is a straight call on
         * that instance, with return codes passed back unchanged.
         */
        private final MJNI mjni = new MJNI();

        @Override
        public int Init() {
            return mjni.mfeInit();
        }

        @Override
        public int Exit() {
            return mjni.mfeExit();
        }

        @Override
        public int SendData(short[] pDataBuf, int iLen) {
            return mjni.mfeSendData(pDataBuf, iLen);
        }

        @Override
        public int GetCallbackData(byte[] pDataBuf, int iLen) {
            return mjni.mfeGetCallbackData(pDataBuf, iLen);
        }

        @Override
        public int Detect() {
            return mjni.mfeDetect();
        }

        @Override
        public int SetParam(int iParamID, int iValue) {
            return mjni.mfeSetParam(iParamID, iValue);
        }

        @Override
        public int GetParam(int iParamID) {
            return mjni.mfeGetParam(iParamID);
        }

        @Override
        public int EnableNoiseDetection(boolean bEnable) {
            return mjni.mfeEnableNoiseDetection(bEnable);
        }

        @Override
        public void SetLogLevel(int iLevel) {
            mjni.mfeSetLogLevel(iLevel);
        }

        /** MJNI has no version call, so this is the library type. */
        @Override
        public int GetVADVersion() {
            return VoiceRecognitionConfig.MFE_VAD_LIB;
        }
    }
}
