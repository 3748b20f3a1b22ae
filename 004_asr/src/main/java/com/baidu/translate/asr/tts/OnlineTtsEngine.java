/*
 * TTS engine that speaks a translation result by fetching audio from the online TTS endpoint
 * through the shared TtsPlayer. onSpeak() stops any current playback, builds and signs the request
 * params from the RecognitionResponse and the EngineConfig, and leaves download, caching and
 * playback to the player. The player reports back through the engine's listener.
 */
package com.baidu.translate.asr.tts;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.common.util.DeviceId;
import com.baidu.translate.asr.TransAsrConfig;
import com.baidu.translate.asr.sign.SignUtil;
import com.baidu.translate.asr.data.Language;
import com.baidu.translate.asr.data.RecognitionResponse;
import com.baidu.translate.asr.util.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * 在线TTS引擎
 */

class OnlineTtsEngine extends TtsEngine {

    private TtsPlayer player;

    OnlineTtsEngine(Context context) {
        super(context);
    }

    @Override
    protected int onSpeak(RecognitionResponse response) {
        // Resetting first clears the player's current item before the new text is requested.
        onStop(); // 停止播放
        if (player == null) {
            player = TtsPlayer.getInstance(context);
        }
        player.setListener(listener);

        Map<String, String> params = buildParams(response);
        // The endpoint is passed first; TtsPlayer appends the params to it.
        player.speak("https://fanyi-api.baidu.com/api/trans/sdk/tts", params);

        // 0 means only that the request was handed off; failures arrive later through the
        // listener's onError.
        return 0;
    }

    @Override
    protected void onStop() {
        if (player != null) {
            player.reset();
        }
    }

    @Override
    protected void onRelease() {
        if (player != null) {
            player.release();
        }
    }

    private Map<String, String> buildParams(RecognitionResponse response) {
        // Any # or & in the text is replaced with a space before the text is sent and signed.
        String result = response.transResult;
        if (!TextUtils.isEmpty(result)) {
            // 将#和&替换为空格
            if (result.contains("#")) {
                result = result.replaceAll("#", " ");
            }
            if (result.contains("&")) {
                result = result.replaceAll("&", " ");
            }
        }
        String language = response.to;
        // With TTS_ENGLISH_TYPE_UK and an English target, "uk" is sent as the target.
        if (config.ttsEnglishType == TransAsrConfig.TTS_ENGLISH_TYPE_UK
                && Language.English.getAbbreviation().equals(language)) {
            language = "uk"; // 英式发音
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("appid", config.appId);
        params.put("from", response.from);
        params.put("to", language);
        params.put("q", result);
        // The salt is the current time in milliseconds, so each call produces a different sign.
        String salt = String.valueOf(System.currentTimeMillis());
        params.put("salt", salt);
        params.put("cuid", DeviceId.getCUID(context));
        params.put("imei", DeviceId.getIMEI(context));
        params.put("mac", DeviceInfo.getMac(context));
        params.put("type", "2");
        // sign
        String sign = sign(params);
        params.put("sign", sign);
        return params;
    }

    private String sign(Map<String, String> params) {
        // The signed string is appId, q, salt, cuid, imei, mac, type and secretKey joined with no
        // separators; from and to are not part of it.
        String sign = config.appId
                + params.get("q")
                + params.get("salt")
                + params.get("cuid")
                + params.get("imei")
                + params.get("mac")
                + params.get("type")
                + config.secretKey;
        return SignUtil.sign(sign);
    }
}
