package com.baidu.speech.core;

import java.util.Map;

/**
 * Settings of the HTTP requests the SDK makes.
 */
public class BDSHttpRequestMaker {

    /**
     * Extra headers of event-post requests, set through SpeechEventManager.setPostEventHeader and
     * sent by the "dcs" manager (EventManagerDcs).
     */
    public static Map<String, String> postEventHeaders;
}
