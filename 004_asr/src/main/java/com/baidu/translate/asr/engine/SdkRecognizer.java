/*
 * Drives a speech-SDK EventManager with string commands and JSON parameters, and turns its
 * callbacks into listener notifications through the base class. doStart builds the request,
 * including a signed parameter block, and sends asr.start. onEvent then routes partial text, TTS
 * audio frames and the third_result JSON, and asr.finish settles the session. When TTS data is
 * required, the parsed third_result is held in pendingResult until a TTS frame parses or the
 * session finishes.
 */
package com.baidu.translate.asr.engine;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.android.common.util.DeviceId;
import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.translate.asr.sign.SignUtil;
import com.baidu.translate.asr.data.Language;
import com.baidu.translate.asr.data.RecognitionResponse;
import com.baidu.translate.asr.tts.FrameParser;
import com.baidu.translate.asr.util.DebugLog;
import com.baidu.translate.asr.util.DeviceInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于SDK实现的识别器。
 */
@SuppressWarnings({"WeakerAccess", "FieldCanBeLocal"})
class SdkRecognizer extends BaseRecognizer implements EventListener {

    private static final String LOG_TAG = "Recognizer";
    private EventManager eventManager;      // 语音sdk事件管理器
    // Tracks whether this object is registered on the shared EventManager, so repeated starts
    // register it only once and a start after release registers it again.
    private boolean started;
    // Target language of the current session, checked later to decide whether TTS data is awaited.
    private String language;
    private FrameParser ttsDecoder;         // TTS解码器
    private boolean ttsResultReceived;      // 是否接收到了tts结果
    // Response parsed from third_result while TTS data is still awaited; cleared at each start.
    private RecognitionResponse pendingResult;

    SdkRecognizer(Context context) {
        super(context);
        this.eventManager = RecognizerFactory.getEventManager(context);
        this.ttsDecoder = new FrameParser();
    }

    @Override
    protected void doStart(String from, String to) {
        ttsResultReceived = false;
        finished = false;
        pendingResult = null;
        language = to;
        Map params = buildParams(from, to);
        if (!started) {
            // 注册语音sdk监听器
            eventManager.registerListener(this);
            started = true;
        }
        // new JSONObject(params) turns the map into the JSON text that asr.start takes.
        String json = new JSONObject(params).toString();
        eventManager.send("asr.start", json, null, 0, 0);
    }

    @Override
    protected void doStop() {
        if (eventManager != null) {
            // 调用语音sdk的stop方法
            eventManager.send("asr.stop", null, null, 0, 0);
        }
    }

    @Override
    protected void doCancel() {
        if (eventManager != null) {
            eventManager.send("asr.cancel", null, null, 0, 0);
        }
    }

    @Override
    protected void doRelease() {
        if (eventManager != null) {
            eventManager.unregisterListener(this);
            started = false;
        }
    }

    // 创建并配置输入参数
    private Map<String, Object> buildParams(String from, String to) {
        // Built fresh for every start, so salt and sign differ between sessions.
        Map params = new HashMap<String, Object>();
        // 1.配置输入参数['pid', 'decoder-server.url', 'key', 'auth', tts', 'sound_start', 'dec-type', 'decoder', 'vad', 'accept-audio-volume']
        //    其中'decoder-server.url'为识别url，"dec-type"为识别服务，'vad'为音落方式, accept-audio-volume关闭音频trunk
        boolean preBuild = Boolean.parseBoolean("false");
        // preBuild is parsed from a constant; with it false, the production branch below supplies
        // pid and server URL.
        if (preBuild) {//预生产环境走测试环境
            if (Language.Chinese.getAbbreviation().equals(from)) {
                params.put("pid", "101");
            } else if (Language.English.getAbbreviation().equals(from)) {
                params.put("pid", "102");
            } else if (Language.Cantonese.getAbbreviation().equals(from)) {
                params.put("pid", "103");
            }
            params.put("decoder-server.url", "http://audiotest.example/v77");

        } else {
            //正式环境
            if (Language.Chinese.getAbbreviation().equals(from)) {
                // pid follows the source language; a source outside the four listed here gets no
                // pid at all.
                params.put("pid", "836");
            } else if (Language.English.getAbbreviation().equals(from)) {
                params.put("pid", "838");
            } else if (Language.Cantonese.getAbbreviation().equals(from)) {
                params.put("pid", "837");
            } else if (Language.Japanese.getAbbreviation().equals(from)) {
                params.put("pid", "839");
            }
            params.put("decoder-server.url", "https://vse.baidu.com/v2");
        }

        params.put("key", "com.baidu.translate");// 应用包名
        params.put("auth", false);// 是否需要鉴权
        // ttsEnabled defaults to false, so tts is only requested when code in this package sets
        // it.
        if (config.ttsEnabled) {
            params.put("tts", 1);// 是否需要TTS
        }
        if (config.startAudioResId != 0) {
            params.put("sound_start", config.startAudioResId);// 开始压音时的提示音
        }
        params.put("dec-type", 1);      // 识别服务类型
        params.put("decoder", 0);       // 识别目标
        params.put("vad", "touch");     // 音落方式
        params.put("accept-audio-volume", false);
        // 2.配置api鉴权参数["pam"]
        Map pam = new HashMap<String, String>();
        pam.put("from", from);
        pam.put("to", to);
        pam.put("appid", config.appId);
        // Milliseconds at build time, so each request carries a new salt that also goes into the
        // signature.
        pam.put("salt", String.valueOf(System.currentTimeMillis()));
        pam.put("cuid", DeviceId.getCUID(context));
        pam.put("imei", DeviceId.getIMEI(context));
        pam.put("mac", DeviceInfo.getMac(context));
        pam.put("type", "2");
        // The signature covers salt, cuid, imei, mac and type plus appId and secretKey, but not
        // from or to; sign itself is added afterwards.
        String sign = sign(pam);
        pam.put("sign", sign);
        String jsonStr = new JSONObject(pam).toString();
        // pam is sent as a JSON string nested inside the outer JSON, not as an object.
        params.put("decoder-server.pam", jsonStr);
        return params;
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        // Events with any other name are ignored.
        if ("asr.partial".equals(name)) {// 语音sdk输出回调参数
            onPartialEvent(name, params, data, offset, length);
        } else if ("asr.finish".equals(name)) {// 语音sdk结束标识
            handleFinish(name, params);
        }
    }

    // 处理asr.partial事件
    private void onPartialEvent(String name, String params, byte[] data, int offset, int length) {
        // 1.打印返回参数
        DebugLog.logInfo(LOG_TAG, "[asr partial] " + name + "  " + params);
        // 2.解析Json参数
        try {
            JSONObject jsonObject = new JSONObject(params);
            // 语音sdk输出参数解析
            String resultType = jsonObject.optString("result_type");
            DebugLog.logInfo(LOG_TAG, "[asr partial] resultType: " + resultType);
            // partial_result is skipped when partial callbacks are off; its type matches none of
            // the later branches, so nothing happens.
            if (config.partialCallback && "partial_result".equals(resultType)) {
                // 拿到中间最优结果
                handleBestResult(jsonObject);
            } else if ("tts_result".equals(resultType)) {
                // 拿到tts结果
                handleTtsResult(data, offset, length);
            } else if ("third_result".equals(resultType)) {
                // 拿到第三方结果
                handleThirdResult(name, data);
            }
        } catch (JSONException e) {
            //解析失败
            notifyError(600000, "[" + name + "] Json params parse failed:\n " + params);
        }
    }

    // 处理asr.partial事件：处理中间最优结果
    private void handleBestResult(JSONObject jsonObject) {
        int error = jsonObject.optInt("error");
        // Partial text is passed on only when error is 0 and best_result is non-empty.
        if (error == 0) {
            String asrResult = jsonObject.optString("best_result");
            if (!TextUtils.isEmpty(asrResult)) {
                notifyPartial(asrResult);
            }
        }
    }

    // 处理asr.partial事件：处理tts结果
    private void handleTtsResult(byte[] data, int offset, int length) {
        int ok = ttsDecoder.parseFrame(data, offset, length);
        // A return of 0 counts as a usable TTS frame; a waiting third_result is then marked valid
        // and reported now.
        if (ok == 0) {
            ttsResultReceived = true;
            if (pendingResult != null) {
                pendingResult.valid = true ;
                notifyResult(pendingResult);
            }
        }
    }

    // 处理asr.partial事件：处理第三方结果
    private void handleThirdResult(String name, byte[] data) {
        // 第三方返回结果中可能有脏数据，需要过滤出Json
        String json = parseJson(data);
        // While TTS is awaited, even a null or failed response is stored as pendingResult, and
        // asr.finish later turns it into an error.
        RecognitionResponse response = RecognitionResponse.parse(json);
        // 开启TTS播放时，需要检查是否有tts结果
        if (config.ttsEnabled && Language.isTtsAvailable(this.language) && !ttsResultReceived) {
            // 等待tts数据
            pendingResult = response;
        } else if(response != null && response.errorCode == 0) {
            // 无需等待tts，直接返回识别结果
            notifyResult(response);
        } else {
            // Reached for a null or non-zero-error response when no TTS wait applies; a null
            // response maps to 600000.
            notifyError(response != null ? response.errorCode : 600000,
                    "[" + name + "] Json third parse failed: \n" + json);
        }
    }

    // 处理结束通知
    private void handleFinish(String name, String params) {
        try {
            JSONObject jsonObject = new JSONObject(params);
            // A missing error or sub_error key reads as 0.
            int error = jsonObject.optInt("error");
            int subError = jsonObject.optInt("sub_error");
            // sub_error takes precedence: for example, sub_error 3 is reported as 600003, and
            // error alone as 600000 plus error.
            if (subError != 0) {
                notifyError(600000 + subError,
                        "[" + name + "] Recognize failed with sub_error: " + subError + "\n" + params);
            } else if(error != 0) {
                notifyError(600000 + error,
                        "[" + name + "] Recognize failed with error: " + error + "\n" + params);
            }
            // 要求tts但未收到tts结果时
            if (error == 0 && subError == 0 && config.ttsEnabled
                    && Language.isTtsAvailable(this.language) && !ttsResultReceived) {
                // 检查是否接收到了第三方结果
                if (pendingResult != null && pendingResult.errorCode == 0) {
                    // The result is reported without audio when the session ends before any TTS
                    // frame arrives.
                    notifyResult(pendingResult);
                } else {
                    notifyError(pendingResult != null ? pendingResult.errorCode : 600000,
                            "[" + name + "] asr.finish no tts and no third: \n" + params);
                }
            } else if (!finished) {// 尚未返回结果时通知失败
                // notifyError has already set finished for the error branches above, so this fires
                // only for a clean finish that produced no result, such as one where no
                // third_result arrived.
                notifyError(pendingResult != null ? pendingResult.errorCode : 600000,
                        "[" + name + "] asr.finish no tts and no third: \n" + params);
            }

        } catch (JSONException e) {
            // 解析Json失败
            notifyError(600000, "[" + name + "] Json params parse failed: \n" + params);
        }
    }

    // 过滤Json数据
    private static String parseJson(byte[] data) {
        if (data == null) {
            return null;
        }
        // Decoded with the platform default charset.
        String jsonStr = new String(data);
        int beginPos = jsonStr.indexOf('{');
        // Tries each '{' in turn: for ab{x{"a":1}, the attempt at {x{... fails, one character is
        // dropped, and the next '{' yields {"a":1}.
        while (beginPos >= 0) {
            jsonStr = jsonStr.substring(beginPos);
            try {
                JSONObject json = new JSONObject(jsonStr);
                // Returns the reparsed object's text rather than the raw slice.
                return json.toString();
            } catch (Exception e) {
                jsonStr = jsonStr.substring(1);// 去掉第一个字符
            }
            beginPos = jsonStr.indexOf('{');
        }
        // null when no '{' starts a parsable object, which includes empty data.
        return null;
    }

    private String sign(Map<String, String> map) {
        // Concatenates appId, salt, cuid, imei, mac, type and secretKey in this fixed order;
        // changing the order changes the resulting signature.
        String signStr = config.appId
                + map.get("salt")
                + map.get("cuid")
                + map.get("imei")
                + map.get("mac")
                + map.get("type")
                + config.secretKey;
        return SignUtil.sign(signStr);
    }

}
