/*
 * Adapts a native voice-activity detector to EventManagerVad: the constructors pass the input and
 * output tags and a new ModelVad to the superclass, and ModelVad forwards each segmentation call
 * to one native interface shared by all its instances.
 */
package com.baidu.speech;

import android.content.Context;

import com.baidu.speech.easr.EasrFactory;
import com.baidu.speech.easr.EasrNativeJniInterface;
import com.baidu.speech.easr.easrNativeJni;

import org.json.JSONObject;

public class EventManagerVadModule extends EventManagerVad {
    EventManagerVadModule(Context ctx) {
        this(ctx, "vad", "vad");
    }

    EventManagerVadModule(Context ctx, String tag) {
        this(ctx, tag, tag);
    }

    /**
     * The shorter constructors set both tags to "vad", or both to the single tag given.
     */
    EventManagerVadModule(Context ctx, String tagInput, String tagOutput) {
        super(ctx, tagInput, tagOutput, new ModelVad(ctx));
    }

    static class ModelVad implements VadInterface {
        /**
         * Built once when the class loads, so every ModelVad instance calls the same native
         * object.
         */
        private static final EasrNativeJniInterface easr = EasrFactory.makeJni();

        public ModelVad(Context ctx) {
            // Construction fails with UnsupportedOperationException when the native library did
            // not load, so no instance exists without it.
            if (false == easrNativeJni.loadSuccessful()) {
                throw new UnsupportedOperationException("easr not found!");
            }
        }

        @Override
        public int AudioSegInitial(Context context, JSONObject params) {
            String defResFile = String.format("%s/%s", context.getApplicationInfo().nativeLibraryDir,
                    "libbd_easr_s1_merge_normal_20151216.dat.so");
            // The path is "vad.res-file" if set, else "res-file", else the data file in the app's
            // native library directory.
            String path = params.optString("vad.res-file", params.optString("res-file", defResFile));
            return easr.AudioSegInitial(path, 0);
        }

        @Override
        public String AudioSegDetect(short[] pcmData, int pcmSize, boolean isLastData) {
            return easr.AudioSegDetect(pcmData, pcmSize, isLastData);
        }

        @Override
        public int AudioSegReset() {
            return easr.AudioSegReset();
        }

        @Override
        public int AudioSegFree() {
            return easr.AudioSegFree();
        }
    }
}
