/*
 * Drives two speech-service channels through lazily created static EventManager objects: a "dcs"
 * manager for event posts and an "asr" manager for recognition. Each start method fills defaults
 * into the caller's HashMap, serializes it with JSONObject and sends a named command such as
 * "eventpost.start", "asr.kws.load" or "asr.start". The stop, cancel, config and unload methods
 * send only after a startAsr call has created the asr manager. needUnloadEngine, set by the most
 * recent startAsr, decides whether cancelAsr and unLoadEngine send "asr.kws.unload". The sync
 * stream post does not send anything itself; it queues work into DcsPostEventThread's shared list
 * and map, and the setters at the end write process-wide static fields in QuicEngine, CommonParam
 * and BDSHttpRequestMaker.
 */
package com.baidu.speech.asr;

import android.content.Context;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.core.BDSHttpRequestMaker;
import com.baidu.speech.utils.CommonParam;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.quic.QuicEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, so every caller in the process shares one dcs manager, one asr manager and
 * one current ASR listener.
 */
public class SpeechEventManager {

    private static final String TAG = "SpeechEventManager";

    /**
     * Created by the first event-post call, using that call's remote flag; the remote value of any
     * later call is ignored because the manager already exists.
     */
    private static EventManager mEventPostManager;
    /**
     * Created by the first startAsr call of either overload, with that call's remote flag; later
     * remote values have no effect.
     */
    private static EventManager mAsrManager;
    /**
     * Holds the single ASR listener; each startAsr unregisters the previous one before registering
     * the new one, so at most one is attached.
     */
    private static EventListener mAsrEventListener;
    /**
     * Value written to "kws-type" when the caller gives none.
     */
    private static final int kwsType = 2;

    /**
     * True only when the latest startAsr received a "decoder" value from 1 to 4.
     */
    private static boolean needUnloadEngine = false;

    /**
     * Returns null until an event-post call has created the dcs manager.
     */
    public static EventManager getEventManager(){
        return mEventPostManager;
    }

    /**
     * Mutates the caller's map in place: defaults and a fresh messageId are written into it, then
     * the whole data array is sent with the start command at offsets 0, 0.
     */
    public static void startEventPost(Context context,
                                      HashMap params, byte[] data, EventListener listener) {
        if (context == null || listener == null) {
            LogUtil.e(TAG, "context or listener为空，EventPost启动失败！");
            return;
        }

        // The "remote" value is unboxed from the raw map, so it must be a Boolean; a null value
        // would throw NullPointerException on unboxing.
        boolean remote = false;
        if(params != null && params.containsKey("remote"))
            remote = (boolean) params.get("remote");

        LogUtil.d(TAG, "startEventPost remote:"+remote);
        // Each call's listener is registered, once however many calls pass it.
        if (mEventPostManager == null) {
            mEventPostManager = EventManagerFactory.create(context, "dcs", remote);
        }
        mEventPostManager.unregisterListener(listener);
        mEventPostManager.registerListener(listener);

        // The message id is the current time in milliseconds as text.
        String dcsMessageid = String.valueOf(System.currentTimeMillis());

        // With a null map, remote stays false and every default below applies.
        if(params == null) {
            params = new HashMap();
        }
        if(!params.containsKey("pid")){
            params.put("pid", "708");
        }
        if(!params.containsKey("key")){
            params.put("key", "com.baidu.robot");
        }
        // The default server URL is added only when neither "decoder-server.url" nor "url" is
        // present.
        if(!params.containsKey("decoder-server.url") && !params.containsKey("url")){
            params.put("decoder-server.url", "https://vse.baidu.com/v2");
        }
        if(!params.containsKey("dumi_client_id")){
            params.put("dumi_client_id", "dumiclientid");
        }
        // messageId is always overwritten, even when the caller supplied one.
        params.put("messageId", dcsMessageid);
        LogUtil.d(TAG, "startEventPost, dcsMessageid="+dcsMessageid);

        mEventPostManager.send("eventpost.start", (new JSONObject(
                params)).toString(), data, 0, 0);
    }

    /**
     * Does nothing except log when no event post has created the dcs manager yet.
     */
    public static void cancelEventPost() {
        if (mEventPostManager == null) {
            LogUtil.e(TAG, "mEventPostManager为空，EventPost取消失败！");
            return;
        }
        mEventPostManager.send("eventpost.cancel", "", null, 0, 0);
    }

    /**
     * Only resets DcsPostEventThread; mEventPostManager and its listeners are left as they are.
     */
    public static void destoryEventPost() {
        DcsPostEventThread.reset();
    }


    /**
     * Overload that sends the caller's audio bytes together with "asr.start"; unlike the other
     * overload it sets no network flags, no head-silence duration and no dcs_data upload, but it
     * does default the base model file path.
     */
    public static void startAsr(Context context,
                                HashMap params, byte[] data, EventListener listener) {
        if (context == null || listener == null) {
            LogUtil.e(TAG, "context or listener为空，启动识别失败！");
            return;
        }

        boolean remote = false;
        if(params != null && params.containsKey("remote"))
            remote = (boolean) params.get("remote");

        LogUtil.d(TAG, "startAsr remote:"+remote);
        if (mAsrManager == null)
            mAsrManager = EventManagerFactory.create(context, "asr", remote);

        if (mAsrEventListener != null) {
            mAsrManager.unregisterListener(mAsrEventListener);
        }
        mAsrEventListener = listener;
        mAsrManager.registerListener(mAsrEventListener);

        if(params == null) {
            params = new HashMap();
        }
        // "dec-type" is forced to 1, replacing any caller value.
        params.put("dec-type", 1);
        if(!params.containsKey("dumi_client_id")){
            params.put("dumi_client_id", "dumiclientid");
        }
        // The value is cast to int, so it must be an Integer. Example: decoder 2 keeps 2 and sets
        // needUnloadEngine; decoder 0, or a missing key, writes 0 and clears it.
        int decoder = 0;
        if(params.containsKey("decoder"))
            decoder = (int)params.get("decoder");

        if(decoder > 0 && decoder <= 4){
            needUnloadEngine = true;

        } else {
            params.put("decoder", 0);
            needUnloadEngine = false;
        }

        // A missing vad becomes "dnn" and "model-vad" is rewritten to "dnn"; any other value
        // passes through unchanged.
        if (!params.containsKey("vad")){
            params.put("vad", "dnn");
        }else{
            if("model-vad".equals((String) params.get("vad"))){
                params.put("vad", "dnn");
            }
        }

        /** NLU 开关 */
        if(!params.containsKey("nlu")){
            params.put("nlu", "enable");
        }

        if(!params.containsKey("kws-type")){
            params.put("kws-type", kwsType);
        }

        // Tests the local decoder read from the caller's map, not the value left in params. When
        // it is positive, "asr.kws.load" is sent before "asr.start", without audio data.
        if(decoder > 0){
            /** kws new param */
            if(!params.containsKey("slot-data")){
                // The default slot-data is a JSON object whose "name" array holds two fixed words,
                // stored in params as a JSON string.
                JSONObject kwsParams = new JSONObject();
                JSONArray word = new JSONArray();
                word.put("手机百度");
                word.put("度秘");

                try {
                    kwsParams.put("name", word);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("slot-data", kwsParams.toString());
            }

            // The default path joins the app's native library directory with a fixed .so file
            // name.
            if (!params.containsKey("asr-base-file-path")) {
                params.put("asr-base-file-path",
                        context.getApplicationInfo().nativeLibraryDir + "/libbd_model_easr_dat.so");
            }
            mAsrManager.send("asr.kws.load", (new JSONObject(
                    params)).toString(), null, 0, 0);
        }

        mAsrManager.send("asr.start", (new JSONObject(
                params)).toString(), data, 0, 0);
    }

    /**
     * Overload that starts recognition without audio bytes; it can push "dcs_data" content through
     * "asr.third.data" messages before sending "asr.start".
     */
    public static void startAsr(Context context, HashMap params, EventListener listener) {
        if (context == null || listener == null) {
            LogUtil.e(TAG, "context or listener为空，启动识别失败！");
            return;
        }

        Log.d(TAG, "SDK VERSION:" + getVersionCode());

        // useTurbonet defaults to true and useQuick is forced false; both are static QuicEngine
        // fields, so they also affect every later request in the process.
        boolean useTurbonet = true;
        if(params != null && params.containsKey("use_turbonet"))
            useTurbonet = (boolean)params.get("use_turbonet");
        QuicEngine.useTurbonet = useTurbonet;
        QuicEngine.useQuick = false;

        boolean remote = false;
        if(params != null && params.containsKey("remote"))
            remote = (boolean) params.get("remote");

        LogUtil.d(TAG, "startAsr remote:"+remote);
        if (mAsrManager == null)
            mAsrManager = EventManagerFactory.create(context, "asr", remote);

        if (mAsrEventListener != null) {
            mAsrManager.unregisterListener(mAsrEventListener);
        }
        mAsrEventListener = listener;
        mAsrManager.registerListener(mAsrEventListener);

        if(params == null) {
            params = new HashMap();
        }
        params.put("dec-type", 1);
        if(!params.containsKey("dumi_client_id")){
            params.put("dumi_client_id", "dumiclientid");
        }
        // Starts at -1 here, but a missing or out-of-range decoder is still written back as 0
        // below, just as in the other overload.
        int decoder = -1;
        if(params.containsKey("decoder"))
            decoder = (int)params.get("decoder");

        if(decoder > 0 && decoder <= 4){
            needUnloadEngine = true;

        } else {
            params.put("decoder", 0);
            needUnloadEngine = false;
        }

        if (!params.containsKey("vad")){
            params.put("vad", "dnn");
        }else{
            if("model-vad".equals((String) params.get("vad"))){
                params.put("vad", "dnn");
            }
        }

        /** NLU 开关 */
        if(!params.containsKey("nlu")){
            params.put("nlu", "enable");
        }

        if(!params.containsKey("kws-type")){
            params.put("kws-type", kwsType);
        }

        // The head-silence duration is forced to 600, replacing any caller value.
        params.put("vad.head-sil-duration", 600);

        if(decoder > 0){
            /** kws new param */
            if(!params.containsKey("slot-data")){
                JSONObject kwsParams = new JSONObject();
                JSONArray word = new JSONArray();

                word.put("手机百度");
                word.put("度秘");

                try {
                    kwsParams.put("name", word);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("slot-data", kwsParams.toString());
            }

            mAsrManager.send("asr.kws.load", (new JSONObject(
                    params)).toString(), null, 0, 0);
        }



        byte[] totalData = null;
        byte[] sendData;
        // The "dcs_data" value must be a String; it is resolved to bytes by
        // BDSHttpRequestMaker.getAllData. A null result sends nothing and leaves the static
        // totalData null.
        if(params.containsKey("dcs_data")){


            // The shared static buffer is cleared before getAllData runs.
            BDSHttpRequestMaker.totalData = null;
            totalData = BDSHttpRequestMaker.getAllData((String)params.get("dcs_data"));
            if(null != totalData){
                int third_event_len = SpeechConstant.DCS_EVENT_DATA_LEN; //128k数据

                // When remote, the data is pushed in 128 KiB chunks, each sent with its offset and
                // the total length. For example, 300 KiB gives chunks at offsets 0, 131072 and
                // 262144. The last chunk is 45056 bytes and is followed by a null chunk with
                // offset -1. A length that is a multiple of 128 KiB, 0 included, ends with an
                // empty chunk and then the null chunk.
                if(remote){
                    int dataWrite = 0;

                    while (dataWrite <= totalData.length) {

                        int dataLen = totalData.length - dataWrite;

                        if(dataLen >= third_event_len){
                            dataLen = third_event_len;
                        }

                        sendData = new byte[dataLen];

                        if (totalData.length - dataWrite >= third_event_len) {
                            System.arraycopy(totalData, dataWrite, sendData, 0, third_event_len);
                            mAsrManager.send("asr.third.data", null, sendData, dataWrite, totalData.length);
                        } else {
                            System.arraycopy(totalData, dataWrite, sendData, 0, totalData.length - dataWrite);
                            mAsrManager.send("asr.third.data", null, sendData, dataWrite, totalData.length);
                            mAsrManager.send("asr.third.data", null, null, -1, 0);
                        }

                        // The offset advances by a full chunk even after the final partial chunk,
                        // which ends the loop. For 300 KiB, after the third pass dataWrite is
                        // 393216, which exceeds 307200.
                        dataWrite += third_event_len;
                    }

                    // After a remote push the static buffer is cleared again, so nothing is left
                    // behind for the next call.
                    BDSHttpRequestMaker.totalData = null;

                }else{
                    // When not remote, no chunks are sent; the bytes stay in
                    // BDSHttpRequestMaker.totalData.
                    BDSHttpRequestMaker.totalData = totalData;
                }
            }
        }


        long startTime = System.currentTimeMillis();
        Log.i("AsrTiming", "startAsrTime=" + startTime);
        // Sent last, after any kws load and data chunks, with no audio bytes attached.
        mAsrManager.send("asr.start", (new JSONObject(
                params)).toString(), null, 0, 0);
    }

    /**
     * Silently returns when no startAsr call has created the asr manager; otherwise sends params
     * as JSON with the given data.
     */
    public static void configAsr(Context context,
                                HashMap params, byte[] data) {
        if (mAsrManager == null)
            return;

        mAsrManager.send("asr.config", (new JSONObject(
                params)).toString(), data, 0, 0);
    }

    /**
     * Sends "asr.stop" with an empty JSON object "{}", or only logs when the manager does not
     * exist.
     */
    public static void stopAsr() {
        if(mAsrManager != null) {
            mAsrManager.send("asr.stop", (new JSONObject()).toString(), null, 0, 0);
        }else{
            LogUtil.e(TAG, "识别停止失败！请先初始化AsrManager.");
        }
    }

    /**
     * Cancels first, then unloads the kws engine if the last start loaded it. needUnloadEngine is
     * not reset, so a second cancel sends the unload again.
     */
    public static void cancelAsr() {
        if(mAsrManager != null) {
            mAsrManager.send("asr.cancel", (new JSONObject()).toString(), null, 0, 0);
            /** kws for releasing engine*/
            if (needUnloadEngine) {
                mAsrManager.send("asr.kws.unload", (new JSONObject()).toString(), null, 0, 0);
            }
        }else{
            LogUtil.e(TAG, "识别取消失败！请先初始化AsrManager.");
        }
    }

    /**
     * Sends the same unload as cancelAsr but without cancelling recognition.
     */
    public static void unLoadEngine() {
        if(mAsrManager != null) {
            if (needUnloadEngine) {
                mAsrManager.send("asr.kws.unload", (new JSONObject()).toString(), null, 0, 0);
            }
        }else{
            LogUtil.e(TAG, "engine unload failed！请先初始化AsrManager.");
        }
    }

    /**
     * Detaches the current ASR listener but keeps the field set, so the next startAsr unregisters
     * the same listener again before attaching the new one.
     */
    public static void unregisterListener() {
        if(mAsrManager != null) {
            mAsrManager.unregisterListener(mAsrEventListener);
        }
    }

    /**支持流式的DCS日志上报功能*/
    public static void startEventStreamPost(Context context,
                                      HashMap params, InputStream inputStream, EventListener listener) {
        // Streaming variant of startEventPost with the same listener handling and defaults. It
        // sends "eventpost.start" without data, then reads the whole stream into memory and sends
        // it as "eventpost.data" chunks, each carrying the full params JSON.
        if (context == null || listener == null) {
            LogUtil.e(TAG, "context or listener为空，EventPost启动失败！");
            return;
        }

        boolean remote = false;
        if(params != null && params.containsKey("remote"))
            remote = (boolean) params.get("remote");

        LogUtil.d(TAG, "startEventPost remote:"+remote);
        if (mEventPostManager == null) {
            mEventPostManager = EventManagerFactory.create(context, "dcs", remote);
        }
        mEventPostManager.unregisterListener(listener);
        mEventPostManager.registerListener(listener);

        String dcsMessageid = String.valueOf(System.currentTimeMillis());

        if(params == null) {
            params = new HashMap();
        }
        if(!params.containsKey("pid")){
            params.put("pid", "708");
        }
        if(!params.containsKey("key")){
            params.put("key", "com.baidu.robot");
        }
        if(!params.containsKey("decoder-server.url") && !params.containsKey("url")){
            params.put("decoder-server.url", "https://vse.baidu.com/v2");
        }
        if(!params.containsKey("dumi_client_id")){
            params.put("dumi_client_id", "dumiclientid");
        }
        params.put("messageId", dcsMessageid);
        LogUtil.d(TAG, "startEventPost, dcsMessageid="+dcsMessageid);

        // dcs_data is forced to "stream" for the start message and for every data message.
        params.put("dcs_data", "stream");
        mEventPostManager.send("eventpost.start", (new JSONObject(
                params)).toString(), null, 0, 0);

        // A null stream or an empty one produces a single "eventpost.data" with null bytes.
        if(inputStream != null) {
            byte[] data = getByteDataByStream(inputStream);
            byte[] sendData;
            if (data != null && data.length != 0) {

                // One full-size array is allocated and refilled for each full chunk; the final
                // partial chunk gets a new array sized to the remainder.
                sendData = new byte[SpeechConstant.DCS_EVENT_DATA_LEN];

                int dataWrite = 0;
                // The loop stops at the data length, so no empty trailing chunk is sent. A length
                // of exactly two chunk sizes gives two sends; one and a half gives a full chunk,
                // then a half-size one.
                while (dataWrite < data.length) {

                    int dataLen = data.length - dataWrite;

                    if(dataLen >= SpeechConstant.DCS_EVENT_DATA_LEN){
                        dataLen = SpeechConstant.DCS_EVENT_DATA_LEN;
                    }

                    if (data.length - dataWrite >= SpeechConstant.DCS_EVENT_DATA_LEN) {
                        System.arraycopy(data, dataWrite, sendData, 0, SpeechConstant.DCS_EVENT_DATA_LEN);
                    } else {
                        sendData = new byte[dataLen];
                        System.arraycopy(data, dataWrite, sendData, 0, data.length - dataWrite);
                    }

                    LogUtil.d(TAG, "third data len :"+dataLen);
                    dataWrite += SpeechConstant.DCS_EVENT_DATA_LEN;

                    mEventPostManager.send("eventpost.data", (new JSONObject(
                            params)).toString(), sendData, 0, 0);
                }
            }else{
                mEventPostManager.send("eventpost.data", (new JSONObject(
                        params)).toString(), null, 0, 0);
            }

        }else{
            mEventPostManager.send("eventpost.data", (new JSONObject(
                    params)).toString(), null, 0, 0);

        }
    }

    /**
     * Queues the post for DcsPostEventThread instead of sending it here. The caller's listener
     * travels inside the queued event, and the stream is stored under the message id.
     */
    public static void startEventStreamPostSync(Context context,HashMap params, InputStream inputStream, EventListener listener) {
        if (context == null || listener == null) {
            LogUtil.e(TAG, "context or listener为空，EventPost启动失败！");
            return;
        }

        boolean remote = false;
        if(params != null && params.containsKey("remote"))
            remote = (boolean) params.get("remote");

        boolean useTurbonet = true;
        if(params != null && params.containsKey("use_turbonet"))
            useTurbonet = (boolean)params.get("use_turbonet");
        QuicEngine.useTurbonet = useTurbonet;
        QuicEngine.useQuick = false;

        LogUtil.d(TAG, "startEventPost remote:"+remote);
        if (mEventPostManager == null) {
            mEventPostManager = EventManagerFactory.create(context, "dcs", remote);
            // The shared DcsPostEventThread listener is registered only when this call creates the
            // manager. A manager created earlier by startEventPost or startEventStreamPost does
            // not get it from this method.
            mEventPostManager.registerListener(DcsPostEventThread.mDcsEventsListener);
        }

        // A random UUID is used as the message id; it is also the key under which the stream is
        // stored in mDcsInputStream.
        String dcsMessageid = UUID.randomUUID().toString();

        if(params == null) {
            params = new HashMap();
        }
        if(!params.containsKey("pid")){
            params.put("pid", "708");
        }
        if(!params.containsKey("key")){
            params.put("key", "com.baidu.robot");
        }
        if(!params.containsKey("decoder-server.url") && !params.containsKey("url")){
            params.put("decoder-server.url", "https://vse.baidu.com/v2");
        }
        if(!params.containsKey("dumi_client_id")){
            params.put("dumi_client_id", "dumiclientid");
        }
        params.put("messageId", dcsMessageid);
        LogUtil.d(TAG, "startEventPost, dcsMessageid="+dcsMessageid);

        params.put("dcs_data", "stream");

        DcsPostEventThread.DCSEvents event = new DcsPostEventThread.DCSEvents();
        event.setParam(dcsMessageid, params, null, listener);

        // isStream is a static flag set before the event is queued.
        DcsPostEventThread.isStream = true;
        // The list add and the map put both happen under the lock on mDCSEvents, so code that
        // takes the same lock never sees the event without its stream.
        synchronized (DcsPostEventThread.mDCSEvents){
            DcsPostEventThread.mDCSEvents.add(event);
            DcsPostEventThread.mDcsInputStream.put(dcsMessageid, inputStream);
            LogUtil.d(TAG, "startEventPost, lists.size()="+DcsPostEventThread.mDCSEvents.size());
            LogUtil.d(TAG, "startEventPost, mDcsInputStream.size()="+DcsPostEventThread.mDcsInputStream.size());
        }

        // Called only after the event and its stream are queued.
        DcsPostEventThread.getInstance();

    }

    /**
     * A null or empty map is ignored and any earlier headers stay in place; a non-empty map is
     * stored by reference in a static field.
     */
    public static void setPostEventHeader(Map<String, String> headers){
        if(null == headers || headers.size() == 0){
            return;
        }
        BDSHttpRequestMaker.postEventHeaders = headers;
    }

    /**
     * Reads to end of stream in 4096-byte steps. An IOException stops reading and returns the
     * bytes gathered so far. The result is never null, and an empty stream gives a zero-length
     * array. The stream is closed after reading, so callers cannot reuse it.
     */
    private static byte[] getByteDataByStream(InputStream inputStream) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int len = 0;
        byte[] buffer = new byte[4096];
        try {
            while (-1 != (len = inputStream.read(buffer))) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = byteArrayOutputStream.toByteArray();
        try {
            inputStream.close();
            byteArrayOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Returns the constant SpeechConstant.SDK_VERSION.
     */
    public static String getVersionCode() {
        return SpeechConstant.SDK_VERSION;
    }

    /**
     * Sets a static QuicEngine flag that applies process-wide.
     */
    public static void useExternalTurbonetEngine(boolean isExternalTurbonet) {
        Log.i(TAG, "useExternalTurbonetEngine : " + isExternalTurbonet);
        QuicEngine.USE_EXTERNAL_ENGINE = isExternalTurbonet;
    }

    /**
     * Overwrites the static CommonParam.REQUEST_URL used across the process.
     */
    public static void setHostName(String host){
        Log.i(TAG, "setTurbonetEngine HostName");
        CommonParam.REQUEST_URL = host;
    }

    /**
     * Delegates to QuicEngine.getTurbonetParams.
     */
    public static HashMap getTurbonetParams() {
        Log.i(TAG, "getTurbonetParams");

        return QuicEngine.getTurbonetParams();
    }

    /**
     * Hands the untyped engine object to the QuicEngine singleton.
     */
    public static void setTurbonetEngine(Object engine) {
        Log.i(TAG, "setTurbonetEngine");

        QuicEngine.getInstance().setTurbonetEngine(engine);

    }
}
