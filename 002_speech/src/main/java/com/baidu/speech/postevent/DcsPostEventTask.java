/*
 * Runs one worker that takes queued events, sends each as a start message followed by data
 * messages, and waits for that event's final callback before taking the next. statusQueue acts as
 * a single permit: the constructor puts one token, run() takes it before each event, and
 * postEventCallBack puts it back when the end or an error arrives for the current event. The
 * listener registered on the event manager parses each callback's JSON, forwards partial results
 * to the event's own listener, and finishes the event on isEnd or a nonzero errorCode. dCSEvent is
 * the event in flight, written by run() and read by the listener.
 */
package com.baidu.speech.postevent;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.asr.SpeechConstant;
import com.baidu.speech.utils.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件类任务
 */
public class DcsPostEventTask implements Runnable {

    private static final String TAG = DcsPostEventTask.class.getSimpleName();

    // 任务dcsEvent对象
    private DcsEvent dCSEvent = new DcsEvent();

    // 线程池事件队列
    private BlockingQueue<DcsEvent> queue;

    private EventManager dcsEventManager;

    // 回调状态队列
    private BlockingQueue<Integer> statusQueue = new LinkedBlockingQueue<>();

    /**
     * The initial token lets run() take its first event without waiting for any callback.
     */
    public DcsPostEventTask(BlockingQueue queue, EventManager dcsEventManager) {
        this.dcsEventManager = dcsEventManager;
        this.queue = queue;
        try {
            statusQueue.put(1);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * 每个任务的事件回调，事件结束时向状态队列放入完成状态
     */
    public EventListener mDcsEventsListener = new EventListener() {
        @Override
        public void onEvent(String name, String params, byte[] data, int offset, int length) {
            LogUtil.d(TAG, "name:" + name + ",callback onEvent:" + params);
            // Only these two callback names drive the event; any other name is just logged.
            if (name.equals("dcs.partial") || name.equals("asr.tts-result")) {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    // A missing errorCode reads as -1, which goes to the error branch.
                    int errorCode = jsonObject.optInt("errorCode", -1);
                    String dcsMessageid = jsonObject.optString("dcsMessageid", "");
                    if (errorCode == 0) {
                        boolean isEnd = jsonObject.optBoolean("isEnd", false);
                        if (isEnd) {// 当前传输完毕，回调出去，回传任务完成状态
                            postEventCallBack(dcsMessageid, name, params, data, offset, length);
                        } else { // 在errorCode为0的情况下，isEnd为false
                            // Partial results without a message id are not forwarded to the
                            // caller.
                            if (!TextUtils.isEmpty(dcsMessageid)) {
                                // 处于请求发送成功，在事件传输未完成情况下，不停回调给上层
                                if (dCSEvent != null && dCSEvent.listener != null) dCSEvent.listener.onEvent(name, params, data, offset, length);
                            }
                        }
                    } else { // errorCode不为0的情况下，发送出错回调信息
                        // Error branch: errorCode is read again with default 0, and the listener
                        // receives the unchanged params string.
                        int errorDomain = jsonObject.optInt("errorDomain");
                        errorCode = jsonObject.optInt("errorCode");
                        postEventCallBack(dcsMessageid, name, params, data, offset, length, true,
                                errorDomain, errorCode);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };


    @Override
    public void run() {
        try {
            while (true) {
                LogUtil.d(TAG, "run take status" + statusQueue.size());
                try {
                    // 保证上一个事件已经发送完毕，
                    statusQueue.take();
                    // Callbacks that arrive between here and the next queue.take find no event and
                    // are dropped.
                    dCSEvent = null;
                } catch (Exception e) {
                    Log.e(TAG, "take status exception:" + e.getMessage());
                    e.printStackTrace();
                    // An interrupt from the pool's shutdownNow lands here or at queue.take and
                    // ends the worker.
                    break;
                }
                if (dcsEventManager != null) {
                    LogUtil.d(TAG, "queue.size()=" + queue.size() + "eventManagerDcs:====" + dcsEventManager);
                if (dcsEventManager != null) {
                    try {
                        dCSEvent = queue.take();
                        LogUtil.d(TAG, "take event messageid:" + dCSEvent.messageId);
                    } catch (Exception e) {
                        Log.e(TAG, "take exception:" + e.getMessage());
                        e.printStackTrace();
                        break;
                    }
                    try {
                        // The start message carries only the serialised params; data follows in
                        // separate messages with the same params.
                        dcsEventManager.send("eventpost.start", new JSONObject(dCSEvent.paramsMap).toString(), null, 0, 0);
                        // 判断 dataStream 数据是否有值
                        if (dCSEvent.dataStream != null) {
                            // The whole stream is read into memory, and closed, before any data is
                            // sent.
                            byte[] dataByte = getByteDataByStream(dCSEvent.dataStream);
                            if (dataByte != null && dataByte.length != 0) {
                                // 事件post分片发送数据
                                byte[] chunk = new byte[SpeechConstant.DCS_EVENT_DATA_LEN];
                                // With a chunk length of N and 2.5N bytes, two full chunks go out
                                // from the reused array, then a new array of 0.5N bytes, so the
                                // last send carries no bytes left over from the previous chunk.
                                for (int index = 0; index < dataByte.length; index += SpeechConstant.DCS_EVENT_DATA_LEN) {
                                    int len = dataByte.length - index >= SpeechConstant.DCS_EVENT_DATA_LEN ? SpeechConstant.DCS_EVENT_DATA_LEN
                                            : dataByte.length - index;
                                    if (len >= SpeechConstant.DCS_EVENT_DATA_LEN) {
                                        System.arraycopy(dataByte, index, chunk, 0, SpeechConstant.DCS_EVENT_DATA_LEN);
                                    } else {
                                        chunk = new byte[len];
                                        System.arraycopy(dataByte, index, chunk, 0, len);
                                    }
                                    LogUtil.d(TAG, "third data len" + len);
                                    if (dcsEventManager != null) {
                                        dcsEventManager.send("eventpost.data",
                                                new JSONObject(dCSEvent.paramsMap).toString(), chunk, 0, 0);
                                    }
                                }
                                // A null payload ends the data, as in the no-data case below.
                                dcsEventManager.send("eventpost.data",
                                        new JSONObject(dCSEvent.paramsMap).toString(), null, 0, 0);
                            } else {
                                if (dcsEventManager != null) {
                                    // 数据为空
                                    LogUtil.e(TAG, "post event no data");
                                    dcsEventManager.send("eventpost.data",
                                            new JSONObject(dCSEvent.paramsMap).toString(), null, 0, 0);
                                }
                            }
                        } else {
                            // Every event ends with a null-payload data message, whether it had
                            // data or not.
                            dcsEventManager.send("eventpost.data",
                                    new JSONObject(dCSEvent.paramsMap).toString(), null, 0, 0);
                        }
                        } catch (Exception e) {
                            LogUtil.d(TAG, "exception" + e.getMessage());
                            e.printStackTrace();
                            // No answer will come: tell the caller and free the worker.
                            String answer = new JSONObject().put("errorCode", 0x40002).put("errorDomain", 2)
                                    .put("dcsMessageid", dCSEvent.messageId).put("isEnd", true)
                                    .put("desc", "" + e).toString();
                            postEventCallBack(dCSEvent.messageId, "dcs.partial", answer, null, 0, 0, true, 2, 0x40002);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Reached only by exceptions not handled inside the loop; the worker then stops for
            // good.
            LogUtil.e(TAG, "run Exception：" + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * post事件结束成功回调函数
     */
    private void postEventCallBack(String dcsMessageid, String name, String params, byte[] data,
                                   int offset, int length) {
        // Success form: same path as the error form, with the error fields unset.
        postEventCallBack(dcsMessageid, name, params, data, offset, length, false, 0, 0);
    }


    /**
     * 支持错误码回调函数
     */
    private void postEventCallBack(String dcsMessageid, String name, String params, byte[] data,
                                   int offset, int length, boolean isError, int errorDomain, int errorCode) {
        // The listener is called and the permit returned only when an event is in flight and has a
        // listener; otherwise the worker stays blocked at statusQueue.take.
        if (dCSEvent != null && dCSEvent.listener != null) {
            dCSEvent.listener.onEvent(name, params, data, offset, length);
            LogUtil.d(TAG, "postEventCallBack" + params + "====" + dcsEventManager);
            try {
                statusQueue.put(1);
            } catch (Exception e) {
                LogUtil.e(TAG, "callback exception" + e.getMessage());
                e.printStackTrace();
            }
        }
        LogUtil.d(TAG, "postEventCallBackstatusQueue" + statusQueue.size());
    }


    /**
     * 读取流中全部数据并关闭流
     */
    private byte[] getByteDataByStream(InputStream stream) {
        // If a read fails, the bytes read so far are returned; an empty stream gives a zero-length
        // array, which run() treats as no data.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 4];
        int n = 0;
        try {
            while (-1 != (n = stream.read(buffer))) {
                output.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] sendByte = null;
        try {
            sendByte = output.toByteArray();
            stream.close();
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sendByte;
    }

}
