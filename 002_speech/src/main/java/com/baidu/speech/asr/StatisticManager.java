/*
 * Reports statistics events. Callers take the lazily created singleton, register a listener, then
 * pass an event id and a string map to sendStatisticEvent. That method turns the map into a JSON
 * string with fixed fields and hands it to the listener. The listener sits in a static field, so
 * every caller shares it and each new registration replaces it; events sent while it is unset are
 * only logged and dropped.
 */
package com.baidu.speech.asr;

import android.text.TextUtils;

import com.baidu.speech.utils.LogUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * 统计上报
 * 
 */
public class StatisticManager {

    private static final String TAG = "StatisticManager";

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built instance.
     */
    private static volatile StatisticManager instance;

    private static IStatisticListener statisticListener;

    private StatisticManager() {
    }

    public static StatisticManager getInstance() {
        if (instance == null) {
            synchronized (StatisticManager.class) {
                // The second check under the lock makes two threads that both passed the first
                // check create just one instance.
                if (instance == null) {
                    instance = new StatisticManager();
                }
            }
        }
        return instance;
    }

    public void setStatisticListener(IStatisticListener statisticListener) {
        StatisticManager.statisticListener = statisticListener;
    }

    public void sendStatisticEvent(String eventId, Map<String, String> params) {
        if (statisticListener != null) {
            try {
                String content = convert2Content(params);
                LogUtil.d(TAG, "content : " + content);
                if (content != null) {
                    statisticListener.onSendEvent(eventId, content);
                } else {
                    LogUtil.e(TAG, "sendStatisticEvent content = null,"
                            + " eventId = " + eventId);
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.e(TAG,
                        "sendStatisticEvent error msg = " + e.getMessage());
            }
        } else {
            LogUtil.e(TAG, "statisticListener = null, "
                    + ", eventId = " + eventId);
        }
    }

    private String convert2Content(Map<String, String> params) {
        // A null or empty map still produces an event, with the content "{}".
        if (params == null || params.size() == 0) {
            return new JSONObject().toString();
        }
        // 统计内容格式：
        //
        // business_from 调用sdk的类名
        // event_flag 上一次成功版本号
        // event_type 固定为click
        // event_value 版本号
        // error_type 目前空着
        // extension 扩展项 目前空着
        // event_page 页面，缺省为空
        // 其余参数原样附加

        JSONObject json = new JSONObject();
        try {
            // A missing key gives a null value, and JSONObject.put with null drops the name, so
            // absent version fields are left out of the output rather than written as null.
            json.put(StatisticConstant.KEY_SDK_VERSION,
                    params.get(StatisticConstant.KEY_SDK_VERSION));
            json.put(StatisticConstant.KEY_LAST_WAKEUP_VERSION,
                    params.get(StatisticConstant.KEY_LAST_WAKEUP_VERSION));
            json.put("event_type", "click");
            json.put(StatisticConstant.KEY_CURRENT_WAKEUP_VERSION,
                    params.get(StatisticConstant.KEY_CURRENT_WAKEUP_VERSION));
            json.put("error_type", "");
            json.put("extension", new JSONObject());

            String page = params.get(StatisticConstant.KEY_EVENT_PAYGE);
            // A missing or empty page is written as "", so event_page is always present.
            if (!TextUtils.isEmpty(page)) {
                json.put(StatisticConstant.KEY_EVENT_PAYGE, page);
            } else {
                json.put(StatisticConstant.KEY_EVENT_PAYGE, "");
            }
            // Other keys are copied as they are. For example, {event_value:"3", rec_wak_ver:"4"}
            // gives event_type "click", event_value "3", error_type "", extension {}, event_page
            // "" and rec_wak_ver "4". A caller key named event_type, error_type or extension
            // replaces the default.
            for (String k : params.keySet()) {
                if (!StatisticConstant.KEY_EVENT_PAYGE.equals(k)
                        && !StatisticConstant.KEY_LAST_WAKEUP_VERSION.equals(k)
                        && !StatisticConstant.KEY_SDK_VERSION.equals(k)
                        && !StatisticConstant.KEY_CURRENT_WAKEUP_VERSION
                                .equals(k)) {
                    json.put(k, params.get(k));
                }
            }

            return json.toString();
        } catch (Exception e) {
            LogUtil.e(TAG, "covert2Content error : " + e.getMessage());
            e.printStackTrace();
            LogUtil.e(TAG, "error end convert2Content");
            // On failure the content falls back to "{}", so the caller still sends an event.
            return new JSONObject().toString();
        }
    }
}
