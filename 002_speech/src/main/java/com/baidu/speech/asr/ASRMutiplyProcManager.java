/*
 * Tracks recognition results per sn in arrival order and decides which of them may be passed on
 * when ordering is checked. addASRMutiplyResult records each incoming JSON result in two places:
 * an ASRSnResult (sn, order index, use state) in a list, and an ASRMutiplyResult (data, refusal
 * fields, begin/end callback flags) in a map keyed by sn. mCurrentAsrIndex holds the highest order
 * index that has produced a final result or an error. When checking is on, later results with a
 * lower index are dropped. Callers then fetch ready entries, query or set the begin/end flags, and
 * remove or clear entries when done.
 */
package com.baidu.speech.asr;

import android.text.TextUtils;

import com.baidu.speech.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ASRMutiplyProcManager {
    private static final String TAG = "ASRMutiplyProcManager";
    /**
     * Created on the first call to getInstance, which is synchronized on the class.
     */
    private static ASRMutiplyProcManager mInstance = null;

    /**
     * Highest asrIndex whose result was final or carried a nonzero error. At -1 (none yet), any
     * index of 0 or above passes the ordering checks.
     */
    private int mCurrentAsrIndex = -1;

    /**
     * Entries in insertion order. The position in this list is what needReturnASRMutiplyResult
     * returns, and the num bound of getASRMutiplyResultSn counts from its start.
     */
    private ArrayList<ASRSnResult> mSnList = new ArrayList<ASRSnResult>();
    /**
     * Keyed by sn. Entries are put here together with their list entry in addASRMutiplyResult and
     * taken out together in removeASRMutiplyResult and clearASRMutiplyResults.
     */
    private HashMap<String, ASRMutiplyResult> mASRMutiplyResultMap = new HashMap<String, ASRMutiplyResult>();

    private ASRMutiplyProcManager() {

    }

    public synchronized static ASRMutiplyProcManager getInstance() {
        if (mInstance == null) {
            mInstance = new ASRMutiplyProcManager();
        }

        return mInstance;
    }

    /**
     * Searches the list by sn and returns null for a null or empty sn or when nothing matches.
     */
    public ASRSnResult getASRMutiplyResultSn(String sn) {
        if (TextUtils.isEmpty(sn)) {
            return null;
        }

        for (int i = 0; i < mSnList.size(); i++) {
            if (sn.equals(mSnList.get(i).mSn)) {
                return mSnList.get(i);
            }
        }

        return null;
    }

    public ArrayList<ASRSnResult> getASRMutiplyResultSn(int num, int snIndex) {
        ArrayList<ASRSnResult> resultSnList = new ArrayList<ASRSnResult>();
        // Returns null, not an empty list, when num is 0 or not below the list size. With 3
        // entries, num 2 scans positions 0 and 1, but num 3 gives null.
        if (num >= mSnList.size() || num == 0) {
            return null;
        }
        for (int i = 0; i < num; i++) {
            ASRSnResult resultTemp = mSnList.get(i);
            LogUtil.d(TAG,
                    "getASRMutiplyResultSn resultTemp.mEnableUse=" +
                            resultTemp.mEnableUse);
            // Only entries already handed out (0) are skipped. Entries at -1 and at 1 are both
            // collected when their index is at most snIndex.
            if (resultTemp.mEnableUse == 0) {
                continue;
            } else {
                if (resultTemp.mSnIndex <= snIndex) {
                    resultSnList.add(resultTemp);
                    // 避免重复等待
                    resultTemp.mEnableUse = 0;
                }
            }
        }
        return resultSnList;
    }

    public ASRMutiplyResult getASRMutiplyResult(String sn) {
        return mASRMutiplyResultMap.get(sn);
    }

    /**
     * Stores refusal data on the sn's result. It does nothing for an unknown sn, because
     * appendResult returns on a null result.
     */
    public void addASRMutiplyResultRefuse(String sn, int refuse, String rejectType, String refuseState, String asrBest) {
        ASRMutiplyResult result = mASRMutiplyResultMap.get(sn);
        ASRMutiplyResult.appendResult(result, refuse, rejectType, refuseState, asrBest);
    }

    /**
     * Same map lookup as getASRMutiplyResult, returning null for an unknown sn.
     */
    public ASRMutiplyResult getASRMutiplyResultAuPkgNum(String sn) {
        return mASRMutiplyResultMap.get(sn);
    }

    public void setASRMutiplyResultBeginCallBack(String sn) {
        ASRMutiplyResult result = mASRMutiplyResultMap.get(sn);
        LogUtil.d(TAG, "sn=" + sn + ",setASRMutiplyResultBeginCallBack = 1");
        // Passing 1 with beginOrEnd 0 sets mAsrBeginCallback to 1. This is a no-op when the sn has
        // no result.
        ASRMutiplyResult.appendResult(result, 1, 0, sn);
    }

    public void setASRMutiplyResultEndCallBack(String sn) {
        ASRMutiplyResult result = mASRMutiplyResultMap.get(sn);
        LogUtil.d(TAG, "sn=" + sn + "|setASRMutiplyResultEndCallBack = 1");
        // Passing 1 with beginOrEnd 1 sets mAsrEndCallback to 1. This is a no-op when the sn has
        // no result.
        ASRMutiplyResult.appendResult(result, 1, 1, sn);
    }

    /**
     * True only when a result exists for sn and its end flag is not yet 1. Once
     * setASRMutiplyResultEndCallBack has run for an sn, this answers false.
     */
    public boolean needEndCallBack(String sn) {
        ASRMutiplyResult result = mASRMutiplyResultMap.get(sn);
        if (result == null || result.mAsrEndCallback == 1) {
            if (result == null) {
                LogUtil.d(TAG, "result=" + result);
            } else {
                LogUtil.d(TAG, "result.mAsrEndCallback=" + result.mAsrEndCallback + ",result.mAsrBeginCallback=" + result.mAsrBeginCallback);
            }
            return false;

        }
        LogUtil.d(TAG, "132 result.mAsrEndCallback=" + result.mAsrEndCallback + ",result.mAsrBeginCallback=" + result.mAsrBeginCallback);
        return true;
    }

    /**
     * True whenever a result exists for sn, whatever its callback flags are.
     */
    public boolean localVadBeginAdded(String sn){
        ASRMutiplyResult result = mASRMutiplyResultMap.get(sn);
        if (result == null) {
            return false;
        }
        LogUtil.d(TAG, "localVadBeginAdded=" + result.mAsrEndCallback + ",result.mAsrBeginCallback=" + result.mAsrBeginCallback);
        return true;
    }

    /**
     * True only when a result exists for sn and its begin flag is not 1. An unknown sn gives
     * false.
     */
    public boolean needBeginCallBack(String sn) {
        ASRMutiplyResult result = mASRMutiplyResultMap.get(sn);
        if (result != null && result.mAsrBeginCallback != 1) {
            LogUtil.d(TAG, "133 result.mAsrEndCallback=" + result.mAsrEndCallback + ",result.mAsrBeginCallback=" + result.mAsrBeginCallback);
            return true;
        } else if(result != null){
            LogUtil.d(TAG, "13 result.mAsrEndCallback=" + result.mAsrEndCallback + ",result.mAsrBeginCallback=" + result.mAsrBeginCallback);
        }
        LogUtil.d(TAG, "131 result.mAsrEndCallback=");
        return false;
    }

    /**
     * 检查顺序时 mEnableUse 为1表示可用返回，-1表示初始状态不可用，0表示已返回
     */
    public int addASRMutiplyResult(String sn, int asrIndex, String rawJsonString, int needCheck, String needCheckOrder, byte[] b, int offset, int length) {

        int ret = -1;
        LogUtil.d(TAG, "mCurrentAsrIndex=" + mCurrentAsrIndex);
        LogUtil.d(TAG, "snIndex=" + asrIndex);
        // With checking on, a result older than the highest finished index is dropped:
        // mCurrentAsrIndex 3 and asrIndex 2 returns -1.
        if (needCheck != 0 && mCurrentAsrIndex > asrIndex) {
            return -1;
        }
        LogUtil.d(TAG, "144snIndex=" + asrIndex);
        ASRSnResult resultSn = null;
        int match = -1;
        // resultSn keeps the last element scanned even when nothing matched, so match, not
        // resultSn, tells whether sn was found.
        for (int j = 0; j < mSnList.size(); j++) {
            resultSn = mSnList.get(j);
            if (resultSn.mSn.equals(sn)) {
                match = j;
                break;
            }
        }

        if (resultSn != null && match > -1) {
            // An sn whose entry was already handed out takes no further results.
            if (resultSn.mEnableUse == 0) {
                return -1;
            }
        }


        //第一次回调，初始化结果
        if (match == -1) {

            //如果后面的sn已经回调过就不直接添加
            if (needCheck != 0 && mCurrentAsrIndex >= asrIndex) {
                return -1;
            }
            // New entries start at mEnableUse -1 even when this first result is already final.
            // Only a later final or error result for the same sn sets it to 1.
            resultSn = new ASRSnResult(sn, asrIndex);

            mSnList.add(resultSn);
            ASRMutiplyResult result = new ASRMutiplyResult(rawJsonString);
            mASRMutiplyResultMap.put(sn, result);
            if (!TextUtils.isEmpty(rawJsonString)) {
                try {
                    JSONObject json = new JSONObject(rawJsonString);
                    String resultType = json.optString("result_type");
                    int error = json.optInt("error");
                    // A result counts as finished when result_type is final_result or error is
                    // nonzero. optInt yields 0 when error is absent.
                    if ((!TextUtils.isEmpty(resultType) && "final_result".equals(resultType)) || error != 0) {
                        //如果，这个mCurrentAsrIndex，返回给上一层前每次比较下。
                        if (mCurrentAsrIndex < asrIndex) {
                            mCurrentAsrIndex = asrIndex;
                        }
                    }
                }catch (Exception e){
                    // On a parse failure the entry stays added and 1 is still returned.
                    e.printStackTrace();
                }
            }
            ret = 1;
        } else if (match > -1) {
            // For a known sn, partial results are ignored. Only a final or error result raises the
            // index, marks the entry usable (1) and replaces the stored data.
            if (!TextUtils.isEmpty(rawJsonString)) {
                ASRMutiplyResult result = mASRMutiplyResultMap.get(sn);
                try {
                    JSONObject json = new JSONObject(rawJsonString);
                    String resultType = json.optString("result_type");
                    int error = json.optInt("error");
                    if ((!TextUtils.isEmpty(resultType) && "final_result".equals(resultType)) || error != 0) {
                        if (mCurrentAsrIndex < asrIndex) {
                            mCurrentAsrIndex = asrIndex;
                        }
                        if (resultSn != null) {
                            resultSn.mEnableUse = 1;
                        }
                        // Stores the raw object string, not the one-element array that the
                        // constructor builds.
                        ASRMutiplyResult.appendResult(result, rawJsonString);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            // 0 tells the caller the sn was already known, 1 that a new entry was made, and -1
            // that the result was refused.
            ret = 0;
        } else {
            ret = -1;
        }
        return ret;
    }

    /**
     * Removes the first entry with this sn from both the list and the map. An unknown sn changes
     * nothing.
     */
    public synchronized void removeASRMutiplyResult(String sn) {
        boolean ret = false;
        for (int i = 0; i < mSnList.size(); i++) {
            ASRSnResult resultTemp = mSnList.get(i);
            if (resultTemp.mSn.equals(sn)) {
                ASRMutiplyResult getResult = mASRMutiplyResultMap.remove(resultTemp.mSn);
                ret = mSnList.remove(resultTemp) && getResult != null;
                break;
            }

        }
    }

    /**
     * Returns the internal list itself, so changes made through it alter this manager's state.
     */
    public ArrayList<ASRSnResult> getSnList() {
        return mSnList;
    }

    public void clearASRMutiplyResults() {
        mSnList.clear();
        mASRMutiplyResultMap.clear();
        // Back at -1, the ordering checks accept any index again.
        mCurrentAsrIndex = -1;
    }

    /**
     * Returns the sn's position in mSnList, or -1 when the sn is absent or its entry was already
     * handed out (mEnableUse 0).
     */
    public int needReturnASRMutiplyResult(String sn, int asrIndex) {
        int retindex = -1;
        int enableUse = -1;
        for (int j = 0; j < mSnList.size(); j++) {
            ASRSnResult resultSn = mSnList.get(j);
            if (resultSn.mSn.equals(sn)) {
                enableUse = resultSn.mEnableUse;
                retindex = j;
                LogUtil.d(TAG, "enableUse=" + enableUse);
                break;
            }
        }

        if (enableUse == 0) {
            return -1;
        }
        return retindex;
    }


    /**
     * Per-sn ordering record. mSnIndex is the asrIndex given when the sn was first added.
     */
    public static class ASRSnResult {
        public String mSn;
        public int mSnIndex;

        // 初始为-1，回调后变为0
        public int mEnableUse;
        /**
         * @param sn      sn
         * @param snIndex 顺序
         */
        ASRSnResult(String sn, int snIndex) {
            mSn = sn;
            mSnIndex = snIndex;
            mEnableUse = -1;
        }

    }

    /**
     * Plain holder for a slice of a byte array (data, offset, length) together with a parameter
     * string.
     */
    public static class ByteResult {
        public byte[] mData;
        public int mOffset;
        public int mLength;
        public String mParam;
    }

    /**
     * Result data and callback state for one sn. The begin and end flags start at 0 and are set to
     * 1 through the manager.
     */
    public static class ASRMutiplyResult {
        public int mAsrRefuse;// 底层VAD拒绝
        public String mAsrRejectType;
        public String mAsrRefuseState;// 底层VAD拒绝
        public String mAsrBest;
        public String mAsrData;// 识别结果
        public int mAsrBeginCallback;// 识别begin回调
        public int mAsrEndCallback;// 识别end回调
        public ASRMutiplyResult(String rawJsonString) {
            if (!TextUtils.isEmpty(rawJsonString)) {
                try {
                    // Wraps the parsed object in a one-element JSON array, so {"a":1} becomes
                    // [{"a":1}]. If the string does not parse, mAsrData stays null.
                    JSONArray array = new JSONArray();
                    JSONObject json = new JSONObject(rawJsonString);
                    if (json != null) {
                        array.put(0, json);
                    }
                    mAsrData = array.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            mAsrBeginCallback = 0;
            mAsrEndCallback = 0;
        }

        public static void appendResult(ASRMutiplyResult result, int refuse, String rejectType, String refuseState, String best) {
            if (result == null) {
                return;
            }
            result.mAsrRefuse = refuse;
            result.mAsrRejectType = rejectType;
            result.mAsrRefuseState = refuseState;
            result.mAsrBest = best;
        }

        /**
         * whichCallback is the value stored. beginOrEnd 0 writes the begin flag, and any other
         * value writes the end flag.
         */
        public static void appendResult(ASRMutiplyResult result, int whichCallback, int beginOrEnd, String sn) {
            if (result == null) {
                LogUtil.d(TAG, "appendResult result == null");
                LogUtil.d(TAG, "sn ,setASRMutiplyResultEndCallBack = 1 fail!");
                return;
            }
            if (beginOrEnd == 0) {
                result.mAsrBeginCallback = whichCallback;
                LogUtil.d(TAG, "sn=" + sn + ", setASRMutiplyResultBeginCallBack = 1");
            } else {
                result.mAsrEndCallback = whichCallback;
                LogUtil.d(TAG, "sn=" + sn + ",setASRMutiplyResultEndCallBack = 1");
            }
        }

        public static void appendResult(ASRMutiplyResult result, String rawJsonString) {
            // An empty string or a null result leaves the stored data unchanged.
            if (TextUtils.isEmpty(rawJsonString)) {
                return;
            }
            if (result != null) {
                result.mAsrData = rawJsonString;
            }
        }

    }
}
