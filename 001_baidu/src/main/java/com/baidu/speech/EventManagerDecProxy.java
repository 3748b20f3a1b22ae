/*
 * Fans every incoming event out to a list of decoder modules and merges their replies into one
 * stream for the owner. setOwner points each decoder at a private sink instead of the real owner,
 * and the sink posts to the owner. The sink passes ordinary events straight through until a finish
 * or error has been forwarded, then drops them. Among terminal events, the first finish wins at
 * once, while an error is held until every decoder has reported, and the last error is then sent.
 */
package com.baidu.speech;

import android.util.Log;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 模块虚拟类，真正的模块是由参数指定的
 */
public class EventManagerDecProxy implements EventManagerSubModule {

    private static final String TAG = "EventManagerDecProxy";
    
    private static final Logger logger = Logger.getLogger(TAG);
    
    private EventManager owner;
    
    private String prefInput;
    
    private String prefOutput;

    /**
     * The proxy's own list, filled by the constructor in the given order; events reach the
     * decoders in that order.
     */
    ArrayList<EventManagerSubModule> decoders = new ArrayList<EventManagerSubModule>();
    
    /**
     * Holds the arguments of a terminal event so it can be posted later, once the merging rule
     * picks it.
     */
    private final class InnerMessage {
        final String name, params;
        final byte[] data;
        final int offset, length;
        final long createdTime = System.currentTimeMillis();
        public InnerMessage(String name, String params,byte[] data, int offset, int length) {
            this.name = name;
            this.params = params;
            this.data = data;
            this.offset = offset;
            this.length = length;
        }
    }
    
    public EventManagerDecProxy(ArrayList<EventManagerSubModule> pDecoders) {
        this("dec", pDecoders);
    }
    
    public EventManagerDecProxy(String prefInput, ArrayList<EventManagerSubModule> pDecoders) {
        this(prefInput, prefInput, pDecoders);
    }
    
    public EventManagerDecProxy(String prefInput, String prefOutput, ArrayList<EventManagerSubModule> pDecoders) {
        this.prefInput = prefInput;
        this.prefOutput = prefOutput;
        // Copies the references into decoders, so later changes to pDecoders do not change which
        // modules receive events.
        for (EventManagerSubModule p : pDecoders) {
            decoders.add(p);
        }
    }
    
    /**
     * Owner handed to every decoder; it applies the merging rules before posting to the real
     * owner.
     */
    private final EventManager sink = new EventManager() {
        
        ArrayList<InnerMessage> successMessages = new ArrayList<InnerMessage>();
        ArrayList<InnerMessage> failedMessages = new ArrayList<InnerMessage>();
        // Set when a finish or error is forwarded; nothing in this class clears it, so afterwards
        // further finish and error events are only collected, and non-terminal events are dropped.
        boolean calledFinishOrErrorMessage;
        int cancelCallingCount;
        int cancelCalledCount;
        
        @Override
        public void send(String name, String params, byte[] data, int offset, int length) {
            // Names are tested with contains, so any name holding ".finish" or ".error" counts as
            // terminal.
            if (name.contains(".finish") || name.contains(".error")) {
                if (name.endsWith(".cancel-calling")) {
                    cancelCallingCount++;
                    if (cancelCallingCount == 1) {                        
                        EventManagerMessagePool.offer(owner, name, params, data, offset, length);
                    }
                } else if (name.endsWith(".cancel-called")) {
                    cancelCalledCount++;
                    if (cancelCalledCount == decoders.size()) {                        
                        EventManagerMessagePool.offer(owner, name, params, data, offset, length);
                    }
                } else {
                    if (name.contains(".finish")) {
                        successMessages.add(new InnerMessage(name, params, data, offset, length));
                    } else if (name.contains(".error")) {
                        failedMessages.add(new InnerMessage(name, params, data, offset, length));
                    }
                    if (!calledFinishOrErrorMessage) {
                        // 优先使用finish信息
                        if (successMessages.size() > 0) {
                            InnerMessage m = successMessages.get(0);
                            EventManagerMessagePool.offer(owner, m.name, m.params, m.data, m.offset, m.length);
                            calledFinishOrErrorMessage = true;
                        } else if (successMessages.size() + failedMessages.size() == decoders.size()) {
                            InnerMessage m = failedMessages.get(failedMessages.size() - 1);
                            EventManagerMessagePool.offer(owner, m.name, m.params, m.data, m.offset, m.length);
                            calledFinishOrErrorMessage = true;
                        }
                    }
                }
            } else {
                if (!calledFinishOrErrorMessage) {                    
                    EventManagerMessagePool.offer(owner, name, params, data, offset, length);
                } else {
                    if (Log.isLoggable(TAG, Log.DEBUG) 
                            || logger.isLoggable(Level.ALL)) {
                        logger.warning(" ignore message, cause by: called finish or error, " + name + ", " + params);
                    }
                }
            }
        }
        
        @Override
        public void unregisterListener(EventListener listener) {}
        @Override
        public void registerListener(EventListener listener) {}
    };

    @Override
    public void setOwner(EventManager owner) {
        // Decoders post only to the sink, and the sink forwards to this owner, so setOwner has to
        // run before send for events to reach it.
        this.owner = owner;
        for(EventManagerSubModule decoder: decoders) {
            decoder.setOwner(sink);
        }
    }
    @Override
    public void registerListener(EventListener listener) {}
    @Override
    public void unregisterListener(EventListener listener) {}
    @Override
    public void send(String name, String params, byte[] data, int offset, int length) {
        // Every decoder gets the same arguments, including the same data array, one after another
        // on the caller's thread.
        for (EventManagerSubModule decoder : decoders) {
            decoder.send(name, params, data, offset, length);
        }
    }

}
