/*
 * Keeps one lazily created OnlineTtsEngine behind synchronized static methods: create returns it,
 * reset cancels what it is playing, and release stops it and drops it.
 */
package com.baidu.translate.asr.tts;

import android.content.Context;

import com.baidu.translate.asr.engine.EngineConfig;

/**
 * Holds the one TTS engine that plays results.
 */
public class TtsPlayerFactory {

    /**
     * Guarded by the class lock taken in every method.
     */
    private static TtsEngine engine;

    /**
     * The shared engine; the caller hands it the config before each speak.
     */
    public static synchronized TtsEngine create(Context context, EngineConfig config) {
        // The config argument is not used here; the same engine is returned on every call until
        // release.
        if (engine == null) {
            engine = new OnlineTtsEngine(context);
        }
        return engine;
    }

    /**
     * Stops what is playing; the engine stays usable.
     */
    public static synchronized void reset() {
        if (engine != null) {
            engine.cancel();
        }
    }

    /**
     * Stops and releases the engine; the next create makes a new one.
     */
    public static synchronized void release() {
        if (engine != null) {
            engine.stop();
            // Cleared after stop so the next create builds a fresh engine instead of reusing a
            // stopped one.
            engine = null;
        }
    }
}
