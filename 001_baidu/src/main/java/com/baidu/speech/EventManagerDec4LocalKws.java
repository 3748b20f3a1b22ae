/*
 * Runs an offline keyword-spotting decode session on a native engine. It is driven by named events
 * and answers with prefixed events posted to the owner's message pool. A start event applies
 * engine parameters and builds the grammar from inline text, a file or a URI, splicing in slot
 * lists and a keyword. Start then checks the resource file, initialises the engine, resets it with
 * the scene IDs found in the grammar and sets the working flag. While working, data events feed
 * audio through continueKws, which posts and caches each partial result; stop decodes a last
 * frame, merges the cache into one finish result and frees the engine, while cancel frees it
 * without a result. Any exception thrown while handling an event becomes a single error event
 * through the string-params send.
 */
package com.baidu.speech;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.speech.easr.EasrFactory;
import com.baidu.speech.easr.EasrNativeJniInterface;
import com.baidu.voicerecognition.android.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地识别离线命令词
 */
public class EventManagerDec4LocalKws implements EventManagerSubModule {

    private static final String TAG = "EventManagerDec4Kws";
    
    private static final Logger logger = Logger.getLogger(TAG);
    
    /**
     * Native engine handle from EasrFactory; every KWS call in this class goes through it, start
     * initialises it, and stop and cancel call KWSFree.
     */
    private EasrNativeJniInterface easr;
    
    /**
     * Wraps the Android context; used for authorisation, the native library directory, network
     * state and loading grammar from files or URIs.
     */
    private EventContext context;
    
    private String prefInput;
    
    private String prefOutput;

    /**
     * Receiver of every posted event; null until setOwner is called.
     */
    private EventManager mOwner;
    
    /**
     * True between a fully successful start and the next stop, cancel or self-error; data and
     * self-error events are ignored while it is false.
     */
    private boolean mWorking;
    
    /**
     * Set once a terminal .error or .finish has been posted. Later failures and stops then post
     * none, so listeners see at most one terminal event per session. Start clears it.
     */
    private boolean over;
    
    /**
     * Every decode result since the last start. Stop joins them into the final result.
     */
    private ArrayList<JSONObject> mCachedResult;
    
    /**
     * Full input name (input prefix plus ".self-error") whose params are forwarded as this
     * module's error, but only while working.
     */
    public final String REQ_SELF_ERROR;
    
    public EventManagerDec4LocalKws(Context context) {
        // Uses "dec" as both the input and the output prefix.
        this(context, "dec");
    }
    
    public EventManagerDec4LocalKws(Context context, String pref) {
        this(context, pref, pref);
    }
    
    /**
     * prefInput is matched against incoming event names. prefOutput prefixes every event this
     * module posts.
     */
    public EventManagerDec4LocalKws(Context context, String prefInput, String prefOutput) {
        easr = EasrFactory.makeJni(); 
        // The engine handle and the result cache are created once per instance and reused across
        // sessions; start clears the cache.
        mCachedResult = new ArrayList<JSONObject>();
        
        this.context = new EventContext(context);
        this.prefInput = prefInput;
        this.prefOutput = prefOutput;
        REQ_SELF_ERROR = prefInput + ".self-error";
    }
    

    @Override
    public void setOwner(EventManager owner) {
        mOwner = owner;
    }
    @Override
    public void registerListener(EventListener listener) {}
    @Override
    public void unregisterListener(EventListener listener) {}
    @Override
    public void send(String name, String params, byte[] data, int offset, int length) {
        // Bare names get the input prefix, so "start" with prefix "dec" becomes "dec.start"; a
        // name that already contains a dot is used as is, so a name with another prefix matches no
        // branch below.
        if (!name.contains(".")) {
            name = prefInput + "." + name;
        }
        try {
            // Empty or null params become an empty object; malformed params JSON throws here and
            // is reported through the catch like any other failure.
            send(name, TextUtils.isEmpty(params) ? new JSONObject() : new JSONObject(params), data, offset, length);
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.DEBUG) 
                    || logger.isLoggable(Level.ALL)) {
                logger.log(Level.WARNING, "send failed!", e);
            }
            HashMap<String, Object> result = new HashMap<String, Object>();
            String msg = e + "";
            // Takes the digits after '#' up to the comma from the exception text. Example:
            // Exception("#5, Other client side errors. bad grammar!") prints as
            // "java.lang.Exception: #5, Other ..." and yields "5"; "jni.KWSReset(): -1" has no '#'
            // and falls back to the default.
            Pattern pattern = Pattern.compile(".*?#(\\d+)[\t]*,.+");
            Matcher matcher = pattern.matcher(msg);
            String code = matcher.find() ? matcher.group(1) : "7"; // 7.默认/匹配失败 返回默认的结果
            result.put("error", code);
            result.put("desc", msg);
            result.put("-debug", "input("+ name + "," + params + ")");
            // Only the first failure of a session is posted; the exception is swallowed either
            // way, so callers of this overload never see it.
            if (!over) {            
                EventManagerMessagePool.offer(mOwner, prefOutput + ".error", new JSONObject(result), null, 0, 0);
                over = true;
            }
        }
    }
    
    /**
     * Compares the name with each prefixed command in turn, and at most one command branch
     * matches; the working check at the end handles data and self-error. Exceptions propagate to
     * the string overload, which turns them into one error event.
     */
    public void send(String name, JSONObject params, byte[] data, int offset, int length) throws Exception {
        if ((prefInput + ".start").equals(name)) {
            // start-calling goes out before any work, so it is sent even when start then fails;
            // start-called follows only full success.
            EventManagerMessagePool.offer(mOwner, prefOutput + ".start-calling");
            // Per-session state is reset before anything can throw, so a failure during start
            // still reports one error.
            over = false;
            mCachedResult.clear();
            AuthEasrHelper.smartAuth(context, params);
            // Engine parameters are key/value pairs that always begin with (4,1), and "kws-params"
            // appends more. Example: "5,2" gives [4,1,5,2], so KWSSetParam(4,1) runs and then
            // KWSSetParam(5,2). An odd count makes get(i+1) throw, and a non-number makes parseInt
            // throw; both end as error code 7.
            ArrayList<Integer> kwsParams = new ArrayList<Integer>();
            kwsParams.add(4);
            kwsParams.add(1);
            String strKwsParams = params.optString("kws-params", "");
            if (!TextUtils.isEmpty(strKwsParams)) {
                String[] arr = strKwsParams.split(",");
                for (String string : arr) {
                    kwsParams.add(Integer.parseInt(string));
                }
            }
            for (int i = 0; i < kwsParams.size(); i+= 2) {
                int key = kwsParams.get(i);
                int val = kwsParams.get(i+1);
                // Any negative return aborts start before the engine is initialised.
                int r = easr.KWSSetParam(key, val);
                if (r < 0) {
                    throw new Exception("jni.KWSSetParam("+ key + "," + val + "): " + r);
                }
            }
            String grammarParam = params.optString("grammar");
            // slot-data may arrive as a JSON object or as a JSON string; both end as a JSONObject,
            // or null when absent or empty.
            JSONObject slots = params.optJSONObject("slot-data");
            if (null == slots) {
                String str = params.optString("slot-data");
                if (!TextUtils.isEmpty(str)) {
                    slots = new JSONObject(str);
                }
            }
            String keyword = params.optString("keyword");
            // grammar is the returned text; parseGrammar decides whether grammarParam is a path or
            // URI or the grammar text itself.
            String grammar = parseGrammar(grammarParam, slots, keyword);
            if (TextUtils.isEmpty(grammar)) {
            }
            String defResFile = String.format("%s/%s", 
                    context.getApplicationInfo().nativeLibraryDir, 
                    "libbd_easr_s1_merge_normal_20151216.dat.so");
            // kws.res-file takes precedence over res-file, which takes precedence over the default
            // resource in the app's native library directory; a missing file fails start with
            // error code 7.
            String sFile = params.optString("kws.res-file", params.optString("res-file", defResFile));
            if (!new File(sFile).exists()) {
                throw new Exception("bad res-file:" + sFile);
            }
            int initR = easr.KWSInitial(grammar, 
                    sFile, 
                    "", 0);
            if (initR < 0) {
                throw new Exception("jni.KWSInitial(): " + initR);
            }
            // Collects scene IDs from the grammar: each "_SCENE_ID_" followed by one or more
            // spaces and digits, in any case. The TreeSet sorts and removes duplicates, so
            // "_SCENE_ID_ 3 ... _scene_id_ 1 ... _SCENE_ID_ 3" gives {1, 3}, passed to KWSReset as
            // [1, 3].
            TreeSet<Integer> scenesSet = new TreeSet<Integer>();
            Pattern regex = Pattern.compile("_SCENE_ID_ +?(\\d+)", Pattern.CASE_INSENSITIVE);
            Matcher regexMatcher = regex.matcher(grammar);
            while (regexMatcher.find()) {
                scenesSet.add(Integer.parseInt(regexMatcher.group(1)));
            }
            ArrayList<Integer> scenesList = new ArrayList<Integer>(scenesSet);
            int[] scenes = new int[scenesSet.size()];
            for (int i = 0; i < scenes.length; i++) {
                scenes[i] = scenesList.get(i);
            }
            int resetR = easr.KWSReset(scenes, scenes.length);
            if (resetR < 0) {
                // The engine is freed here because mWorking is not yet set at this point.
                easr.KWSFree();
                throw new Exception("jni.KWSReset(): " + resetR);
            }
            
            // Set only after every step has succeeded; data events that arrive before this point
            // are dropped.
            mWorking = true;
            
            EventManagerMessagePool.offer(mOwner, prefOutput + ".start-called");
        }
        
        if ((prefInput + ".stop").equals(name)) {
            // Stop decodes whatever data comes with it as the last frame, then builds the final
            // result from all cached results.
            EventManagerMessagePool.offer(mOwner, prefOutput + ".stop-calling");
            final JSONObject jsonCbk = new JSONObject();
            try {
                // When not working, stop still frees the engine and posts only stop-calling and
                // stop-called.
                if (mWorking) {
                    continueKws(name, params, data, offset, length, true);
                    // With no cached result the exception text carries the code: #7 when the
                    // network is up, #2 when it is down. The finally block still frees the engine,
                    // but stop-called is not posted because the exception leaves the method.
                    if (mCachedResult.size() == 0) {
                        if (Utility.isNetworkConnected(context)) {
                            throw new Exception("#7, No recognition result matched.");
                        } else {
                            throw new Exception("#2, Other network related errors.");
                        }
                    } else {
                        // Joins the first item of each cached result with no separator and trims
                        // only the ends. Example: items "open " and "door" give "open door"; the
                        // remaining items of each result are dropped.
                        StringBuilder sb = new StringBuilder();
                        for (int i = 0; i < mCachedResult.size(); i++) {
                            JSONObject obj = mCachedResult.get(i);
                            sb.append(obj.getJSONObject("content").getJSONArray("item").getString(0));
                        }
                        
                        jsonCbk.put("results_recognition", new JSONArray().put(sb.toString().trim()));
                        
                        // origin_result is a fresh copy of the first cached result only, made
                        // through its string form.
                        jsonCbk.put("origin_result", new JSONObject(mCachedResult.get(0).toString()));
                        jsonCbk.put("error", 0);
                        jsonCbk.put("desc", "success");
                        jsonCbk.put("type", "finish");
                    }
                    
                    // The same final object goes out as data-called with type finish on every
                    // successful stop, and as finish only if no terminal event has been posted
                    // yet.
                    EventManagerMessagePool.offer(mOwner, prefOutput + ".data-called", jsonCbk, null, 0, 0);
                    if (!over) {                        
                        EventManagerMessagePool.offer(mOwner, prefOutput + ".finish", jsonCbk, null, 0, 0);
                        over = true;
                    }
                }
            } finally {
                // Runs on success and on failure, so the engine is released and later data is
                // ignored either way.
                easr.KWSFree();
                mWorking = false;
            }
            
            EventManagerMessagePool.offer(mOwner, prefOutput + ".stop-called");
        }
        
        // begin and end only echo their calling and called events; they do not touch the engine.
        if ((prefInput + ".begin").equals(name)) {
            EventManagerMessagePool.offer(mOwner, prefOutput + ".begin-calling");
            EventManagerMessagePool.offer(mOwner, prefOutput + ".begin-called");
        }
        
        if ((prefInput + ".end").equals(name)) {
            EventManagerMessagePool.offer(mOwner, prefOutput + ".end-calling");
            EventManagerMessagePool.offer(mOwner, prefOutput + ".end-called");
        }
        
        if ((prefInput + ".cancel").equals(name)) {
            EventManagerMessagePool.offer(mOwner, prefOutput + ".cancel-calling");
            
            // Cancel frees the engine without decoding, posts no finish or error and leaves over
            // as it is.
            mWorking = false;
            easr.KWSFree();
            
            EventManagerMessagePool.offer(mOwner, prefOutput + ".cancel-called");
        }
        // Data and self-error are acted on only during a session; otherwise they are dropped
        // without any event.
        if (mWorking) {            
            if((prefInput + ".data").equals(name)) {
                // Each chunk must be a multiple of 160 bytes: 320 passes, while 100 throws and is
                // reported as error code 7, with mWorking left true.
                if (length % 160 != 0) {                    
                    throw new Exception("bad length");
                }
                continueKws(name, params, data, offset, length, false);
            }
            // Forwards the incoming params and data unchanged as this module's error and stops
            // accepting data; the engine is freed by a later stop or cancel.
            if (REQ_SELF_ERROR.equals(name)) {
                mWorking = false;
                if (!over) {                    
                    EventManagerMessagePool.offer(mOwner, prefOutput + ".error", params, data, offset, length);
                    over = true;
                }
            }
        }
    }
    
    /**
     * Returns grammarParam itself unless it is a path under 1024 characters to an existing file or
     * contains "://". In that case it loads the text, first as JSON (two attempts with different
     * flags) taking its "grammar" field, otherwise as raw bytes passed through KwsGrammar.swap and
     * read as UTF-8. Slot lists and the keyword are then spliced in, and any failure becomes a
     * "#5" exception, which send reports as error code 5.
     */
    private String parseGrammar(String grammarParam, JSONObject slots, String keyword) throws Exception {
        // && binds tighter than ||, so a URI of any length qualifies; the length limit only guards
        // the file check.
        if (grammarParam.length() < 1024 && new File(grammarParam).exists() || grammarParam.contains("://")) {
            try {
                String str = null;
                JSONObject nlp = context.loadJsonFromUri(grammarParam, false, true);
                if (null == nlp) {
                    nlp = context.loadJsonFromUri(grammarParam, false, false);
                }
                if (null != nlp) {
                    str = nlp.optString("grammar", null);
                }
                if (null == str) {
                    byte[] raw = context.loadBytesFromUri(grammarParam);
                    byte[] dst = KwsGrammar.swap(raw);
                    str = new String(dst, "utf-8");
                }
                // Each slot key's rule, from "<key>" to the nearest ';' even across lines, is
                // replaced by a new alternation. Example: {"city":["a|b","c"]} turns "<city> = x;"
                // into "<city> = ab |\r\n c |\r\n 占位符 ;\n"; the grammar's separator characters are
                // stripped from each value so they cannot break the rule.
                if (null != slots) {
                    final Iterator<?> keys = slots.keys();
                    while(keys.hasNext()) {
                        String key = (String) keys.next();
                        JSONArray val = slots.getJSONArray(key);
                        StringBuilder sb = new StringBuilder();
                        sb.append(String.format("<%s> = ", key));
                        for (int i = 0; i < val.length(); i++) {
                            String st = val.getString(i);
                            st = st.replaceAll("[\\r\\n|;:<>()]", "");
                            sb.append(st + " |\r\n ");
                        }
                        sb.append("占位符 ;\n");
                        str = Pattern.compile(String.format("<%s>.*?;", key), Pattern.DOTALL).matcher(str).replaceAll(sb.toString());
                    }
                }
                // A non-empty keyword replaces each single-line "<_keyword> ... ;" rule, so
                // keyword "hello" turns "<_keyword> = x;" into "<_keyword> hello;".
                if (!TextUtils.isEmpty(keyword)) {
                    str = str.replaceAll(String.format("<_keyword>.*?;"), String.format("<_keyword> %s;", keyword));
                }
                return str;
            } catch(Exception e) {
                throw new Exception("#5, Other client side errors. bad grammar!", e);
            }
        }
        return grammarParam;
    }

    /**
     * lastFrame is the engine's end flag. The 2048-byte buffer
     * receives result JSON when the return value is positive. trim drops the trailing zero bytes.
     * Each result is posted as a partial data-called event and cached for stop.
     */
    public void continueKws(String name, JSONObject params, byte[] data, int offset, int length, boolean lastFrame) throws Exception {
        short[] tmp = EventContext.byteToShortArray(data, offset, length);
        byte[] content = new byte[1024*2];
        int decodeR = easr.KWSDecode(tmp, tmp.length, content, lastFrame);
        // Only a positive return carries a result; zero or negative returns post nothing and throw
        // nothing.
        if (decodeR > 0) {
            // The buffer is decoded with the platform default charset.
            String strResult = new String(content).trim();
            JSONObject jsonResult = new JSONObject(strResult);
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Partial events carry the whole item array, whereas stop keeps only the first item of
            // each cached result.
            map.put("results_recognition", jsonResult.getJSONObject("content").getJSONArray("item"));
            map.put("origin_result", jsonResult);
            map.put("error", 0);
            map.put("desc", "success");
            map.put("type", "partial");
            EventManagerMessagePool.offer(mOwner, prefOutput + ".data-called", new JSONObject(map), null, 0, 0);
            mCachedResult.add(jsonResult);
            if (Log.isLoggable(TAG, Log.DEBUG) 
                    || logger.isLoggable(Level.ALL)) {
                logger.info("KWS Result: " + new String(content).trim());
            }
        }
    }

}
