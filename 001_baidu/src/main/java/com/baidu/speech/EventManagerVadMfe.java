/*
 * Provides the VadInterface backend for EventManagerVad using a native engine reached through
 * LibFactory.JNI. The subclass constructors only pass an MfeVad to the parent. On initialization
 * MfeVad applies a fixed table of engine parameters and starts the engine; each detect call feeds
 * one chunk, reads a speaking/not-speaking status, and turns changes of that status into begin and
 * end times in milliseconds since the stream began, returned as the "begin end" string the parent
 * parses.
 */
package com.baidu.speech;

import android.content.Context;
import android.util.Log;

import com.baidu.voicerecognition.android.LibFactory;

import org.json.JSONObject;

public class EventManagerVadMfe extends EventManagerVad {

    static {

        // Loads the native library once, when the class is first initialized, before any MfeVad
        // can call the engine.
        try {
            System.loadLibrary("BDVoiceRecognitionClient_MFE_V1_s2");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    EventManagerVadMfe(Context context) {
        this(context, "vad", "vad");
    }

    EventManagerVadMfe(Context context, String pref) {
        this(context, pref, pref);
    }

    EventManagerVadMfe(Context context, String prefInput, String prefOutput) {
        super(context, prefInput, prefOutput, new MfeVad(context));

    }

    static class MfeVad implements VadInterface {
        private final LibFactory.JNI jni = LibFactory.create(1);

        private final int sample = 16000;
        private int audioMills = 0;
        private int beginMills = 0;
        private int endMills = 0;
        int oldStatus = 0;

        /**
         * Receives the engine's callback data after every detect call; being static, one buffer is
         * shared by all instances.
         */
        private static final byte[] CACHE_BUFFER = new byte[32768];

        public MfeVad(Context context) {
        }

        @Override
        public int AudioSegInitial(Context context, JSONObject params) throws Exception {

            // Exit is called before the parameters are set and Init runs, as in AudioSegReset.
            jni.Exit();

            // key/value pairs passed to the MFE engine
            int[] mfeInputParms = new int[]{
                    1, 250,
                    2, 1875,
                    3, 10,
                    4, 5,
                    8, 0,
                    10, 1,
                    13, 16000,
                    14, 4,
                    16, 5,
                    21, 1
            };

            // Reads the table as key, value pairs two entries at a time, so it must have an even
            // length.
            for (int i = 0; i < mfeInputParms.length; i += 2) {
                final int key = mfeInputParms[i];
                final int val = mfeInputParms[i + 1];
                jni.SetParam(key, val);
            }

            int rInit = jni.Init();
            if (0 != rInit) {
                throw new Exception("mfe init error " + rInit);
            }

            return 0;
        }

        @Override
        public String AudioSegDetect(short[] data, int len, boolean isLastData) throws Exception {
            // The whole array is sent using data.length; len is used only to advance audioMills.
            jni.SendData(data, data.length);
            int rDetect = jni.Detect();
            logger.info("mfe rDetect = " + rDetect);

            jni.GetCallbackData(CACHE_BUFFER, CACHE_BUFFER.length);

            // Only results 0 and 1 count as a status; any other value is treated as not speaking,
            // and the engine is restarted below.
            int curStatus = rDetect == 0 || rDetect == 1 ? rDetect : 0;
            logger.info("mfe rDetect = " + rDetect + ", curStatus = " + curStatus);

            if (rDetect > 1 || rDetect < 0) {
                logger.info("mfe re-init ");
                jni.Exit();
                jni.Init();
            }

            // Status changes give the result: 0 to 0 reports -1 -1 (silence), 0 to 1 sets begin
            // 600 ms before this chunk, floored at 0 (at 1000 ms, begin is 400), 1 to 0 sets end
            // to this chunk's start, and 1 to 1 keeps the previous values.
            if (oldStatus == 0 && curStatus == 0) {
                // 同时初始值
                beginMills = -1;
                endMills = -1;
            } else if (oldStatus == 0 && curStatus == 1) {
                // begin
                beginMills = Math.max(0, audioMills - 600);
            } else if (oldStatus == 1 && curStatus == 0) {
                endMills = audioMills;
            } else if (oldStatus == 1 && curStatus == 1) {

            } else {
                throw new Exception("vad error");
            }

            // The position advances only after use, so begin and end refer to the start of this
            // chunk. It grows by the chunk's length in ms; for example, 1600 samples add 100.
            audioMills += Math.max(0, len * 1000 / sample);
            oldStatus = curStatus;

            // Returned as "begin end", for example "400 -1" while speaking, which the parent
            // splits on the space.
            final String ret = beginMills + " " + endMills;

            Log.d("mfe", "---- ret " + ret);

            return ret;
        }

        @Override
        public int AudioSegReset() {
            jni.Exit();
            jni.Init();
            return 0;
        }

        @Override
        public int AudioSegFree() {
            jni.Exit();
            // Freeing resets the status so the next session begins from silence; audioMills,
            // beginMills and endMills keep their values.
            oldStatus = 0;
            return 0;
        }

    }
}
