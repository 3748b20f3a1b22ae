/*
 * Holds the string keys and event names of the speech facade, plus the byte size of one event-post
 * data chunk. Callers put these keys into the parameter map or compare event names against them.
 * The string values are what the engine or listener actually receives, so changing a value changes
 * the key it sees.
 */
package com.baidu.speech.asr;

/**
 * Parameter keys and event names of the facade. A key the engine reads has the engine's name;
 * the others are their own names.
 */
public final class SpeechConstant {

    /** The decoder choice the engine reads: 0 online, 1 offline grammar, 3 both. */
    public static final String DECODER = "decoder";

    /** The engine's end-point timeout in ms; 0 keeps recognizing a long speech. */
    public static final String VAD_ENDPOINT_TIMEOUT = "vad.endpoint-timeout";

    public static final String ASR_PARAM_KEY_MAX_WAIT_DURATION = "ASR_PARAM_KEY_MAX_WAIT_DURATION";

    public static final String ASR_PARAM_KEY_END_BACK_FRAME = "ASR_PARAM_KEY_END_BACK_FRAME";

    public static final String ASR_LSTM_VAD_RES_PATH = "ASR_LSTM_VAD_RES_PATH";

    public static final String ASR_LSTM_VAD_NEAR_FIELD_RES_PATH = "ASR_LSTM_VAD_NEAR_FIELD_RES_PATH";

    public static final String ONESHOT_BEGIN_FRAME = "ONESHOT_BEGIN_FRAME";

    public static final String ONESHOT_END_FRAME = "ONESHOT_END_FRAME";

    /** The event carrying the direction angle from the ROM signal channel. */
    public static final String CALLBACK_EVENT_WAKEUP_ANGLE = "CALLBACK_EVENT_WAKEUP_ANGLE";

    /** Bytes of event-post data per "eventpost.data" send: 128 KiB, the chunk of the other facade version. */
    public static final int DCS_EVENT_DATA_LEN = 128 * 1024;

    /**
     * The private constructor prevents instances; the class only holds constants.
     */
    private SpeechConstant() {
    }
}
