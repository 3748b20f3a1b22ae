/*
 * Stands in for a voice activity detector without looking at the audio. send maps start, data and
 * stop messages under the input prefix onto output-prefix events through EventManagerMessagePool.
 * A start opens a speech segment at once, and every data chunk is passed on with detect 1. A stop
 * closes the segment and finishes the session. Apart from the owner and the two prefixes, no state
 * is kept between messages.
 */
package com.baidu.speech;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * 不做检测的VAD：start 即 begin，stop 即 end，data 全部透传。
 */
public class EventManagerVadEmpty implements EventManagerSubModule {
    private static final String TAG = "EventManagerMfe";
    private static final Logger logger = Logger.getLogger(TAG);

    private static final byte[] CACHE_BUFFER = new byte[32768];

    private String prefInput;
    private String prefOutput;
    private EventManager mOwner;

    EventManagerVadEmpty() {
        this("vad", "vad");
    }

    EventManagerVadEmpty(String pref) {
        this(pref, pref);
    }

    EventManagerVadEmpty(String pref_input, String pref_output) {
        this.prefInput = pref_input;
        this.prefOutput = pref_output;

    }

    /**
     * Every event below is offered with this owner, so it should be set before the first send.
     */
    public void setOwner(EventManager owner) {
        this.mOwner = owner;
    }

    /**
     * Listeners are not stored; events reach consumers only through the message pool with mOwner.
     */
    @Override
    public void registerListener(EventListener listener) {

    }

    @Override
    public void unregisterListener(EventListener listener) {

    }


    @Override
    public void send(String message, String params, byte[] data, int offset, int length) {
        // Prefixing works as in the MFE module: with default prefixes, start becomes vad.start,
        // and matching ignores case.
        if (!message.contains(".")) {
            message = prefInput + "." + message;
        }
        if ((prefInput + ".start").equalsIgnoreCase(message)) {
            EventManagerMessagePool.offer(mOwner, prefOutput + ".start-calling", new JSONObject(), data, offset, length);
            EventManagerMessagePool.offer(mOwner, prefOutput + ".start-called", new JSONObject(), data, offset, length);
            // begin follows start-called within the same call and carries sentence-id 0 on every
            // start.
            Map begin = new HashMap();
            begin.put("sentence-id", 0);
            EventManagerMessagePool.offer(mOwner, prefOutput + ".begin", new JSONObject(begin), data, offset, length);
        }
        if ((prefInput + ".data").equalsIgnoreCase(message)) {
            // detect is always 1, and the chunk goes out with the same data, offset and length it
            // arrived with.
            Map map = new HashMap();
            map.put("detect", 1);
            EventManagerMessagePool.offer(mOwner, prefOutput + ".data", new JSONObject(map), data, offset, length);
        }
        if ((prefInput + ".stop").equalsIgnoreCase(message)) {
            // end is sent before stop-called so the speech segment closes before the module
            // reports stopped; finish then ends the session as the other VADs do.
            EventManagerMessagePool.offer(mOwner, prefOutput + ".end", new JSONObject(), data, offset, length);
            Map map = new HashMap();
            map.put("error", 0);
            map.put("desc", "ok");
            EventManagerMessagePool.offer(mOwner, prefOutput + ".stop-called", new JSONObject(map), data, offset, length);
            // finish carries no audio: null data with offset and length 0.
            EventManagerMessagePool.offer(mOwner, prefOutput + ".finish", new JSONObject(), null, 0, 0);
        }
    }

    static {
        // A loading failure is printed and ignored, so the class still loads.
        try {
            System.loadLibrary("BDVoiceRecognitionClient_MFE_V1");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
