/*
 * Records end-to-end timing for speech recognition requests from recognizer events, keeps the
 * records as a GZip-compressed JSON array in the app's files directory, and uploads them in
 * batches. initParams must be called first: it sets the storage directory and reads
 * log_switch.txt, which turns the feature on and sets the batch size. onEvent stores the serial
 * number and request time on "asr.sn", saves a record when a final result with a matching sn
 * arrives, and starts an upload on "asr.exit". Saving and uploading both run on one single-thread
 * executor, so their file reads and writes run one at a time.
 */
package com.baidu.speech.utils.upload;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.speech.asr.AsrNetTimeConsuming;
import com.baidu.speech.utils.AESUtil;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.GZipUtil;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 端到端耗时上报
 *
 */
public class UploadSingleton {
    /**
     * Static, so all callers share it. 0 makes onEvent ignore every event. It is set from
     * normal_log and also used as the batch size.
     */
    public static int isUpLog = 0;
    private static final int MAX_LOG_NUM = 300;

    /**
     * volatile is needed for the double-checked locking in getInstance, so that other threads see
     * a fully built object.
     */
    private static volatile UploadSingleton instance;
    private UploadBody uploadBody;// 上传的请求体
    private static final String TAG = "UploadSingleton";

    private static final String LOG_FILE_NAME = "log_name.txt";
    private static final String LOG_DIR_NAME = "speechLog";

    /**
     * Set from debug_log in log_switch.txt and only exposed through the getter.
     */
    private int isUpDebug = 0;

    private File dirPath;
    /**
     * 本地日志达到该数量时才上传，取log_switch.txt文件中normal_log字段的值，读取失败时为10.
     */
    private int needUpNum = 10;

    private String pfm;
    private String cuid;

    private UploadSingleton() {
        uploadBody = new UploadBody();
    }

    public static UploadSingleton getInstance() {
        // The second null check inside the lock stops two threads that both passed the first check
        // from each creating an instance.
        if (null == instance) {
            synchronized (UploadSingleton.class) {
                if (null == instance) {
                    instance = new UploadSingleton();
                }
            }
        }
        return instance;
    }

    public int getIsUpLog() {
        return isUpLog;

    }

    public int getIsUpDebug() {
        return isUpDebug;
    }

    public void initParams(String cuid, String ver, int pid, String pfm, Context context) {
        if (!ConfigUtil.enableAsrNetworkConsuming) {
            return;
        }
        // Only the first Context passed in sets the directory. Later calls keep it.
        if (dirPath == null) {
            dirPath = context.getFilesDir();
        }
        // Runs before the isUpLog check because that check depends on the values read from the
        // switch file.
        initUpParams();

        LogUtil.i(TAG, "isUpLog = " + isUpLog + " isUpDebug = " + isUpDebug);
        if (isUpLog == 0) {
            // 不初始化
            return;
        }
        LogUtil.d(TAG, "init upLoadModel cuid = " + cuid + ", ver = " + ver + ", pfm = " + pfm + ", pid = " + pid);

        uploadBody.setCuid(cuid);
        uploadBody.setVer(ver);
        uploadBody.setPfm(pfm);
        uploadBody.setPid(pid);
        // pfm goes into every saved record, and cuid is appended to the upload URL.
        this.pfm = pfm;
        this.cuid = cuid;
    }

    /**
     * 判断是否需要上传的方法,以及提前初始化相关参数
     */

    public void initUpParams() {
        // The switch file sits in the files directory root, not in speechLog. Only its first line
        // is parsed as a JSON object. A missing file, or an empty one whose readLine returns null,
        // is caught, and the previous values are kept.
        File file = new File(dirPath, "log_switch.txt");
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            JSONObject jsonObject = new JSONObject(bufferedReader.readLine().toString());
            // optInt returns 0 for a missing key, so a file without normal_log turns logging off.
            isUpLog = jsonObject.optInt("normal_log");
            isUpDebug = jsonObject.optInt("debug_log");
            // The switch value is also the batch size. For example, {"normal_log":5,"debug_log":1}
            // turns logging on and uploads once 5 records are stored.
            needUpNum = isUpLog;
            bufferedReader.close();
        } catch (Exception e) {
            LogUtil.e(TAG, "Exception in upload() combine");
            e.printStackTrace();
        }finally {
            Util.closeSlient(bufferedReader);
        }
    }

    /**
     * These are set on "asr.sn" and read when the final result arrives. Only the most recent
     * session is kept, so a newer "asr.sn" replaces them.
     */
    private String curSn;
    private String curRequestTime;

    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        if (!ConfigUtil.enableAsrNetworkConsuming) {
            return;
        }
        if (isUpLog == 0) {
            return;
        }

        if ("asr.sn".equals(name)) {
            LogUtil.d(TAG, "CALLBACK_EVENT_ASR_SERIALNUMBER");
            try {
                JSONObject jsonObject = new JSONObject(params);
                curSn = jsonObject.optString("sn");
                // 取出"sn="与最后一个"&"之间的部分
                int sn_prex = curSn.indexOf("sn=") + 3;
                // Example: "pid=1&sn=ab12&t=3" gives a start of 9 and a last "&" at 13, so curSn
                // becomes "ab12". When "sn=" is missing, indexOf returns -1 and the start becomes
                // 2, which the check rejects, and the whole string is kept.
                int sn_suffix = curSn.lastIndexOf("&");
                if (sn_prex != 2 && sn_suffix != -1 && sn_prex < sn_suffix) {
                    curSn = curSn.substring(sn_prex, sn_suffix);
                }
                LogUtil.d(TAG, "sn=" + curSn);
                // Formatted in the device's default time zone. The locale only affects how the
                // digits are printed.
                curRequestTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(System.currentTimeMillis()));
                // 当前的时间就是客户端的请求时间
                LogUtil.d(TAG, "time = " + curRequestTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if ("asr.partial".equals(name)) {
            LogUtil.d(TAG, "CALLBACK_EVENT_ASR_PARTIAL");
            try {
                JSONObject jsonObject = new JSONObject(params);
                // getString throws if result_type is missing, and the catch below absorbs it.
                // Results that are not final are ignored.
                String result_type = jsonObject.getString("result_type");
                if (result_type.equals("final_result")) {

                    // 最终结果里带有origin_result
                    JSONObject originJson = jsonObject.getJSONObject("origin_result");
                    if (originJson != null) {
                        String sn = originJson.optString("sn");
                        // 此时的sn取自origin_result
                        long endFinalTime = AsrNetTimeConsuming.getInstance().getDeltaTime(sn);
                        LogUtil.d(TAG, "endFinalTime = " + endFinalTime);
                        if (endFinalTime != -1 && sn!=null &&  sn.equals(this.curSn)) {
                            saveRequest(sn, this.curRequestTime, endFinalTime);
                        } else {
                            LogUtil.e(TAG, "endFinalTime = " + endFinalTime + ", curRequestTime = " + curRequestTime + ", sn = " + sn);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if ("asr.exit".equals(name)) {
            // 上传的时机，io操作在线程池中进行
            LogUtil.d(TAG, "CALLBACK_EVENT_ASR_EXIT");
            // Called on every exit. upload itself checks whether enough records are stored to
            // send.
            upload();
        }


    }

    /**
     * A single worker thread, so each load-modify-save of the log file finishes before the next
     * task reads it.
     */
    private ExecutorService mThreadExecutor = Executors.newSingleThreadExecutor();

    /**
     * 保存请求到本地的方法
     */
    public void saveRequest(final String sn, final String curRequestTime, final long endFinalTime) {
        if (!ConfigUtil.enableAsrNetworkConsuming) {
            return;
        }

        // The whole read-append-write cycle runs on the executor thread, so the caller returns at
        // once.
        mThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String localRequests = loadRequests();

                    JSONArray jaRequest = null;
                    // A missing or unreadable file makes loadRequests return null, and the list
                    // starts again as an empty array.
                    if (TextUtils.isEmpty(localRequests)) {
                        jaRequest = new JSONArray();
                    } else {
                        //将创建的字符串转换成json串
                        jaRequest = new JSONArray(localRequests);
                    }

                    // 本地缓存超过MAX_LOG_NUM条时清空
                    if (jaRequest.length() > MAX_LOG_NUM) {
                        // When more than 300 records are already stored, they are all discarded
                        // before the new one is added. At 300 stored the file grows to 301; at 301
                        // it drops back to a single record.
                        jaRequest = new JSONArray();
                    }
                    JSONObject requestObject = new JSONObject();
                    //转成json串再保存到本地

                    requestObject.put("sn", sn);
                    requestObject.put("pfm", UploadSingleton.this.pfm);
                    // Every saved record has err_no 0.
                    requestObject.put("err_no", 0);
                    requestObject.put("req_time", curRequestTime);
                    requestObject.put("end_final_time", endFinalTime);

                    jaRequest.put(requestObject);
                    String str = jaRequest.toString();
                    LogUtil.d(TAG, "save requests = " + str);
                    // Writes the whole array again, replacing what was in the file.
                    save2File(str);
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        });

    }

    /**
     * 本地缓存的日志条数足够时联网上传
     */
    void upload() {
        if (!ConfigUtil.enableAsrNetworkConsuming) {
            return;
        }

        mThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // This runs on the same executor as saveRequest, so it sees every save queued
                // before it.
                String requests = loadRequests();
                if (TextUtils.isEmpty(requests)) {
                    LogUtil.e(TAG, "requests is empty");
                    return;
                }
                try {
                    JSONArray jsonArray = new JSONArray(requests);
                    LogUtil.d(TAG, "local request count = " + jsonArray.length()
                            + ", needUpNum = " + needUpNum);
                    // Example: with needUpNum 10 and 7 stored records, nothing is sent and the
                    // records stay for a later exit.
                    if (jsonArray.length() < needUpNum) {
                        return;
                    }

                    // Uses the identity fields set by initParams. A null result means build
                    // failed.
                    String body = uploadBody.build(jsonArray);

                    if (TextUtils.isEmpty(body)) {
                        LogUtil.e(TAG, "body is empty");
                        return;
                    }

                    int errNo = makeRequest(body);

                    // Only error_no 0 clears the file, by writing a compressed "[]". Any other
                    // value, including -1 from a network failure, keeps the records so the next
                    // exit sends them again.
                    if (errNo == 0) {
                        // 上传成功，清空本地日志
                        save2File(new JSONArray().toString());
                        LogUtil.d(TAG, "delete log finish");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, e.getMessage());
                }
            }
        });

    }

    /**
     * 获取本地存储的文件的json串
     */
    private String loadRequests() {
        FileInputStream inputStream = null;
        try {
            // Returns null the first time, after creating the directory, and on any failure.
            // Callers treat null as having no records.
            File dir = new File(dirPath, LOG_DIR_NAME);
            if (!dir.exists()) {
                dir.mkdir();
                return null;
            }
            File file = new File(dir, LOG_FILE_NAME);
            inputStream = new FileInputStream(file);
            // The whole compressed file is read into one buffer sized to the file's length and
            // then decompressed to text.
            int maxLen = (int) file.length();

            LogUtil.d(TAG, "maxLen = " + maxLen);
            //定义一个byte类型的数组用来存放字符
            byte[] compressed = new byte[maxLen];
            inputStream.read(compressed);

            // 要对文件进行解压操作
            String unCompressStr = GZipUtil.uncompressToString(compressed);
            LogUtil.d(TAG, "unCompressStr = " + unCompressStr);

            if (TextUtils.isEmpty(unCompressStr)) {
                LogUtil.d(TAG,"unCompressStr is null");
                return unCompressStr;
            } else {
                return unCompressStr;
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e(TAG, e.getMessage());
            return null;
        } finally {
            Util.closeSlient(inputStream);
        }
    }


    /**
     * 保存文件
     */
    private boolean save2File(String content) {
        //存储要上传的数据内容
        FileOutputStream outputStream = null;
        try {
            // mkdirs creates the directory if needed. FileOutputStream replaces the file's earlier
            // contents. The method returns false on any exception, and its callers ignore the
            // result.
            File dir = new File(dirPath, LOG_DIR_NAME);
            dir.mkdirs();
            File file = new File(dir, LOG_FILE_NAME);
            outputStream = new FileOutputStream(file);
            // 进行GZ压缩
            LogUtil.d(TAG, "write content = " + content);
            byte[] compress = GZipUtil.compress(content);

            outputStream.write(compress);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "write IOException" + e.getMessage());
            return false;
        } finally {
            Util.closeSlient(outputStream);
        }
    }

    private String AES_DE_KEY = "YOUR_AES_KEY";
    private String AES_DE_IV = "YOUR_AES_IV";

    /**
     * Public and static, so it can be reassigned. The client cuid is added as a query parameter.
     */
    public static String URL = "https://upload-service.example/slp/upload_normal";
    private static final String URL_SUFFIX = "?cuid=";

    /**
     * 用来上传服务器的
     */
    private int makeRequest(String body) {
        // Stays -1 if any step throws, such as a connection or read timeout, a non-JSON response
        // or an HTTP error status.
        int errNo = -1; // -1 代表请求异常
        HttpURLConnection conn = null;
        DataOutputStream outputStream;

        BufferedReader reader = null;
        try {
            // 通过字符串构建一个URL对象，相当于指向url请求，你可以去new一个URL()，然后根据这个url对象去进行一个http连接，然后去读取inputStream及outputStream。
            URL url = new URL(URL + URL_SUFFIX + cuid);
            LogUtil.d(TAG, "url = " + url.toString());
            conn = (HttpURLConnection) url.openConnection();// 打开http连接
            // 要在请求前进行字段的添加，例如conn.addRequestProperty("","");
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(3000);  //这个是指通过网络请求，服务器的连接超时的时间
            // Reading the response also fails after 3000 ms, which makes the method return -1.
            conn.setReadTimeout(3000);
            // 前期conn需要进行配置

            //当你请求一个outputstream也就是输出流时，这代表你要走网络请求。
            outputStream = new DataOutputStream(conn.getOutputStream());
            // 你想要在这里说个什么，就写到outputstream里面即可。

            LogUtil.d(TAG, "upload log body = " + body);
            LogUtil.d(TAG, "request body content.length = " + body.length());

            byte[] gzipCompress = GZipUtil.compress(body);
            LogUtil.d(TAG, "request body btyeZip len = " + gzipCompress.length);

            // The body is compressed first and encrypted second, so the bytes sent are the
            // encrypted GZip data.
            byte[] encrypted = AESUtil.encrypt(AES_DE_IV, AES_DE_KEY, gzipCompress);
            LogUtil.d(TAG, "request body len = " + encrypted.length);
            // 再将gzip压缩后的内容通过aes进行加密,用来上传。
            outputStream.write(encrypted);

            // This is the point where the request is sent and the response awaited.
            // HttpURLConnection throws here for error status codes.
            InputStream inputStream = conn.getInputStream();
            // readLine 本身不带回车没有回车。
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;

            // The response lines are joined without separators before being parsed as one JSON
            // object.
            StringBuilder responseSb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                responseSb.append(line);
            }
            JSONObject jsonObjectRes = new JSONObject(responseSb.toString());

            // A response without error_no counts as a failure, -1.
            errNo = jsonObjectRes.optInt("error_no", -1);
            LogUtil.e(TAG, "response" + jsonObjectRes.toString());

            return errNo;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Util.closeSlient(reader);
            try {
                if (conn != null) {
                    Util.closeSlient(conn.getInputStream());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Frees the connection whether the request succeeded or failed.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return errNo;
    }

}
