/*
 * Keeps one recognizer per appId, and one speech-SDK EventManager that every recognizer it builds
 * shares.
 */
package com.baidu.translate.asr.engine;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 识别器工厂
 */
public class RecognizerFactory {

    private static Map<String, BaseRecognizer> recognizers = new HashMap<String, BaseRecognizer>();
    private static EventManager eventManager;

    public static BaseRecognizer create(Context context, EngineConfig config) {
        // 检查appId
        if (TextUtils.isEmpty(config.appId)) {
            // An empty appId yields null, which TransAsrClient guards against in each method.
            return null;
        }
        // 取出识别器
        BaseRecognizer engine = recognizers.get(config.appId);
        // A repeated appId reuses the existing recognizer and only replaces its config, so its
        // listener and cached result carry over.
        if (engine == null) {
            engine = new SdkRecognizer(context);
        }
        // 设置配置
        engine.setConfig(config);
        // 设置到列表中
        recognizers.put(config.appId, engine);
        return engine;
    }

    /**
     * 释放所有
     */
    public static void releaseAll() {
        Iterator<String> iterator = recognizers.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            BaseRecognizer engine = recognizers.get(key);
            if (engine != null) {
                engine.releaseRecognizer();// 释放recognizer
            }
        }
        // The shared EventManager is kept, so recognizers created later reuse it.
        recognizers.clear();
    }

    static EventManager getEventManager(Context context) {
        if (eventManager == null) {
            // Built once with the first context passed in; later contexts are ignored.
            eventManager = EventManagerFactory.create(context, "asr");
        }
        return eventManager;
    }

}
