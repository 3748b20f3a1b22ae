/*
 * Holds the outcome of one recognition request for callers outside this package. Its fields are
 * package-private and filled only by RecognitionResponse.toResult, so outside code reads them
 * through getters alone.
 */
package com.baidu.translate.asr.data;

public class RecognitionResult {
    /**
     * Zero means success; otherwise it holds the service's code.
     */
    int error;
    String errorMsg;
    String from;
    String to;
    String asrResult;
    String transResult;

    public int getError() {
        return error;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getAsrResult() {
        return asrResult;
    }

    public String getTransResult() {
        return transResult;
    }
}
