/*
 * Builds event managers by type name and defines the slot uploader together with the handler-based
 * base class it extends. create returns null for a null context, a null or empty type, or a type
 * it does not build. AbsStreamManager moves each sent event onto the handler of the thread that
 * created the manager, where the subclass handles it, and delivers published events to registered
 * listeners on that same handler. The slot manager uses this to run an upload on a worker thread
 * and publish the outcome back through the handler.
 */
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.voicerecognition.android.Device;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 事件管理器工厂类
 */
public class EventManagerFactory {
    /** TAG */
    public static final String TAG = "EventManagerFactory";
    /** 日志对象 */
    public static final Logger logger = Logger.getLogger(TAG);
    /**
     *创建事件管理器
     *@param context {@link Context}对象实例
     *@param type 管理器类型，如"asr"、"wp"、"slot"
     *@return {@link EventManager}对象，不支持的类型返回null
     */
    public static final EventManager create(Context context, final String type) {
        return create(context, type, null);
    }
    /**
     *创建事件管理器
     *@param context {@link Context}对象实例
     *@param type 管理器类型，如"asr"、"wp"、"slot"
     *@param category 预留，暂不使用
     *@return {@link EventManager}对象，不支持的类型返回null
     */
    public static final EventManager create(Context context, final String type, final String category) {
        // Checked first, so a null context or type never reaches a constructor.
        if (context == null || !isLegitimacy(type)) {
            return null;
        }
        
        if ("asr".equals(type)) {
            return new EventManagerAsrWrapper(context);
        }
        if ("tts".equals(type)) {
        }
        if ("wp".equals(type)) {
            return new EventManagerWp(context);
        }
        if ("slot".equals(type)) {
            return new SlotsEventManager(context);
        }
        if ("dcs".equals(type)) {
            return new EventManagerDcs(context);
        }
        return null;
    }
    
    /**
     * Acts only on "slot.start" (which the facade sends as "uploader.start"). It uploads one slot
     * word list on a new thread and reports through exactly one "slot.finish".
     */
    static class SlotsEventManager extends AbsStreamManager {

        static final String SERVER_URL = "http://upl.speech.example/words/add";
        
        /**
         * Kept for the device ID and for the EventContext instances that build the form body and
         * perform the request.
         */
        Context mContext;
        
        SlotsEventManager(Context context) {
            super(context);
            mContext = context;
        }
        @Override
        void sendOnUiThread(final String name, final String params, final byte[] data,
                final int offset, final int length) {
            // Both names start an upload; every other name is ignored without any event.
            if ("slot.start".equals(name) || "uploader.start".equals(name)) {
                logger.log(Level.FINE, name);
                // The request runs on a new thread so the handler's thread is not blocked; the
                // result comes back through publishEvent, which posts to the handler.
                new Thread() {
                    public void run() {
                        // Holds error and desc for the single finish event, filled either from the
                        // server reply or by the catch.
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        try {
                            // 从参数解析
                            JSONObject json = new JSONObject(params);
                            // name and words are required, and a missing one makes getString
                            // throw, which reports error -1; pid and uid default to empty.
                            String name = json.getString("name");
                            String strWords = json.getString("words");
                            String pid = json.optString("pid");
                            String uid = json.optString("uid");
                            
                            // 解析成要求的slot数据结构
                            String[] words = strWords.split(",");
                            // Each comma-separated word becomes an entry with frequency 100.
                            // Example: "red,blue" gives slot_value
                            // [{"name":"red","frequency":100},{"name":"blue","frequency":100}]; an
                            // empty words string gives one entry with an empty name.
                            final JSONObject obj = new JSONObject();
                            obj.put("slot_name", name);
                            JSONArray values = new JSONArray();
                            if (null != words) {
                                for (String word : words) {
                                    JSONObject tmp = new JSONObject();
                                    tmp.put("name", word);
                                    tmp.put("frequency", 100);
                                    values.put(tmp);
                                }
                            }
                            obj.put("slot_value", values);
                            // An empty uid falls back to the device ID.
                            if (uid.equals("")) {
                                uid = Device.getDeviceID(mContext);
                            }
                            String version = "1";
                            // A fresh random UUID is sent as the glb field of each upload.
                            String sn = UUID.randomUUID().toString();
                            String content = obj.toString();
                            // 发包
                            final String url = SERVER_URL + "?version=" + version;
                            List<String> parameters = new ArrayList<String>();
                            // pid is added without URL encoding, unlike uid, glb and content.
                            parameters.add("pid=" + pid);
                            parameters.add("uid=" + URLEncoder.encode(uid, "utf-8"));
                            parameters.add("glb=" + URLEncoder.encode(sn, "utf-8"));
                            parameters.add("content=" + URLEncoder.encode(content, "utf-8"));
                            // The fields are joined with "&" into the form body, sent as UTF-8
                            // with a form-urlencoded content type.
                            String postData = new EventContext(mContext).join(parameters, "&");
                            Map<String, String> requestHeaders = new HashMap<String, String>();
                            requestHeaders.put("Content-Type", "application/x-www-form-urlencoded");
                            String response = new EventContext(mContext).httpRequest(url, 
                                    requestHeaders, postData.getBytes("utf-8"), true);
                            // 解析服务器回包
                            JSONObject res = new JSONObject(response);
                            // The outcome is result.err_no from the reply: 0 maps to desc
                            // "success", anything else to "fail"; a reply without that field
                            // throws and reports -1.
                            int errno = res.getJSONObject("result").getInt("err_no");
                            map.put("error", errno);
                            map.put("desc", 0 == errno ? "success" : "fail");
                            logger.info("slot uplad, server response : " + res);
                        } catch (Exception e) {
                            // Any failure in parsing, encoding, the request or the reply ends here
                            // with error -1 and the exception text as desc.
                            map.put("error", -1);
                            map.put("desc", e + "");
                            e.printStackTrace();
                            logger.log(Level.WARNING, "slot upload, error", e);
                        }
                        // Reached after either path, so each start produces one slot.finish.
                        publishEvent("slot.finish", new JSONObject(map).toString(), null, 0, 0);
                    }
                }.start();
            }
        }
        
    }
    
    static class TtsEventManager extends AbsStreamManager {

        TtsEventManager(Context context) {
            super(context);
        }

        @Override
        void sendOnUiThread(String name, String params, byte[] data, int offset, int length) {
            if ("start".equals(name)) {
            }
        }
        
    }

    /**
     * Serialises events onto the Looper of the constructing thread: send only posts, and
     * subclasses handle events in sendOnUiThread in posting order.
     */
    abstract static class AbsStreamManager implements EventManager {
        
        // Handler没有用唯一、手动执行的Looper，可能需要释放
        private final Handler handler = new Handler(Looper.myLooper());

        /**
         * Guarded by its own monitor, so registration from other threads does not overlap with
         * delivery.
         */
        private final ArrayList<EventListener> listeners = new ArrayList<EventListener>();
        
        /**
         * The context is not stored here; subclasses keep it if they need it.
         */
        AbsStreamManager(Context context) {
        }
        
        @Override
        public final void send(final String name, final String params, final byte[] data,
                final int offset, final int length) {
            // Returns immediately; the event is handled later on the handler's thread, so
            // exceptions in sendOnUiThread surface there, not to the caller.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sendOnUiThread(name, params, data, offset, length);
                }
            });
        }
        
        /**
         * Always runs on the handler's thread, one event at a time.
         */
        abstract void sendOnUiThread(String name, String params, byte[] data, int offset, int length);

        @Override
        public final void registerListener(EventListener listener) {
            synchronized (listeners) {
                // Duplicates are allowed, and a listener added twice is called twice per event.
                listeners.add(listener);
            }
        }
        @Override
        public final void unregisterListener(EventListener listener) {
            synchronized (listeners) {
                
                // Removes only the first entry equal to listener, so a listener added twice needs
                // two calls.
                Iterator<EventListener> iterator = listeners.iterator();
                while(iterator.hasNext()) {
                    EventListener mListener = iterator.next();
                    if (mListener.equals(listener)) {
                        iterator.remove();
                        break;
                    }
                }
            }
        }
        
        protected final void publishEvent(final String name, final String params, 
                final byte[] data, final int offset, final int length) {
            // Delivery is posted rather than direct, so listeners run on the handler's thread even
            // when publishEvent is called from a worker thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The lock is held during delivery, so registration from another thread waits
                    // until every listener has been called.
                    synchronized (listeners) {
                        for(EventListener listener : listeners)  {
                            // Null params are delivered as "{}".
                            listener.onEvent(name,
                                             null == params ? new JSONObject().toString() : params,
                                             data, offset, length);
                        }
                        if ("asr.exit".equals(name)) {
                            handler.removeCallbacks(this);
                        }
                    }
                }
            });
        }
    }

    /**
     * Accepts any non-null, non-empty type; create then decides whether it knows the type.
     */
    private static boolean isLegitimacy(String type) {
        return type !=null && !type.equals("");
    }
}
