/*
 * Turns a series of send calls into one upload per event. The start stores the params and a fresh
 * body, and data calls append to that body. The closing call hands both to a new thread, which
 * builds the request in post, sends it with EventContext.httpRequest and reports through publish.
 * A new start replaces the fields at once, while an upload already running keeps its own
 * references, so two uploads can be in flight together.
 */
package com.baidu.speech;

import android.content.Context;

import com.baidu.speech.core.BDSHttpRequestMaker;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * 事件上传（"dcs"）：一次一条事件
 * <br>  event 输入  "eventpost.start" (params: decoder-server.url or url, messageId, the event's
 * fields), then "eventpost.data" with the data in pieces (the whole array; offset and length are
 * not read) and one with null data, which ends the event
 * <br>  event 输出  "dcs.partial" {errorCode, errorDomain, dcsMessageid, isEnd, desc}, once per event
 * <p>
 * The end POSTs the start's params and the data in EventManagerDec's multipart form (the params
 * as gzip JSON whose first two bytes are "u{", then the data) with the headers of
 * {@link BDSHttpRequestMaker#postEventHeaders}. An answer with err_no 0 gives errorCode 0 and
 * isEnd true, with the answer's bytes as data; an answer with another err_no gives errorDomain 4
 * (server) and that err_no; no answer gives errorDomain 2 (network) and 0x40002. The end posts
 * and calls the listeners on a thread of its own; pieces are copied before send() returns.
 */
public class EventManagerDcs implements EventManager {

    /**
     * The same text separates the parts in post and is named in the Content-Type header, so the
     * two must stay equal.
     */
    private static final String BOUNDARY = "--BD**VR++LIB";

    private final EventContext context;
    private final ArrayList<EventListener> listeners = new ArrayList<EventListener>();
    /**
     * Replaced on every start; the closing call copies both references into finals before its
     * thread starts.
     */
    private JSONObject params;
    private ByteArrayOutputStream body = new ByteArrayOutputStream();

    public EventManagerDcs(Context context) {
        this.context = new EventContext(context);
    }

    @Override
    public void send(String name, String params, byte[] data, int offset, int length) {
        try {
            if ("eventpost.start".equals(name)) {
                // Params that are not JSON object text throw, and the catch below reports it with
                // an empty message id.
                this.params = new JSONObject(params);
                // A new stream is made rather than a reset, because an upload still running may be
                // reading the previous one.
                body = new ByteArrayOutputStream();
            } else if ("eventpost.data".equals(name) && null != data) {
                body.write(data);
            } else if ("eventpost.data".equals(name)) {
                // A closing call with no start before it finds params null. The
                // NullPointerException is then reported by the catch below.
                final String id = this.params.optString("messageId");
                final JSONObject event = this.params;
                final ByteArrayOutputStream eventData = body;
                // Posting off the caller's thread keeps send from blocking on the network. As a
                // result, listeners hear the outcome on this thread.
                new Thread("dcs-post") {
                    @Override
                    public void run() {
                        try {
                            post(id, event, eventData);
                        } catch (Exception e) {
                            // Any failure in post lands here: an HTTP status of 400 or more, a bad
                            // url, or an answer that is not JSON. e + "" gives the exception class
                            // and message.
                            publish(id, 2, 0x40002, e + "", null);
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            publish("", 2, 0x40002, e + "", null);
        }
    }

    private void post(String messageId, JSONObject params, ByteArrayOutputStream body) throws Exception {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(gz);
        gzip.write(params.toString().getBytes("utf-8"));
        gzip.close();
        byte[] json = gz.toByteArray();
        // Overwrites the two magic bytes of the gzip header. The flags, deflate data and trailer
        // that follow stay as written.
        json[0] = 0x75;
        json[1] = 0x7B;
        // Each part starts with this delimiter and has no part headers of its own; the closing
        // delimiter adds a trailing "--".
        byte[] open = ("\r\n--" + BOUNDARY + "\r\n").getBytes();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(open);
        out.write(json);
        out.write(open);
        body.writeTo(out);
        out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes());
        Map<String, String> headers = new HashMap<String, String>();
        // The headers are copied into a new map, so the Content-Type set next never enters the
        // shared static map. It also replaces any Content-Type that map holds.
        if (null != BDSHttpRequestMaker.postEventHeaders) {
            headers.putAll(BDSHttpRequestMaker.postEventHeaders);
        }
        headers.put("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        // decoder-server.url wins over url. With neither, the empty url fails in httpRequest and
        // is reported as a network error.
        String url = params.optString("decoder-server.url", params.optString("url"));
        String answer = context.httpRequest(url, headers, out.toByteArray(), true);
        JSONObject res = new JSONObject(answer);
        // A missing err_no counts as -1. So {"err_no":0} gives domain 0 and code 0, {"err_no":5}
        // gives domain 4 and code 5, and {} gives domain 4 and code -1.
        int errNo = res.optInt("err_no", -1);
        publish(messageId, 0 == errNo ? 0 : 4, errNo, res.optString("err_msg"), answer.getBytes("utf-8"));
    }

    private void publish(String messageId, int errorDomain, int errorCode, String desc, byte[] data) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("errorCode", errorCode);
        map.put("errorDomain", errorDomain);
        map.put("dcsMessageid", messageId);
        map.put("isEnd", true);
        map.put("desc", desc);
        String json = new JSONObject(map).toString();
        // Listeners run while the list lock is held, so a listener must not register or unregister
        // from inside onEvent.
        synchronized (listeners) {
            for (EventListener listener : listeners) {
                listener.onEvent("dcs.partial", json, data, 0, null == data ? 0 : data.length);
            }
        }
    }

    @Override
    public void registerListener(EventListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void unregisterListener(EventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }
}
