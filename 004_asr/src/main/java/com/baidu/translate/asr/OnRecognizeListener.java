package com.baidu.translate.asr;

import com.baidu.translate.asr.data.RecognitionResult;

/**
 * 识别结果监听器。Called on the main thread.
 */
public interface OnRecognizeListener {

    /**
     * @param resultType 0 for a final result or an error (getError() != 0; 1030 to 1060 when the
     *                   translation could not be played), 1 for a partial result (only
     *                   getAsrResult() set)
     */
    void onRecognized(int resultType, RecognitionResult result);
}
