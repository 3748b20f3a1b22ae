/*
 * Turns one answer's JSON text into a Result, RunningResult or FinalResult, and convertToBundler
 * packs the candidates into a Bundle. The choice depends only on err_no, the item list and
 * res_type.
 */
package com.baidu.speech;

import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the recognition server's JSON answers and the offline decoder's result JSON.
 * <p>
 * A server answer is {"err_no":0, "err_msg":"success.", "sn":glb, "idx":n, "corpus_no":n,
 * "res_type":"partial"|"final", "content":{"item":[text, ...]}} and, on a final answer of a
 * translating session, "third_result". res_type "partial" is a running result, "final" a final
 * one; the offline decoder's {"content":{"item":[...]}} has no res_type and is final too. An answer
 * without items is a plain Result. A nonzero err_no is thrown as an exception whose text holds
 * ",reason: err_no".
 */
public class Parser {

    public Results.Result parse(String json) throws Exception {
        JSONObject obj = new JSONObject(json);
        // A missing err_no counts as success, which lets the offline decoder's JSON through.
        int errNo = obj.optInt("err_no", 0);
        if (errNo != 0) {
            // For err_no 3 and err_msg "x" the text is "server error 3,reason: 3, x".
            throw new Exception("server error " + errNo + ",reason: " + errNo + ", "
                    + obj.optString("err_msg"));
        }
        ArrayList<String> candidates = new ArrayList<String>();
        JSONObject content = obj.optJSONObject("content");
        JSONArray items = null == content ? null : content.optJSONArray("item");
        for (int i = 0; null != items && i < items.length(); i++) {
            candidates.add(items.getString(i));
        }
        // An answer without items is a plain Result, even when res_type is "final".
        if (candidates.isEmpty()) {
            return new Results.Result(candidates);
        }
        // Only "partial" gives a running result. "final", a missing res_type or any other value
        // gives a final one.
        if ("partial".equals(obj.optString("res_type"))) {
            return new Results.RunningResult(candidates);
        }
        return new Results.FinalResult(candidates);
    }

    public static Bundle convertToBundler(Results.Result r) {
        Bundle bundle = new Bundle();
        // The candidates go under the key that SpeechRecognizer.RESULTS_RECOGNITION names.
        bundle.putStringArrayList("results_recognition", r.candidates);
        return bundle;
    }
}
