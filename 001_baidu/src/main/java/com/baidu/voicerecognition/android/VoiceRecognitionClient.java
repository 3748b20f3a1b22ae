/*
 * Wraps the event-driven "asr" EventManager in a callback-style client. startVoiceRecognition
 * merges the config intent with key, secret and bua options into JSON arguments, cancels any
 * engine session and sends a start. MyEventListener turns the engine's named events into listener
 * callbacks, error codes and status changes. The static mRecognitionStatus blocks a second start
 * until reset() returns it to idle; reset() is called after a final result, after an error, and by
 * speakFinish and stopVoiceRecognition. Callers can also stream audio through a static pipe:
 * feedAudioBuffer writes to it, getExtSource hands out its reading end, and asr.exit drops both
 * ends.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AndroidRuntimeException;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.Parser;
import com.baidu.speech.Results;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <code>VoiceRecognitionClient</code>
 * <p/>
 * 欲使用语音识别服务，你必须实现<code>VoiceClientStatusChangeListener</code>
 * <code>VoiceRecognitionConfig</code>提供了一些配置接口，大部分采用了默认配置
 * <p/>
 * 请注意在<code>Activity</code>的生命周期结束时调用<code>releaseInstance</code>.
 */
public final class VoiceRecognitionClient {
    private static final String TAG = VoiceRecognitionClient.class.getSimpleName();

    /**
     * client主动发起的事件类型，范围:0x0000 ~ 0xffff
     */
    private static final int CLIENT_STATUS_TYPE = 0x00000000;    // 0000 0000 0000 0000
    
    /**
     * 网络状态类型
     */
    private static final int NETWORK_STATUS_TYPE = 0x00010000;    // 0000 0000 0000 0001 0000 0000 0000 0000
    
    /**
     * client开始录音
     */
    public static final int CLIENT_STATUS_START_RECORDING = CLIENT_STATUS_TYPE + 0x00000000;   // 0000 0000 0000 0000
    
    /**
     * 没有任何语音事件
     */
    public static final int CLIENT_STATUS_NONE = CLIENT_STATUS_TYPE + 0x00000001;

    /**
     * 语音检测到语音开始
     */
    public static final int CLIENT_STATUS_SPEECH_START = CLIENT_STATUS_TYPE + 0x00000002;

    /**
     * 语音正在说话
     */
    private static final int CLIENT_STATUS_SPEECH_SPEAKING = CLIENT_STATUS_TYPE + 0x00000003;

    /**
     * 语音检测到语音结束
     */
    public static final int CLIENT_STATUS_SPEECH_END = CLIENT_STATUS_TYPE + 0x00000004;

    /**
     * 结束
     */
    public static final int CLIENT_STATUS_FINISH = CLIENT_STATUS_TYPE + 0x00000005; // 0000 0000 0000 0101
    
    /**
     * 开始播放开始提示音
     */
    public static final int CLIENT_STATUS_PLAY_BEGINE_TONE_START = CLIENT_STATUS_TYPE + 0x00000006; // 0000 0000 0000 0110
    
    /**
     * 播放开始提示音结束
     */
    public static final int CLIENT_STATUS_PLAY_BEGINE_TONE_END = CLIENT_STATUS_TYPE + 0x00000007; // 0000 0000 0000 0111

    /**
     * 开始播放结束提示音
     */
    public static final int CLIENT_STATUS_PLAY_END_TONE_START = CLIENT_STATUS_TYPE + 0x00000008; // 0000 0000 0000 1000
    
    /**
     * 播放结束提示音结束
     */
    public static final int CLIENT_STATUS_PLAY_END_TONE_END = CLIENT_STATUS_TYPE + 0x00000009; // 0000 0000 0000 1001
    
    /**
     * 当前的返回结果是临时结果，作为语音识别中间结果的反馈
     */
    public static final int CLIENT_STATUS_UPDATE_RESULTS = CLIENT_STATUS_TYPE + 0x0000000a; // 0000 0000 0000 1010 
    
    /**
     * 语音录制输出音频时返回的信息
     */
    public static final int CLIENT_STATUS_AUDIO_DATA = CLIENT_STATUS_TYPE + 0x0000000b; // 0000 0000 0000 1011

    /**
     * 识别取消 (未收到最终结果即退出)
     */
    public static final int CLIENT_STATUS_USER_CANCELED = CLIENT_STATUS_TYPE + 0x0000f000; // 1111 0000 0000 0000
    
    /**
     * 语音识别出错
     */
    @Deprecated
    public static final int CLIENT_STATUS_ERROR = CLIENT_STATUS_TYPE + 0x0000ffff; // 1111 1111 1111 1111
    
    /**
     * 开始联网
     */
    public static final int NETWORK_STATUS_START = NETWORK_STATUS_TYPE + 0x00000001; // 0000 0000 0000 0001 0000 0000 0000 0001

    /**
     * 结束联网
     */
    public static final int NETWORK_STATUS_FINISH = NETWORK_STATUS_TYPE + 0x00000002; // 0000 0000 0000 0001 0000 0000 0000 0010
    
    /**
     * 单包推送的网络返回状态 (本次推送结束)
     */
    static final int NETWORK_STATUS_PACKAGE_FINISH = NETWORK_STATUS_TYPE + 0x00000003; // 0000 0000 0000 0001 0000 0000 0000 0011

    /**
     * 错误类型
     */
    public static final int ERROR_CLIENT = 0x00020000;  // 0000 0000 0000 0010, [2,3):用户Client类别的错误
    /**
     * Each category base sits in the upper 16 bits, and a specific code adds a small offset to it.
     * For example, ERROR_RECORDER_INTERCEPTED is 0x00030002, and callers can tell its category
     * from the upper half.
     */
    public static final int ERROR_RECORDER = 0x00030000; // 0000 0000 0000 0011, [3,4):录音异常
    public static final int ERROR_NETWORK = 0x00040000; // 0000 0000 0000 0100, [4,5):网络连接错误
    public static final int ERROR_SERVER = 0x00050000; // 0000 0000 0000 0101, [5,6):服务器错误
    /**
     * onEvent compares the engine's decoded code against these full values. So
     * ERROR_CLIENT_NO_SPEECH is matched only when the reason carries 0x00020002, that is 131074.
     */
    public static final int ERROR_CLIENT_UNKNOWN     = ERROR_CLIENT + 0x0001;   //未知错误
    public static final int ERROR_CLIENT_NO_SPEECH   = ERROR_CLIENT + 0x0002;   //没有检测到声音
    public static final int ERROR_CLIENT_TOO_SHORT   = ERROR_CLIENT + 0x0003;   //持续时间太短
    public static final int ERROR_CLIENT_TOO_LONG    = ERROR_CLIENT + 0x0004;   //持续时间太长
    public static final int ERROR_CLIENT_WHOLE_PROCESS_TIMEOUT = ERROR_CLIENT + 0x0006; //整个识别过程超时
    public static final int ERROR_RECORDER_UNAVAILABLE   = ERROR_RECORDER + 0x0001; //无录音权限
    public static final int ERROR_RECORDER_INTERCEPTED   = ERROR_RECORDER + 0x0002; //录音被插入
    public static final int ERROR_BLUETOOTH_UNAVAILABLE  = ERROR_RECORDER + 0x0003; //无法有效开启或关闭蓝牙
    public static final int ERROR_NETWORK_UNUSABLE      = ERROR_NETWORK + 0x0001;   //网络不可用
    public static final int ERROR_NETWORK_CONNECT_ERROR = ERROR_NETWORK + 0x0002;   //网络连接错误
    public static final int ERROR_NETWORK_PARSE_ERROR   = ERROR_NETWORK + 0x0004;   //网络传过来的数据解析错误或不完整
    /**
     * onEvent maps backend codes -3001 to -3006 onto these six values in order, always under the
     * ERROR_SERVER category.
     */
    public static final int ERROR_SERVER_PARAMETER_ERROR= ERROR_SERVER  + 0x3001;   //语音后台参数错误
    public static final int ERROR_SERVER_BACKEND_ERROR  = ERROR_SERVER  + 0x3002;   //语音后台错误
    public static final int ERROR_SERVER_RECOGNITION_ERROR  = ERROR_SERVER  + 0x3003;   // 语音识别错误
    public static final int ERROR_SERVER_INVALID_APP_NAME =  ERROR_SERVER + 0x3004; // 无效的AppName
    public static final int ERROR_SERVER_SPEECH_QUALITY_ERROR =  ERROR_SERVER + 0x3005; // 语音质量问题
    public static final int ERROR_SERVER_SPEECH_TOO_LONG  =  ERROR_SERVER  + 0x3006; // 语音过长
    private static final int ERROR_WHOLE_PROCESS_TIMEOUT = 0x00060000;   // 设置超时时间
    
    /**
     * 上传出现异常
     */
    public static final int ERROR_CLIENT_JNI_EXCEPTION = ERROR_CLIENT   + 0x0005;
    
    /**
     * 与ERROR_NETWORK_PARSE_ERROR相同
     */
    public static final int ERROR_NETWORK_PARSE_EERROR = ERROR_NETWORK + 0x0004;   //网络传过来的数据解析错误或不完整
    
    /**
     * 上传或者下载超时
     */
    public static final int ERROR_NETWORK_TIMEOUT= ERROR_NETWORK + 0x0005;
    
    /**
     * 后台返回的error_code定义
     */
    private static final int ERR_NO_3001                    = -3001; // 语音后台参数错误
    /**
     * These are the negative codes the engine puts after "reason:" in an error description, as
     * decoded in onEvent.
     */
    private static final int ERR_NO_3002                    = -3002; // 语音后台错误
    private static final int ERR_NO_3003                    = -3003; // 语音识别错误
    private static final int ERR_NO_3004                    = -3004; // 无效的AppName
    private static final int ERR_NO_3005                    = -3005; // 语音质量问题
    private static final int ERR_NO_3006                    = -3006; // 语音过长    
    
    /** client的状态 */
    private static final int RECOGNITION_STATUS_IDLE                = 0;
    /**
     * Keep this numeric order: speakFinish sends a stop only for values up to
     * RECOGNITION_STATUS_SPEECH_STARTED.
     */
    private static final int RECOGNITION_STATUS_PLAYING_BEGINE_TONE = 1;
    private static final int RECOGNITION_STATUS_STARTED             = 2;
    private static final int RECOGNITION_STATUS_SPEECH_STARTED      = 3;
    private static final int RECOGNITION_STATUS_SPEECH_ENDED        = 4;
    private static final int RECOGNITION_STATUS_PLAYING_END_TONE    = 5;

    private int mNetworkStatus = NETWORK_IDLE;

    /** 网络的状态 */
    private static final int NETWORK_IDLE               = 0;    
    private static final int NETWORK_STARTED            = 1;
    private static final int NETWORK_FINISHED           = 2;    
    private static final int NETWORK_ERROR              = 3;
    private static final int NUM_USER_DATA_SERVER_SAVED = 5;

    /**
     * Holds the corpus_no taken from the latest final result. It stays empty until one arrives and
     * is kept when a later result carries none.
     */
    private String mServerUniqueID = "";
    
    /** 该实例所处的上下文 */
    private Context mContext;
    
    // 识别配置
    private VoiceRecognitionConfig mConfig;
    private VoiceClientStatusChangeListener mListener;

    Handler mhandler;
    Handler mTimeOutHandler;
    private float rmsdB;
    
    /**
     * 启动语音识别
     */
    public static final int START_WORK_RESULT_WORKING = 0;

    /**
     * 启动失败:网络不可用
     */
    public static final int START_WORK_RESULT_NET_UNUSABLE = 1;

    /**
     * 启动失败:语音识别回调参数 listener 不能为 null
     */
    public static final int START_WORK_RESULT_NULL_LISTENER = 2;

    /**
     * 启动失败:录音设备不可用
     */
    public static final int START_WORK_RESULT_RECORDER_UNUSABLE = 3;

    /**
     * 启动失败:已经处于实例已经运行状态
     */
    public static final int START_WORK_RESULT_RECOGNITING = 4;
    
    /**
     * 启动失败:实例已经销毁
     */
    public static final int START_WORK_RESULT_RELEASED = 5; 

    /**
     * 语音引擎在线、离线切换
     */
    private static final int EVENT_ENGINE_SWITCH=12;

    /**
     * 识别出错
     */
    private static final int EVENT_ERROR = 11;

    /**
     * The key, secret and bua are added to the start arguments by buildArgs. They take effect on
     * the next startVoiceRecognition.
     */
    private String apiKey;
    private String secretKey;
    private String bua;
    /**
     * Static, so it is shared by every instance, and the constructor overwrites it with idle.
     */
    private static int mRecognitionStatus;

    private static VoiceRecognitionClient sInstance;

    /**
     * 单例模式
     * @param   context 上下文
     * @return  <code>VoiceRecognitionClient</code>
     */
    public static synchronized VoiceRecognitionClient getInstance(Context context) {
        // Only the first caller's context is kept; contexts passed in later calls are ignored
        // until releaseInstance clears the instance.
        if (sInstance == null) {
            sInstance = new VoiceRecognitionClient(context);
        }
        return sInstance;
    }
    
    /**
     * 私有化构造函数
     * @param context   上下文
     */
    private VoiceRecognitionClient(Context context) {
        mContext = context;
        mRecognitionStatus= RECOGNITION_STATUS_IDLE;
        // Each instance creates its own engine, and every engine event reaches this client through
        // the single registered MyEventListener.
        asr = EventManagerFactory.create(mContext, "asr");

        asr.registerListener(new MyEventListener());
    }
    
    /**
     * 准备录音时触发
     * @param   params  用户自定义参数
     */
    private void onReadyForSpeech(Bundle params) {
        // The private callbacks call mListener without a null check, so they depend on
        // startVoiceRecognition having set it first.
        mListener.onClientStatusChange(CLIENT_STATUS_START_RECORDING, params);
    }
    
    /**
     * 检测到第一句话音
     */
    private void onBeginningOfSpeech() {
        mListener.onClientStatusChange(CLIENT_STATUS_SPEECH_START, new Object());
    }

    /**
     * 检测到语音音量变化
     * @param   rmsdB   音量
     */
    private void onRmsChanged(float rmsdB) {
        // The volume is truncated to a whole number and only stored here; getCurrentDBLevelMeter
        // scales it on demand.
        mLatestPower = (long) rmsdB;
    };
    
    /**
     * 返回录音的音频数据
     * @param   buffer  返回给用户的音频数据
     */
    private void onBufferReceived(byte[] buffer) {
        mListener.onClientStatusChange(CLIENT_STATUS_AUDIO_DATA, buffer);
    }

    /**
     * 检测到最后一句话的结束
     */
    private void onEndOfSpeech() {
        mListener.onClientStatusChange(CLIENT_STATUS_SPEECH_END, new Object());
    }
    
    /**
     * 返回识别结果，用户的接口就在这儿
     * @param   results 搜索结果
     */
    private void onResults(Bundle results) {

        // The engine's result arrives as a JSON string under "origin_result", placed in the Bundle
        // by MyEventListener.
        String restr = results.getString("origin_result");

        Object obj= null;

        // If parsing fails, the error is printed and obj stays null. The listener still receives
        // CLIENT_STATUS_FINISH, with null.
        try {
            obj = getFinalCandidates(restr);
            this.mServerUniqueID = getIDFromResult(restr);
        }catch (JSONException e) {
            e.printStackTrace();
        }catch(Exception e) {
            e.printStackTrace();
        }

        mListener.onClientStatusChange(CLIENT_STATUS_FINISH, obj);

        // Returning to idle here lets the next startVoiceRecognition pass its busy check.
        reset();
    }

    /**
     * 返回临时识别结果
     * @param   partialResults  搜索结果
     */
    private void onPartialResults(Bundle partialResults) {

        String restr = partialResults.getString("origin_result");
        Log.d(TAG, "onPartialResults:" + restr);

        Object obj = null;

        try {
            // Unlike the final path, no status change or reset happens here, because more partial
            // or final events follow.
            obj = getTempCandidates(restr);
        }catch (JSONException e) {
            e.printStackTrace();
        }catch(Exception e) {
            e.printStackTrace();
        }

        mListener.onClientStatusChange(CLIENT_STATUS_UPDATE_RESULTS, obj);
    }
    
    /**
     * 返回自定义事件扩展
     * @param   eventType   事件类型
     * @param   params      事件参数
     */
    private void onEvent(int eventType, Bundle params) {
        // The reset() at the end runs for every event passed in, including an engine switch, not
        // only for errors.
        switch (eventType) {
            case EVENT_ENGINE_SWITCH:
                int currEngineType = params.getInt("engine_type");
                Log.d(TAG, "*引擎切换至" + (currEngineType == 0 ? "在线" : "离线"));
                break;
            case EVENT_ERROR:
                // 0xFF is kept when no "reason:" part is found, and it falls through to the
                // default speech-quality error.
                int errCode = 0xFF;
                // Concatenating with "" turns a missing reason into the text "null" instead of
                // throwing.
                String reason = params.get("reason") + "";
                String str_error_code = "";
                String[] parts = reason.split(",");
                for (int i = 0; i < parts.length; i++) {
                    if(parts[i].startsWith("reason:")) {
                        // "reason:" has seven characters, and substring(8) drops one more. So the
                        // part "reason: -3002" yields "-3002", while "reason:-3002" yields "3002",
                        // which then lands in the default branch.
                        str_error_code = parts[i].substring(8);

                        // Integer.decode accepts signed decimal and 0x-prefixed hex. Any other
                        // text throws NumberFormatException, which the listener's JSONException
                        // handler does not catch.
                        errCode = Integer.decode(str_error_code);
                        break;
                    }
                }

                // Backend codes are translated to ERROR_SERVER_* values; the client, recorder and
                // network codes listed below are passed through under their category, and any
                // other code is reported as a speech-quality server error.
                switch(errCode) {
                    // 语音后台参数错误
                    case ERR_NO_3001:
                        mListener.onError(VoiceRecognitionClient.ERROR_SERVER, VoiceRecognitionClient.ERROR_SERVER_PARAMETER_ERROR);
                        break;
                        // 语音后台错误
                    case ERR_NO_3002:
                        mListener.onError(VoiceRecognitionClient.ERROR_SERVER, VoiceRecognitionClient.ERROR_SERVER_BACKEND_ERROR);
                        break;
                        // 语音识别错误
                    case ERR_NO_3003:
                        mListener.onError(VoiceRecognitionClient.ERROR_SERVER, VoiceRecognitionClient.ERROR_SERVER_RECOGNITION_ERROR);
                        break;
                        // 无效的AppName
                    case ERR_NO_3004:
                        mListener.onError(VoiceRecognitionClient.ERROR_SERVER, VoiceRecognitionClient.ERROR_SERVER_INVALID_APP_NAME);
                        break;
                        // 语音质量问题
                    case ERR_NO_3005:
                        mListener.onError(VoiceRecognitionClient.ERROR_SERVER, VoiceRecognitionClient.ERROR_SERVER_SPEECH_QUALITY_ERROR);
                        break;
                        // 语音过长
                    case ERR_NO_3006:
                        mListener.onError(VoiceRecognitionClient.ERROR_SERVER, VoiceRecognitionClient.ERROR_SERVER_SPEECH_TOO_LONG);
                        break;
                    // Client, recorder and network codes are passed through unchanged, with their
                    // own category base as the type.
                    case ERROR_CLIENT_UNKNOWN:
                        mListener.onError(VoiceRecognitionClient.ERROR_CLIENT, errCode);
                        break;
                    case ERROR_CLIENT_NO_SPEECH:
                        mListener.onError(VoiceRecognitionClient.ERROR_CLIENT, errCode);
                        break;
                    case ERROR_CLIENT_TOO_SHORT:
                        mListener.onError(VoiceRecognitionClient.ERROR_CLIENT, errCode);
                        break;
                    case ERROR_CLIENT_TOO_LONG:
                        mListener.onError(VoiceRecognitionClient.ERROR_CLIENT, errCode);
                        break;
                    case ERROR_CLIENT_JNI_EXCEPTION:
                        mListener.onError(VoiceRecognitionClient.ERROR_CLIENT, errCode);
                        break;
                    case ERROR_CLIENT_WHOLE_PROCESS_TIMEOUT:
                        mListener.onError(VoiceRecognitionClient.ERROR_CLIENT, errCode);
                        break;
                    case ERROR_RECORDER_UNAVAILABLE:
                        mListener.onError(VoiceRecognitionClient.ERROR_RECORDER, errCode);
                        break;
                    case ERROR_NETWORK_UNUSABLE:
                        mListener.onError(VoiceRecognitionClient.ERROR_NETWORK, errCode);
                        break;
                    case ERROR_NETWORK_CONNECT_ERROR:
                        mListener.onError(VoiceRecognitionClient.ERROR_NETWORK, errCode);
                        break;
                    case ERROR_NETWORK_PARSE_ERROR:
                        mListener.onError(VoiceRecognitionClient.ERROR_NETWORK, errCode);
                        break;
                    default:
                        // 其他错误按语音质量问题上报
                        mListener.onError(VoiceRecognitionClient.ERROR_SERVER, VoiceRecognitionClient.ERROR_SERVER_SPEECH_QUALITY_ERROR);
                        break;
                }
                break;
        }
        reset();
    }
    
    /** 
     * 给用户的回调接口
     */
    public interface VoiceClientStatusChangeListener extends NoProGuard{
        
        /**
         * The obj argument depends on the status. It is a Bundle for START_RECORDING and a byte
         * array for AUDIO_DATA. It is the parsed candidates, or null on parse failure, for FINISH
         * and UPDATE_RESULTS. Otherwise it is a plain Object.
         */
        void onClientStatusChange(int status, Object obj);
        
        void onNetworkStatusChange(int status, Object obj);
        
        /**
         * type is a category base such as ERROR_SERVER, and errorCode is the full constant, for
         * example 0x00053001 for a backend parameter error.
         */
        void onError(int type, int errorCode);
    }
    
    class MyEventListener implements EventListener {
        @Override
        public void onEvent(String name, String params, byte [] data, int offset, int length) {

            try {
                // Each event name is checked in its own if, and one event matches at most one
                // branch.
                if ("asr.partial".equals(name)) {
                    JSONObject json = new JSONObject(params);
                    // A translation ("third_result") carries no origin_result and has no 1.x callback.
                    if (!"third_result".equals(json.optString("result_type"))) {
                        JSONObject nbest = json.getJSONObject("origin_result");
                        Bundle bundle = new Bundle();
                        bundle.putString("origin_result", nbest.toString());
                        onPartialResults(bundle);
                    }
                }
                if ("asr.finish".equals(name)) {
                    Log.d("VoiceRecognitionClient", "final results:" + params);
                    JSONObject json = new JSONObject(params);

                    // A missing "error" field counts as success. A non-zero value sends the
                    // description through onEvent, which looks for its "reason:" part.
                    int error = json.optInt("error", 0);
                    if (error == 0) { //success
                        JSONObject nbest = json.getJSONObject("origin_result");
                        Bundle bundle = new Bundle();
                        bundle.putString("origin_result", nbest.toString());
                        onResults(bundle);
                    } else {
                        String desc = json.getString("desc");
                        Bundle bundle = new Bundle();
                        bundle.putString("reason", desc);
                        // The qualified call is needed because this inner class's own onEvent
                        // hides the outer method of the same name.
                        VoiceRecognitionClient.this.onEvent(EVENT_ERROR, bundle);//fail
                    }

                    // Set after success and after failure alike, so the following asr.exit does
                    // not also report a cancel.
                    callbackFinish = true;
                }
                if ("asr.enter".equals(name)) { //已经进入数据采集
                    // The start request already set this status; the engine's confirmation sets it
                    // again.
                    mRecognitionStatus = RECOGNITION_STATUS_STARTED;
                }
                if ("asr.ready".equals(name)) { //可以开始说话
                    Bundle bundle = new Bundle();
                    onReadyForSpeech(bundle);
                }
                if ("asr.begin".equals(name)) { //began to speech
                    onBeginningOfSpeech();
                    mRecognitionStatus = RECOGNITION_STATUS_SPEECH_STARTED;
                }
                if ("asr.volume".equals(name)) { //音量
                    JSONObject para = new JSONObject(params);
                    float volume = (float) para.getDouble("volume");
                    onRmsChanged(volume);
                }
                if ("asr.audio".equals(name)) {//语音PCM数据
                    onBufferReceived(data);
                }
                if ("asr.end".equals(name)) {//mic end of speech
                    onEndOfSpeech();
                    mRecognitionStatus = RECOGNITION_STATUS_SPEECH_ENDED;
                }
                if ("asr.exit".equals(name)) {
                    if (!callbackFinish) { //退出前未收到最终结果，则视为取消
                        if (mListener != null) {
                            mListener.onClientStatusChange(CLIENT_STATUS_USER_CANCELED, new Object());
                        }
                    }
                    // Cleared on exit, so the next session again reports a cancel if it ends
                    // without a final result.
                    callbackFinish = false;
                    // The engine closes the pipe's reading end when a session ends; the next
                    // session gets a new pipe.
                    mPipedInputStream = null;
                    mPipedOutputStream = null;
                }
            } catch (JSONException e) {
                // JSON errors in engine parameters are rethrown unchecked into the engine's
                // callback thread.
                throw new AndroidRuntimeException(e);
            }
        }
    }

    /**
     * Clears the client-side state only; callbackFinish and the pipe are left for asr.exit to
     * handle. mLatestPower returns to 0, so the level meter reads 0 until the next volume event.
     */
    private void reset() {
        mNetworkStatus = NETWORK_IDLE;
        mRecognitionStatus = RECOGNITION_STATUS_IDLE;
        mLatestPower = 0;
    }
    
    /**
     * Returns false when there is no active network or it is not connected; startVoiceRecognition
     * then refuses to start.
     */
    private boolean isNetWorkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }
    
    /**
     * Returns a plain Object when the parsed result is not a FinalResult. Parser exceptions
     * propagate to onResults, which then passes null instead.
     */
    private Object getFinalCandidates(String restr) throws Exception {
        Object obj = new Object();
        // 取到finalresult的候选列表
        Parser parser = new Parser();
        Results.Result r = parser.parse(restr);
        if (r instanceof Results.FinalResult) {
            obj = ((Results.FinalResult)r).getResultForSdk1x();
        }
        return obj;
    }
    
    /**
     * Same pattern as getFinalCandidates, but it accepts only a RunningResult and reads its
     * resultForSdk1X field.
     */
    private Object getTempCandidates(String restr) throws Exception {
        Object resultsList = new Object();
        
        // 取到tempResult的候选列表
        Parser parser = new Parser();
        Results.Result r = parser.parse(restr);
        if (r instanceof Results.RunningResult) {
            resultsList = ((Results.RunningResult)r).resultForSdk1X;
        }
        
        return resultsList;
    }

    /**
     * 开始语音识别
     * @param   listener sdk的回调接口
     * @param   config   识别配置
     * @return  启动状态 0:启动成功, 1:网络不可用, 2:Listener为null, 4:正在录制中, 5:实例已经销毁
     */
    public int startVoiceRecognition(VoiceClientStatusChangeListener listener, VoiceRecognitionConfig config) {
        // The checks run in a fixed order, and any early return leaves the listener, config and
        // status untouched. So a busy client keeps its current listener even when a new one is
        // passed in.
        if (mContext == null) {
        	return VoiceRecognitionClient.START_WORK_RESULT_RELEASED;
        }
        
        if (listener == null || config == null) {
        	return VoiceRecognitionClient.START_WORK_RESULT_NULL_LISTENER;
        }
        
        // Because the status is static and reset only by reset() or the constructor, a session in
        // any instance blocks this start.
        if (mRecognitionStatus != RECOGNITION_STATUS_IDLE) {
        	return VoiceRecognitionClient.START_WORK_RESULT_RECOGNITING;
        }
        if (!isNetWorkConnected(mContext)) {
            return VoiceRecognitionClient.START_WORK_RESULT_NET_UNUSABLE;
        }
        this.mConfig = config;
        this.mListener = listener;
        Intent mIntent = buildArgs(mConfig);
        String args = getArgs(mIntent);

        // secret 不写入日志
        Log.d(TAG, "params = " + (secretKey == null || secretKey.isEmpty() ? args : args.replace(secretKey, "***")));

        // The cancel runs before every start, so any engine session that has not yet exited is
        // stopped before the new one begins.
        asr.send("asr.cancel", null, null, 0,0);

        //启动识别
        asr.send("asr.start", args, null, 0,0);
        // The status is set as soon as the request is sent, without waiting for asr.enter, so an
        // immediate second start returns START_WORK_RESULT_RECOGNITING.
        mRecognitionStatus = RECOGNITION_STATUS_STARTED; //已经发送请求
        return VoiceRecognitionClient.START_WORK_RESULT_WORKING;
    }

    /**
     * Copies every intent extra into JSON, then expands the "args" string into separate keys, as
     * described in the loop below.
     */
    private String getArgs(Intent mIntent) {
        Bundle bundle = mIntent.getExtras();
        // 把intent的extras转为JSON参数
        JSONObject json = new JSONObject();
        Set<String> keys = bundle.keySet();
        for (String key : keys) {
            try {
                json.put(key, bundle.get(key));
            } catch (JSONException e) {
            }
        }
        // Each " --name value" option in args becomes the start parameter name, which the engine
        // reads; a later option of the same name wins.
        for (String option : json.optString("args").split(" --")) {
            // For example, " --key k --secret s" splits into "", "key k" and "secret s". That
            // gives key=k and secret=s. putOpt skips the empty first piece and any option without
            // a value, because their value is null.
            String[] pair = option.trim().split(" ", 2);
            try {
                json.putOpt(pair[0], pair.length == 2 ? pair[1].trim() : null);
            } catch (JSONException e) {
            }
        }
        return json.toString();
    }

    private Intent buildArgs(VoiceRecognitionConfig mConfig) {
        Intent mIntent = mConfig.getIntent();
        // existingArgs is the caller's own option string, and it is checked before anything is
        // appended.
        String existingArgs = mIntent.getStringExtra("args");
        StringBuilder sb = new StringBuilder();
        // 已包含在args中的参数不再追加
        if (apiKey != null && !apiKey.equals("") && (existingArgs == null || !existingArgs.contains(apiKey))) {
            // The presence check is a plain substring search. If the key's text appears anywhere
            // in the existing args, even inside another option, it is not appended.
            sb.append(" --key " + apiKey);
        }

        if (secretKey != null && !secretKey.equals("") && (existingArgs == null || !existingArgs.contains(secretKey))) {
            sb.append(" --secret " + secretKey);
        }
        if (bua != null && !bua.equals("") && (existingArgs == null || !existingArgs.contains(bua))) {
            sb.append(" --decoder-server.bua " + bua);
        }
        // 录音输出文件
        mIntent.putExtra("outfile", "sdcard/outfile.pcm");

        // Appended flags go after any existing args. For example, "--a 1" plus key "k" becomes
        // "--a 1 --key k"; with no earlier args, the result starts with a space.
        if (sb.length() != 0) {
            if (existingArgs != null && !existingArgs.equals("")) {
                args = existingArgs + sb.toString();
            } else {
                args = sb.toString();
            }
            // The merged string is stored both in the intent and in the args field, and getArgs
            // later parses it back into separate keys.
            mIntent.putExtra("args", args);
        }
        return mIntent;
    }
    
    /**
     * 告知服务器，用户说话完毕了，等待识别结果
     */
    public void speakFinish() {
        // Only idle, started and speech-started statuses send a stop, so after asr.end it is not
        // sent again. reset() still runs, and the client reports idle while the engine may yet
        // deliver asr.finish.
        if (mRecognitionStatus <= RECOGNITION_STATUS_SPEECH_STARTED) {
            if (asr != null) {
                asr.send("asr.stop", null, null, 0,0);
            }
        }
        reset();
    }

    private EventManager asr;

    /**
     * 用户通过此接口告诉客户端，取消当前的识别
     */
    public void stopVoiceRecognition() {
    	// After a cancel, MyEventListener reports CLIENT_STATUS_USER_CANCELED on asr.exit unless a
    	// final result came first.
    	if (asr != null) {
    		asr.send("asr.cancel", null, null, 0,0);
    	}
        reset();
    }
    
    /**
     * 单例模式释放该实例
     */
    public synchronized static void releaseInstance() {
        // Only the static reference is dropped; nothing is sent to the engine here. The next
        // getInstance builds a new client with a new engine.
        if (sInstance != null) {
            sInstance = null;
        }
    }

    /**
     * Counts calls to feedAudioBuffer, so that every 32nd write pauses for half a second.
     */
    int counter=0;
    /**
     * The level is clamped to MAX_POWER and divided by MAX_POWER / HUNDRED, which is 50, giving a
     * value from 0 to 100.
     */
    private static final int MAX_POWER = 5000;
    private static final int HUNDRED = 100;

    /**
     * 向系统写入录音频数据
     * @param   buffer  语音数据缓存
     * @param   offset  偏移量
     * @param   size  数据长度
     * @exception Exception 在UI线程调用或者写入失败
     */
    public synchronized void feedAudioBuffer(byte[] buffer, int offset, int size) throws Exception{
        // Refused on the main thread because the pipe write blocks whenever the pipe's buffer is
        // full.
        if(Thread.currentThread() == Looper.getMainLooper().getThread()){
            throw new Exception("This method should not run on UI thread");
        }

        try {
            // The pipe is shared with getExtSource, and whichever is called first creates it.
            // After asr.exit or a failed write, both ends are null and a new pipe is built.
            if (mPipedInputStream == null || mPipedOutputStream == null) {
                mPipedInputStream = new PipedInputStream(PIPE_SIZE);
                mPipedOutputStream = new PipedOutputStream();
                mPipedOutputStream.connect(mPipedInputStream);//在客户端进行连接
            }
            counter++;

            // The counter is incremented before the check, so the 32nd, 64th and later calls sleep
            // 500 ms before writing.
            if (counter>=32) {
                Thread.sleep(500);//sleep for 500 ms
                counter=0;
            }
            //write 是阻塞型的调用
            mPipedOutputStream.write(buffer, offset, size);

        }catch(Exception e) {
            // On any failure the pipe and counter are dropped, so the next call starts a new pipe.
            // The caller gets the original message with " Piped closed" appended.
            mPipedInputStream=null;
            mPipedOutputStream=null;
            counter=0;
            System.gc();
            throw new Exception(e.getMessage()+" Piped closed");
        }
    }

    /**
     * Returns the reading end of the shared static pipe, creating and connecting it if either end
     * is missing. A failed connect is only printed, and the stream is returned anyway.
     */
    public static PipedInputStream getExtSource() {
        if (mPipedInputStream == null || mPipedOutputStream == null) {
            mPipedInputStream = new PipedInputStream(PIPE_SIZE);
            mPipedOutputStream = new PipedOutputStream();
            try {
                mPipedOutputStream.connect( mPipedInputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }//在客户端进行连接
        }
        return mPipedInputStream;
    }

    /**
     * The capacity of the pipe in bytes; a write blocks once this many unread bytes are waiting.
     */
    private static final int PIPE_SIZE = 33792;
    /**
     * Public and static, so the pipe outlives any one instance. Both ends are set to null on
     * asr.exit and on a failed write.
     */
    public static PipedInputStream mPipedInputStream;
    public static PipedOutputStream mPipedOutputStream;
    
    /**
     * 获取语音库版本号
     * @return  返回语音库的版本号
     */
    public String getLibVer() {
        // Returns a fixed string; nothing is queried from the engine.
        return "2.1.20.2016623";
    }

    // 最近一次的音量
    long mLatestPower;
    /**
     * Returns 0 when the config turns off power computation. Otherwise, for example, a stored 2600
     * gives 2600 / 50 = 52, and 7000 is clamped to 5000 and gives 100. Without a config, the value
     * is still computed.
     */
    public long getCurrentDBLevelMeter() {
        if (mConfig!=null && !mConfig.isToComputeVoicePower) {
            return 0;
        }
        long temp = mLatestPower > MAX_POWER ? MAX_POWER : mLatestPower;
        temp /= MAX_POWER / HUNDRED; // 缩放到0~100
        return temp;
    }
    
    /**
     * Always throws; it is kept only so the old method signature still exists.
     */
    @Deprecated
    private synchronized void postData(byte[] byteData, boolean isOverSpeech, boolean isCancel, boolean isEndOfSpeech) throws Exception{
        throw new Exception("The new version sdk do not surpport this method any more");
    }
    
    private String getIDFromResult(String result) throws JSONException {
        // The greedy .* makes find pick the last corpus_no on the first matching line. For
        // example, ..."corpus_no":123} yields "123". A quoted value such as "corpus_no":"ab"
        // matches an empty group, and the ID becomes "".
        Pattern pattern = Pattern.compile(".*corpus_no\":(\\w*)");
        Matcher matcher = pattern.matcher(result);
        if (matcher.find()) {
            mServerUniqueID = matcher.group(1);
        }
        return mServerUniqueID;
    }
    
    public String getServerUniqueID() {
        return mServerUniqueID;
    }
    
    /**
     * Both values are read only in buildArgs, so they apply from the next startVoiceRecognition.
     */
    public void setTokenApis(String apiKey, String secretKey) {
        this.apiKey = apiKey;
        this.secretKey = secretKey;
    }

    public void setBrowserUa(String brower) {
        this.bua = brower;
    }

    /**
     * Set by asr.finish and cleared by asr.exit. It tells asr.exit whether the session ended
     * without a final result.
     */
    private boolean callbackFinish = false;
    /**
     * Holds the last merged argument string, and is written only when buildArgs appended at least
     * one option.
     */
    String args;
    
    @Deprecated
    public void updateLocaiton() throws Exception {
        throw new Exception("The new version sdk do not surpport this method any more");
    }
}
