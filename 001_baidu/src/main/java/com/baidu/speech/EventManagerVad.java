/*
 * Runs a pluggable voice-activity detector over PCM audio and turns its results into sentence
 * events for the owner. Messages are routed by substring: start checks the timeouts and
 * re-initializes the detector, data passes chunks to detect, and stop and cancel free it. detect
 * converts each little-endian 16-bit chunk to shorts, asks the VadInterface for a "begin end"
 * pair, and from it emits begin, data and end events tagged with a sentence id, holding up to 12
 * recent silent chunks so they can be sent once speech begins. It also counts silence, throwing
 * "#6, No speech input." when none starts in time and emitting finish once trailing silence nears
 * the end-point timeout. Output events use prefOutput; input names without a dot get prefInput.
 */
package com.baidu.speech;

import static com.baidu.speech.EventManagerMessagePool.offer;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class EventManagerVad implements EventManagerSubModule {

    interface VadInterface {
        public int AudioSegInitial(Context context, JSONObject params) throws Exception;

        public String AudioSegDetect(short[] data, int len, boolean isLastData) throws Exception;

        public int AudioSegReset();

        public int AudioSegFree();

    }

    private static final String TAG = "vad";
    protected static final Logger logger = Logger.getLogger(TAG);
    private EventManager mOwner;
    private final VadInterface vad;
    private Context context;
    private String prefInput;
    private String prefOutput;

    /**
     * Recent silent chunks, at most 12, held so the audio just before speech can be sent as data
     * when a begin is detected; cleared on start and at each sentence end.
     */
    private LinkedList<byte[]> caches = new LinkedList<byte[]>();
    private boolean calledStart;
    private boolean calledEnd;
    private static final byte[] CACHE_BUFFER = new byte[32768];

    private boolean mAccept;
    /**
     * Static, so every instance shares one flag; a start or stop in one instance changes whether
     * data is accepted in all of them.
     */
    private static volatile boolean mModelVadInited = false;

    private static final int VAD_BEGINPOINT_TIMEOUT_DEFAULT = 8000;

    private static final int VAD_ENDPOINT_TIMEOUT_DEFAULT = 8000;

    /**
     * An end-point timeout of 0 disables the finish event; only the begin-point timeout still
     * applies.
     */
    private static final int VAD_ENDPOINT_TIMEOUT_IGNORE = 0;

    private int mVadBeginPointTimeOut = VAD_BEGINPOINT_TIMEOUT_DEFAULT;

    private int mVadEndPointTimeOut = VAD_ENDPOINT_TIMEOUT_DEFAULT;

    /**
     * Silence counters grow by length / 36 per silent chunk, counted in the same units as the
     * timeouts they are compared with.
     */
    private int mVadBeginPointSilentMills = 0;

    private int mVadEndPointSilentMills = 0;

    private int mSentenceIndex = 0;

    EventManagerVad(Context context, VadInterface vadImpl) {
        this(context, "vad", "vad", vadImpl);
    }

    EventManagerVad(Context context, String pref, VadInterface vadImpl) {
        this(context, pref, pref, vadImpl);
    }

    EventManagerVad(Context context, String prefInput, String prefOutput, VadInterface vadImpl) {
        this.context = context;
        this.prefInput = prefInput;
        this.prefOutput = prefOutput;

        vad = vadImpl;
    }

    @Override
    public void setOwner(EventManager mOwner) {
        this.mOwner = mOwner;
    }

    @Override
    public void registerListener(EventListener listener) {
        // not implemented
    }

    @Override
    public void unregisterListener(EventListener listener) {
        // not implemented
    }

    @Override
    public void send(String name, String params, final byte[] data, final int offset, final int length) {
        try {

            JSONObject json = new JSONObject(params);

            send(name, json, data, offset, length);

        } catch (Exception e) {
            e.printStackTrace();
            String error = prefOutput + ".error";

            // Extracts the number after '#' in the exception text as the error code, defaulting to
            // "7"; for example, "java.lang.Exception: #6, No speech input." gives error "6". The
            // original data is sent along with the error event.
            offer(mOwner, error, new JSONObject(new HashMap() {
                        {
                            String desc = e + "";
                            final Pattern p = Pattern.compile(".*?#(\\d+)[\t]*,.+");
                            final Matcher m = p.matcher(desc);

                            String errorCode = "7";

                            while (m.find()) {
                                errorCode = m.group(1);
                                break;
                            }

                            put("error", errorCode);

                            put("desc", desc);
                        }
                    }
                    ).toString()
                    , data, offset, length);

        }
    }

    public void send(String name, JSONObject params, final byte[] data, final int offset, final int length) throws Exception {

        if (!name.contains(".")) {
            // A bare name gets the input prefix, so "start" becomes "vad.start" with the default
            // prefixes.
            name = prefInput + "." + name;
        }

        // Routing uses substring tests with independent ifs, so any name containing "start",
        // "stop", "cancel" or "data" anywhere triggers that branch, and a name containing several
        // words triggers each of them in turn.
        if (name.contains("start")) {
            offer(mOwner, prefOutput + ".start-calling");

            mVadBeginPointTimeOut = params.optInt("vad.beginpoint-timeout",
                    VAD_BEGINPOINT_TIMEOUT_DEFAULT);
            // The begin-point timeout must lie in 2000..60000; the end-point timeout may be at
            // most the 8000 default. A violation throws before the detector is touched.
            if (mVadBeginPointTimeOut < 2000) {
                throw new Exception("bad begin point");
            }
            if (mVadBeginPointTimeOut > 60000) {
                throw new Exception("begin point too large");
            }

            mVadEndPointTimeOut = params.optInt("vad.endpoint-timeout",
                    VAD_ENDPOINT_TIMEOUT_DEFAULT);
            if (mVadEndPointTimeOut > VAD_ENDPOINT_TIMEOUT_DEFAULT) {
                throw new Exception("endpoint too large");
            }

            // The detector is freed and the shared flag cleared before re-initializing, so a
            // failed AudioSegInitial leaves data rejected instead of running on a stale state.
            vad.AudioSegFree();
            mModelVadInited = false;

            int r = vad.AudioSegInitial(context, params);

            if (r != 0) {
                throw new Exception("AudioSegInitial=" + r);
            }
            mModelVadInited = true;

            // Each start begins a new count of silence and sentences.
            mVadBeginPointSilentMills = 0;
            mVadEndPointSilentMills = 0;
            mSentenceIndex = 0;
            calledStart = false;
            calledEnd = false;
            caches.clear();

            mAccept = true;
            offer(mOwner, prefOutput + ".start-called");
        }

        if (name.contains("stop")) {
            // A sentence that began but has not ended is closed with an end event before stopping,
            // so listeners always get a matching end.
            if (calledStart && !calledEnd) {
                Map map = new HashMap();
                offer(mOwner, prefOutput + ".end", new JSONObject(map), data, offset, length);
                calledEnd = true;
            }

            offer(mOwner, prefOutput + ".stop-calling");

            vad.AudioSegFree();

            mModelVadInited = false;

            mAccept = false;

            offer(mOwner, prefOutput + ".stop-called");

            // force timeout
            mVadEndPointSilentMills += (3600 * 1000);

            // The final call passes an empty chunk with last=true; with the counter pushed far
            // past any timeout, it emits finish unless the end-point timeout is 0.
            detect(new byte[0], 0, 0, true);
        }

        if (name.contains("cancel")) {
            offer(mOwner, prefOutput + ".cancel-calling");

            vad.AudioSegFree();

            mModelVadInited = false;

            mAccept = false;

            offer(mOwner, prefOutput + ".cancel-called");
        }

        if (name.contains("data")) {

            // Data is dropped with a warning when the module is not accepting, for example after a
            // finish or a no-speech timeout, or when the shared detector flag is not set.
            if (!mAccept) {
                logger.warning(String.format("mAccept=%s, skip message %s",
                        name,
                        params
                ));
            } else if (!mModelVadInited) {
                logger.warning(String.format("mModelVadInited=%s, skip message %s",
                        mModelVadInited,
                        name + ", " + params
                ));
            } else {

                detect(data, offset, length, false);

            }
        }

    }

    private void detect(final byte[] data, int offset, int length, boolean last) throws Exception {

        // A copy is kept because caches and the data event hold the chunk after this call returns,
        // while the caller's array may be reused.
        byte[] copy = Arrays.copyOfRange(data, offset, offset + length);

        // Two bytes per sample, little-endian; an odd trailing byte is ignored, so 3200 bytes
        // become 1600 shorts.
        short[] shorts = new short[length / 2];
        ByteBuffer.wrap(data, offset, length)
                .order(ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer().get(shorts, 0, shorts.length);

        String seg = vad.AudioSegDetect(shorts, shorts.length, last);
        String[] arr = seg.split(" ");

        // The detector answers "begin end" as two integers, with -1 meaning not found.
        long segBegin = Integer.parseInt(arr[0]);
        long segEnd = Integer.parseInt(arr[1]);

        // A begin value of -4 is treated as -1 (no speech yet).
        if (segBegin == -4) {
            segBegin = -1;
        }

        // Both -1 means silence: the chunk is cached, and the silence counter for the current
        // phase grows; for example, a 3200-byte chunk adds 88.
        if (segBegin == -1 && segEnd == -1) {
            caches.add(copy);
            while (caches.size() > 12) {
                caches.removeFirst();
            }
            // 静音
            if (mSentenceIndex > 0) {
                // end point silent
                mVadEndPointSilentMills += (length / 36);
            } else if (mSentenceIndex == 0) {
                // begin point silent
                mVadBeginPointSilentMills += (length / 36);
            }
        } else if (segBegin > -1 && segEnd == -1) {
            // Speech in progress resets the trailing-silence counter.
            mVadEndPointSilentMills = 0;
            // On the first speech chunk of a sentence, begin is sent, then the cached chunks as
            // data with the same id, and only then the sentence index is increased, so the current
            // chunk below carries the new id.
            if (!calledStart) {
                Map map = new HashMap();
                map.put("sentence-id", mSentenceIndex);
                offer(mOwner, prefOutput + ".begin", new JSONObject(map), data, 0, data.length);

                while (caches.size() > 0) {
                    byte[] cached = caches.removeFirst();
                    Map cachedMap = new HashMap();
                    cachedMap.put("sentence-id", mSentenceIndex);
                    offer(mOwner, prefOutput + ".data", new JSONObject(cachedMap), cached, 0, cached.length);
                }

                // 在speech中分句
                mSentenceIndex++;

                calledStart = true;
            }

            Map map = new HashMap();
            map.put("sentence-id", mSentenceIndex);
            offer(mOwner, prefOutput + ".data", new JSONObject(map), copy, 0, length);

        } else if (segBegin > -1 && segEnd > -1) {
            // A complete segment sends one end event with the detector's begin and end values,
            // then resets the flags and clears the cache so the next speech opens a new sentence.
            mVadEndPointSilentMills = 0;
            if (!calledEnd) {

                // 回调参数
                Map map = new HashMap();
                map.put("sentence-id", mSentenceIndex);
                map.put("begin", segBegin);
                map.put("end", segEnd);

                offer(mOwner, prefOutput + ".end", new JSONObject(map), data, offset, length);
                calledEnd = true;
            }

            caches.clear();
            calledStart = false;
            calledEnd = false;
        }

        // 从start算起的无输入
        if (mVadBeginPointSilentMills > this.mVadBeginPointTimeOut) {
            // The thrown message carries code 6, which the String send turns into an error event.
            mAccept = false;
            throw new Exception("#6, No speech input.");
        }

        // Finish fires once trailing silence comes within 1000 of the timeout; with the 8000
        // default, after it exceeds 7000. Accepting stops, so later data is skipped.
        if (mVadEndPointSilentMills > 0
                && mVadEndPointSilentMills + 1000 > mVadEndPointTimeOut
                && mVadEndPointTimeOut != VAD_ENDPOINT_TIMEOUT_IGNORE) {
            offer(mOwner, prefOutput + ".finish", new JSONObject(), null, 0, 0);

            mAccept = false;
        }

    }

}
