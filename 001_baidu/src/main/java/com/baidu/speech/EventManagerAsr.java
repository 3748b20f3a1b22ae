/*
 * Runs one speech-recognition session by passing named events between the caller and three
 * sub-modules: a microphone, a voice-activity detector and a decoder proxy. The caller's
 * asr.start, asr.stop and asr.cancel arrive through send, which also handles the mic.*, vad.* and
 * dec.* events that the modules report. Each handler forwards work through EventManagerMessagePool
 * and reports asr.* events to registered listeners on the main looper. asr.start fills in server,
 * timeout and VAD defaults, builds the modules, plays an optional start sound and, when a grammar
 * is given, compiles local intent patterns on a background thread. Audio moves from mic.data to
 * vad.data to dec.data, and dec.finish or any error ends in publishFinish, which detaches the
 * modules and clears mUsingAsrStartParams so that a new asr.start is accepted.
 */
package com.baidu.speech;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音识别 eventmanager
 *
 * @see EventManagerMic
 * @see EventManagerVadEmpty
 * @see EventManagerDec
 */
public class EventManagerAsr implements EventManager {

    private static final String TAG = "EventManagerAsr";

    private static final Logger logger = Logger.getLogger(TAG);

    /**
     * Maps a language or NLU name joined directly to a VAD name onto an integer id, filled once by
     * the static block below. The prefixes differ, so keys cannot collide: "en-GB" plus "input"
     * gives "en-GBinput", which maps to 1737.
     */
    private static final TreeMap<Object, Object> PARAMS_MAP = new TreeMap<Object, Object>();

    /**
     * 中文---汉语
     */
    public static final String LANGUAGE_CHINESE = "cmn-Hans-CN";
    /**
     * 粤语---广东话
     */
    public static final String LANGUAGE_CANTONESE = "yue-Hans-CN";
    /**
     * 四川话
     */
    public static final String LANGUAGE_SICHUAN = "sichuan-Hans-CN";
    /**
     * 英语
     */
    public static final String LANGUAGE_ENGLISH = "en-GB";

    /**
     * 不需要语义
     */
    public static final String NLU_DISABLE = "disable";
    /**
     * 需要带语义
     */
    public static final String NLU_ENABLE = "enable";
    /**
     * 所有的都需要 语义理解
     */
    public static final String NLU_ENABLE_ALL = "enable-all";

    private static final String VAD_SEARCH = "search";

    private static final String VAD_INPUT = "input";
    /**
     * 无vad
     */
    private static final String VAD_TOUCH = "touch";

    private static final String VAD_MODEL_VAD = "model-vad";

    static {

        /*
         * 语言 + vad 对应的 pdt, 语义 + vad 对应的 ptc
         */
        Object[] data = new Object[]{LANGUAGE_CHINESE + VAD_TOUCH, 1536,
                LANGUAGE_CHINESE + VAD_SEARCH, 1536,
                LANGUAGE_CHINESE + VAD_MODEL_VAD, 1536,
                LANGUAGE_CHINESE + VAD_INPUT, 521,

                LANGUAGE_CANTONESE + VAD_TOUCH, 1636,
                LANGUAGE_CANTONESE + VAD_SEARCH, 1636,
                LANGUAGE_CANTONESE + VAD_MODEL_VAD, 1636,
                LANGUAGE_CANTONESE + VAD_INPUT, 1637,

                LANGUAGE_ENGLISH + VAD_TOUCH, 1736,
                LANGUAGE_ENGLISH + VAD_SEARCH, 1736,
                LANGUAGE_ENGLISH + VAD_MODEL_VAD, 1736,
                LANGUAGE_ENGLISH + VAD_INPUT, 1737,

                LANGUAGE_SICHUAN + VAD_TOUCH, 1836,
                LANGUAGE_SICHUAN + VAD_SEARCH, 1836,
                LANGUAGE_SICHUAN + VAD_MODEL_VAD, 1836,
                LANGUAGE_SICHUAN + VAD_INPUT, 1837,

                // 没有语义.
                NLU_DISABLE + VAD_TOUCH, 1,
                NLU_DISABLE + VAD_SEARCH, 1,
                NLU_DISABLE + VAD_MODEL_VAD, 1,
                NLU_DISABLE + VAD_INPUT, 101,

                // 有语义
                NLU_ENABLE + VAD_TOUCH, 305,
                NLU_ENABLE + VAD_SEARCH, 305,
                NLU_ENABLE + VAD_MODEL_VAD, 305,
                NLU_ENABLE + VAD_INPUT, 305,

                // 全语义
                NLU_ENABLE_ALL + VAD_TOUCH, 305,
                NLU_ENABLE_ALL + VAD_SEARCH, 305,
                NLU_ENABLE_ALL + VAD_MODEL_VAD, 305,
                NLU_ENABLE_ALL + VAD_INPUT, 305,
        };
        // The array alternates key and value, so the step of two pairs data[i] with data[i + 1];
        // an odd length would throw on the last key.
        for (int i = 0; i < data.length; i += 2) {
            PARAMS_MAP.put(data[i], data[i + 1]);
        }
    }



    /**
     * One shared instance, passed as the empty parameter set and the empty event payload.
     */
    private static final JSONObject EMPTY_JSON = new JSONObject();

    /**
     * Wraps the Android context and supplies the helpers used here: default parameters through
     * Policy, grammar loading, power computation, joining and JSON search.
     */
    private final EventContext context;
    private AudioManager mAudioManager;
    /**
     * Set per session from the audio.focus start parameter and read again when focus is given
     * back.
     */
    private boolean isAudioFocus = false;

    public EventManagerAsr(Context context) {
        this.context = new EventContext(context);
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    private EventManagerSubModule mic;
    private EventManagerSubModule vad;
    private EventManagerSubModule dec;
    /**
     * The parameters of the running session. Non-null means a session is active: handleAsrStart
     * rejects a second start while it is set, and only publishFinish or handleAsrCancel clear it.
     */
    private JSONObject mUsingAsrStartParams;
    /**
     * The last compiled grammar. It is never cleared, so a later session without a grammar of its
     * own still matches against it.
     */
    private JSONObject usingSimpleNlp;
    /**
     * A single worker thread, so grammar builds run one at a time and in the order they were
     * submitted.
     */
    private ExecutorService nluBuilderThread = Executors.newSingleThreadExecutor();
    /**
     * Pending grammar build. fillNlpResult waits on it once, caches the result in usingSimpleNlp
     * and drops it.
     */
    private Future<JSONObject> nlpFuture;
    /**
     * True when the caller set vad.endpoint-timeout to exactly 0. publishFinish then does nothing,
     * so the session stays open until asr.cancel.
     */
    private boolean mLongSpeech;

    /**
     * Plays the optional session sounds. asr.end uses sound_end, and asr.finish uses sound_success
     * when error is 0 or missing, and sound_error otherwise. The ids come from the start
     * parameters, so nothing plays once they are cleared.
     */
    private void sounds(String name, JSONObject params) {

        if ("asr.end".equals(name) && null != mUsingAsrStartParams) {
            int resId = mUsingAsrStartParams.optInt("sound_end", -1);
            play(context, resId, false);
        }

        if ("asr.finish".equals(name)) {
            int error = params.optInt("error", 0);
            if (error == 0) {
                // 表示百度识别正常走完
                if (null != mUsingAsrStartParams) {
                    int resId = mUsingAsrStartParams.optInt("sound_success", -1);
                    play(context, resId, false);
                }
            } else {
                if (null != mUsingAsrStartParams) {
                    int resId = mUsingAsrStartParams.optInt("sound_error", -1);
                    play(context, resId, false);
                }
            }
        }
    }

    /**
     * Plays a raw resource id or a URI string through a fresh MediaPlayer. With sync true the
     * calling thread waits until playback stops. Any failure, including a null player from create,
     * lands in the catch and is only logged.
     */
    private void play(Context context, Object soundRes, boolean sync) {
        if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG) || logger.isLoggable(Level.ALL)) {
            logger.log(Level.INFO, "playing: " + soundRes);
        }

        if (null == soundRes) {
            return;
        }

        // The callers pass -1 when a sound key is missing, and this check turns that, and any id
        // of zero or below, into silence.
        if (soundRes instanceof Integer) {
            Integer r = (Integer) soundRes;
            if (null == r || r <= 0) {
                return;
            }
        }

        try {
            // A one-element array so the anonymous completion listener can reach the player it has
            // to release.
            final MediaPlayer[] player = new MediaPlayer[1];
            String res = "" + soundRes;
            // Digit-only strings are treated as resource ids, for example "2131623936". Anything
            // else, such as a file or content path, is parsed as a URI.
            if (res.matches("^(0x)?\\d+$")) {
                int resId = Integer.parseInt(res);
                player[0] = MediaPlayer.create(context, resId);
            } else {
                player[0] = MediaPlayer.create(context, Uri.parse(res));
            }
            // The player is released one second after completion, on the main looper rather than
            // inside the callback.
            player[0].setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            player[0].release();
                        }
                    }, 1000);
                }
            });
            player[0].start();
            // Polls every millisecond until playback ends, which blocks the thread that called
            // send for the length of the sound.
            if (sync) {
                try {
                    while (player[0].isPlaying()) {
                        Thread.sleep(1);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "play sound", e);
        }

    }

    /**
     * Plays any matching session sound on the calling thread, then posts one runnable per
     * registered listener to the main looper. Listeners therefore always receive events on the UI
     * thread, in posting order.
     */
    private void publishOnUiThread(final String name, final JSONObject params, final byte[] data, final int offset, final int length) {
        if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG) || logger.isLoggable(Level.ALL)) {
            logger.info("publish[ready by " + Looper.myLooper() + "] " + name + ", " + params + ", byte[" + length + "]");
        }

        sounds(name, params);

        final Handler handler = mainHandler;
        synchronized (listeners) {
            for (final EventListener l : listeners) {
                // params is turned into a string only when the runnable runs, so changes made to
                // the object after publishing can reach listeners.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG) || logger.isLoggable(Level.ALL)) {
                            logger.info("publish[handle by " + Looper.myLooper() + "] " + name + ", " + params + ", byte[" + length + "]");
                        }
                        // A null params is delivered as the text of an empty JSON object. data is
                        // passed as-is, without a copy.
                        l.onEvent(name, null == params ? EMPTY_JSON.toString() : params.toString(), data, offset, length);
                    }
                });
            }
        }
    }

    /**
     * Guarded by its own monitor in register, unregister and publish, so listeners may be added or
     * removed from any thread.
     */
    private final ArrayList<EventListener> listeners = new ArrayList<EventListener>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Ignores null and listeners that are already present, so each listener gets each event once.
     */
    @Override
    public void registerListener(EventListener listener) {
        synchronized (listeners) {
            if (null != listener && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes only the first entry equal to the given listener. A null or unknown listener leaves
     * the list unchanged.
     */
    @Override
    public void unregisterListener(EventListener listener) {
        synchronized (listeners) {
            for (Iterator<EventListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                EventListener mListener = iterator.next();
                if (mListener.equals(listener)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * The single entry point for caller commands and module events. strParams must be empty or a
     * JSON object; bad JSON is rethrown as AndroidRuntimeException to the caller. Exceptions
     * inside the dispatch are instead caught and turned into an asr.finish with an error.
     */
    @Override
    public void send(final String name, final String strParams, final byte[] data, final int off, final int len) {
        if (android.util.Log.isLoggable(TAG, android.util.Log.DEBUG) || logger.isLoggable(Level.ALL)) {
            logger.info("looper(" + Looper.myLooper() + ") send(" + name + ", " + strParams + ", byte[" + len + "])");
        }
        JSONObject params = EMPTY_JSON;
        try {
            if (!TextUtils.isEmpty(strParams)) {
                params = new JSONObject(strParams);
            }
        } catch (JSONException e) {
            throw new AndroidRuntimeException(e);
        }
        try {
            // An empty name is rejected, which ends in the catch below and an error finish.
            if ("".equals(name)) {
                throw new AndroidRuntimeException("bad event");
            }


            if ("asr.start".equals(name)) {
                // asr.enter is posted before the busy check, so listeners see it even when the
                // start then fails with "asr busy!".
                publishOnUiThread("asr.enter", new JSONObject(), null, 0, 0);
                handleAsrStart(name, params, data, off, len);

            } else if ("asr.stop".equals(name)) {
                handleAsrStop(name, params, data, off, len);

            } else if ("asr.cancel".equals(name)) {
                handleAsrCancel(name, params, data, off, len);

            } else if ("mic.start-called".equals(name)) {
                handleMicStartCalled(name, params, data, off, len);

            } else if ("mic.data".equals(name)) {
                handleMicData(name, params, data, off, len);

            } else if ("mic.stop-called".equals(name)) {
                handleMicStopCalled(name, params, data, off, len);

            } else if ("vad.begin".equalsIgnoreCase(name)) {
                // vad.* names match case-insensitively. All other names must match exactly, apart
                // from the two substring checks below.
                handleVadBegin(name, params, data, off, len);

            } else if ("vad.data".equalsIgnoreCase(name)) {
                handleVadData(name, params, data, off, len);

            } else if ("vad.end".equalsIgnoreCase(name)) {
                handleVadEnd(name, params, data, off, len);

            } else if ("vad.finish".equalsIgnoreCase(name)) {
                handleVadFinish(name, params, data, off, len);
                Log.e("demo", "vad.finish-called");

            } else if ("dec.data-called, dec.finish".contains(name)) {
                // Matches by substring of this literal, so both "dec.data-called" and "dec.finish"
                // reach the shared handler.
                handleDecDataCalledAndFinish(name, params, data, off, len);

            } else if ("dec.cancel-called".contains(name)) {
                publishOnUiThread("asr.exit", EMPTY_JSON, null, 0, 0);

            }


        } catch (Exception e) {
            e.printStackTrace();
            String desc = e + "";
            // Takes the error code from the exception text when it holds "#digits", optional tabs,
            // then a comma. For "java.lang.Exception: net #2001, timeout" the code is 2001.
            // Without such a marker, as with "asr busy!", the code stays 7.
            Pattern pattern = Pattern.compile(".*?#(\\d+)[\t]*,.+");
            Matcher matcher = pattern.matcher(desc);
            String errorCode = "7";
            if (matcher.find()) {
                errorCode = matcher.group(1);
            }
            publishFinishByError(Integer.parseInt(errorCode), desc);

        }

        // An error event from any module closes the session with that module's error, or -1 when
        // it gave none, and its desc. This check runs after the dispatch above.
        if ("mic.error, vad.error, dec.error".contains(name)) {
            int error = params.optInt("error", -1);
            String desc = params.optString("desc");
            publishFinishByError(error, desc);
        }

    }


    /**
     * Completes the start parameters in place with defaults for timeouts, sample rate, server
     * fields, the pdt and ptc ids and the fun bit mask. Values the caller supplied win over every
     * default here.
     */
    private void readyParamsForAsrStart(JSONObject params) throws JSONException {

        String paramVad = params.optString("basic.vad", params.optString("vad", VAD_SEARCH));
        // Only fills a missing timeout: 800 ms for search or any other VAD, 2800 for input and
        // 60000 for touch. An explicit 0 was already read as long-speech mode before this runs.
        if (!params.has("vad.endpoint-timeout")) {
            int timeout = 800;
            if ("input".equals(paramVad)) {
                timeout = 2800;
            }
            if ("touch".equals(paramVad)) {
                timeout = 60000;
            }
            params.put("vad.endpoint-timeout", timeout);
        }

        String language = params.optString("language", LANGUAGE_CHINESE);
        String vad = params.optString("basic.vad", params.optString("vad", VAD_SEARCH));
        // The sample rate comes from audio.sample, then sample, then the Policy default. It is
        // then copied to the mic, bv32 and plain sample keys so every module reads the same rate.
        int sample = params.optInt("audio.sample", params.optInt("sample", Policy.sample(context)));
        params.put("decoder-server.auth", params.optString("decoder-server.auth", params.optString("auth", "false")));
        String fixApp = params.optString("decoder-server.fix-app", "");
        String runtimeApp = params.optString("decoder-server.app", Policy.app(context));
        // fix-app is a prefix joined with a slash, so fix-app "x" and app "y" give "x/y". An empty
        // fix-app leaves just the runtime app.
        String app = (null == fixApp || "".equals(fixApp) ? "" : fixApp + "/") + runtimeApp;
        String pfm = params.optString("decoder-server.pfm", Policy.pfm(context));
        String uid = params.optString("decoder-server.uid", Policy.uid(context));
        String ver = params.optString("decoder-server.ver", Policy.ver(context));
        String awa = params.optString("decoder-server.awa", params.optString("keyword"));
        // Focus is requested here and given back in publishFinish or handleAsrCancel.
        isAudioFocus = params.optBoolean("audio.focus",false);
        if(isAudioFocus && mAudioManager != null){
            audioListener = new AudioChange();
            mAudioManager.requestAudioFocus(audioListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

        // 由于PTC一般都是和nlu关联起来. 所以nlu也要作为参数传递过来
        String nlu = params.optString("nlu", NLU_DISABLE);


        params.putOpt("mic.sample", sample);
        params.putOpt("bv32.sample", sample);
        params.putOpt("sample", sample);
        // A caller-supplied glb is kept. The decoder still gets a fresh one in handleAsrStart.
        if (!params.has("decoder-server.glb")) {
            params.putOpt("decoder-server.glb", "" + UUID.randomUUID());
        }
        params.putOpt("decoder-server.app", app);
        params.putOpt("decoder-server.uid", uid);
        params.putOpt("decoder-server.rtn", "json");
        params.putOpt("decoder-server.ver", ver);
        params.putOpt("decoder-server.awa", awa);
        params.putOpt("decoder-server.pfm", pfm);
        params.putOpt("decoder-server.enc", "utf-8");

        // prop_list 优先于 prop
        if (params.has("decoder-server.prop_list")) {
            // Any prop_list value is written back as its string form, so an object given here
            // becomes its JSON text.
            String prop_list = params.optString("decoder-server.prop_list");
            params.putOpt("decoder-server.prop_list", prop_list);
        } else {
            // A comma list such as "1, 2" becomes the string {"prop_list":[1,2]}. A part that is
            // not an integer throws NumberFormatException, which send turns into an error finish.
            String tmp = params.optString("decoder-server.prop", params.optString("prop"));
            if (!TextUtils.isEmpty(tmp)) {
                JSONArray list = new JSONArray();
                String[] arr = tmp.split(",");
                for (String s1 : arr) {
                    Integer i = Integer.parseInt(s1.trim());
                    list.put(i);
                }
                JSONObject propJson = new JSONObject();
                propJson.put("prop_list", list);
                params.putOpt("decoder-server.prop_list", propJson.toString());
            }
        }

        String pdtKey = language + vad;
        // Looks up language plus VAD: "cmn-Hans-CN" with "input" gives 521. Combinations not in
        // the table, such as a "dnn" VAD, fall back to "1536". decoder-server.pdt, then pid,
        // override the table.
        String configPdt = PARAMS_MAP.containsKey(pdtKey) ? "" + PARAMS_MAP.get(pdtKey) : "1536";
        String pdt = params.optString("decoder-server.pdt", params.optString("pid", configPdt));
        params.putOpt("decoder-server.pdt", pdt);

        String ptcKey = nlu + vad;
        // Looks up NLU plus VAD: "disable" with "input" gives 101. Unknown combinations give "305"
        // for enable and "1" for everything else. decoder-server.ptc, then ptc, override the
        // table.
        String configPtc = PARAMS_MAP.containsKey(ptcKey) ? "" + PARAMS_MAP.get(ptcKey)
                : NLU_ENABLE.equals(nlu) ? "305" : "1";

        String ptc = params.optString("decoder-server.ptc", params.optString("ptc", configPtc));
        params.putOpt("decoder-server.ptc", ptc);


        long MASK_EARLY_RETURN = 0x0000;
        long MASK_SENT_SN_LIST = 1 << 8; // 0X100
        long MASK_DISABLE_PUNCTUATION = 1 << 16;
        long MASK_SERVER_VAD = 1 << 18;
        long MASK_CONTACT = 1 << 29;


        // fun must be a decimal integer string, since parseInt throws otherwise. The flags below
        // are ORed onto whatever the caller passed.
        String strFun = params.optString("decoder-server.fun", "0");
        int fun = Integer.parseInt(strFun);

        // 默认尽可能给回调.
        if (params.optBoolean("decoder-server-fun.early-return", !VAD_TOUCH.equals(vad))) {
            fun |= MASK_EARLY_RETURN;
        }
        if (params.optBoolean("decoder-server-fun.disable-punctuation", false)) {
            fun |= MASK_DISABLE_PUNCTUATION;
        }
        // Server VAD is on by default for every VAD except touch. With fun "0" and VAD search, the
        // value becomes 262144 here plus 256 below, giving 262400; with touch it is just 256.
        if (params.optBoolean("decoder-server-fun.server-vad", !VAD_TOUCH.equals(vad))) {
            fun |= MASK_SERVER_VAD;
        }
        if (params.optBoolean("decoder-server-fun.contact", false)) {
            fun |= MASK_CONTACT;
        }


        // This bit is set unconditionally, whatever the flags say.
        fun |= MASK_SENT_SN_LIST;


        params.putOpt("decoder-server.fun", "" + fun);

        // A keyword also sets an audio offset of -2000, and fillNlpResult strips the keyword's
        // length from the recognized text.
        String keyword = params.optString("keyword");
        if (!TextUtils.isEmpty(keyword)) {
            params.put("audio.offset", -2000);
        }
    }


    /**
     * Wraps an error code and description into the finish parameters and ends the session.
     */
    private void publishFinishByError(int error, final String desc) {
        JSONObject params = new JSONObject(new HashMap() {
            {
                put("error", error);
                put("desc", desc);
            }
        });
        publishFinish(params);
    }


    /**
     * The parameters must carry error 0. A dec.finish without an error key gets -1 here, throws
     * "bad stats", and send turns that into an error finish with code 7.
     */
    private void publishFinishBySuccess(JSONObject params) {
        if (params.optInt("error", -1) != 0) {
            throw new AndroidRuntimeException("bad stats");
        }
        publishFinish(params);
    }


    /**
     * Sends cancel and stop to every module, detaches and drops them, gives back audio focus, then
     * publishes asr.finish followed by asr.exit.
     */
    private void publishFinish(JSONObject params) {
        if (mLongSpeech) {
            // ignored
            return;
        }
        // These go out before the fields are cleared below, so they reach the modules of the
        // session that is ending.
        EventManagerMessagePool.offer(mic, "mic.cancel", params, null, 0, 0);
        EventManagerMessagePool.offer(vad, "vad.cancel", params, null, 0, 0);
        EventManagerMessagePool.offer(dec, "dec.stop", params, null, 0, 0);
        EventManagerMessagePool.offer(dec, "dec.cancel", params, null, 0, 0);

        if (mic != null) {
            mic.setOwner(null);
            mic = null;
        }
        if (vad != null) {
            vad.setOwner(null);
            vad = null;
        }
        if (dec != null) {
            dec.setOwner(null);
            dec = null;
        }
        abandonAudioFocus();

        // asr.finish goes through publishOnUiThread, which plays sound_success or sound_error;
        // mUsingAsrStartParams must still be set at that point for the sound to play.
        publishOnUiThread("asr.finish", params, null, 0, 0);
        publishOnUiThread("asr.exit", EMPTY_JSON, null, 0, 0);
        // The session is over, so the next asr.start is accepted.
        mUsingAsrStartParams = null;
    }

    /** Gives back the focus that the session's start took, if it took one. */
    private void abandonAudioFocus() {
        if(isAudioFocus && mAudioManager != null && audioListener != null){
            mAudioManager.abandonAudioFocus(audioListener);
        }
    }

    /**
     * Passed only so focus can be requested and abandoned; focus changes are ignored.
     */
    class AudioChange implements AudioManager.OnAudioFocusChangeListener {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    }
    private AudioChange audioListener = null;

    /**
     * Builds a session: it records and completes the parameters, then starts mic, VAD and decoder
     * in that order, plays the start sound and queues the grammar build. A second call before the
     * session ends throws "asr busy!", which send reports as error 7.
     */
    private void handleAsrStart(String name, JSONObject params, byte[] data, int off, int len) throws Exception {

        if (mUsingAsrStartParams != null) {
            throw new Exception("asr busy!");
        }

        mUsingAsrStartParams = params;

        // Read before readyParamsForAsrStart fills in a default timeout, so only a caller-given 0
        // turns on long-speech mode.
        mLongSpeech = mUsingAsrStartParams.optInt("vad.endpoint-timeout", -1) == 0;


        readyParamsForAsrStart(mUsingAsrStartParams);




        mic = new EventManagerMic();
        mic.setOwner(this);
        EventManagerMessagePool.offer(mic, "mic.start", params, null, 0, 0);


        // Touch uses the empty VAD. Empty, "null", search and input use the model VAD, falling
        // back to MFE if its constructor throws; "dnn", the facade's default, is the model VAD.
        // Any other name fails the start.
        String paramVad = params.optString("basic.vad", params.optString("vad", VAD_MODEL_VAD));
        // When neither VAD key is set, the default here is model-vad, while readyParamsForAsrStart
        // assumed search for timeouts and ids. Neither method writes the key back, so the two
        // defaults stay apart.
        if (VAD_TOUCH.equals(paramVad)) {
            vad = new EventManagerVadEmpty("vad");
        } else if ("model_vad".equalsIgnoreCase(paramVad)
                || "model-vad".equalsIgnoreCase(paramVad) || "dnn".equalsIgnoreCase(paramVad)) {
            vad = new EventManagerVadModule(context, "vad");
        } else if ("mfe".equalsIgnoreCase(paramVad)) {
            vad = new EventManagerVadMfe(context, "vad");
        } else if (TextUtils.isEmpty(paramVad) || "null".equalsIgnoreCase(paramVad)
                || VAD_SEARCH.equalsIgnoreCase(paramVad)
                || VAD_INPUT.equalsIgnoreCase(paramVad)
                || "model_vad".equalsIgnoreCase(paramVad)
                || "model-vad".equalsIgnoreCase(paramVad)) {
            try {
                vad = new EventManagerVadModule(context, "vad");
            } catch (Exception e) {
                vad = new EventManagerVadMfe(context, "vad");
            }
        } else {
            throw new AndroidRuntimeException("bad vad: " + paramVad);
        }

        vad.setOwner(this);
        EventManagerMessagePool.offer(vad, "vad.start", params, null, 0, 0);

        ArrayList<EventManagerSubModule> subs = new ArrayList<EventManagerSubModule>();
        final int ONLY_ONLINE = 0;
        final int ONLY_OFFLINE = 1;
        // Equals 3, so decoder 3 runs both engines. The value 2 falls to the default branch and
        // runs online only.
        final int ONLY_BOTH = 2 | ONLY_OFFLINE;
        // 参数里有grammar的话默认使用双引擎, 否则只使用在线
        int defaultDecoder = mUsingAsrStartParams.has("grammar") ? ONLY_BOTH : ONLY_ONLINE;
        // basic.decoder wins over decoder. Without either, a grammar parameter selects both
        // engines, for example with grammar set and no decoder key the value is 3.
        int decoder = mUsingAsrStartParams.optInt("basic.decoder", mUsingAsrStartParams.optInt("decoder", defaultDecoder));

        switch (decoder) {
            case ONLY_ONLINE:
                subs.add(new EventManagerDec(context, "dec"));
                break;
            case ONLY_OFFLINE:
                subs.add(new EventManagerDec4LocalKws(context, "dec"));
                break;
            case ONLY_BOTH:
                subs.add(new EventManagerDec(context, "dec"));
                subs.add(new EventManagerDec4LocalKws(context, "dec"));
                break;
            default:
                subs.add(new EventManagerDec(context, "dec"));
                break;
        }
        // The decoder gets its own copy of the parameters with a new glb, so the mic and VAD keep
        // the session's glb while the decoder request carries a different one.
        JSONObject decParams = new JSONObject(mUsingAsrStartParams.toString());
        decParams.putOpt("decoder-server.glb", "" + UUID.randomUUID());
        dec = new EventManagerDecProxy("dec", subs);
        dec.setOwner(this);
        EventManagerMessagePool.offer(dec, "dec.start", decParams, null, 0, 0);


        // Played with sync true, so send does not return until the start sound has finished.
        int resId = mUsingAsrStartParams.optInt("sound_start", -1);
        play(context, resId, true);

        /**
         * 加载 grammar, 在后台构建本地语义规则.
         */
        final String uri = params.optString("grammar");
        JSONObject originNlp = null;
        if (null == originNlp) {
            try {
                // The grammar is first read as base64 and, if that fails, as plain text. A failure
                // of either is only logged, and with no grammar no local NLU is built.
                originNlp = context.loadJsonFromUri(uri, false, true);
            } catch (Exception e) {
                Log.i(TAG, "bad grammar(as base64): " + uri);
            }
        }
        if (null == originNlp) {
            try {
                originNlp = context.loadJsonFromUri(uri, false, false);
            } catch (Exception e) {
                Log.i(TAG, "bad grammar(as text): " + uri);
            }
        }
        // slot-data may be a JSON object or a JSON string. A string that is not valid JSON throws
        // here, and the start then ends in an error finish.
        if (null != originNlp) {
            JSONObject tmpSlots = params.optJSONObject("slot-data");
            if (null == tmpSlots) {
                String str = params.optString("slot-data");
                if (!TextUtils.isEmpty(str)) {
                    tmpSlots = new JSONObject(str);
                }
            }
            final JSONObject slots = tmpSlots;
            final JSONObject tmpNlp = originNlp;

            // The build changes tmpNlp in place on the worker thread. Its exceptions surface only
            // when fillNlpResult calls get on this future.
            nlpFuture = nluBuilderThread.submit(new Callable<JSONObject>() {
                @Override
                public JSONObject call() throws Exception {
                    resetNlpGrammar(context, tmpNlp, slots);
                    return tmpNlp;
                }
            });
        }

    }

    /**
     * Asks only the microphone to stop. The VAD and decoder then finish through the events that
     * follow, ending in asr.end and asr.finish.
     */
    private void handleAsrStop(String name, JSONObject params, byte[] data, int off, int len) throws Exception {
        if (null != mic) {
            EventManagerMessagePool.offer(mic, "mic.stop", params, null, 0, 0);
        }
    }

    /**
     * Detaches every module before sending cancel, and clears the start parameters so a new start
     * is accepted. The module fields are not cleared; the next handleAsrStart replaces them.
     */
    private void handleAsrCancel(String name, JSONObject params, byte[] data, int off, int len) throws Exception {
        if (null != mic) {
            mic.setOwner(null);
            EventManagerMessagePool.offer(mic, "mic.cancel", params, null, 0, 0);
        }
        if (null != vad) {
            vad.setOwner(null);
            EventManagerMessagePool.offer(vad, "vad.cancel", params, null, 0, 0);
        }
        if (null != dec) {
            dec.setOwner(null);
            EventManagerMessagePool.offer(dec, "dec.stop", params, null, 0, 0);
            EventManagerMessagePool.offer(dec, "dec.cancel", params, null, 0, 0);
            // asr.exit is published only when a decoder exists. A cancel with no session produces
            // no exit event, though it still plays no sound because the parameters are null.
            publishOnUiThread("asr.exit", EMPTY_JSON, null, 0, 0);
        }
        abandonAudioFocus();
        int resId = null == mUsingAsrStartParams ? -1 : mUsingAsrStartParams.optInt("sound_cancel", -1);
        play(context, resId, false);
        mUsingAsrStartParams = null;
    }

    /**
     * The microphone confirmed its start, which listeners see as asr.ready.
     */
    private void handleMicStartCalled(String name, JSONObject params, byte[] data, int off, int len) throws Exception {
        publishOnUiThread("asr.ready", params, null, 0, 0);
    }

    /**
     * Audio goes to the VAD first, then a volume reading based on at most the first 80 bytes is
     * published together with the raw data.
     */
    private void handleMicData(String name, JSONObject params, byte[] data, int off, int len) throws Exception {
        EventManagerMessagePool.offer(vad, "vad.data", params, data, off, len);
        float volume = context.computePower(data, Math.min(len, 80));
        // The percentage is volume divided by 50 with volume capped at 5000, so 2600 gives 52 and
        // anything from 5000 up gives 100.
        int percent = (int) (Math.min(5000, volume) / 50);

        HashMap map = new HashMap();
        map.put("volume", volume);
        map.put("volume-percent", percent);
        publishOnUiThread("asr.volume", new JSONObject(map), data, off, len);
    }

    /**
     * Sent with an empty payload, so the VAD drains and ends through its own vad.end and
     * vad.finish.
     */
    private void handleMicStopCalled(String name, JSONObject params, byte[] data, int off, int len) throws Exception {
        EventManagerMessagePool.offer(vad, "vad.stop", EMPTY_JSON, data, 0, 0);
    }

    /**
     * sentence-id is required; a missing id throws a JSONException that ends the session with an
     * error. Only sentence 0 produces asr.begin, while every sentence starts a decoder segment.
     */
    private void handleVadBegin(String name, JSONObject params, byte[] data, int off, int len) throws Exception {
        int sentenceId = params.getInt("sentence-id");
        if (sentenceId == 0) {
            publishOnUiThread("asr.begin", params, null, 0, 0);
        }
        EventManagerMessagePool.offer(dec, "dec.begin", params, null, 0, 0);
    }

    /**
     * Speech frames go to the decoder, and are also given to listeners as asr.audio when the start
     * parameters set use-audio-buffer.
     */
    private void handleVadData(String name, JSONObject params, byte[] data, int off, int len) throws Exception {
        EventManagerMessagePool.offer(dec, "dec.data", params, data, off, len);
        if (mUsingAsrStartParams.optBoolean("use-audio-buffer")) {
            publishOnUiThread("asr.audio", EMPTY_JSON, data, off, len);
        }
    }

    /**
     * Only sentence-id, begin and end are passed on to dec.end, and keys missing from params are
     * simply left out.
     */
    private void handleVadEnd(String name, JSONObject params, byte[] data, int off, int len) throws Exception {
        JSONObject decEndParams = new JSONObject(params, new String[]{"sentence-id", "begin", "end"});
        EventManagerMessagePool.offer(dec, "dec.end", decEndParams, data, 0, 0);
    }

    /**
     * Stops the mic and VAD and detaches them, then stops the decoder, which still produces the
     * final dec.finish. asr.end plays sound_end.
     */
    private void handleVadFinish(String name, JSONObject params, byte[] data, int off, int len) throws Exception {
        EventManagerMessagePool.offer(mic, "mic.stop", EMPTY_JSON, data, 0, 0);
        EventManagerMessagePool.offer(vad, "vad.stop", EMPTY_JSON, data, 0, 0);
        if (vad != null) {
            vad.setOwner(null);
        }
        if (mic != null) {
            mic.setOwner(null);
        }
        EventManagerMessagePool.offer(dec, "dec.stop", EMPTY_JSON, data, 0, 0);
        publishOnUiThread("asr.end", params, null, 0, 0);
    }

    /**
     * Handles both partial results and the final result. A positive error throws "bad status,
     * error N, desc"; that text has no "#digits," marker, so send reports it as error 7. Zero and
     * negative errors go on to the result path.
     */
    private void handleDecDataCalledAndFinish(String name, JSONObject params, byte[] data, int off, int len) throws Exception {

        int error = params.optInt("error", 0);
        String desc = params.optString("desc");

        if (error > 0) {
            throw new AndroidRuntimeException("bad status, error " + error + ", " + desc);
        } else {
            // Copies only the listed result keys, dropping anything else the decoder sent.
            JSONObject map = new JSONObject(params, new String[]{
                    "error", "desc",
                    "origin_result",
                    "results_recognition",
                    "begin", "end", "sentence-id"
            });
            // Partial results carry local NLU only with enable-all. result_type becomes
            // final_result when the decoder's type is finish, and best_result is the first
            // recognized text or "" when there is none.
            if (name.equals("dec.data-called")) {
                if (null != mUsingAsrStartParams && NLU_ENABLE_ALL.equals(mUsingAsrStartParams.optString("nlu"))) {
                    String keyword = mUsingAsrStartParams.optString("keyword");
                    fillNlpResult(keyword, map);
                }
                // The translating recognizer reads result_type and best_result.
                JSONArray texts = map.optJSONArray("results_recognition");
                map.put("result_type", "finish".equals(params.optString("type")) ? "final_result" : "partial_result");
                map.put("best_result", null == texts ? "" : texts.optString(0));
                publishOnUiThread("asr.partial", map, null, 0, 0);

            } else if (name.equals("dec.finish")) {
                // The final result carries NLU for both enable and enable-all.
                if (null != mUsingAsrStartParams &&
                        (NLU_ENABLE.equals(mUsingAsrStartParams.optString("nlu"))
                                || NLU_ENABLE_ALL.equals(mUsingAsrStartParams.optString("nlu")))) {
                    String keyword = mUsingAsrStartParams.optString("keyword");
                    fillNlpResult(keyword, map);
                }
                // The final answer's third_result (the translation) goes out once, as the data of
                // an asr.partial of its own, before asr.finish.
                JSONObject origin = map.optJSONObject("origin_result");
                JSONObject third = null == origin ? null : origin.optJSONObject("third_result");
                if (null != third) {
                    // The translation object is sent as UTF-8 bytes in the data argument, with its
                    // JSON text holding only result_type.
                    byte[] bytes = third.toString().getBytes("UTF-8");
                    publishOnUiThread("asr.partial", new JSONObject().put("result_type", "third_result"),
                            bytes, 0, bytes.length);
                }
                publishFinishBySuccess(map);
            }
        }

    }


    /**
     * Merges slot-data into the grammar's slots, replacing whole lists for the same key. It then
     * rewrites each rule's origin into an anchored regex stored as pattern. The grammar must hold
     * slots and rules objects, and every slot value must be an array, or a JSONException is
     * thrown.
     */
    private static void resetNlpGrammar(EventContext context, JSONObject nlp, JSONObject slots) throws JSONException {
        final long t1 = System.currentTimeMillis();
        if (slots != null) {
            // 增加 slot 数据的更新.
            JSONObject originSlots = nlp.getJSONObject("slots");
            Iterator i = slots.keys();
            while (i.hasNext()) {
                String key = (String) i.next();
                JSONArray val = slots.getJSONArray(key);
                originSlots.put(key, val);
            }
        }

        // 构建一下 real-slots .
        HashMap<String, String> slotNameAndNewValue = new HashMap<String, String>();
        JSONObject originSlots = nlp.getJSONObject("slots");
        Iterator i = originSlots.keys();
        while (i.hasNext()) {
            String key = (String) i.next();
            JSONArray val = originSlots.getJSONArray(key);
            ArrayList<String> tmpList = new ArrayList<String>();
            for (int j = 0; j < val.length(); j++) {
                String str = val.getString(j);
                // Removes control characters, space, ASCII punctuation and the Latin-1 range up to
                // the soft hyphen, while keeping digits and letters, so values such as "Bei Jing"
                // become "BeiJing" and no value adds regex syntax like | or ( to the pattern.
                tmpList.add(str.replaceAll("[\0-/]|[:-@]|[\\[-`]|[{-\u00ad]", ""));
            }
            String alternatives = context.join(tmpList, "|");

            // The key "city" with values ["BeiJing","Shanghai"] maps "<city>" to
            // "(BeiJing|Shanghai)". Each slot therefore adds one capturing group wherever it
            // appears.
            slotNameAndNewValue.put(String.format("<%s>", key), String.format("(%s)", alternatives));
        }

        JSONObject rules = nlp.getJSONObject("rules");
        Iterator keys = rules.keys();
        while (keys.hasNext()) {
            String type = (String) keys.next();
            JSONArray group = rules.getJSONArray(type);
            for (int j = 0; j < group.length(); j++) {
                JSONObject obj = group.getJSONObject(j);
                String strPattern = obj.getString("origin");
                for (HashMap.Entry entry : slotNameAndNewValue.entrySet()) {
                    // The slot name is used as a regex, so "<city>" matches literally only because
                    // the name holds no regex metacharacters.
                    strPattern = strPattern.replaceAll((String) entry.getKey(), (String) entry.getValue());

                }
                // The origin "go to <city>" becomes "^go to (BeiJing|Shanghai)$", which has to
                // match the whole recognized text.
                obj.put("pattern", "^" + strPattern + "$");
            }
        }
        final long cost = System.currentTimeMillis() - t1;
        logger.info("reset nlp grammar cost: " + cost + "ms");
    }

    /**
     * Adds results_nlu to the result: local matches against the compiled grammar first, then any
     * cloud results found under json_res. Nothing is added when there is no grammar, when the
     * result has an error, or when there is no recognized text.
     */
    private void fillNlpResult(final String keyword, JSONObject results) throws Exception {
        // get parsed nlu result by reuse nlp.json with results
        if (null != nlpFuture) {
            // Blocks until the background build finishes. A build failure throws here as an
            // ExecutionException, which ends the session through send.
            usingSimpleNlp = nlpFuture.get();
            nlpFuture = null;
        }
        if (usingSimpleNlp == null) {
            logger.warning("no simple nlp!");
            return;
        }
        if (results.optInt("error", 0) != 0) {
            return;
        }
        JSONArray array = results.optJSONArray("results_recognition");
        if (null == array || array.length() == 0) {
            return;
        }
        String input = array.optString(0);
        // Only the keyword's length is stripped, without checking the prefix: keyword "hi" and
        // input "hi open" give " open". Input no longer than the keyword is kept whole.
        if (!TextUtils.isEmpty(input)
                && !TextUtils.isEmpty(keyword)
                && input.length() > keyword.length()) {
            input = input.substring(keyword.length());
        }
        JSONArray nluResults = new JSONArray();


        JSONObject rules = usingSimpleNlp.getJSONObject("rules");
        Iterator i = rules.keys();
        while (i.hasNext()) {
            String type = (String) i.next();
            JSONArray group = rules.getJSONArray(type);
            for (int j = 0; j < group.length(); j++) {
                JSONObject obj = group.getJSONObject(j);
                String strPattern = obj.getString("pattern");
                // groups must list one name per capturing group of the pattern, in order; fewer
                // names make getString throw.
                JSONArray patternGroupNames = obj.getJSONArray("groups");


                Pattern pattern = Pattern.compile(strPattern);
                Matcher m = pattern.matcher(input);

                while (m.find()) {
                    JSONObject nlpResult = new JSONObject();
                    String _domain = type;
                    String _intent = type;

                    // A type such as "music.play" gives domain music and intent play, and
                    // "weather" gives weather for both. With three or more parts, only the first
                    // two are used.
                    String[] arr = type.split("\\.");
                    if (arr.length >= 2) {
                        _domain = arr[0];
                        _intent = arr[1];
                    }

                    nlpResult.put("domain", _domain);
                    nlpResult.put("intent", _intent);
                    nlpResult.put("parser", "bsg");

                    JSONObject nlpObject = new JSONObject();
                    nlpResult.put("object", nlpObject);

                    // Each capturing group is stored under its name from groups, with group k + 1
                    // matched to name k because group 0 is the whole match.
                    int c = m.groupCount();
                    for (int k = 0; k < c; k++) {
                        String patternGroupName = patternGroupNames.getString(k);
                        nlpObject.put(patternGroupName, m.group(k + 1));
                    }

                    nluResults.put(nlpResult);

                }
            }
        }

        // origin_result must be JSON text, or this throws. The json_res value is searched for
        // anywhere inside it through context.searchItemFromJson.
        String origin_result = results.optString("origin_result");
        JSONObject json = new JSONObject(origin_result);
        String json_res = (String) context.searchItemFromJson(json, "json_res");
        if (!TextUtils.isEmpty(json_res)) {
            JSONObject nlpFromCloud = new JSONObject(json_res);
            JSONArray cloudResults = nlpFromCloud.optJSONArray("results");
            if (null != cloudResults) {
                for (int i1 = 0; i1 < cloudResults.length(); i1++) {
                    nluResults.put(cloudResults.getJSONObject(i1));
                }
            }
        }

        // raw_text is the text after keyword stripping, which is the input the local patterns were
        // matched against.
        JSONObject nlu = new JSONObject();
        nlu.put("raw_text", input);
        nlu.put("results", nluResults);
        results.put("results_nlu", nlu);
    }
}
