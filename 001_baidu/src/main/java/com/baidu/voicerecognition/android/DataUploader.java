/*
 * Flattens a UTF-8 JSON array of contact entries into one comma-separated word string and sends
 * it, under the name "contacts", as a "slot.start" event. uploadContactsData does the parsing, and
 * uploadData builds a new "slot" event manager on each call and sends the request.
 */
package com.baidu.voicerecognition.android;

import android.content.Context;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户词典上传类
 *
 */
public class DataUploader {
    private static final String TAG = "DataUploader";
    /**
     * Used only to create the event manager in uploadData.
     */
    private Context mContext;

    public DataUploader(Context context) {
        mContext = context;
    }

    /**
     * 设置API Key，当前实现不做任何处理。
     *
     * @param apiKey
     * @param secretKey
     */
    public void setApiKey(String apiKey, String secretKey) {

    }

    /**
     * 上传通讯录。通讯录是json字符串，并且符合这样的格式
     * 
     * <code>
     * [
     *   {
     *    "name":[" 张三"],
     *   },
     *   {
     *    "name":["王五","李四"],
     *   }
     * ]
     * </code>
     * 
     * @param data
     * @throws JSONException
     * @throws UnsupportedEncodingException
     */
    public void uploadContactsData(byte[] data) throws JSONException,
            UnsupportedEncodingException {
        String jsonStr = new String(data, "UTF-8");
        // Throws JSONException if the text is not a JSON array.
        JSONArray ja = new JSONArray(jsonStr); // 一个name的数组
        StringBuilder sb = new StringBuilder();
        int size = ja.length();
        for (int i = 0; i < size; i++) {
            JSONObject nameObj = ja.getJSONObject(i);
            // Throws JSONException when an entry has no "name" key; a plain string value is
            // appended as it is.
            Object name = nameObj.get("name");
            // A name array like ["王五","李四"] adds each of its names as a word.
            if (name instanceof JSONArray) {
                JSONArray names = (JSONArray) name;
                // An empty name array becomes "", which still adds an empty entry followed by a
                // comma.
                name = names.length() == 0 ? "" : names.getString(0);
                for (int k = 1; k < names.length(); k++) {
                    name = name + "," + names.getString(k);
                }
            }
            // Every entry ends with a comma, so [{"name":["王五","李四"]},{"name":"张三"}] gives
            // "王五,李四,张三,".
            sb.append(name);
            sb.append(",");
        }
        uploadData("contacts", sb.toString());
    }

    private void uploadData(String name, String words) {
        // A fresh manager and listener are created on every upload, and neither is unregistered
        // here.
        EventManager slot = EventManagerFactory.create(mContext, "slot");
        EventListener listener = new EventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data,
                    int offset, int length) {
                // The finish event is matched but ignored, so the caller gets no result or error
                // from the upload.
                if ("slot.finish".equals(name)) {
                    // do nothing
                }
            }
        };
        slot.registerListener(listener);
        Map<String, String> input = new HashMap<String, String>();
        input.put("name", name);
        input.put("words", words);
        // Produces an object such as {"name":"contacts","words":"王五,李四,张三,"}; HashMap order is not
        // fixed.
        String json = new JSONObject(input).toString();
        slot.send("slot.start", json, null, 0, 0);
    }
}
