/*
 * Base class for TTS engines: its public final methods fix the call order and delegate to the
 * onSpeak, onStop and onRelease hooks. The context, config and listener fields are shared with
 * subclasses.
 */
package com.baidu.translate.asr.tts;

import android.content.Context;

import com.baidu.translate.asr.data.RecognitionResponse;
import com.baidu.translate.asr.engine.EngineConfig;

public abstract class TtsEngine {
    Context context;
    EngineConfig config;
    TtsListener listener;

    TtsEngine(Context context) {
        this.context = context;
    }

    /**
     * Stores the EngineConfig that subclasses read when building requests; it must be called
     * before speak().
     */
    public final void setResultListener(EngineConfig config) {
        this.config = config;
    }

    public final void setTtsListener(TtsListener listener) {
        this.listener = listener;
    }

    /**
     * Stops playback and then releases resources; cancel() does only the first step.
     */
    public final void stop() {
        onStop();
        onRelease();
    }

    protected abstract int onSpeak(RecognitionResponse response);

    public final int speak(RecognitionResponse response) {
        return onSpeak(response);
    }

    final void cancel() {
        onStop();
    }

    protected abstract void onStop();

    protected abstract void onRelease();

    public interface TtsListener {

        void onComplete();

        void onError(int errorCode, String message);
    }

}
