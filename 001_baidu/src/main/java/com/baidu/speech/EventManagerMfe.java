/*
 * Wraps a native audio front end behind a string-message interface. send takes start, data and
 * stop messages under the input prefix and answers with events under the output prefix through
 * EventManagerMessagePool. A start resets the native engine with the key/value pairs of
 * mfeInputParms. Each data chunk is turned into 16-bit samples, fed to the engine and checked with
 * Detect, and stop exits the engine. calledBegin and calledEnd are cleared on each start, so each
 * session gets at most one begin and one end.
 */
package com.baidu.speech;

import com.baidu.voicerecognition.android.LibFactory;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * 音频预处理（MFE）模块，识别音频，要求16K，16bit。
 * data 方法，可以发送采集的数据字节数组
 */

public class EventManagerMfe implements EventManagerSubModule {
    private static final String TAG = "EventManagerMfe";
    private static final Logger logger = Logger.getLogger("EventManagerMfe");

    /**
     * Static, so every instance shares this 32768-byte target for GetCallbackData.
     */
    private static final byte[] CACHE_BUFFER = new byte[32768];

    private String prefInput;
    private String prefOutput;
    private EventManager mOwner;

    /**
     * With no argument both prefixes are vad, and with one argument input and output share it, so
     * vad.start in gives vad.start-calling out.
     */
    EventManagerMfe() {
        this("vad", "vad");
    }

    EventManagerMfe(String pref) {
        this(pref, pref);
    }

    EventManagerMfe(String pref_input, String pref_output) {
        this.prefInput = pref_input;
        this.prefOutput = pref_output;

    }

    public void setOwner(EventManager owner) {
        this.mOwner = owner;
    }


    public void registerListener(EventListener listener) {

    }

    public void unregisterListener(EventListener listener) {

    }


    // key/value pairs for the native MFE parameters
    int[] mfeSearchParams = new int[]{
            8, 0,
            10, 0,
            11, 1,
            12, 0,
            14, 0,
            13, 16000,
            14, 4
    };

    /**
     * Read as key/value pairs on each start: entries 0 and 1 give SetParam(1, 250), entries 2 and
     * 3 give SetParam(2, 1875), and so on in array order.
     */
    int[] mfeInputParms = new int[]{
            1, 250,
            2, 1875,
            3, 10,
            4, 5,

            8, 0,
            10, 1,

            13, 16000,
            14, 4,

            16, 5,
            21, 1,
    };

    public void send(String message, String params, byte[] data, int offset, int length) {
        // A bare name gets the input prefix, so start becomes vad.start. A name that already has a
        // dot keeps its own prefix, and if that differs from prefInput it matches none of the
        // branches below and is ignored. Matching ignores case.
        if (!message.contains(".")) {
            message = prefInput + "." + message;
        }
        if ((prefInput + ".start").equalsIgnoreCase(message)) {
            EventManagerMessagePool.offer(mOwner, prefOutput + ".start-calling", new JSONObject(), data, offset, length);

            // Exit runs before the parameters and Init, so a second start without a stop begins
            // from Exit rather than a second Init.
            jni.Exit();

            for (int i = 0; i < mfeInputParms.length; i += 2) {
                int key = mfeInputParms[i];
                int val = mfeInputParms[i + 1];
                jni.SetParam(key, val);
            }

            jni.Init();
            // Clearing both flags lets the new session send its own begin and end.
            calledBegin = false;
            calledEnd = false;

            EventManagerMessagePool.offer(mOwner, prefOutput + ".start-called", new JSONObject(), data, offset, length);
        }
        if ((prefInput + ".data").equalsIgnoreCase(message)) {
            // Bytes become native-order 16-bit samples, so 640 bytes give 320 samples.
            short[] shorts = byteToShortArray(data, offset, length);
            jni.SendData(shorts, shorts.length);
            // copyOfRange pads with zeros when fewer than 20 samples arrived, so a short chunk
            // logs trailing zeros.
            logger.info("mfe SendData: " + Arrays.toString(Arrays.copyOfRange(shorts, 0, 20)));
            int detect = jni.Detect();
            logger.info("mfe Detect: " + detect);
            // Detect result 1 sends begin and 2 sends end. Each is sent at most once per start.
            if (!calledBegin && detect == 1) {
                EventManagerMessagePool.offer(mOwner, prefOutput + ".begin", new JSONObject(), data, offset, length);
                jni.GetCallbackData(CACHE_BUFFER, CACHE_BUFFER.length);
                calledBegin = true;
            }
            // Every chunk produces a data event carrying the raw detect code. For a chunk that
            // triggers begin, begin goes out before it, and for one that triggers end, end goes
            // out after it.
            HashMap map = new HashMap();
            map.put("detect", detect);
            EventManagerMessagePool.offer(mOwner, prefOutput + ".data", new JSONObject(map), data, offset, length);

            if (!calledEnd && detect == 2) {
                EventManagerMessagePool.offer(mOwner, prefOutput + ".end", new JSONObject(), data, offset, length);
                jni.GetCallbackData(CACHE_BUFFER, CACHE_BUFFER.length);
                calledEnd = true;
            }
            // Runs once for every data message, in addition to the calls made when begin or end
            // fires.
            jni.GetCallbackData(CACHE_BUFFER, CACHE_BUFFER.length);
            lastDetect = detect;
        }
        if ((prefInput + ".stop").equalsIgnoreCase(message)) {
            // Stop leaves calledBegin and calledEnd as they are; only the next start clears them.
            jni.Exit();
            HashMap map = new HashMap();
            map.put("error", 0);
            map.put("desc", "ok");
            EventManagerMessagePool.offer(mOwner, prefOutput + ".stop-called", new JSONObject(map), data, offset, length);
        }
    }

    int lastDetect = 0;
    boolean calledBegin;
    boolean calledEnd;

    static {
        // Any Throwable from loading is printed and swallowed, so the class still loads.
        try {
            System.loadLibrary("BDVoiceRecognitionClient_MFE_V1");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private final LibFactory.JNI jni = LibFactory.create(1);

    /**
     * Copies size bytes from off into a buffer in native byte order and reads them back as shorts.
     * Size 6 gives 3 shorts, odd size 5 gives 2 and drops the last byte, and size 0 returns an
     * empty array.
     */
    public static short[] byteToShortArray(byte[] byteArray, int off, int size) {
        if (size == 0) {
            return new short[0];
        }
        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.order(ByteOrder.nativeOrder());
        buffer.put(byteArray, off, size);
        buffer.clear();

        short[] shortArray = new short[size / 2];
        buffer.asShortBuffer().get(shortArray);
        return shortArray;
    }

}
