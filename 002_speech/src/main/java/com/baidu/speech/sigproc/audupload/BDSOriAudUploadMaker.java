/*
 * Builds a binary upload body made of a length-prefixed JSON header, a version byte and three
 * tagged blocks for raw audio, location and signal coefficients. It then POSTs the body to URL
 * with the SN in the query and reads the JSON reply. A reply of "continue": 0 turns V2 uploading
 * off through BDSAudioUploadV2 and AudUploadClientManager. post does network I/O, so on Android it
 * must run off the main thread.
 */
package com.baidu.speech.sigproc.audupload;

import android.text.TextUtils;

import com.baidu.speech.utils.CFun;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteOrder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传原始音频类
 */

public class BDSOriAudUploadMaker {
    /**
     * This field is public and not final, and it is read again on each request.
     */
    public static String URL = "https://upload.example/slp/gather";
    private static final String URL_SUFFIX = "?sn=";
    private static final String TAG = "BDSOriAudUploadMaker";

    /**
     * Only one connection is tracked at a time, and postData drops the previous one before opening
     * another.
     */
    private HttpURLConnection connection;
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;
    private static final String UPLOAD_TYPE = "all_mic_ori";


    /**
     * 发送请求
     *
     * @param audioData  原始音频
     * @param locData    定位信息
     * @param sigCoeff   信号系数
     * @param PID        pid
     * @param SN         sn
     * @param CUID       cuid
     * @param isFirstWak true代表是第一次唤醒 false代表第二次唤醒
     */
    public void post(byte[] audioData, byte[] locData, byte[] sigCoeff, int PID, String SN, String CUID, boolean isFirstWak) {
        // If building the body fails before this is assigned, it stays null and nothing is sent.
        byte[] bytes = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("pid", PID);
            jsonObject.put("cuid", CUID);
            jsonObject.put("sn", SN);
            jsonObject.put("first_wake", isFirstWak ? 1 : 0);
            jsonObject.put("type", UPLOAD_TYPE);
            String jsonString = jsonObject.toString();
            LogUtil.d(TAG, "upload param = " + jsonString);
            // The header length counts bytes, not characters, so the prefix matches what follows,
            // and both calls use the same default charset.
            int paramLength = jsonString.getBytes().length;
            // json长度 + json字符串形式
            bytes = jsonString.getBytes();
            // The header is a 4-byte little-endian length followed by the JSON; for example a
            // 60-byte JSON string gives 64 bytes.
            bytes = Util.concat(CFun.intToByteArray(paramLength, ByteOrder.LITTLE_ENDIAN), bytes);
            // 版本号 1
            byte[] version = new byte[1];
            version[0] = (byte) 1;
            //  原始音频格式化
            byte[] oriAudio = combineAudioBytes((byte) 3, audioData.length, audioData);
            // 原始定位信号格式化
            byte[] oriLoc = combineAudioBytes((byte) 10, locData.length, locData);
            // 信号系数格式化
            byte[] oriSigCeff = combineAudioBytes((byte) 7, sigCoeff.length, sigCoeff);
            // 拼接重组
            bytes = Util.concat(bytes, Util.concat(version, oriAudio, oriLoc, oriSigCeff));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (bytes != null) {
            String response = postData(bytes, SN);
            if (!TextUtils.isEmpty(response)) {
                LogUtil.d(TAG, "response = " + response + ", sn = " + SN);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing key yields -1, so only an explicit 0 turns uploading off.
                    int continueUpload = jsonObject.optInt("continue", -1);
                    if (continueUpload == 0) {
                        BDSAudioUploadV2.openOriAudUploadV2 = false;
                        AudUploadClientManager.getInstance().setEnableAudUploadV2(false, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                LogUtil.e(TAG, "response is empty");
            }
        }
    }

    public void cancel() {
        LogUtil.d(TAG, "cancel post");
        if(connection != null){
            try{
                connection.disconnect();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private String postData(byte[] postData, String sn) {
        LogUtil.d(TAG, "post sn = " + sn);
        // Any earlier connection is dropped before a new one is opened.
        cancel();
        connection = null;
        BufferedReader bufferedReader = null;
        StringBuilder builder = new StringBuilder();
        try {
            LogUtil.d(TAG, "try post data, sn = " + sn + ", url = " + URL);
            // The request URL is the base URL, then "?sn=", then the SN exactly as given.
            URL url = new URL(URL + URL_SUFFIX + sn);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.connect();

            connection.getOutputStream().write(postData);
            connection.getOutputStream().flush();
            connection.getOutputStream().close();

            int responseCode = connection.getResponseCode();
            // Any status other than 200 leaves the builder empty, which post logs as an empty
            // response.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    builder.append(line);
                }
            }else{
                LogUtil.e(TAG, "error response code = " + responseCode);
            }

        } catch (Exception e) {
            LogUtil.d(TAG, e.getMessage());
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            Util.closeSlient(bufferedReader);
        }
        // Lines are joined without separators, and the result is an empty string after any
        // failure.
        return builder.toString();
    }

    /**
     * Each block is one tag byte, a 4-byte little-endian length and the data; for example tag 3
     * with 4 data bytes gives 9 bytes.
     */
    private byte[] combineAudioBytes(byte dataType, int length, byte[] data) {
        byte[] result = new byte[1];
        result[0] = dataType;
        result = Util.concat(result, CFun.intToByteArray(length, ByteOrder.LITTLE_ENDIAN));
        result = Util.concat(result, data);
        return result;
    }

}
