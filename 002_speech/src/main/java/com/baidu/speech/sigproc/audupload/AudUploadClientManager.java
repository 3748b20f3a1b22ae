/*
 * Front end for audio upload. Public calls check the upload flag on the caller's thread, then
 * queue the real work on one executor, so socket and control messages run in call order. uploadAud
 * connects the AudUploadClient and sends, through ClientManager.sendDataToRom, the enable message
 * and then the start message; disabling sends the disable message and then closes the socket. The
 * other methods send start, end and continue messages, reset AudioUpload, or switch
 * audioUploadType between AUD_RAW_COEFF and AUD_ORI.
 */
package com.baidu.speech.sigproc.audupload;

import com.baidu.speech.client.ClientManager;
import com.baidu.speech.utils.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AudUploadClientManager {

    public static final String TAG = AudUploadClientManager.class.getSimpleName();

    private AudUploadClient audUploadClient;
    private ExecutorService mThreadExecutor; // 操作音频线程

    /**
     * Volatile because callers read and write these on their own threads while the executor thread
     * reads them.
     */
    private volatile boolean isUploading = false; // 是否在上传中
    private volatile int audioUploadType = AudUploadClient.AUD_RAW_COEFF;

    /**
     * 是否启用音频上传功能
     *
     * @param enableFinal 是否启用
     */
    public void uploadAud(boolean enableFinal) {
        LogUtil.i(TAG, "[uploadAud]isUploading=" + isUploading + ",enable=" + enableFinal);
        // A call with the value already set returns without queueing anything.
        if (isUploading == enableFinal) {
            return;
        }
        // Set before the work is queued, so a startRec right after this call already sees the new
        // state, and its message is queued behind the connect.
        isUploading = enableFinal;
        mThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "[uploadAud]enableFinal=" + enableFinal + ", audioUploadType = " + audioUploadType);
                if (enableFinal) {
                    audUploadClient.connect();
                    ClientManager clientManager = ClientManager.getClientManager();
                    if (clientManager != null) {
                        clientManager.sendDataToRom(AudUploadClient.SDK_REQ_MSG_ENABLE_UPLOAD, audioUploadType);
                        try {
                            // The 20 ms pause separates the enable message from the start message.
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        clientManager.sendDataToRom(AudUploadClient.SDK_INF_MSG_RECGO_START, audioUploadType);
                    }
                } else {
                    ClientManager clientManager = ClientManager.getClientManager();
                    if (clientManager != null) {
                        clientManager.sendDataToRom(AudUploadClient.SDK_REQ_MSG_DISABLE_UPLOAD, audioUploadType);
                    }
                    // The disable message is sent before the socket closes.
                    audUploadClient.close();
                }
                LogUtil.i(TAG, "[uploadAud]end");
            }
        });
    }

    /**
     * 传输音频数据
     */
    public void startRec() {
        LogUtil.i(TAG, "[startRec]isUploading:" + isUploading);
        if (!isUploading) {
            return;
        }
        mThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "[startRec]start...");
                ClientManager clientManager = ClientManager.getClientManager();
                if (clientManager != null) {
                    clientManager.sendDataToRom(AudUploadClient.SDK_INF_MSG_RECGO_START, audioUploadType);
                }
                LogUtil.i(TAG, "[startRec]end");
            }
        });
    }

    /**
     * 停止传输音频数据
     */
    private void stopRec(final ISendListener listener) {
        if (!isUploading) {
            LogUtil.e(TAG, "stopRec isUploading = false");
            // When upload is off, the listener is called at once on the caller's thread with
            // false; otherwise it is called with true on the executor thread after the end
            // message.
            if (listener != null) {
                listener.onSend(false);
            }
            return;
        }
        mThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "[stopRec]start...");
                ClientManager clientManager = ClientManager.getClientManager();
                if (clientManager != null) {
                    clientManager.sendDataToRom(AudUploadClient.SDK_INF_MSG_RECGO_END, audioUploadType);
                }
                LogUtil.i(TAG, "[stopRec]end");
                if (listener != null) {
                    listener.onSend(true);
                }
            }
        });
    }

    /**
     * continue传输音频数据
     */
    public void continueRec() {
        if (!isUploading) {
            return;
        }
        mThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "[continueRec]start...");
                ClientManager clientManager = ClientManager.getClientManager();
                if (clientManager != null) {
                    clientManager.sendDataToRom(AudUploadClient.SDK_REQ_MSG_CONTINUOUS_UPLOAD, audioUploadType);
                }
                LogUtil.i(TAG, "[continueRec]end");
            }
        });
    }

    /**
     * 重置传输音频数据
     */
    public void audUploadReset(final int typeFinal, final long indexFinal) {
        if (!isUploading) {
            return;
        }
        mThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The connection is checked when the task runs, not when it was queued.
                boolean connect = audUploadClient.isConnect();
                LogUtil.i(TAG, "[AudUploadReset]start,typeFinal=" + typeFinal + ",indexFinal=" + indexFinal + ",isConnect=" + connect);
                if (connect) {
                    AudioUpload.reset(typeFinal, indexFinal);
                }
                LogUtil.i(TAG, "[AudUploadReset]end");
            }
        });
    }

    public int getAudioUploadType() {
        return audioUploadType;
    }

    public void setEnableAudUploadV2(boolean enable, final ISendListener listener) {
        if (enable) {
            // Enable selects AUD_RAW_COEFF and disable selects AUD_ORI. A change sends the end
            // message first and sets the type in the stopRec callback, which also runs, with
            // false, when upload is off, so the type changes either way; if the type already
            // matches, the listener gets true at once.
            if (audioUploadType != AudUploadClient.AUD_RAW_COEFF) {
                stopRec(new ISendListener() {
                    @Override
                    public void onSend(boolean success) {
                        LogUtil.d(TAG, "onSend 4");
                        audioUploadType = AudUploadClient.AUD_RAW_COEFF;
                        if (listener != null) {
                            listener.onSend(success);
                        }
                    }
                });
            } else {
                if (listener != null) {
                    listener.onSend(true);
                }
            }
        } else {
            if (audioUploadType == AudUploadClient.AUD_RAW_COEFF) {
                stopRec(new ISendListener() {
                    @Override
                    public void onSend(boolean success) {
                        LogUtil.d(TAG, "onSend 0");
                        audioUploadType = AudUploadClient.AUD_ORI;
                        if (listener != null) {
                            listener.onSend(success);
                        }
                    }
                });
            } else {
                if (listener != null) {
                    listener.onSend(true);
                }
            }
        }
        // Runs right away, possibly before the queued stopRec task has changed audioUploadType.
        AudioUpload.enableAudioUploadV2(enable);
    }

    public static AudUploadClientManager getInstance() {
        return AudUploadClientManagerHolder.INSTANCE;
    }

    private AudUploadClientManager() {
        audUploadClient = new AudUploadClient();
        // One thread runs all queued commands, in the order they were queued.
        mThreadExecutor = Executors.newSingleThreadExecutor();
    }

    public interface ISendListener {
        void onSend(boolean success);
    }

    private static class AudUploadClientManagerHolder {
        /**
         * Created when getInstance first loads this holder, and class loading gives one instance
         * across threads.
         */
        private static final AudUploadClientManager INSTANCE = new AudUploadClientManager();
    }

}
