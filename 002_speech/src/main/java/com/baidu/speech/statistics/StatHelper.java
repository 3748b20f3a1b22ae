/*
 * Collects statistics for speech recognition and wake-up events and writes them to the debug log
 * as JSON. send captures fields from the asr.start parameters, and onEvent fills the remaining
 * recognition fields on asr.finish, so one recognition record joins a session's start and finish.
 * onEvent also fills the wake-up fields on wp.data. Records are kept per instance and overwritten
 * field by field; any field never set reads as the string "null". Malformed JSON or any other
 * failure is printed, and the rest of that event is skipped.
 */
package com.baidu.speech.statistics;

import android.content.Context;

import com.baidu.speech.asr.SpeechConstant;
import com.baidu.speech.core.BDSSDKLoader;
import com.baidu.speech.utils.CommonParam;
import com.baidu.speech.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StatHelper {

    private static final String TAG = "StatHelper";
    private final Context context;

    private static StatHelper instance;

    private AsrAttributes asrAttributes = new AsrAttributes();

    private WpAttributes wpAttributes = new WpAttributes();

    /**
     * statStart has an empty body, so construction only stores the context.
     */
    public StatHelper(final Context context) {
        this.context = context;
        statStart(context);
    }

    /**
     * Creates the shared instance on first call from the application context rather than the
     * caller's; later calls ignore their context argument.
     */
    public static synchronized StatHelper getInstance(Context context) {
        if (null == instance) {
            instance = new StatHelper(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 记录 asr.start 事件的参数
     *
     * @param name   事件名
     * @param params 事件参数(json)
     */
    public void send(String name, String params, byte[] data, int offset, int length) {
        try {
            // Only asr.start is read. pid defaults to an empty string and the multi-speech flag to
            // "0" when missing, and the data arguments are not used.
            if ("asr.start".equals(name)) {
                JSONObject paramJson = new JSONObject(params);
                asrAttributes.pid = paramJson.optString("pid", "");
                asrAttributes.is_mult_asr = paramJson.optString(SpeechConstant.ASR_ENABLE_MUTIPLY_SPEECH, "0");
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录 asr.finish 与 wp.data 事件的统计信息
     *
     * @param name   事件名
     * @param params 事件参数(json)
     */
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        try {

            if ("asr.finish".equals(name)) {
                JSONObject paramJson = new JSONObject(params);
                asrAttributes.sn = paramJson.optString("sn", "");
                // sub_error is preferred; when it is absent, error is used, and a missing error
                // gives an empty string.
                asrAttributes.error_code = paramJson.optString("sub_error", paramJson.optString("error"));
                asrAttributes.vad_version = getVadVersion();
                asrAttributes.cuid = CommonParam.CUID;
                asrAttributes.net_type = CommonParam.NET_TYPE + "";
                asrAttributes.time = getNowTime();
                // The record is only logged here, and its fields carry into the next session until
                // overwritten, including pid from the last asr.start.
                LogUtil.d(TAG, "mtj stat:"
                        + new JSONObject(asrAttributes.getAsrAttributes()));
            }

            if ("wp.data".equals(name)) {
                JSONObject paramJson = new JSONObject(params);
                // A missing error or wake_sn field becomes "-1".
                wpAttributes.error_code = paramJson.optString("error", "-1");
                wpAttributes.time = getNowTime();
                wpAttributes.wp_sn = paramJson.optString("wake_sn", "-1");
                wpAttributes.cuid = CommonParam.CUID;
                wpAttributes.wp_version = getWpVersion();
                LogUtil.d(TAG, "mtj stat: "
                        + new JSONObject(wpAttributes.getWpAttributes()));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    public void statStart(Context context) {

    }

    public String getNowTime() {
        // A new formatter is built on each call, giving local time down to milliseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return dateFormat.format(new Date());
    }

    public String getVadVersion() {
        // The version is trimmed and every CR and LF is removed so it stays on one line in the
        // logged JSON.
        return BDSSDKLoader.getVadVersion().trim().replaceAll("\r|\n", "");
    }

    public String getWpVersion() {
        // Only trimmed; line breaks inside the string are kept.
        return BDSSDKLoader.getWpVersion().trim();
    }


    /**
     * Non-static inner class; each field holds the string "null" until an event sets it.
     */
    private class AsrAttributes {
        public String time = "null";
        public String error_code = "null";
        public String pid = "null";
        public String sn = "null";
        public String cuid = "null";
        public String vad_version = "null";
        public String net_type = "null";
        public String is_mult_asr = "null";//对应参数 SpeechConstant.ASR_ENABLE_MUTIPLY_SPEECH

        public Map<String, String> getAsrAttributes() {
            Map<String, String> parMap = new HashMap<String, String>();
            parMap.put("time", time);
            parMap.put("error_code", error_code);
            parMap.put("is_mult_asr", is_mult_asr);
            parMap.put("sn", sn);
            parMap.put("pid", pid);
            parMap.put("cuid", cuid);
            parMap.put("vad_version", vad_version);
            parMap.put("net_type", net_type);
            return parMap;
        }
    }

    private class WpAttributes {
        public String time = "null";
        public String error_code = "null";
        public String wp_sn = "null";
        public String wp_version = "null";
        public String cuid = "null";

        /**
         * Puts wp_sn under the key "sn" and reads cuid from CommonParam.CUID at call time instead
         * of from the cuid field.
         */
        public Map<String, String> getWpAttributes() {
            Map<String, String> parMap = new HashMap<String, String>();
            parMap.put("error_code", error_code);
            parMap.put("time", time);
            parMap.put("sn", wp_sn);
            parMap.put("wp_version", wp_version);
            parMap.put("cuid", CommonParam.CUID);
            return parMap;
        }
    }

}
