/*
 * Collects the credentials and playback options a client passes on, and copies them into a new
 * EngineConfig each time toEngineConfig is called. appId and secretKey are fixed at construction
 * and must be non-empty. The other options keep their defaults until a setter changes them.
 */
package com.baidu.translate.asr;

import android.text.TextUtils;

import com.baidu.translate.asr.engine.EngineConfig;
import com.baidu.translate.asr.util.DebugLog;

/**
 * 翻译ASR配置。
 */
public class TransAsrConfig {

    public static final int TTS_ENGLISH_TYPE_US = 0;// 播放美式发音
    public static final int TTS_ENGLISH_TYPE_UK = 1;// 播放英式发音

    private final String appId;
    private final String secretKey;
    private boolean partialCallback;//false为关闭部分结果回调
    private boolean autoPlayTts = true;// 是否自动播放tts
    private int ttsEnglishType = TTS_ENGLISH_TYPE_US; // tts播放发音类型（美式/英式）
    private int startAudioResId;

    public TransAsrConfig(String appId, String secretKey) {
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("Parameter of [appId] can't be empty!");
        }
        if (TextUtils.isEmpty(secretKey)) {
            throw new IllegalArgumentException("Parameter of [secretKey] can't be empty!");
        }
        this.appId = appId;
        this.secretKey = secretKey;
        // The log switch is global, so building any config turns logging off; call setLogEnabled
        // afterwards to turn it on.
        DebugLog.setDebug(false);
    }

    /**
     * 设置log开关(默认为false(关))
     * @param logEnabled log开关
     */
    public void setLogEnabled(boolean logEnabled) {
        // The value is not stored in this config: it changes the global DebugLog switch at once.
        DebugLog.setDebug(logEnabled);
    }

    /**
     * 设置是否需要开启部分结果回调(默认不开启)
     */
    public void setPartialCallbackEnabled(boolean enabled) {
        partialCallback = enabled;
    }

    /**
     * 是否自动播放tts（默认为 true，如果调用play方法，则不管该参数如何，都会播放tts）
     */
    public void setAutoPlayTts(boolean isAutoPlayTts) {
        autoPlayTts = isAutoPlayTts;
    }

    /**
     * 设置英语TTS发音类型（美式/英式）
     */
    public void setTtsEnglishType(int type) {
        ttsEnglishType = type;
    }

    /**
     * 设置识别开始时播放的音频资源id
     */
    public void setRecognizeStartAudioRes(int audioRawResId) {
        // 0, the default, means no start sound, since the recognizer only sends sound_start when
        // this value is non-zero.
        startAudioResId = audioRawResId;
    }

    EngineConfig toEngineConfig() {
        EngineConfig config = new EngineConfig();
        config.appId = appId;
        config.secretKey = secretKey;
        config.partialCallback = partialCallback;
        config.autoPlayTts = autoPlayTts;
        config.ttsEnglishType = ttsEnglishType;
        config.startAudioResId = startAudioResId;
        return config;
    }

}
