/*
 * Mutable holder copied from TransAsrConfig, read by the recognizers and passed to the TTS player
 * factory; ttsEnabled defaults to false.
 */
package com.baidu.translate.asr.engine;

/**
 * 引擎配置信息类。
 */
public class EngineConfig {

    public String appId;
    public String secretKey;
    public boolean partialCallback;
    public boolean autoPlayTts;// 是否自动播放tts
    public int ttsEnglishType;// tts播放发音类型（美式/英式）
    public int startAudioResId;// 开始压音时播放的语音
    boolean ttsEnabled = false;// 是否强制要求返回TTS数据

}
