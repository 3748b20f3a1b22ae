/*
 * Presents one stable EventManager to callers while a new EventManagerAsr is built for each
 * recognition session. An asr.start with no live instance creates it and registers an internal
 * listener that forgets the instance on finish or exit. It then wraps every caller listener in a
 * ClosableEventListener so unregistering can stop delivery without touching the instance. Commands
 * go to the instance through EventManagerMessagePool, and asr.cancel detaches the instance at
 * once.
 */
package com.baidu.speech;

import android.content.Context;
import android.os.Looper;
import android.util.AndroidRuntimeException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 包装EventManagerAsr：收到asr.start时创建内部实例，会话结束(asr.finish/asr.exit)或取消时释放。
 * 所有方法必须在主线程调用。
 */
public class EventManagerAsrWrapper implements EventManager {

    private Context context;

    private EventManager proxy;

    private final ArrayList<EventListener> listeners = new ArrayList<EventListener>();
    private final HashMap<EventListener, ClosableEventListener> proxyListeners = new HashMap<EventListener, ClosableEventListener>();

    public EventManagerAsrWrapper(Context context) {
        this.context = context;
    }

    /**
     * 必须在主线程调用；收到asr.start且没有内部实例时创建实例，之后把命令交给消息池
     */
    @Override
    public void send(String event, String params, byte[] data, int offset, int length) {
          if (Looper.getMainLooper() != Looper.myLooper()) {
              throw new AndroidRuntimeException("bad thread, need main thread, " + event + ", " + params);
          }
        // Any event other than asr.start arriving while no instance exists is dropped silently by
        // the null check below.
        if ("asr.start".equals(event) && proxy == null) { // 通过 event + proxy 确保只创建一个实例
            final EventManager instance = new EventManagerAsr(context);
            proxy = instance;
            // 先于调用方的listener注册：本实例的会话结束(finish 或 exit)后，下一个 asr.start 创建新实例，
            // 调用方在回调里重新开始也不会落到结束中的实例上
            proxy.registerListener(new EventListener() {
                @Override
                public void onEvent(String name, String params, byte[] data, int offset, int length) {
                    // The identity check stops a late finish or exit from an old instance from
                    // clearing a newer instance created by a later asr.start.
                    if (("asr.finish".equals(name) || "asr.exit".equals(name)) && proxy == instance) {
                        proxy = null;
                    }
                }
            });
            // Listeners registered before this session are attached to the new instance, each
            // through a fresh wrapper recorded in proxyListeners.
            for (EventListener loadListener : listeners) {
                ClosableEventListener closableEventListener = new ClosableEventListener(loadListener);
                proxyListeners.put(loadListener, closableEventListener);
                proxy.registerListener(closableEventListener);
            }

        }

        if (null != proxy) {
            EventManagerMessagePool.offer(proxy, event, params, data, offset, length);
            if ("asr.cancel".equals(event)) { // 取消的实例随后的 asr.exit 仍送到调用方
                // The cancel is queued before the reference is dropped, so the old instance still
                // receives it and a following asr.start builds a new one.
                proxy = null;
            }
        }

    }

    @Override
    public void registerListener(EventListener listener) {
          if (Looper.getMainLooper() != Looper.myLooper()) {
              throw new AndroidRuntimeException("bad thread, need main thread");
          }
        listeners.add(listener);
        // A listener added during a session joins the current instance at once; otherwise it is
        // attached at the next asr.start.
        if (null != proxy) {
            ClosableEventListener closableEventListener = new ClosableEventListener(listener);
            proxyListeners.put(listener, closableEventListener);
            proxy.registerListener(closableEventListener);
        }
    }

    @Override
    public void unregisterListener(EventListener listener) {
          if (Looper.getMainLooper() != Looper.myLooper()) {
              throw new AndroidRuntimeException("bad thread, need main thread");
          }
        Iterator<EventListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            EventListener next = iterator.next();
            // Only the first matching entry is removed, so a listener added twice stays registered
            // once.
            if (next.equals(listener)) {
                iterator.remove();
                break;
            }
        }

        ClosableEventListener closableListener = proxyListeners.remove(listener);
        if (null != closableListener) {
            // The wrapper stays registered with the instance but stops forwarding, which is how
            // unregistering takes effect mid-session.
            closableListener.close();
        }
    }
    
    class ClosableEventListener implements EventListener {
        private final EventListener listener;

        /**
         * 关闭后不再转发事件
         */
        private volatile boolean closed;

        public ClosableEventListener(EventListener listener) {
            this.listener = listener;
        }

        @Override
        public void onEvent(String name, String params, byte[] data, int offset, int length) {
            if (!closed) {
                listener.onEvent(name, params, data, offset, length);
            }
        }

        public void close() {
            this.closed = true;
        }

        /**
         * 与被包装的listener的hashCode一致
         */
        @Override
        public int hashCode() {
            return listener.hashCode();
        }

        /**
         * 与被包装的listener相等
         */
        @Override
        public boolean equals(Object o) {
            // Equality compares the wrapped listeners, so a wrapper equals its own raw listener
            // and any other wrapper of that listener.
            return o == this || listener.equals(o instanceof ClosableEventListener ? ((ClosableEventListener) o).listener : o);
        }
    }
}
