/*
 * Turns a stream of PCM audio events into recognition requests and reports the server's answers
 * back to its owner as events. A start event fetches or reuses an access token, resets the native
 * BV encoder and copies the parameters. Data events encode audio in 160-byte chunks into a cache;
 * once enough bytes pile up, or a sentence ends, the cache is posted with gzipped JSON parameters
 * as one multipart request. Posts are prepared in order on a per-session single-thread executor
 * and sent on a shared pool, whose replies become partial or final results, while failures come
 * back as a self-addressed error event.
 */
package com.baidu.speech;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.voicerecognition.android.MJNI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps per-session state in instance fields, but the encoder buffers, the token cache and the
 * HTTP pool are static and shared by every instance.
 */
public class EventManagerDec implements EventManagerSubModule {

    private static final String TAG = "EventManagerDec";

    private static final Logger logger = Logger.getLogger(TAG);

    static {
        // Loads the native encoder before any MJNI call can run. It also tunes the platform HTTP
        // connection reuse: idle connections live 300000 ms and up to 30 are kept.
        System.loadLibrary("BDVoiceRecognitionClient_MFE_V1_s2");
        System.setProperty("http.keepAlive", "true");
        System.setProperty("http.keepAliveDuration", "300000");
        System.setProperty("http.maxConnections", "30");
    }

    /**
     * Header bytes written ahead of the first packet of each sentence when the sample rate is
     * 8000; HEAD_BV_16K serves a rate of 16000.
     */
    private static final byte[] HEAD_BV_8K = new byte[] { 0, 0, 0, 0 };

    private static final byte[] HEAD_BV_16K = new byte[] { 4, 0, 0, 0 };

    /**
     * Event name built from the input prefix, e.g. "dec.self-error"; handlerException posts it to
     * this module and send turns it into a single error event.
     */
    public final String REQ_SELF_ERROR;

    private MJNI mjni = new MJNI();

    private EventManager mOwner;

    private final EventContext mContext;

    /**
     * Sample rate from the start parameters, 16000 by default; only 8000 and 16000 get a packet
     * header, and 16000 also selects encoder format 4.
     */
    private Integer mSample;

    /**
     * Packet number within the current sentence; zero means the next packet is the first, which
     * gets the header and the full parameter set.
     */
    private int mIdx = 0;

    /**
     * Incremented on each begin event and appended to the glb parameter, so requests of different
     * sentences carry different glb values.
     */
    private int mSentenceId;

    /**
     * String copy of every start parameter; entries from earlier starts remain unless a later
     * start overwrites them, and the request workers read the url from it.
     */
    private HashMap<String, String> mParams = new HashMap<String, String>();

    /**
     * Encoded bytes waiting to become a packet; reset after each post.
     */
    private ByteArrayOutputStream mCached = new ByteArrayOutputStream();

    /**
     * Static, so every instance encodes through the same 160-byte input array and 1280-byte output
     * array.
     */
    private static final byte[] BV_SRC_BUF = new byte[160];

    private static final byte[] BV_DST_BUF = new byte[BV_SRC_BUF.length * 8];

    /**
     * True between start and stop or cancel, or until a self-error; while false, data events are
     * ignored and stop or end send nothing.
     */
    private boolean mWorking;

    /**
     * Shared by all instances; it runs the blocking HTTP calls, so several posts may be in flight
     * at once.
     */
    private static final ExecutorService mMulExecutorServiceForHandleRequest = Executors
            .newCachedThreadPool();

    /**
     * Replaced on each start and cleared on cancel; it keeps request preparation for one session
     * in submission order.
     */
    private ExecutorService mSingleExecutorServiceForOrderRequest;

    /**
     * Server URL resolved on the first request of this instance and reused afterwards, including
     * in later sessions.
     */
    private String usingUrl;

    private final String prefInput;

    private final String prefOutput;

    /**
     * Set after the first finish or error of a session so the owner gets at most one of them;
     * cleared on start.
     */
    private boolean over;

    /**
     * True when the start parameters set vad.endpoint-timeout to 0; then no finish or error event
     * is emitted and self-errors are ignored.
     */
    private boolean mLongSpeech;

    /**
     * Uses "dec" as both the input and the output prefix.
     */
    public EventManagerDec(Context context) {
        this(context, "dec");
    }

    public EventManagerDec(Context context, String pref) {
        this(context, pref, pref);
    }

    /**
     * prefInput selects which incoming events are handled and prefOutput names the events posted
     * back; REQ_SELF_ERROR is built from the input prefix.
     */
    public EventManagerDec(Context context, String prefInput, String prefOutput) {
        this.mContext = new EventContext(context);
        this.prefInput = prefInput;
        this.prefOutput = prefOutput;
        this.REQ_SELF_ERROR = prefInput + ".self-error";
    }

    @Override
    public void setOwner(EventManager owner) {
        this.mOwner = owner;
    }

    /**
     * Listeners are ignored; all output reaches the owner through EventManagerMessagePool.
     */
    @Override
    public void registerListener(EventListener listener) {
    }

    @Override
    public void unregisterListener(EventListener listener) {
    }

    @Override
    public void send(String event, String params, byte[] data, int offset,
            int length) {
        // Parsing and the whole dispatch run inside this try, so malformed JSON, a failed token
        // request or an encoder failure ends up as an error event rather than an exception to the
        // caller.
        try {
            JSONObject json = (null == params) ? new JSONObject()
                    : new JSONObject(params);
            send(event, json, data, offset, length);
        } catch (Exception ex) {
            if (Log.isLoggable(TAG, Log.DEBUG)
                    || logger.isLoggable(Level.ALL)) {
                logger.log(Level.INFO, "send failed!", ex);
            }
            HashMap<String, String> map = new HashMap<String, String>();
            String msg = ex + "";
            // Takes the digits after a '#' that precede a comma, e.g. "java.lang.Exception: #2,
            // Other network..." yields "2"; a message without that shape yields "7".
            Pattern p = Pattern.compile(".*?#(\\d+)[	]*,.+");
            Matcher m = p.matcher(msg);
            String errorCode = m.find() ? m.group(1) : String
                    .valueOf(0x07);
            map.put("error", errorCode);
            map.put("desc", msg);

            // Only the first failure of a session that is not in long-speech mode is reported;
            // later ones are at most logged.
            if (!mLongSpeech && !over) {
                EventManagerMessagePool.offer(mOwner, prefOutput + ".error",
                        new JSONObject(map), null, 0, 0);
                over = true;
            }
        }
    }

    /**
     * Compares the event name with prefInput plus each suffix and runs the matching branch. It
     * throws on encoder, token or packet errors, which the string overload turns into an error
     * event.
     */
    public void send(String event, JSONObject params, byte[] data, int offset,
            int length) throws Exception {
        /**
         * 透传参数
         */
        HashMap<String, Object> tunnelParams = new HashMap<String, Object>();
        // begin, end and sentence-id are copied onto every result of the requests made from this
        // call, so the owner can match results to audio.
        if (params.has("begin")) {
            tunnelParams.put("begin", params.getLong("begin"));
        }
        if (params.has("end")) {
            tunnelParams.put("end", params.getLong("end"));
        }
        if (params.has("sentence-id")) {
            tunnelParams.put("sentence-id", params.getLong("sentence-id"));
        }
        if ((prefInput + ".start").equals(event)) {
            // A vad.endpoint-timeout of exactly 0 marks long speech; a missing value reads as -1,
            // which leaves it off.
            mLongSpeech = 0 == params.optInt("vad.endpoint-timeout", -1);
            over = false;

            // Authentication runs unless decoder-server.auth, or auth when that key is absent, is
            // false, and only when no tok is given.
            if (params.optBoolean("decoder-server.auth",
                    params.optBoolean("auth", true))) {
                if (!params.has("tok")) {
                    ApplicationInfo appInfo = mContext
                            .getPackageManager()
                            .getApplicationInfo(mContext.getPackageName(),
                                    PackageManager.GET_META_DATA);

                    // Manifest meta-data supplies the key and secret unless the params carry their
                    // own key and secret.
                    String configKey = (null == appInfo.metaData ? null
                            : appInfo.metaData.getString("com.baidu.speech.API_KEY"));
                    String configSecret = (null == appInfo.metaData ? null
                            : appInfo.metaData.getString("com.baidu.speech.SECRET_KEY"));
                    String key = params.optString("key", configKey);
                    String secret = params.optString("secret", configSecret);
                    // Tokens are cached process-wide under the key and secret joined together, so
                    // the token endpoint is asked once per pair.
                    String tokenKey = key + secret;
                    if (!TextUtils.isEmpty(tokenKey)) {
                        String tokenUrlFormat = "https://openapi.baidu.com/oauth/2.0/token?grant_type=client_credentials&client_id=%s&client_secret=%s";
                        String url = String.format(tokenUrlFormat, key, secret);
                        String res = "{}";
                        // On a cache miss a failed request becomes error code 2, and a reply
                        // without access_token becomes code 5, with the secret masked in the
                        // message.
                        if (!sTokens.containsKey(tokenKey)) {
                            try {
                                res = requestHttpGet(url);
                            } catch (Exception e) {
                                throw new Exception(
                                        "#2, Other network related errors."
                                                + "request token failed, http(s)",
                                        e);
                            }
                            JSONObject json = new JSONObject(res);
                            if (!json.has("access_token")) {
                                String error = json.optString("error",
                                        "unknown");
                                String error_description = json.optString("error_description","unknown");
                                throw new Exception(
                                        "#5, Other client side errors."
                                                + ",reason: 0x20001,"
                                                + " request token failed, error: "
                                                + error
                                                + ", desc: "
                                                + error_description
                                                + ", used AK=" + key + "/******");
                            }
                            String access_token = json.getString("access_token");
                            sTokens.put(tokenKey, access_token);
                        }
                        // Stored as decoder-server.tok, so generateParams sends it as tok on first
                        // packets.
                        String access_token = sTokens.get(tokenKey);
                        if (!TextUtils.isEmpty(access_token)) {
                            params.put("decoder-server.tok", access_token);
                        }
                    }
                }
            }

            mSample = params.optInt("sample", 16000);
            // This notice uses the fixed "dec" prefix rather than prefOutput.
            EventManagerMessagePool.offer(mOwner, "dec.start-calling");
            // Releasing first means a repeated start without a stop begins with a fresh encoder; a
            // negative init result aborts the start.
            mjni.bvEncoderExit();
            int ret = mjni.bvEncoderInit();
            if (ret < 0) {
                throw new Exception("jni.bvEncoderInit(): " + ret);
            }
            // getString coerces each value to text, so numbers and booleans are kept as strings.
            for (Iterator i = params.keys(); i.hasNext();) {
                String key = (String) i.next();
                String val = params.getString(key);
                mParams.put(key, val);
            }

            // The previous session's executor ends once its queued requests are done.
            if (null != mSingleExecutorServiceForOrderRequest) {
                mSingleExecutorServiceForOrderRequest.shutdown();
            }
            // A fresh single-thread executor gives this session its own ordered request queue.
            mSingleExecutorServiceForOrderRequest = Executors
                    .newSingleThreadExecutor();

            // Set only after the encoder and executor are ready, since data events depend on both.
            mWorking = true;
            EventManagerMessagePool.offer(mOwner, prefOutput + ".start-called");
        }

        if ((prefInput + ".stop").equals(event)) {
            EventManagerMessagePool.offer(mOwner, prefOutput + ".stop-calling");
            // Flushes whatever is cached as the last packet, with a negative idx; skipped when a
            // cancel or self-error has already stopped work.
            if (mWorking) {
                trySend2Net(tunnelParams, new byte[0], mSentenceId, true);
            }
            mWorking = false;
            // Released after the flush, which only sends bytes already encoded.
            mjni.bvEncoderExit();
            EventManagerMessagePool.offer(mOwner, prefOutput + ".stop-called");
        }

        if ((prefInput + ".begin").equals(event)) {
            EventManagerMessagePool.offer(mOwner, prefOutput + ".begin-calling");
            EventManagerMessagePool.offer(mOwner, prefOutput + ".begin-called");
            // A new sentence restarts packet numbering, so its first packet carries the header and
            // first-packet parameters, and its glb gets a new suffix.
            mSentenceId++;
            mIdx = 0;
        }

        // Sends the cached bytes as the last packet of the sentence but leaves the session
        // working, so another begin can follow.
        if ((prefInput + ".end").equals(event)) {
            EventManagerMessagePool.offer(mOwner, prefOutput + ".end-calling");
            EventManagerMessagePool.offer(mOwner, prefOutput + ".end-called");
            if (mWorking) {
                trySend2Net(tunnelParams, new byte[0], mSentenceId, true);
            }
        }

        if ((prefInput + ".cancel").equals(event)) {
            EventManagerMessagePool.offer(mOwner, prefOutput + ".cancel-calling");
            // shutdownNow interrupts the running preparation and drops queued posts; posts already
            // handed to the shared pool still run.
            mWorking = false;
            if (null != mSingleExecutorServiceForOrderRequest) {
                mSingleExecutorServiceForOrderRequest.shutdownNow();
                mSingleExecutorServiceForOrderRequest = null;
            }
            EventManagerMessagePool.offer(mOwner, prefOutput + ".cancel-called");
        }

        if (mWorking && (prefInput + ".data").equals(event)) {
            // Input must be whole 160-byte PCM chunks, e.g. 320 or 3200 bytes; 100 bytes throws
            // and becomes an error event.
            if (length % 160 != 0) {
                throw new Exception("bad length");
            }
            // Any rate other than 16000 encodes with format 0.
            int code_format = 16000 == mSample ? 4 : 0;
            int size = BV_SRC_BUF.length;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Each chunk is copied into the shared input buffer and encoded; a non-positive count
            // adds nothing for that chunk.
            for (int i = offset; i < offset + length; i += size) {
                System.arraycopy(data, i, BV_SRC_BUF, 0, size);
                int count = mjni.pcm2bv(BV_SRC_BUF, BV_SRC_BUF.length,
                        BV_DST_BUF, BV_DST_BUF.length, code_format, false);
                if (count > 0) {
                    out.write(BV_DST_BUF, 0, count);
                }
            }
            // Sent as a non-last packet; trySend2Net decides whether enough is cached to post.
            trySend2Net(tunnelParams, out.toByteArray(), mSentenceId, false);
        }

        // Ignored in long-speech mode; otherwise it stops accepting data and forwards the error
        // params once.
        if (REQ_SELF_ERROR.equals(event) && !mLongSpeech) {
            mWorking = false;
            if (!over) {
                EventManagerMessagePool.offer(mOwner, prefOutput + ".error",
                        params, data, offset, length);
                over = true;
            }
        }
    }

    /**
     * Returns null if compression throws.
     */
    private static byte[] gZip(byte[] data) {
        byte[] b = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            gzip.write(data);
            gzip.finish();
            gzip.close();
            b = bos.toByteArray();
            bos.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return b;
    }

    /**
     * Appends data to the cache and posts one packet when last is true or the cache reaches want
     * bytes. A last call with an empty array still posts, so every sentence ends with a
     * negative-idx packet even when no audio is left.
     */
    void trySend2Net(HashMap<String, Object> tunnelParams, byte[] data,
            int sentenceId, boolean last) throws Exception {
        mCached.write(data);
        // For 16000 this is 32000/1000*160/8 = 32*160/8 = 640 bytes; for 8000 it is 16*160/8 = 320
        // bytes.
        final int want = (mSample * 2) / 1000 * 160 * (0 == mIdx ? 1 : 1) / 8;
        if (last || mCached.size() >= want) {
            mIdx++;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Only the first packet of a sentence gets the header; a rate other than 8000 or 16000
            // throws here.
            if (1 == mIdx) {
                if (8000 == mSample) {
                    stream.write(HEAD_BV_8K);
                } else if (16000 == mSample) {
                    stream.write(HEAD_BV_16K);
                } else {
                    throw new Exception("bad sample: " + stream);
                }
            }
            stream.write(mCached.toByteArray());
            byte[] bytes = stream.toByteArray();

            // 6. Post 数据相关时注意参数“idx”的取值规则
            // idx 表示语音分片的编号，第一个分片编号为1 后续顺序累加，即第二个分片编号为2，第三个为3，一次类推。最后一个分片设置为负数
            // ，在上一个分片编号基础上取反表示识别结束。 比如这次我们的请求总的个数为5条，则编号分别为1、2、3、4、-5。
            mParams.put("decoder-server.idx", "" + (last ? -1 : 1) * mIdx);
            // The signed idx goes through mParams into the JSON, while mIdx itself stays positive.
            // glb gets "_s-" plus the sentence id, so a glb of g becomes g_s-3 in sentence 3.
            JSONObject obj = generateParams(mParams, mIdx);
            final String rawGlb = obj.getString("glb");
            final String newGlb = rawGlb + "_s-" + sentenceId;
            obj.put("glb", newGlb);
            final String jsonStr = obj.toString();
            // The parameter JSON is gzipped and its first two bytes are replaced before sending.
            final byte[] gzipJson = gZip(jsonStr.getBytes("utf-8"));
            gzipJson[0] = 0x75;
            gzipJson[1] = 0x7B;
            // Body layout: delimiter, gzipped parameters, delimiter, header plus audio, closing
            // delimiter; the Content-Type set in httpRequestOnThreadPool names the same BOUNDARY.
            String BOUNDARY = "--BD**VR++LIB";
            final byte[] start = ("\r\n--" + BOUNDARY + "\r\n").getBytes();
            final byte[] end = ("\r\n--" + BOUNDARY + "--" + "\r\n")
                    .getBytes();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(start);
            out.write(gzipJson);
            out.write(start);
            out.write(bytes);
            out.write(end);
            if (Log.isLoggable(TAG, Log.DEBUG)
                    || logger.isLoggable(Level.ALL)) {
                logger.info("post data:\n" + obj.toString(4));
            }
            byte[] block = out.toByteArray();
            // post marks a POST and the debug entries are only logged; no headers entry is set, so
            // Content-Type is the only request header.
            JSONObject uriTaskParam = new JSONObject();
            uriTaskParam.put("post", "true");
            uriTaskParam.put("debug-idx", mIdx);
            uriTaskParam.put("debug-last", last);
            uriTaskParam.put("debug-sample", mSample);
            uriTaskParam.put("debug-bv-buffer", mCached.size());
            httpRequestOnThreadPool(tunnelParams, uriTaskParam, block);
            // Cleared after the block is built, so the next packet starts empty.
            mCached.reset();
        }
    }

    /**
     * Lists of keys read with the decoder-server. prefix: first packets need the longer list and
     * may add the optional ones, later packets need only the basic list.
     */
    private static final String PARAMS_BASIC = "app, idx, rtn, glb, pdt, fun, ptc, enc";

    private static final String PARAMS_PKG_FIRST_NLU_NO = "app, idx, rtn, glb, pdt, fun, ptc, enc, uid, ver, pfm";

    private static final String PARAMS_PKG_FIRST_NLU_YES = "app, idx, rtn, glb, pdt, fun, ptc, enc, uid, ver, pfm";

    private static final String PARAMS_PKG_FIRST_OPTIONAL = "tok, city_id, pam, prop_list, bua, cok, pu, frm, rsv, awa";

    private static final String PARAMS_KEY_LEFT = "decoder-server.";

    /**
     * Builds the JSON for one packet from the prefixed params; idx is the positive packet counter,
     * so only a sentence's first packet gets uid, ver, pfm and the optional keys. A missing
     * required key throws IOException, and an unparsable ptc throws NumberFormatException.
     */
    private JSONObject generateParams(Map<String, String> params, int idx)
            throws Exception {
        JSONObject obj = new JSONObject();
        final int NLU_PTC = 305;
        String strPtc = getParamOrThrow(params, PARAMS_KEY_LEFT + "ptc");
        int ptc = Integer.parseInt(strPtc);

        final String requiredKeys = 1 == Math.abs(idx) ? (NLU_PTC == ptc ? PARAMS_PKG_FIRST_NLU_YES
                : PARAMS_PKG_FIRST_NLU_NO)
                : PARAMS_BASIC;
        for (String tmp : requiredKeys.split(",")) {
            String key = tmp.trim();
            Object val = getParamOrThrow(params, PARAMS_KEY_LEFT + key);
            obj.put(key, val);
        }

        if (1 == Math.abs(idx)) {
            for (String tmp : PARAMS_PKG_FIRST_OPTIONAL.split(",")) {
                String key = tmp.trim();
                Object val = params.get(PARAMS_KEY_LEFT + key);
                if (null != val) {
                    obj.put(key, "" + val);
                }
            }
        }
        return obj;
    }

    /**
     * Throws an IOException naming the missing key, e.g. "Missing parameter decoder-server.ptc".
     */
    private String getParamOrThrow(Map<String, String> params, String key)
            throws Exception {
        String val = params.get(key);
        if (null == val) {
            throw new IOException("Missing parameter " + key);
        }
        return val;
    }

    private static final int NETWORK_TIMEOUT = 8000;

    /**
     * Default server when neither decoder-server.url nor url was given.
     */
    private static final String SERVER_URL = "http://vop.baidu.com/echo.fcgi";

    /**
     * Maps a failure to a coded description: timeouts give 1, other IOExceptions including unknown
     * hosts give 2, anything else 7. The code is read back from the text with the same pattern as
     * send, and the result goes to this module as REQ_SELF_ERROR.
     */
    private void handlerException(Exception e) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (e instanceof SocketTimeoutException
                || e instanceof ConnectTimeoutException) {
            map.put("desc",
                    "#1, Network operation timed out."
                            + e);
        } else if (e instanceof UnknownHostException || e instanceof IOException) {
            map.put("desc",
                    "#2, Other network related errors.,reason: 0x40002, "
                            + e);
        } else {
            map.put("desc",
                    "#7, No recognition result matched." + e);
        }

        Pattern p = Pattern.compile(".*?#(\\d+)[	]*,.+");
        Matcher m = p.matcher(map.get("desc"));
        String errorCode = m.find() ? m.group(1) : String
                .valueOf(0x07);
        map.put("error", errorCode);
        EventManagerMessagePool
                .offer(this, REQ_SELF_ERROR, new JSONObject(map), null, 0, 0);
    }

    /**
     * Process-wide token cache keyed by key plus secret; entries are only ever added.
     */
    static HashMap<String, String> sTokens = new HashMap<String, String>();

    /**
     * Static and synchronized, so GETs from all instances run one at a time, each with 5-second
     * connect and read timeouts. The \A delimiter makes next() return the whole body, and an empty
     * body makes Scanner throw NoSuchElementException. Any failure is logged and rethrown.
     */
    public static synchronized String requestHttpGet(String httpurl)
            throws Exception {
        try {
            URL url = new URL(httpurl);
            URLConnection conn = url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            Scanner scanner = new Scanner(conn.getInputStream());
            String content = scanner.useDelimiter("\\A").next();
            if (conn instanceof HttpURLConnection) {
                HttpURLConnection httpURLConnection = (HttpURLConnection) conn;
                httpURLConnection.disconnect();
            }
            return content;
        } catch (Exception e) {
            logger.info("request failed: " + httpurl);
            throw e;
        }
    }

    public int debugForRequestId;

    /**
     * Set once, to the time of the first request from any instance.
     */
    public static Long debugForZeroTimee;

    /**
     * Queues the post on the session's single-thread executor, which resolves the URL and headers
     * in order and then hands the blocking call to the shared pool. Callers need a live session
     * executor, which exists only between start and cancel.
     */
    public void httpRequestOnThreadPool(final HashMap<String, Object> tunnelParams,
            final JSONObject params, final byte[] data) {
        mSingleExecutorServiceForOrderRequest.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    boolean post = Boolean.TRUE.toString().equalsIgnoreCase(
                            params.optString("post"));
                    String strHeaders = "" + params.optString("headers");
                    Uri uriHeaders = Uri.parse(strHeaders);
                    // The first use resolves the host by DNS; for http the address replaces the
                    // host so later posts skip the lookup. Only protocol, host, port and path are
                    // kept, so any query string is dropped, and a lookup failure reaches
                    // handlerException as error 2.
                    if (null == usingUrl) {
                        String url = mParams.get("decoder-server.url");
                        if (TextUtils.isEmpty(url)) {
                            url = mParams.get("url");
                        }
                        if (TextUtils.isEmpty(url)) {
                            url = SERVER_URL;
                        }
                        URL u = new URL(url);
                        String ip = InetAddress.getByName(u.getHost())
                                .getHostAddress();
                        // The scheme is kept; https keeps the host name, which its certificate names.
                        URL u2 = new URL(u.getProtocol() + "://"
                                + ("https".equalsIgnoreCase(u.getProtocol()) ? u.getHost() : ip)
                                + (u.getPort() > 0 ? (":" + u.getPort()) : "")
                                + u.getPath());
                        usingUrl = u2.toString();
                    }

                    String BOUNDARY = "--BD**VR++LIB";
                    Map<String, String> requestHeaders = new HashMap<String, String>();
                    Pattern headerPattern = Pattern
                            .compile("([a-zA-Z0-9_-]*?)=");
                    // Each name before an '=' in the headers string is looked up as a query
                    // parameter, so a string like x?a=1&b=2 yields headers a and b.
                    Matcher m = headerPattern.matcher(strHeaders);
                    while (m.find()) {
                        String key = m.group(1);
                        String val = uriHeaders.getQueryParameter(key);
                        requestHeaders.put(key, val);
                    }
                    requestHeaders.put("Content-Type",
                            "multipart/form-data; boundary=" + BOUNDARY);

                    final int[] status = new int[1];
                    if (null == debugForZeroTimee) {
                        debugForZeroTimee = System.currentTimeMillis();
                    }
                    ExecutorService executor = mMulExecutorServiceForHandleRequest;
                    if (null != executor) {
                        executor.submit(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Blocking POST of the multipart block to the resolved URL.
                                    String str = mContext.httpRequest(usingUrl,
                                            requestHeaders, data, true);
                                    // 解析result判断错误码
                                    Pattern errorPattern = Pattern
                                            .compile("\"err_no\": ?(-?\\d{1,5})?");
                                    Matcher m = errorPattern.matcher(str);

                                    // When the reply's err_no contains -3002 the worker waits one
                                    // second before parsing.
                                    if (m.find()) {
                                        String strErrorNum = m.group(1);
                                        if (strErrorNum.contains("-3002")) {
                                            Thread.sleep(1000);
                                        }

                                    }
                                    if (Log.isLoggable(TAG, Log.DEBUG)
                                            || logger.isLoggable(Level.ALL)) {
                                        logger.info("http res, " + params
                                                + ", " + str);
                                    }
                                    // A FinalResult posts data-called and, once per session
                                    // outside long-speech mode, finish with the same map; a
                                    // RunningResult posts only a partial data-called; any other
                                    // result posts nothing.
                                    Parser parser = new Parser();
                                    Results.Result r = parser.parse(str);

                                    if (r instanceof Results.FinalResult) {
                                        JSONObject map = new JSONObject();
                                        Bundle bundle = Parser
                                                .convertToBundler(r);
                                        ArrayList<String> results_recognition = bundle
                                                .getStringArrayList("results_recognition");
                                        map.put("results_recognition",
                                                new JSONArray(
                                                        results_recognition));
                                        map.put("type", "finish");
                                        map.put("origin_result", new JSONObject(
                                                str));
                                        map.put("error", 0);

                                        // Tunnel params from the originating send call overwrite
                                        // same-named keys in the result.
                                        for (Map.Entry<String, Object> entry : tunnelParams
                                                .entrySet()) {
                                            map.put(entry.getKey(),
                                                    entry.getValue());
                                        }

                                        EventManagerMessagePool.offer(mOwner,
                                                prefOutput + ".data-called", map,
                                                null, 0, 0);
                                        if (!over && !mLongSpeech) {
                                            EventManagerMessagePool
                                                    .offer(mOwner, prefOutput
                                                            + ".finish", map,
                                                            null, 0, 0);
                                            over = true;
                                        }
                                    } else if (r instanceof Results.RunningResult) {
                                        Bundle bundle = Parser
                                                .convertToBundler(r);
                                        ArrayList<String> results_recognition = bundle
                                                .getStringArrayList("results_recognition");
                                        HashMap<String, Object> map = new HashMap<String, Object>();
                                        map.put("results_recognition", new JSONArray(
                                                results_recognition));
                                        map.put("type", "partial");
                                        map.put("origin_result", new JSONObject(
                                                str));
                                        map.put("error", 0);
                                        map.putAll(tunnelParams);
                                        EventManagerMessagePool.offer(mOwner,
                                                prefOutput + ".data-called",
                                                new JSONObject(map), null, 0,
                                                0);
                                    }
                                } catch (Exception e) {
                                    // Network and parse failures of one post become a self-error
                                    // through handlerException.
                                    if (Log.isLoggable(TAG, Log.DEBUG)
                                            || logger.isLoggable(Level.ALL)) {
                                        logger.log(Level.WARNING, "", e);
                                    }
                                    handlerException(e);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Failures while preparing, such as a bad URL or a DNS failure, are reported
                    // the same way.
                    e.printStackTrace();
                    handlerException(e);
                }
            }
        });
    }

    /**
     * On collection the session executor is stopped with shutdownNow so its thread does not
     * outlive the object.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (null != mSingleExecutorServiceForOrderRequest) {
            mSingleExecutorServiceForOrderRequest.shutdownNow();
            mSingleExecutorServiceForOrderRequest = null;
        }
    }
}
