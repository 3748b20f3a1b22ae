/*
 * Static entry point that forwards audio frames and wake markers to one swappable IAudioUpload
 * backend, which starts as BDSAudioUploadV2. enableAudioUploadV2 switches between the two backends
 * and clears the outgoing one before replacing it.
 */
package com.baidu.speech.sigproc.audupload;

import com.baidu.speech.utils.LogUtil;

public class AudioUpload {

    private static final String TAG = "AudioUpload";

    public static final int DATA_TYPE_DATA = 1;
    public static final int DATA_TYPE_LOCATION = 2;
    public static final int DATA_TYPE_TAIL = 3;
    public static final int DATA_TYPE_EOF = 4;
    public static final int DATA_TYPE_AEC = 5;
    public static final int DATA_TYPE_EMPTY = 6;
    public static final int DATA_TYPE_SIG_COEEF = 7;
    public static final int DATA_TYPE_DATA_TS = 8;

    /**
     * For the 1003 and 1004 types, BDSAudioUpload moves the wake frame number back by 250 or 875
     * frames, wrapping within 0..65535.
     */
    public static final int DATA_TYPE_SDK_ORI_TYPE_START_1 = 1003; // 按唤醒开始时候的帧号 - 250帧，重置唤醒时间
    public static final int DATA_TYPE_SDK_ORI_TYPE_START_2 = 1004; // 按唤醒开始时候的帧号 - 875帧，重置唤醒时间
    public static final int DATA_TYPE_SDK_ORI_TYPE_END = 1005; // 结束缓冲

    public static final int DATA_TYPE_SDK_ORI_TYPE_START = 1006;
    public static final int DATA_TYPE_SDK_ORI_TYPE_VAD_END = 1007;
    public static final int DATA_TYPE_SDK_ORI_TYPE_ASR_START = 1008;
    public static final int DATA_TYPE_SDK_ORI_TYPE_ASR_EXIT = 1009;

    public static final int DATA_TYPE_SDK_MSG_START = 10001;
    public static final int DATA_TYPE_SDK_MSG_END = 10002;
    public static final int DATA_TYPE_UPLOAD_DELAY = 10003;
    public static final int DATA_TYPE_CLEAR = 10004;

    /**
     * Volatile so that a backend swapped in by enableAudioUploadV2 on one thread is seen by
     * threads calling uploadData or reset.
     */
    private volatile static IAudioUpload audioUpload = new BDSAudioUploadV2();

    public static void uploadData(int type, byte[] data) {
        if (audioUpload != null) {
            audioUpload.uploadData(type, data);
        }
    }

    public static void reset(int type, long index) {
        if (null != audioUpload) {
            audioUpload.reset(type, index);
        }
    }

    public static void enableAudioUploadV2(boolean enable) {
        LogUtil.d(TAG, "enableAudioUploadV2 " + enable);
        // A swap only happens when the current backend is the other kind, so repeated calls with
        // the same flag keep the existing instance and its buffered frames.
        if (enable && audioUpload instanceof BDSAudioUpload) {
            audioUpload.clear();
            audioUpload = new BDSAudioUploadV2();
        } else if (!enable && audioUpload instanceof BDSAudioUploadV2) {
            audioUpload.clear();
            audioUpload = new BDSAudioUpload();
        }
    }
}
