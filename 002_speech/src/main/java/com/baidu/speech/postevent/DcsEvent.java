/*
 * Holds the four parts of one post in package-private fields. setParam stores the given references
 * as they are, so the map and the stream stay shared with the caller.
 */
package com.baidu.speech.postevent;

import com.baidu.speech.EventListener;

import java.io.InputStream;
import java.util.HashMap;

/**
 * One queued event post: its message id, params, data and the listener of its answers.
 */
public class DcsEvent {

    String messageId;
    HashMap paramsMap;
    InputStream dataStream;
    EventListener listener;

    public void setParam(String messageId, HashMap paramsMap, InputStream dataStream, EventListener listener) {
        this.messageId = messageId;
        this.paramsMap = paramsMap;
        this.dataStream = dataStream;
        this.listener = listener;
    }
}
