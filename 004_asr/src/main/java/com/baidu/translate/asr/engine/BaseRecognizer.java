/*
 * Holds the per-session state that recognizers share: the listener, the last final result and a
 * lazily created TTS player. The public start, stop, cancel and release methods are final and
 * delegate to the subclass hooks. Subclasses report back through notifyError, notifyResult and
 * notifyPartial, which re-post themselves to the main thread so the listener is called there. A
 * final result is cached in lastResult so play() can speak it, and it is spoken at once when
 * autoPlayTts is set.
 */
package com.baidu.translate.asr.engine;

import android.content.Context;

import com.baidu.translate.asr.OnRecognizeListener;
import com.baidu.translate.asr.data.Language;
import com.baidu.translate.asr.data.RecognitionResponse;
import com.baidu.translate.asr.tts.TtsEngine;
import com.baidu.translate.asr.tts.TtsPlayerFactory;
import com.baidu.translate.asr.util.DebugLog;
import com.baidu.translate.asr.util.MainThread;

/**
 * 识别引擎基类
 * <br/>
 * 子类需实现doStart()、doStop()、doCancel()、doRelease()四个方法
 */
public abstract class BaseRecognizer {

    Context context;
    EngineConfig config;
    private OnRecognizeListener listener;
    private TtsEngine player;// TTS播放器
    private RecognitionResponse lastResult;// 缓存上次识别结果
    /**
     * Set to false at each start and to true once a result or error is reported; SdkRecognizer
     * reads it to avoid a second failure report at asr.finish.
     */
    boolean finished;// 是否已返回结果
    /**
     * TTS errors reach the listener like other errors, with type 0, but leave the result playable.
     */
    private final TtsEngine.TtsListener ttsListener = new TtsEngine.TtsListener() {
        @Override
        public void onComplete() {
        }

        @Override
        public void onError(final int errorCode, final String message) {
            MainThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    RecognitionResponse response = new RecognitionResponse();
                    response.errorCode = errorCode;
                    response.errorMsg = message;
                    if (listener != null) {
                        listener.onRecognized(0, response.toResult());
                    }
                }
            });
        }
    };

    BaseRecognizer(Context context) {
        this.context = context;
    }

    //设置配置参数
    public void setConfig(EngineConfig config) {
        // The whole config is replaced; play() and notifyResult read it, so it must be set before
        // a session starts.
        this.config = config;
    }

    public void setRecognizeListener(OnRecognizeListener listener) {
        this.listener = listener;
    }

    /**
     * 开始识别
     *
     * @param from - 当前语种简写
     * @param to   - 目标语种简写
     */
    public final void startRecognize(String from, String to) {
        // 判断是否支持TTS
        if (!Language.isTtsAvailable(to)) {
            // Only logged; recognition still starts, and play() later returns -1001 for this
            // target.
            DebugLog.logDebug("Recognizer", "[asr start] tts not supported");
        }
        finished = false;// 标记为识别中
        lastResult = null;
        // Resets the TTS player factory before the subclass starts; the player field itself is
        // kept and reused.
        resetTtsPlayer();
        doStart(from, to);
    }

    /**
     * 结束识别。
     */
    public final void stopRecognize() {
        doStop();
    }

    /**
     * 取消识别。
     */
    public final void cancelRecognize() {
        doCancel();
    }

    /**
     * 释放识别器。
     */
    public final void releaseRecognizer() {
        doRelease();
    }

    /**
     * 播放识别结果
     */
    public final int play() {
        // With no cached result, for example before the first result or after an error, nothing
        // plays and 0 is returned.
        if (lastResult != null) {
            if (!Language.isTtsAvailable(lastResult.to)) {
                return -1001;// 不支持的发音类型
            } else if (player == null) {
                // Created on first use and reused for later results.
                player = TtsPlayerFactory.create(context, config);
            }
            // Config and listener are re-applied on every call, so a config changed with setConfig
            // reaches the existing player.
            if (player != null) {
                // 播放前设置当前配置
                player.setResultListener(config);
                player.setTtsListener(ttsListener);
                // 开始播放
                return player.speak(lastResult);
            }
        }
        return 0;
    }

    // 重置TTS播放器
    private void resetTtsPlayer() {
        TtsPlayerFactory.reset();
    }

    /**
     * 开始识别。
     *
     * @param from - 当前语种简写 {@link Language}
     * @param to   - 目标语种简写 {@link Language}
     */
    protected abstract void doStart(String from, String to);

    /**
     * 结束识别。
     */
    protected abstract void doStop();

    /**
     * 取消识别。
     */
    protected abstract void doCancel();

    /**
     * 释放识别器。
     */
    protected abstract void doRelease();

    /**
     * 识别失败通知
     *
     * @param errorCode 错误码
     * @param msg       错误信息
     */
    final void notifyError(final int errorCode, final String msg) {
        // Set before the thread check, so the flag is already true while the error is still queued
        // for the main thread.
        finished = true;
        lastResult = null;
        if (MainThread.isMainThread()) {
            RecognitionResponse response = new RecognitionResponse();
            response.errorCode = errorCode;
            response.errorMsg = msg;
            if (listener != null) {
                listener.onRecognized(0, response.toResult());
            }
        } else {
            // Re-posts this same method, which then runs on the main thread and takes the first
            // branch.
            MainThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    notifyError(errorCode, msg);
                }
            });
        }
    }

    /**
     * 识别成功通知
     */
    final void notifyResult(final RecognitionResponse response) {
        finished = true;
        // Cached before notifying, so play(), whether called here or later by the client, speaks
        // this response.
        lastResult = response;
        if (MainThread.isMainThread()) {
            if (listener != null) {
                listener.onRecognized(0, response.toResult());
            }
            // 判断是否需要自动播放
            if (config.autoPlayTts) {
                play();
            }
        } else {
            MainThread.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    notifyResult(response);
                }
            });
        }
    }

    /**
     * 识别中间结果通知
     */
    final void notifyPartial(final String partial) {
        // With no listener, partial text is dropped without posting anything.
        if (listener != null) {
            if (MainThread.isMainThread()) {
                RecognitionResponse response = new RecognitionResponse();
                response.asrResult = partial;
                listener.onRecognized(1, response.toResult());
            } else {
                MainThread.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyPartial(partial);
                    }
                });
            }
        }
    }

}
