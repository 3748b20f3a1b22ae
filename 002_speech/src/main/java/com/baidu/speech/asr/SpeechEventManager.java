/*
 * Static front end over the speech engine's event managers, one each for recognition, wake-up and
 * contact-slot upload, each kept in a static field and created on first use. Each start method
 * resolves a log level, fills the caller's JSON parameters with defaults (server settings,
 * resource paths, VAD and one-shot values) and sends a start event with the serialised JSON. Stop,
 * cancel and exit methods send events only to a manager that already exists, and release drops all
 * three references so the next start or register call builds new ones. State shared through static
 * fields, such as the decoder mode and flags in ConfigUtil and CommonParam, means a start call
 * changes what later exit calls and other components see. A model-file copy helper runs on a
 * background thread, takes a shared lock for each copy and reports back on the main thread.
 */
package com.baidu.speech.asr;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.audio.PrivateMicrophoneInputStream;
import com.baidu.speech.client.ClientManager;
import com.baidu.speech.core.BDSHttpRequestMaker;
import com.baidu.speech.postevent.DcsPostEventManager;
import com.baidu.speech.sigproc.audupload.BDSAudioUploadV2;
import com.baidu.speech.sigproc.audupload.BDSOriAudUploadMaker;
import com.baidu.speech.spil.sdk.aec.AecManager;
import com.baidu.speech.utils.CommonParam;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.EnvConfigUtil;
import com.baidu.speech.utils.FileUtil;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.Policy;
import com.baidu.speech.utils.PropUtils;
import com.baidu.speech.utils.Util;
import com.baidu.speech.utils.audioproc.HPFManager;
import com.baidu.speech.utils.quic.QuicEngine;
import com.baidu.speech.utils.upload.UploadSingleton;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p/>
 * 语音识别的Event管理类
 */
public final class SpeechEventManager {
    // 编解码类型
    // 0 代表在线识别
    // 1 代表离线命令词识别
    private static int sDecoder = 0;

    /**
     * Used by startAsr only when the caller's JSON lacks pid, key or any server url; WP_WD is the
     * wake word written into the parameters on the one-shot path when the caller gives none.
     */
    private final static int defaultPid = 706;
    private final static String defaultKey = "com.baidu.xiaoyu";
    private final static String defaultUrl = "https://vse.baidu.com/v2";
    private final static String WP_WD = "小度小度";//默认的唤醒词

    /**
     * Each manager is created lazily by a start or register method and is set to null again by
     * release.
     */
    private static EventManager mAsrManager;
    private static EventManager mEventPostManager;
    private static EventManager mWpManager;
    private static EventManager mSlotManager;
    private static String TAG = "SpeechEventManager";
    // 串行化模型文件的拷贝
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * Holder of static members only, never instantiated.
     */
    private SpeechEventManager() {

    }

    /**
     * Fills in recognition parameters and starts recognition. The caller's jsonObject is changed
     * in place: most keys are set only if absent, but log_level, wakeupTime, vad.detect-type,
     * vad.min-speech-duration and the two backend timing keys are always written. A JSONException
     * in the filling block skips the remaining defaults, but recognition is still started with
     * whatever was set by then. The listener is registered before the send so it receives the
     * events of this start.
     */
    public static void startAsr(Context context, JSONObject jsonObject, EventListener listener) {
        // A null or empty parameter object or a null context sends no event: with a context the
        // user sees a toast, otherwise only an error is logged.
        if (jsonObject == null || jsonObject.length() <= 0 || context == null) {
            if (context != null) {
                Toast.makeText(context, "语音识别必要参数为空，启动识别失败！", Toast.LENGTH_LONG).show();
            } else {
                LogUtil.e(TAG, "语音识别必要参数为空，启动识别失败！");
            }
        } else {
            Log.i(TAG, "ASR SDK VERSION_NAME: " + getSdkVersion() + ", ASR SDK VERSION_NAME_QA:" + getSdkVersionQA());
            Log.i(TAG, "startAsr params : " + Util.hideToken(jsonObject.toString()));
            // The high-pass filter flag is always updated, and the filter is initialised only when
            // enabled; release frees it again.
            boolean mic_enable_hpf = jsonObject.optBoolean("mic.enable-hpf", false);
            HPFManager.getInstance().setEnableHpf(mic_enable_hpf);
            if (mic_enable_hpf) {
                HPFManager.getInstance().init();
            }
            // vp_reg selects the default microphone channel below: 1 gives micRight, any other
            // value micLeft.
            int vp_reg = jsonObject.optInt("vp_reg", 0);
            int log_level = jsonObject.optInt("log_level", 0);

            /**
             * 可通过command文件命令，也可通过配置文件开关
             */
            if (FileUtil.checkDirExists("/sdcard/baidu/audio-rd/bd_log")) {
                // The presence of the bd_log marker directory forces the most verbose level,
                // overriding the caller's value.
                log_level = 6;
            }
            try {
                // Resolution order: marker directory gives 6; otherwise a nonzero caller value is
                // kept; otherwise the BDSPEECH log property gives 6 for VERBOSE, 5 for DEBUG, and
                // 0 stays when neither is loggable. Example: caller passes 3 with no marker, so
                // the level stays 3.
                if (log_level == 0) {
                    if (Log.isLoggable("BDSPEECH", Log.VERBOSE)) {
                        log_level = 6;
                    } else {
                        if (Log.isLoggable("BDSPEECH", Log.DEBUG)) {
                            log_level = 5;
                        }
                    }
                }
                // The resolved level is written back so the engine and LogUtil use the same value.
                jsonObject.put("log_level", log_level);
                LogUtil.setLogLevel(log_level);
                if (!jsonObject.has("pid")) {
                    jsonObject.put("pid", defaultPid);
                }
                if (!jsonObject.has("key")) {
                    jsonObject.put("key", defaultKey);
                }
                // The default url is added only when neither the long nor the short url key is
                // present, so a caller's url key is never shadowed by it.
                if ((!jsonObject.has("decoder-server.url")) && (!jsonObject.has("url"))) {
                    jsonObject.put("decoder-server.url", defaultUrl);
                }
                if (!jsonObject.has("dec-type")) {
                    jsonObject.put("dec-type", 1);
                }
                // VAD type and early return are defaulted together and only when vad is absent; a
                // caller who sets vad keeps its own early-return setting.
                if (!jsonObject.has("vad")) {
                    jsonObject.put("vad", "dnn"); // VAD类型

                    jsonObject.put("enable-early-return", true); // 允许早退
                }
                if (!jsonObject.has("nlu")) {
                    jsonObject.put("nlu", "enable");
                }
                if (!jsonObject.has("auth")) {
                    jsonObject.put("auth", false);
                }
                // A caller-supplied infile is left untouched; only its absence triggers the
                // microphone default.
                if (!jsonObject.has("infile")) {
                    // The shared recorder's channels, opened by the engine through MicrophoneServer
                    if (vp_reg == 1) {
                        jsonObject.put("infile", "#com.baidu.speech.audio.MicrophoneServer.micRight()");
                    } else {
                        jsonObject.put("infile", "#com.baidu.speech.audio.MicrophoneServer.micLeft()");
                    }
                }

                // A caller outfile turns on audio-data acceptance; without one, a dump file in the
                // audio-rd directory is chosen only when logging is on and PropUtils asks for
                // recognition audio.
                if (jsonObject.has("outfile")) {
                    jsonObject.put("accept-audio-data", true);
                } else {
                    if (log_level > 0 && PropUtils.needSaveAsrAudio()) {
                        FileUtil.createDir("/sdcard/baidu/audio-rd/");
                        jsonObject.put("outfile", "/sdcard/baidu/audio-rd/bd_asr_outfile.pcm");
                        jsonObject.put("accept-audio-data", true);
                    }
                }

                // Reset on every start so an earlier offline session does not carry over; exitASR
                // reads this value later. Example: grammar present and no decoder key gives
                // sDecoder 1 and writes decoder 1.
                sDecoder = 0;
                if (jsonObject.has("grammar")) {
                    sDecoder = 1;
                    if (!jsonObject.has(SpeechConstant.DECODER)) {
                        //若外部带了语法文件但没带识别模式，则切换识别模式为离线命令词模式
                        jsonObject.put(SpeechConstant.DECODER, sDecoder);
                    }
                    if (!jsonObject.has("asr-base-file-path")) {
                        jsonObject.put("asr-base-file-path", Policy.getDefaultResPath(context) + "/libbd_tiny_easr_normal_v1.dat.so");
                    }
                }

                // An explicit decoder value overrides the grammar-derived one; optInt gives 0 for
                // a non-numeric value, which selects online recognition. Both branches default the
                // same offline base model path, so it is set whenever a grammar or decoder key is
                // present.
                if (jsonObject.has(SpeechConstant.DECODER)) {
                    //按外部指定的识别模式设置sDecoder
                    sDecoder = jsonObject.optInt(SpeechConstant.DECODER);
                    if (!jsonObject.has("asr-base-file-path")) {
                        jsonObject.put("asr-base-file-path", Policy.getDefaultResPath(context) + "/libbd_tiny_easr_normal_v1.dat.so");
                    }
                }


                if (!jsonObject.has("enable_combined.tts")) {
                    jsonObject.put("enable_combined.tts", true);// 开启合并版的tts
                }

                if (!jsonObject.has("contact")) {
                    jsonObject.put("contact", true);// 开启离线通讯录
                }

                int isOneshot = jsonObject.optInt("wpIsOneshot", 0);
                int wpBacktrackFrameLen = jsonObject.optInt("wpBacktrackFrameLen", -1);

                // The wake word defaults to WP_WD and is written back only on the one-shot path
                // below.
                String wakeupWords = jsonObject.optString("wakeup_words", WP_WD);
                // wakeupTime is always written back, as -1 when absent; a value of 0 or less means
                // no preceding wake-up.
                long wakeupTime = jsonObject.optLong("wakeupTime", -1L);
                jsonObject.put("wakeupTime", wakeupTime);

                int backOneshotTime = 0;
                int detect_type = 0;
                // Without a wake time: Audio_MILS 0, no-speech size 6000, detect type 0. With one:
                // detect type 1 and Audio_MILS = wakeupTime - 62, e.g. 1000 gives 938 and sets the
                // one-shot fields with no-speech size 8000, while 40 gives -22, clamped to 0 with
                // no-speech size 6000 and no one-shot fields, but detect type stays 1.
                if (wakeupTime <= 0) {
                    CommonParam.Audio_MILS = 0L;
                    jsonObject.put("vad.no-speech-size", 6000);
                    LogUtil.d(TAG, "CommonParam.Audio_MILS : " + CommonParam.Audio_MILS);
                } else {
                    detect_type = 1;
                    LogUtil.d(TAG, "wakeupTime:" + wakeupTime);

                    //one-shot时，以唤醒时间减去固定偏移作为音频起点
                    CommonParam.Audio_MILS = wakeupTime - 62;
                    LogUtil.d(TAG, "Audio_MILS:" + CommonParam.Audio_MILS);
                    if (CommonParam.Audio_MILS < 0) {
                        CommonParam.Audio_MILS = 0;
                        jsonObject.put("vad.no-speech-size", 6000);
                    } else {
                        jsonObject.put("wakeup_words", wakeupWords);
                        jsonObject.put("wakeup_status", 1);
                        jsonObject.put("is_oneshot", 2);
                        jsonObject.put("backtrack_time", 200);
                        jsonObject.put("vad.no-speech-size", 8000);
                    }
                }
                // backOneshotTime is 0 on every path here, so each start resets
                // CommonParam.BackOneshotTime.
                CommonParam.BackOneshotTime = backOneshotTime;
                LogUtil.d(TAG, "BackOneshotTime : " + CommonParam.BackOneshotTime);
                jsonObject.put("vad.detect-type", detect_type);//说话检测是按照一句话方式，还是按照半双工

                jsonObject.put("vad.min-speech-duration", 40);//基础vad设置40ms
                // 未设置或设置为非0时使用默认尾端点超时
                if (!jsonObject.has(SpeechConstant.VAD_ENDPOINT_TIMEOUT)) {
                    jsonObject.put(SpeechConstant.VAD_ENDPOINT_TIMEOUT, 690);
                } else {
                    // Only an explicit 0 survives; any other value, e.g. 1500, is replaced by 690,
                    // the same as when the key is missing.
                    int endPoint = jsonObject.optInt(SpeechConstant.VAD_ENDPOINT_TIMEOUT);
                    if (endPoint != 0) {
                        jsonObject.put(SpeechConstant.VAD_ENDPOINT_TIMEOUT, 690);
                    }
                    //设置为0时保持不变
                }

                //专用于后端的参数，为前端说话后无语音的时间。
                jsonObject.put(SpeechConstant.ASR_PARAM_KEY_MAX_WAIT_DURATION, 70);
                //专用于后端的参数，为后端面对点说话的尾音的处理帧的帧数
                jsonObject.put(SpeechConstant.ASR_PARAM_KEY_END_BACK_FRAME, 69);
                // Both LSTM VAD resource paths default to files in the context's default resource
                // directory from Policy.
                if (!jsonObject.has(SpeechConstant.ASR_LSTM_VAD_RES_PATH)) {
                    jsonObject.put(SpeechConstant.ASR_LSTM_VAD_RES_PATH, Policy.getDefaultResPath(context) + "/libesis_vad.pkg.so");
                }

                if (!jsonObject.has(SpeechConstant.ASR_LSTM_VAD_NEAR_FIELD_RES_PATH)) {
                    jsonObject.put(SpeechConstant.ASR_LSTM_VAD_NEAR_FIELD_RES_PATH, Policy.getDefaultResPath(context) + "/libesis_vad_nearfield.pkg.so");
                }

                if (!jsonObject.has("audio_compression_type")) {
                    jsonObject.put("audio_compression_type", 3);
                }

                // Debug-only block: creates the dump directory, mirrors the original-audio upload
                // switch from PropUtils into ConfigUtil, and lets a developer properties file
                // override url, key and pid. These overrides run after all defaults, so a
                // non-empty file value beats both the default and the caller's value; a pid taken
                // from the file is stored as a string.
                if (log_level > 0) {
                    FileUtil.createDir("/sdcard/bdoutfile/");

                    /**
                     * talk上传原始音频
                     */
                    if (PropUtils.needSaveOriAudio()) {
                        ConfigUtil.saveOriAudUpload = true;
                    } else {
                        ConfigUtil.saveOriAudUpload = false;
                    }
                    String configFile = "/sdcard/baidu/audio-rd/config.properties";
                    if (FileUtil.checkDirExists(configFile)) {
                        LogUtil.i(TAG, "[asr::EnvConfig]...");
                        // The file is loaded, read and then unloaded within this call, so each
                        // start rereads it.
                        EnvConfigUtil.loadConfigFile(configFile);
                        // 识别服务地址
                        String url = EnvConfigUtil.getDevModeValue("decoder-server.url");
                        if (!TextUtils.isEmpty(url)) {
                            jsonObject.put("decoder-server.url", url);
                        }
                        // 安全校验的key
                        String key = EnvConfigUtil.getDevModeValue("key");
                        if (!TextUtils.isEmpty(key)) {
                            jsonObject.put("key", key);
                        }
                        // pid
                        String pid = EnvConfigUtil.getDevModeValue("pid");
                        if (!TextUtils.isEmpty(pid)) {
                            jsonObject.put("pid", pid);
                        }
                        EnvConfigUtil.unload();//释放仅需一次，更新完成后使用的东西
                        LogUtil.i(TAG, "[asr::EnvConfig]URL=" + url + ",key=" + key + ",pid" + pid);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Created on the first start and reused afterwards; after release the next start
            // creates a new one.
            if (mAsrManager == null) {
                mAsrManager = EventManagerFactory.create(context, "asr");
            }

            mAsrManager.unregisterListener(listener); // once, however many starts
            mAsrManager.registerListener(listener);

            // Serialised once so the keyword load and the start receive the same string.
            String start = jsonObject.toString();
            Log.i(TAG, "send asr.start param : " + Util.hideToken(start));

            // In offline modes the keyword model load is sent before asr.start on the same
            // manager; exitASR unloads it under the same sDecoder test.
            if (sDecoder != 0) {
                mAsrManager.send("asr.kws.load", start, null, 0, 0);
            }
            mAsrManager.send("asr.start", start, null, 0, 0);
        }

    }

    /**
     * Cancels recognition and, when the last startAsr left sDecoder nonzero, unloads the keyword
     * model; before any manager exists it does nothing. sDecoder is static, so the decision
     * follows the most recent startAsr.
     */
    public static void exitASR() {
        Log.i(TAG, "exitASR");
        if (mAsrManager != null) {

            mAsrManager.send("asr.cancel", null, null, 0, 0);

            if (sDecoder != 0) {
                mAsrManager.send("asr.kws.unload", null, null, 0, 0);
            }
        }

    }

    /**
     * Sends stop rather than cancel and, unlike exitASR, never sends asr.kws.unload.
     */
    public static void stopASR() {
        Log.i(TAG, "stopASR");
        if (mAsrManager != null) {
            mAsrManager.send("asr.stop", null, null, 0, 0);
        }
    }

    /**
     * Forwards the JSON as an asr.config event on the recognition manager; an empty object still
     * passes the check because its string is "{}", and the call is dropped silently when no
     * recognition manager exists yet.
     */
    public static void asrUpload(Context context, JSONObject jsonObject) {
        Log.i(TAG, "asrUpload");
        if (jsonObject == null || TextUtils.isEmpty(jsonObject.toString()) || context == null) {
            if (context != null) {
                Toast.makeText(context, "语音识别上传必要参数为空!", Toast.LENGTH_LONG).show();
            } else {
                LogUtil.e(TAG, "语音识别上传必要参数为空!");
            }
        } else {
            Log.i(TAG, "asrUpload params : " + jsonObject.toString());
            if (mAsrManager != null) {
                mAsrManager.send("asr.config", jsonObject.toString(), null, 0, 0);
            }
        }

    }

    /**
     * 获取事件处理
     *
     * @return 事件管理器
     */
    public static EventManager getEventManager() {
        return mEventPostManager;
    }


    /**
     * 启动唤醒
     */
    public static void startWakeUp(Context context, JSONObject jsonObject, EventListener listener) {
        // Same rejection pattern as startAsr, except the null-context case logs at info level.
        if (jsonObject == null || TextUtils.isEmpty(jsonObject.toString()) || context == null) {
            if (context != null) {
                Toast.makeText(context, "语音唤醒必要参数为空，启动唤醒失败！", Toast.LENGTH_LONG).show();
            } else {
                LogUtil.i(TAG, "语音唤醒必要参数为空，启动唤醒失败！");
            }
        } else {
            Log.i(TAG, "startWakeUp params : " + jsonObject.toString());


            // AEC is initialised on every wake-up start while enabled; release frees it through
            // releaseAEC.
            if (ConfigUtil.enableAEC) {
                AecManager.getInstance().init();
            }

            try {
                // Upload endpoints and interval are process-wide statics: non-empty caller values
                // replace them here, and the developer file below may replace them again; an
                // interval of 0 or less keeps the current one.
                String logUrl = jsonObject.optString("log.url", "");
                if (!TextUtils.isEmpty(logUrl)) {
                    UploadSingleton.URL = logUrl;
                }
                String audioUploadUrl = jsonObject.optString("audio-upload.url", "");
                if (!TextUtils.isEmpty(audioUploadUrl)) {
                    BDSOriAudUploadMaker.URL = audioUploadUrl;
                }
                long audioUploadInterval = jsonObject.optLong("audio-upload.interval", -1);
                if (audioUploadInterval > 0) {
                    BDSAudioUploadV2.minUploadInterval = audioUploadInterval;
                }
                /**
                 * 可通过command文件命令，也可通过配置文件开关
                 */
                int log_level = jsonObject.optInt("log_level", 0);
                if (FileUtil.checkDirExists("/sdcard/baidu/audio-rd/bd_log")) {
                    log_level = 6;
                }
                // Same resolution as in startAsr: marker directory, then caller value, then the
                // BDSPEECH log property.
                if (log_level == 0) {
                    if (Log.isLoggable("BDSPEECH", Log.VERBOSE)) {
                        log_level = 6;
                    } else {
                        if (Log.isLoggable("BDSPEECH", Log.DEBUG)) {
                            log_level = 5;
                        }
                    }
                }
                try {
                    jsonObject.put("log_level", log_level);
                    LogUtil.setLogLevel(log_level);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // 保存唤醒数据
                if (FileUtil.checkDirExists("/sdcard/baidu/audio-rd/bd_save")) {
                    // The bd_save marker enables wake-up data dumping at any log level; otherwise
                    // dumping needs logging on and the PropUtils wake-audio switch.
                    jsonObject.put("dump_wakeup_data", true);
                } else {
                    if (log_level > 0 && (PropUtils.needFetchWpAudio())) {
                        jsonObject.put("dump_wakeup_data", true);
                    }
                }

                // Engine mode 1, the default, uses the general wake package unless the first entry
                // of words is the one wake word checked below, which selects its own package; any
                // other mode uses the aks package. All three live in the app's native library
                // directory, and the chosen path is used only when wakeup_dat_filepath is absent.
                String defaultWPPath = String.format("%s/%s", context.getApplicationInfo().nativeLibraryDir, "lib_esis_wp.pkg.so");
                if (jsonObject.optInt("wp.engine-mode", 1) == 1) {
                    JSONArray words = jsonObject.optJSONArray("words");
                    //唤醒词为小鱼小鱼时，使用专用唤醒包lib_esis_wp_xy.pkg.so
                    if (words != null && words.length() > 0 && "小鱼小鱼".equals(words.getString(0))) {
                        defaultWPPath = String.format("%s/%s", context.getApplicationInfo().nativeLibraryDir, "lib_esis_wp_xy.pkg.so");
                    }
                } else {
                    defaultWPPath = String.format("%s/%s", context.getApplicationInfo().nativeLibraryDir, "libesis_aks.pkg.so");
                }
                if (!jsonObject.has("wakeup_dat_filepath")) {
                    jsonObject.put("wakeup_dat_filepath", defaultWPPath);
                }
                if (!jsonObject.has("sample")) {
                    jsonObject.put("sample", 16000);
                }
                // The default input is the double-channel microphone; a caller-supplied infile
                // instead resets CommonParam.Audio_MILS to 0, clearing any one-shot offset left by
                // startAsr.
                if (!jsonObject.has("infile")) {
                    jsonObject.put("infile", "#com.baidu.speech.audio.MicrophoneServer.micDouble()");
                } else {
                    CommonParam.Audio_MILS = 0;
                }
                if (jsonObject.has("outfile")) {
                    jsonObject.put("accept-audio-data", true);
                } else {
                    if (log_level > 0 && PropUtils.needSaveWpAudio()) {
                        FileUtil.createDir("/sdcard/baidu/audio-rd/");
                        jsonObject.put("outfile", "/sdcard/baidu/audio-rd/bd_wp_outfile.pcm");
                        jsonObject.put("accept-audio-data", true);
                    }
                }
                // The one-shot frame window (8 to 23) and check-oneshot 0 are applied only where
                // the caller gave none.
                if (!jsonObject.has(SpeechConstant.ONESHOT_BEGIN_FRAME)) {
                    jsonObject.put(SpeechConstant.ONESHOT_BEGIN_FRAME, 8);
                }
                if (!jsonObject.has(SpeechConstant.ONESHOT_END_FRAME)) {
                    jsonObject.put(SpeechConstant.ONESHOT_END_FRAME, 23);
                }
                if (!jsonObject.has("check-oneshot")) {
                    jsonObject.put("check-oneshot", 0);
                }

                // Debug-only block: mirrors the signature-package-index switch into ConfigUtil and
                // lets the developer file override the log url, audio upload url and upload
                // interval; a non-numeric interval is ignored and the previous value stays.
                if (log_level > 0) {
                    if (PropUtils.needSigPkgIndex()) {
                        ConfigUtil.enableSigPkgIndex = true;
                    } else {
                        ConfigUtil.enableSigPkgIndex = false;
                    }
                    /**
                     * 从配置文件读取上传相关参数
                     */
                    String configFile = "/sdcard/baidu/audio-rd/config.properties";
                    if (FileUtil.checkDirExists(configFile)) {
                        LogUtil.i(TAG, "[wp::EnvConfig]...");
                        EnvConfigUtil.loadConfigFile(configFile);
                        String devLogUrl = EnvConfigUtil.getDevModeValue("log.url");//日志上传地址
                        if (!TextUtils.isEmpty(devLogUrl)) {
                            UploadSingleton.URL = devLogUrl;
                        }
                        String devAudioUploadUrl = EnvConfigUtil.getDevModeValue("audio-upload.url");//原始音频上传地址
                        if (!TextUtils.isEmpty(devAudioUploadUrl)) {
                            BDSOriAudUploadMaker.URL = devAudioUploadUrl;
                        }
                        String devAudioUploadInterval = EnvConfigUtil.getDevModeValue("audio-upload.interval");
                        if (!TextUtils.isEmpty(devAudioUploadInterval)) {
                            try {
                                BDSAudioUploadV2.minUploadInterval = Long.parseLong(devAudioUploadInterval);
                            } catch (NumberFormatException e) {
                                e.getStackTrace();
                            }
                        }
                        EnvConfigUtil.unload();//释放仅需一次，更新完成后使用的东西
                        LogUtil.i(TAG, "[wp::EnvConfig]UploadSingleton.URL=" + UploadSingleton.URL + ",BDSOriAudUploadMaker.URL=" + BDSOriAudUploadMaker.URL + ",BDSAudioUploadV2.minUploadInterval=" + BDSAudioUploadV2.minUploadInterval);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Created once and reused; the same listener is also given to the ROM client below.
            if (mWpManager == null) {
                mWpManager = EventManagerFactory.create(context, "wp");
            }

            mWpManager.unregisterListener(listener); // once, however many starts
            mWpManager.registerListener(listener);
            // Only when both setEnableIPC and setRomSocket have switched their flags on, a
            // ClientManager is obtained, given the wake-up listener and started asynchronously
            // before wp.start is sent.
            if (ConfigUtil.enableIPC && ConfigUtil.enableRomSocket) {
                // The ROM's signal daemon over its local socket; its messages reach the wake-up listener.
                ClientManager client = ClientManager.getInstance(context, 1);
                client.registerListener(listener);
                client.startClientAsync(1, null);
            }

            Log.i(TAG, "send wp.start param : " + jsonObject.toString());
            mWpManager.send("wp.start", jsonObject.toString(), null, 0, 0);
        }

    }


    /**
     * The public entry applies the level only when ConfigUtil.sdkWakeupVolumeType is 2; otherwise
     * the call only logs.
     */
    public static void setWakeupVolume(int soundLeval) {
        Log.i(TAG, "setWakeupVolume : " + soundLeval + ", sLimit = " + PrivateMicrophoneInputStream.sLimit);
        if (ConfigUtil.sdkWakeupVolumeType == 2) {
            setWakeupVolumeInternal(soundLeval);
        }

    }

    //内部接口，不受sdkWakeupVolumeType开关控制
    static void setWakeupVolumeInternal(int soundLeval) {
        // The level is clamped to 0..3, e.g. 5 becomes 3 and -2 becomes 0, then sent as
        // {"kwd.volume": level} on wak.kwd_volume; nothing is sent before a wake-up manager
        // exists.
        LogUtil.i(TAG, "setWakeupVolumeInternal: " + soundLeval + ", sLimit = " + PrivateMicrophoneInputStream.sLimit);
        if (soundLeval < 0) {
            soundLeval = 0;
        } else if (soundLeval > 3) {
            soundLeval = 3;
        }

        if (mWpManager != null) {
            HashMap params = new HashMap();
            params.put("kwd.volume", soundLeval);
            mWpManager.send("wak.kwd_volume", new JSONObject(params).toString(), null, 0, 0);

        }
    }


    /**
     * 请求离线唤醒签名包的索引值。
     */
    public static void requestSigPkgIndex() {
        // Works only through the existing client manager and does nothing when getClientManager
        // returns null.
        ClientManager sClientMgr = ClientManager.getClientManager();
        if (sClientMgr != null) {
            sClientMgr.sendDataToRom(ClientManager.REQ_MSG_GET_PKG_INDEX);
        }
    }

    /**
     * 请求离线唤醒签名包的索引值。
     *
     * @param pos 索引位置
     */
    public static void requestSigPkgIndex(int pos) {
        // Same request as the overload above, with the index position passed along.
        ClientManager sClientMgr = ClientManager.getClientManager();
        if (sClientMgr != null) {
            sClientMgr.sendDataToRom(ClientManager.REQ_MSG_GET_PKG_INDEX, pos);
        }
    }


    /**
     * Sends wp.stop only; the manager and its listeners stay registered for a later startWakeUp.
     */
    public static void exitWakeup() {
        Log.i(TAG, "exitWakeup");
        if (mWpManager != null) {
            mWpManager.send("wp.stop", null, null, 0, 0);
        }
    }

    /**
     * Starts a contact upload: resolves the log level like the other starts, adds only log_level
     * to the caller's JSON, creates the slot manager on first use, re-registers the listener and
     * sends uploader.start.
     */
    public static void startUpload(Context context, JSONObject jsonObject, EventListener listener) {

        if (jsonObject == null || TextUtils.isEmpty(jsonObject.toString()) || context == null) {
            if (context != null) {
                Toast.makeText(context, "语音通讯录上传必要参数为空，启动失败！", Toast.LENGTH_LONG).show();
            } else {
                LogUtil.e(TAG, "语音通讯录上传必要参数为空，启动失败！");
            }
        } else {
            Log.i(TAG, "startUpload params : " + jsonObject.toString());

            int log_level = jsonObject.optInt("log_level", 0);
            /**
             * 可通过command文件命令，也可通过配置文件开关
             */
            if (FileUtil.checkDirExists("/sdcard/baidu/audio-rd/bd_log")) {
                log_level = 6;
            }

            if (log_level == 0) {
                if (Log.isLoggable("BDSPEECH", Log.VERBOSE)) {
                    log_level = 6;
                } else {
                    if (Log.isLoggable("BDSPEECH", Log.DEBUG)) {
                        log_level = 5;
                    }
                }
            }
            try {
                jsonObject.put("log_level", log_level);
                LogUtil.setLogLevel(log_level);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (mSlotManager == null) {
                mSlotManager = EventManagerFactory.create(context, "slot");
            }

            mSlotManager.unregisterListener(listener); // once, however many starts
            mSlotManager.registerListener(listener);


            if (mSlotManager != null) {
                Log.i(TAG, "send uploader.start param : " + jsonObject.toString());
                mSlotManager.send("uploader.start", jsonObject.toString(), null, 0, 0);
            }
        }

    }

    /**
     * Cancels the upload through the slot manager, and does nothing when none was created.
     */
    public static void exitUpload() {
        LogUtil.i(TAG, "exitUpload");
        if (mSlotManager != null) {
            mSlotManager.send("uploader.cancel", null, null, 0, 0);
        }
    }

    /**
     * 注册识别事件监听
     *
     * @param context  作用的Context
     * @param listener 事件回调参考{@link EventListener}
     */
    public static void registerASRListener(Context context, EventListener listener) {
        // Register methods create the manager lazily, so listeners can be attached before the
        // first start; a null listener returns without creating anything. They add without
        // removing first, whereas the start methods remove and re-add the listener they are given.
        if (listener == null) {
            return;
        }
        if (mAsrManager == null) {
            mAsrManager = EventManagerFactory.create(context, "asr");
        }
        mAsrManager.registerListener(listener);
    }

    public static void registerWpListener(Context context, EventListener listener) {
        if (listener == null) {
            return;
        }
        if (mWpManager == null) {
            mWpManager = EventManagerFactory.create(context, "wp");
        }
        mWpManager.registerListener(listener);
    }

    public static void registerSlotListener(Context context, EventListener listener) {
        if (listener == null) {
            return;
        }
        if (mSlotManager == null) {
            mSlotManager = EventManagerFactory.create(context, "slot");
        }
        mSlotManager.registerListener(listener);
    }

    /**
     * Unregister methods never create a manager and ignore a null listener or a missing manager.
     */
    public static void unregisterASRListener(EventListener listener) {
        if (mAsrManager != null && listener != null) {
            mAsrManager.unregisterListener(listener);
        }

    }

    public static void unregisterWpListener(EventListener listener) {
        if (mWpManager != null && listener != null) {
            mWpManager.unregisterListener(listener);
        }

    }

    public static void unregisterSlotListener(EventListener listener) {
        if (mSlotManager != null && listener != null) {
            mSlotManager.unregisterListener(listener);
        }

    }

    /**
     * Sends no events, so sessions are ended with the exit methods before this call; it only drops
     * the three manager references, frees the high-pass filter and, while enabled, AEC. The next
     * start or register call creates fresh managers.
     */
    public static void release() {
        mAsrManager = null;
        mWpManager = null;
        mSlotManager = null;
        HPFManager.getInstance().free();
        if (ConfigUtil.enableAEC) {
            releaseAEC();
        }
    }

    /**
     * Only writes a process-wide ConfigUtil flag read elsewhere; nothing is restarted here.
     */
    public static void setUseTurbonet(boolean useTurbonet) {

        Log.i(TAG, "setUseTurbonet : " + useTurbonet);
        ConfigUtil.useTurbonet = useTurbonet;
    }

    public static void setUseQuic(boolean useQuic) {

        Log.i(TAG, "setUseQuic : " + useQuic);
        ConfigUtil.useQuic = useQuic;
    }

    /**
     * Same pattern: stores the flag in ConfigUtil without affecting any manager directly.
     */
    public static void setVadBeginSendToSignal(boolean setVadBeginSendToSignal) {
        ConfigUtil.VAD_BEGIN_SEND_TO_SIGNAL = setVadBeginSendToSignal;
    }

    /**
     * 获取sdk版本
     * <p/>
     * sinkRom时第2位版本号替换为7。
     *
     * @return sdk版本号
     */
    public static String getSdkVersion() {
        if (ConfigUtil.sinkRom) {
            String name = "4.2.2.240";
            String parts[] = name.split("\\.");
            parts[1] = "7";
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < parts.length; ++i) {
                sb.append(parts[i]);
                if (i != parts.length - 1) {
                    sb.append(".");
                }
            }
            Log.d(TAG, "sink version is " + sb.toString());
            return sb.toString();
        }
        return "4.2.2.240";

    }

    /**
     * 获取sdk QA版本号
     *
     * @return sdk版本号
     */
    public static String getSdkVersionQA() {
        if (ConfigUtil.sinkRom) {
            String name = "4.2.2.240_9";
            String parts[] = name.split("\\.");
            parts[1] = "7";
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < parts.length; ++i) {
                sb.append(parts[i]);
                if (i != parts.length - 1) {
                    sb.append(".");
                }
            }
            Log.d(TAG, "sink version_qa is " + sb.toString());
            return sb.toString();
        }
        return "4.2.2.240_9";
    }


    /**
     * Callback of the asynchronous initModelFile, always invoked by a runnable posted to the main
     * looper.
     */
    public interface IModelFileInitListener {

        /**
         * 加载模型文件结束后的回调
         *
         * @param status  加载是否成功，true代表成功，false代表有copy文件是失败的
         * @param message 文件调试信息，是一个json 类型的string
         */
        void onFinished(boolean status, String message);
    }

    /**
     * Copies each source-to-target pair from fileMap on a new background thread, then posts one
     * onFinished to the main looper with the overall status and a JSON of each source mapped to
     * its target or an error text. A null or empty map reports failure at once, also on the main
     * thread, and sends a copy-failed event. Copy errors are also passed to
     * WakeupHotfixStateManager.
     */
    public static void initModelFile(final Map<String, String> fileMap, final IModelFileInitListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (fileMap == null || fileMap.size() <= 0) {
                    LogUtil.e(TAG, "file map is empty");
                    WakeupHotfixStateManager.getInstance().sendCopyFailedEvent("file map is empty");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFinished(false, "file map is empty");
                            }
                        }
                    });

                    return;
                }
                JSONObject returnJson = new JSONObject();
                boolean status = true;
                // Keys are sources and values targets; status turns false on the first failing
                // pair and is never set back to true.
                for (String souceFilePath : fileMap.keySet()) {//其中key为源文件，value为目标文件
                    String targetFilePath = fileMap.get(souceFilePath);
                    Log.i(TAG, "copyFile souceFilePath : " + souceFilePath + " targetFilePath : " + targetFilePath);
                    if (TextUtils.isEmpty(souceFilePath) || TextUtils.isEmpty(targetFilePath)) {
                        Log.w(TAG, "souceFilePath or targetFilePath is null");
                        WakeupHotfixStateManager.getInstance().sendCopyFailedEvent("sourceFilePath or targetFilePath is empty");
                        try {
                            returnJson.put(targetFilePath, "sourceFilePath or targetFilePath is empty");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        status = false;
                    }

                    // Only the copy itself runs under the lock; the JSON bookkeeping happens after
                    // unlocking.
                    lock.lock();

                    // The error listener forwards non-empty copy messages to the log and to the
                    // hotfix state manager; the boolean result picks the JSON entry below.
                    boolean copyOK = initModelFile(souceFilePath, targetFilePath, new Util.ICopyErrorListener() {
                        @Override
                        public void onError(String message) {
                            if (!TextUtils.isEmpty(message)) {
                                LogUtil.e(TAG, message);
                                WakeupHotfixStateManager.getInstance().sendCopyFailedEvent(message);
                            }

                        }
                    });

                    lock.unlock();

                    try {
                        if (copyOK) {
                            returnJson.put(souceFilePath, targetFilePath);
                        } else {
                            returnJson.put(souceFilePath, "source file not exist or io error");
                            status = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        WakeupHotfixStateManager.getInstance().sendCopyFailedEvent(e.getMessage());
                    }

                }
                // Copied into a final local so the posted runnable can read it after the loop.
                final boolean finalStatus = status;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onFinished(finalStatus, returnJson.toString());
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Synchronous single copy on the caller's thread, without the shared lock and without error
     * callbacks.
     */
    public static boolean initModelFile(String souceFilePath, String targetFilePath) {
        return initModelFile(souceFilePath, targetFilePath, null);

    }

    /**
     * Empty paths are rejected before Util is reached, reporting through the listener when one is
     * given; otherwise the result is Util.checkMD5AndCopyFile's.
     */
    private static boolean initModelFile(String souceFilePath, String targetFilePath, Util.ICopyErrorListener listener) {
        Log.i(TAG, "copyFile souceFilePath : " + souceFilePath + " targetFilePath : " + targetFilePath);
        if (TextUtils.isEmpty(souceFilePath) || TextUtils.isEmpty(targetFilePath)) {
            Log.e(TAG, "souceFilePath or targetFilePath is null");
            if (listener != null) {
                listener.onError("souceFilePath or targetFilePath is null");
            }
            return false;
        }
        return Util.checkMD5AndCopyFile(souceFilePath, targetFilePath, listener);
    }


    /***************************************sdk统计相关**********************************************/

    /**
     * 设置统计结果的监听器
     */
    public static void setStatisticListener(IStatisticListener statisticListener) {
        // Hands the listener to the StatisticManager singleton.
        LogUtil.d(TAG, "setStatisticListener");
        StatisticManager.getInstance().setStatisticListener(statisticListener);
    }


    /**
     * 设置是否使用外部的turbonet
     *
     * @param useExternal
     */
    public static void useExternalTurbonetEngine(boolean useExternal) {
        // Sets the QuicEngine static switch that decides whether an externally supplied engine is
        // used.
        Log.i(TAG, "useExternalTurbonetEngine : " + useExternal);
        QuicEngine.USE_EXTERNAL_ENGINE = useExternal;
    }

    /**
     * 获取turbonet的初始化参数，初始化自己的turbonet引擎时使用
     */
    public static HashMap getTurbonetParams() {
        // Returns QuicEngine's parameters so a caller can build its own engine and pass it back
        // through setTurbonetEngine.
        Log.i(TAG, "getTurbonetParams");
        return QuicEngine.getTurbonetParams();
    }

    /**
     * 设置外部的turbonet引擎。
     *
     * @param engineObject 使用getTurbonetParams的参数初始化的engine
     */
    public static void setTurbonetEngine(Object engineObject) {
        Log.i(TAG, "setTurbonetEngine");
        QuicEngine.getInstance().setTurbonetEngine(engineObject);
    }


    /**
     * 开关：是否启用IPC
     */
    public static void setEnableIPC(boolean enableIPC) {
        // One of the two flags startWakeUp checks before starting the ROM socket client.
        ConfigUtil.enableIPC = enableIPC;
        LogUtil.i(TAG, "[setEnableIPC] enableIPC" + enableIPC);
    }


    public static void setSupportDCI(boolean supportDCI) {
        ConfigUtil.supportDCI = supportDCI;
        LogUtil.i(TAG, "[setSupportDCI] supportDCI: " + supportDCI);
    }

    /**
     * Read by startWakeUp to initialise AEC and by release to free it.
     */
    public static void setEnableAEC(boolean enableAEC) {
        ConfigUtil.enableAEC = enableAEC;
        LogUtil.i(TAG, "[setEnableAEC] enableAEC: " + enableAEC);
    }

    /**
     * Goes straight to the AecManager singleton, whether or not AEC is enabled.
     */
    public static void setSampleRateForAEC(int sampleRate) {
        AecManager.getInstance().setSampleRate(sampleRate);
    }

    /**
     * Also switches the version strings returned by getSdkVersion and getSdkVersionQA.
     */
    public static void setSinkRom(boolean sinkRom) {
        ConfigUtil.sinkRom = sinkRom;
        LogUtil.i(TAG, "[setSinkRom] sinkRom: " + sinkRom);
    }

    public static void setEnableWakeupUpdate(boolean enableHotfixWakeup) {
        ConfigUtil.enableHotfixWakeup = enableHotfixWakeup;
        LogUtil.i(TAG, "[setEnableWakeupUpdate] enableHotfixWakeup: " + enableHotfixWakeup);
    }

    /**
     * Frees AEC without checking enableAEC, unlike release.
     */
    public static void releaseAEC() {
        AecManager.getInstance().free();
    }

    /**
     * The second flag startWakeUp needs, together with enableIPC, before it starts the ROM client.
     */
    public static void setRomSocket(boolean romSocket) {
        ConfigUtil.enableRomSocket = romSocket;
        LogUtil.i(TAG, "[setRomSocket] romSocket: " + romSocket);
    }

    /**
     * 开关：是否发送端到端的统计
     */
    public static void setMTJStat(boolean enableMTJStat) {
        ConfigUtil.enableMTJStat = enableMTJStat;
        LogUtil.i(TAG, "enableMTJStat " + enableMTJStat);
    }


    /**
     * Delegates unchanged to startEventStreamPostConcurrent.
     */
    public static void startEventStreamPostSync(Context context, HashMap params, InputStream inputStream, EventListener listener) {
        startEventStreamPostConcurrent(context, params, inputStream, listener);
    }

    /**
     * Builds event-post parameters and hands them with the input stream to DcsPostEventManager. A
     * null context or listener aborts with only a log; a null params map is replaced by a new one,
     * otherwise the caller's map is changed in place. Its own pid, key, client id and pam defaults
     * are added only when absent.
     */
    private static void startEventStreamPostConcurrent(Context context, HashMap params, InputStream inputStream, EventListener listener) {
        if (context == null || listener == null) {
            LogUtil.e(TAG, "context or listener为空，EventPost启动失败！");
            return;
        }
        if (params == null) {
            params = new HashMap<>();
        }
        if (!params.containsKey("pid")) {
            params.put("pid", "1008");
        }
        if (!params.containsKey("key")) {
            params.put("key", "com.baidu.robot");
        }
        // The url default is added only when neither the long nor the short url key is present.
        if (!params.containsKey("decoder-server.url")) {
            if (!params.containsKey("url")) {
                params.put("decoder-server.url", "https://vse.baidu.com/v2");
            }
        }
        if (!params.containsKey("dumi_client_id")) {
            params.put("dumi_client_id", "dumiclientid");
        }
        if (!params.containsKey("decoder-server.pam")) {
            params.put("decoder-server.pam", "pam");
        }
        // An absent log_level is resolved like the other starts and written into the map. A
        // supplied one must be an Integer: any other type throws on the cast, is caught, and
        // leaves the level 0. Example: the string "5" sets LogUtil to 0 and skips the developer
        // overrides, while the map keeps "5".
        int log_level = 0;
        if (!params.containsKey("log_level")) {
            /**
             * 可通过command文件命令，也可通过配置文件开关
             */
            if (FileUtil.checkDirExists("/sdcard/baidu/audio-rd/bd_log")) {
                log_level = 6;
            }
            if (log_level == 0) {
                if (Log.isLoggable("BDSPEECH", Log.VERBOSE)) {
                    log_level = 6;
                } else {
                    if (Log.isLoggable("BDSPEECH", Log.DEBUG)) {
                        log_level = 5;
                    }
                }
            }
            params.put("log_level", log_level);
            LogUtil.setLogLevel(log_level);
        } else {
            try {
                log_level = (Integer)params.get("log_level");
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtil.setLogLevel(log_level);
        }
        // Reads event-prefixed keys from the same developer file startAsr uses, so event-post
        // overrides are set separately from recognition's.
        if (log_level > 0) {
            String configFile = "/sdcard/baidu/audio-rd/config.properties";
            if (FileUtil.checkDirExists(configFile)) {
                LogUtil.i(TAG, "[asr::EnvConfig]...");
                // 配置加载
                EnvConfigUtil.loadConfigFile(configFile);
                // 服务地址
                String url = EnvConfigUtil.getDevModeValue("event.decoder-server.url");
                if (!TextUtils.isEmpty(url)) {
                    params.put("decoder-server.url", url);
                }
                // 鉴权的key
                String key = EnvConfigUtil.getDevModeValue("event.key");
                if (!TextUtils.isEmpty(key)) {
                    params.put("key", key);
                }
                // 鉴权的pid
                String pid = EnvConfigUtil.getDevModeValue("event.pid");
                if (!TextUtils.isEmpty(pid)) {
                    params.put("pid", pid);
                }
                EnvConfigUtil.unload();
                LogUtil.i(TAG, "[event::EnvConfig]URL=" + url + ",key=" + key + ",pid" + pid);
            }
        }
        DcsPostEventManager.getInstance().startPostEvent(context, params, inputStream, listener);
    }

    /**
     * A null or empty map is ignored and the previous headers stay; otherwise the caller's map
     * object itself is stored, so later changes to it are visible.
     */
    public static void setPostEventHeader(Map<String, String> eventHeader) {
        if (eventHeader != null && eventHeader.size() != 0) {
            BDSHttpRequestMaker.postEventHeaders = eventHeader;
        }

    }

    /**
     * The thread count is passed on unchecked to DcsPostEventManager.
     */
    public static void setPostEventThreadSize(int threadSize) {
        // 并发线程数
        LogUtil.d(TAG, "postThreadSize" + ":" + threadSize);
        DcsPostEventManager.getInstance().setPostEventThreadSize(threadSize);
    }

    /**
     * Delegates teardown of the event-post work to the DcsPostEventManager singleton.
     */
    public static void destoryEventPost() {
        DcsPostEventManager.getInstance().destroyPostEvent();
    }

    /**
     * Sends wp.stop first through exitWakeup, when a wake-up manager exists, then stops the
     * private recorder and returns its result code.
     */
    public static int stopRecorder() {
        LogUtil.i(TAG, "stopRecorder called");
        SpeechEventManager.exitWakeup();
        return PrivateMicrophoneInputStream.stopRecorder();
    }


}
