/*
 * Turns the translation service's JSON reply into either an error code with an optional message or
 * newline-joined recognized and translated text. parse rejects empty or malformed input with null,
 * and parseJson picks one of three outcomes. toResult then copies the parsed fields into the
 * read-only RecognitionResult.
 */
package com.baidu.translate.asr.data;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecognitionResponse {
    public boolean valid;
    public int errorCode;
    public String errorMsg;
    public String from;
    public String to;
    public String asrResult;
    public String transResult;

    public RecognitionResult toResult() {
        RecognitionResult result = new RecognitionResult();
        result.error = errorCode;
        result.errorMsg = errorMsg;
        result.from = from;
        result.to = to;
        result.asrResult = asrResult;
        result.transResult = transResult;
        return result;
    }

    /**
     * Returns null both for empty input and for text that is not a JSON object, so callers cannot
     * tell the two cases apart.
     */
    public static RecognitionResponse parse(String jsonString) {
        if(TextUtils.isEmpty(jsonString)) {
            return null;
        }

        try {
            JSONObject json = new JSONObject(jsonString);
            return parseJson(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static RecognitionResponse parseJson(JSONObject json) {
        RecognitionResponse data = new RecognitionResponse();

        // Any of three key names may carry the top-level code, and a missing key reads as 0; with
        // only "errno": 3 present, errorCode becomes 0|0|3 = 3.
        int errorCode = json.optInt("error_code") | json.optInt("error") | json.optInt("errno");
        int asrError = json.optInt("asr_error");

        // A top-level error takes precedence over asr_error. Only top-level errors read a message,
        // and in both error cases from, to and the text fields stay null.
        if (errorCode != 0) {
            data.errorCode = errorCode;
            data.errorMsg = json.optString("error_msg");
            if (TextUtils.isEmpty(data.errorMsg)) { // fall back to "errmsg"
                data.errorMsg = json.optString("errmsg");
            }
        } else if (asrError != 0) {
            data.errorCode = asrError;
        } else {
            data.from = json.optString("from");
            data.to = json.optString("to");

            // Empty src or dst entries are skipped and not joined, so
            // [{src:"a",dst:"x"},{src:"",dst:"y"}] gives asrResult "a" and transResult "x\ny".
            StringBuilder asrResult = new StringBuilder();
            StringBuilder transResult = new StringBuilder();
            JSONArray resultArray = json.optJSONArray("trans_result");
            // A missing trans_result array leaves both results as empty strings rather than null.
            int count = resultArray == null ? 0 : resultArray.length();
            for (int i = 0; i < count; i++) {
                JSONObject item = resultArray.optJSONObject(i);
                String asr = item.optString("src");
                String trans = item.optString("dst");

                if (!TextUtils.isEmpty(asr)) {
                    if (asrResult.length() != 0) {
                        asrResult.append("\n");
                    }
                    asrResult.append(asr);
                }
                if (!TextUtils.isEmpty(trans)) {
                    if (transResult.length() != 0) {
                        transResult.append("\n");
                    }
                    transResult.append(trans);
                }
            }

            data.asrResult = asrResult.toString();
            data.transResult = transResult.toString();
        }

        return data;
    }
}
