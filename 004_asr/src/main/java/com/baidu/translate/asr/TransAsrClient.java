/*
 * Public entry point that checks its arguments and gets a recognizer from RecognizerFactory, keyed
 * by the config's appId. It then forwards configuration, listener, start, stop, cancel and play
 * calls to that recognizer. Two clients built with the same appId drive the same recognizer
 * instance, so the listener set last is the one that receives results. release() tears down every
 * recognizer the factory holds and the TTS player factory, not only this client's recognizer.
 */
package com.baidu.translate.asr;

import android.content.Context;

import com.baidu.translate.asr.data.Language;
import com.baidu.translate.asr.engine.BaseRecognizer;
import com.baidu.translate.asr.engine.RecognizerFactory;
import com.baidu.translate.asr.tts.TtsPlayerFactory;
import com.baidu.translate.asr.util.DebugLog;

/**
 * 翻译ASR：ASR client。
 */
public class TransAsrClient {

    private final BaseRecognizer recognizer;

    /**
     * 指定ID和秘钥的构造方法。
     *
     * @param context    -不能为null
     * @param config     用于设置id和key。
     * @throws IllegalArgumentException - context和config不能为null
     */
    public TransAsrClient(Context context, TransAsrConfig config) {
        if (context == null) {
            throw new IllegalArgumentException("Parameter of [context] can't be null!");
        }
        if (config == null) {
            throw new IllegalArgumentException("Parameter of [config] can't be null!");
        }
        // toEngineConfig builds a fresh copy, so later edits to the TransAsrConfig only take
        // effect after setConfig is called.
        recognizer = RecognizerFactory.create(context, config.toEngineConfig());
    }

    /**
     * 设置配置信息。
     *
     * @param config request配置
     * @see TransAsrConfig TransAsr配置
     */
    public void setConfig(TransAsrConfig config) {
        if (config != null && recognizer != null) {
            recognizer.setConfig(config.toEngineConfig());
        }
    }

    /**
     * 设置识别结果监听器。
     *
     * @param listener 监听器对象。
     * @see OnRecognizeListener 识别结果监听器。
     */
    public void setRecognizeListener(OnRecognizeListener listener) {
        if (recognizer != null) {
            recognizer.setRecognizeListener(listener);
        }
    }

    /**
     * 开始识别
     *
     * @param from - 当前语种简写 [Language]
     * @param to   - 目标语种简写 [Language]
     */
    public void startRecognize(String from, String to) {
        DebugLog.logInfo("TransAsrClient", "[asr client] start: " + from + "->" + to);
        if (recognizer != null) {
            recognizer.startRecognize(from, to);
        }
    }

    /**
     * 开始识别
     *
     * @param from - 当前语种 [Language]
     * @param to   - 目标语种  [Language]
     */
    public void startRecognize(Language from, Language to) {
        // Both languages must be non-null; their abbreviations are passed to the String overload.
        startRecognize(from.getAbbreviation(), to.getAbbreviation());
    }

    /**
     * 结束识别
     */
    public void stopRecognize() {
        if (recognizer != null) {
            recognizer.stopRecognize();
        }
    }

    /**
     * 取消识别
     */
    public void cancelRecognize() {
        if (recognizer != null) {
            recognizer.cancelRecognize();
        }
    }

    /**
     * 播放识别结果
     */
    public int play() {
        if (recognizer != null) {
            return recognizer.play();
        }
        // 0 is returned when there is no recognizer; the recognizer itself returns -1001 when the
        // target language has no TTS.
        return 0;
    }

    /**
     * 释放资源
     */
    public void release() {
        RecognizerFactory.releaseAll();
        TtsPlayerFactory.release();
    }

}
