/*
 * Runs wake-word detection driven by events. "wp.start" creates a mic manager owned by this
 * object, queues "mic.start", checks the resource and keyword files and initializes the native
 * wake-up decoder. Each later "mic.data" chunk is decoded: hits are published as "wp.data", and
 * the raw audio as "wp.audio" when requested. "wp.stop", "mic.stop-called" or any exception
 * releases the mic and decoder and publishes "wp.exit". The running flag gates everything but
 * start, and every event reaches listeners through a handler on the main looper.
 */
package com.baidu.speech;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.speech.easr.easrNativeJni;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 唤醒任务（热词触发）
 * <br>  event 输入  "wp.start", "wp.stop", "mic.data", "mic.stop-called"
 * <br>  event 输出  "wp.enter", "wp.data", "wp.audio", "wp.exit"
 */
public class EventManagerWp implements EventManager {
    private Logger logger = Logger.getLogger("EventManagerWp");
    private EventContext context;
    /**
     * Set only after doWpStart returns without throwing; cleared on stop or on any exception.
     */
    private boolean running;
    /**
     * Non-null only between a start and releaseAll; releaseAll uses it to tell whether anything is
     * left to free.
     */
    private EventManagerMic mic;

    // 唤醒识别结果缓冲
    private byte[][] sentenceT = new byte[1][1000];
    // 已送入唤醒解码的字节数
    private int mWakeUpDecodeByteCount = 0;

    /**
     * Kept so doMicData can read "use-audio-buffer" for the whole session.
     */
    private JSONObject mUsingWpStartParams;
    /**
     * Keywords read from the kws file, used to map decoded text back to one keyword.
     */
    private ArrayList<String> mUsingWords = new ArrayList<String>();

    public EventManagerWp(Context ctx) {
        this.context = new EventContext(ctx);
    }

    private static final String TAG = "EventManagerWp";
    /**
     * Stands in for null params, so the handlers can call opt methods without null checks.
     */
    private static final JSONObject JSON_EMPTY = new JSONObject();
    @Override
    public void send(String event, String params, byte[] data, int offset, int length) {
        // A null event name or malformed params JSON throws here and ends in the catch below,
        // which publishes "wp.exit".
        try {
            JSONObject jsonObject = null == params ? JSON_EMPTY : new JSONObject(params);

            if (event.equals("wp.start")) {
                if (running) {
                    logger.warning(String.format("ignore %s %s", event, params));
                } else {
                    doWpStart(event, jsonObject);
                    publishEvent("wp.enter", new JSONObject(), null, 0, 0);
                    running = true;
                }
            }
            // A stop while not running is ignored and publishes nothing.
            if (event.equals("wp.stop") && running) {
                doWpStop(event, jsonObject);
                running = false;
                Map<String, Object> map = new HashMap<String, Object>(); // prepare event data
                map.put("desc", "success");
                publishEvent("wp.exit", new JSONObject(map), null, 0, 0);
            }
            if (event.equals("mic.data") && running) {
                doMicData(event, jsonObject, data, offset, length);
            }
            if (event.equals("mic.stop-called") && running) {
                doWpStop(event, jsonObject);
                running = false;
                Map<String, Object> map = new HashMap<String, Object>(); // prepare event data
                map.put("desc", "success, mic stop!");
                publishEvent("wp.exit", new JSONObject(map), null, 0, 0);
            }
        } catch (Exception e) {
            // Any failure, a throw from doWpStart included, clears running, frees the mic and
            // decoder and reports the exception text as "desc" in "wp.exit".
            running = false;
            e.printStackTrace();
            releaseAll();
            Map<String, Object> map = new HashMap<String, Object>(); // prepare event data
            map.put("desc", e + "");
            publishEvent("wp.exit", new JSONObject(map), null, 0, 0);
        }
    }

    @SuppressLint("NewApi")
    private void doWpStart(String event, JSONObject params) throws Exception {
        if (running) {
            logger.warning(String.format("ignore %s, %s", event, params));
            return;
        }
        mUsingWpStartParams = params;

        // The mic starts before the file checks; if a check throws, the catch in send calls
        // releaseAll, which stops it again.
        mic = new EventManagerMic();
        mic.setOwner(this); // 本 wp 用到 mic 事件， 需要设置一个 owner， 这个 owner 就是本 EventManagerWp 对象
        EventManagerMessagePool.offer(mic, "mic.start", params, null, 0, 0);

        // 唤醒的资源文件
        String library = String.format("%s/%s",
                context.getApplicationInfo().nativeLibraryDir, "libbd_easr_s1_merge_normal_20151216.dat.so");
        // The facade names it wakeup_dat_filepath.
        String resFile = params.optString("wp.res-file", params.optString("res-file",
                params.optString("wakeup_dat_filepath", library)));
        // resFile comes from "wp.res-file", then "res-file", then "wakeup_dat_filepath", then the
        // bundled default, and must exist on disk.
        if (!new File(resFile).exists()) {
            throw new Exception("bad res-file:" + resFile);
        }
        // Keywords are accepted only from a file; an inline "words" field fails the start.
        if (params.has("words")) {
            throw new Exception("unsupported field: words, please use kws-file");
        }
        // 获取 唤醒分词
        String kwsFile = params.optString("wp.kws-file", params.optString("kws-file", null));
        // With neither "wp.kws-file" nor "kws-file" set, the start fails with "bad kws-file:null".
        if (null == kwsFile) {
            throw new Exception("bad kws-file:" + kwsFile);
        }
        byte[] raw = context.loadBytesFromUri(kwsFile);
        String rawWords = WakeUpTools.decodeWakeUpString(raw);
        StringBuilder tmpWordsBuffer = new StringBuilder();
        mUsingWords.clear();
        // The pattern splits on one separator at a time, so "a, b" yields "a", "", "b"; the empty
        // piece is skipped, giving "a\tb" after trim.
        for (String word : rawWords.split("[\\s,\n]")) {
            if (word.length() > 0) {
                tmpWordsBuffer.append(word + "\t");
                mUsingWords.add(word);
            }
        }
        String words = tmpWordsBuffer.toString().trim();

        AuthEasrHelper.smartAuth(context, params);
        easrNativeJni.SetSampleRateMode(2);
        // WakeUpFree precedes WakeUpInitial so each start begins from a freed decoder.
        easrNativeJni.WakeUpFree();

        // 唤醒开始
        mWakeUpDecodeByteCount = 0;
        // Keywords go in tab-separated; a non-zero return fails the start.
        int ret = easrNativeJni.WakeUpInitial(words, resFile, 3);
        if (ret != 0) {
            throw new Exception("WakeUpInitial=" + ret);
        }
    }

    private void doMicData(String event, JSONObject params, byte[] data, int offset, int length)
            throws org.json.JSONException {
        // 结果分析
        int ret = easrNativeJni.WakeUpDecodeByte(data, data.length, sentenceT, 1, false);
        // Counts the bytes seen this session, reset to zero at each start.
        mWakeUpDecodeByteCount += length;
        // 输出唤醒事件
        if (1 == ret) {
            // The whole 1000-byte buffer is converted, trailing bytes included, so keywords are
            // found by contains; the first listed keyword found wins, else the raw text is sent.
            String decoded = new String(sentenceT[0]);
            String word = decoded;
            for (String usingWord: mUsingWords) {
                if (decoded.contains(usingWord)) {
                    word = usingWord;
                    break;
                }
            }
            Map<String, Object> map = new HashMap<String, Object>(); // prepare event data
            map.put("word", word);
            // Integer division: 64000 bytes give 2000, 64031 bytes also 2000.
            long timeOffset = mWakeUpDecodeByteCount / 32;
            map.put("time-offset", timeOffset);
            publishEvent("wp.data", new JSONObject(map), null, 0, 0);
        }
        // 输出音频数据
        if (mUsingWpStartParams.optBoolean("use-audio-buffer")) {
            publishEvent("wp.audio", new JSONObject(), data, offset, length);
        }
    }

    private void doWpStop(String event, JSONObject params) {
        releaseAll();
    }

    /**
     * A second call, such as a stop after a failed start, finds mic null and does nothing.
     */
    private void releaseAll() {
        if (null != mic) {
            mic.setOwner(null);
            EventManagerMessagePool.offer(mic, "mic.stop", (JSONObject)null, null, 0, 0);
            mic = null;
            easrNativeJni.WakeUpFree();
        }
    }



    // implements pub-sub events
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * All access goes through a lock on this list.
     */
    private final ArrayList<EventListener> listeners = new ArrayList<EventListener>();

    @Override
    public final void registerListener(EventListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public final void unregisterListener(EventListener listener) {
        synchronized (listeners) {
            Iterator<EventListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                EventListener mListener = iterator.next();
                // Only the first equal entry is removed, so a listener registered twice stays
                // once.
                if (mListener.equals(listener)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Delivery is posted to the main thread and runs after send returns; the data array is passed
     * as is, so changes made before delivery are seen.
     */
    protected final void publishEvent(final String name, final JSONObject params,
                                      final byte[] data,
                                      final int offset,
                                      final int length) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Delivery runs over a copy taken under the lock, so a listener may register or
                // unregister, itself included, while it is called.
                synchronized (listeners) {
                    for (EventListener listener: new ArrayList<EventListener>(listeners)) {
                        // Null params reach listeners as "{}".
                        listener.onEvent(name,
                                null == params ? new JSONObject().toString() : params.toString(),
                                data, offset, length);
                    }
                }
            }
        });
    }
}
