/*
 * Connects to a local domain socket at a fixed file path and runs one reader thread that splits
 * the stream into framed audio messages. Each message is an 8-byte header, turned into a type and
 * a length by CFun.byteToIntArray, followed by that many payload bytes; a copy of the payload goes
 * to AudioUpload.uploadData. connect() opens the socket and starts the reader; close() clears the
 * reader's flag, shuts and closes the socket and resets the fields. The public constants are the
 * message and upload-type codes that callers send.
 */
package com.baidu.speech.sigproc.audupload;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import com.baidu.speech.utils.CFun;
import com.baidu.speech.utils.LogUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AudUploadClient {

    private final static String TAG = AudUploadClient.class.getSimpleName();

    /**
     * Used in the FILESYSTEM namespace, so it names a socket file on disk.
     */
    private static final String SERVER_NAME = "/data/local/ipc/audio_up";

    public static final int SDK_INF_MSG_RECGO_START = 100;  // 开始识别，启动音频上传数据, 可以开始唤醒
    public static final int SDK_INF_MSG_RECGO_END   = 101;  // 停止识别的时候，停止音频上传

    // sdk -----> audioup,命令消息

    public static final int SDK_REQ_MSG_ENABLE_UPLOAD = 102;  // socket 通信，对 socket buffer 的读写控制
    public static final int SDK_REQ_MSG_DISABLE_UPLOAD = 103;
    public static final int SDK_REQ_MSG_CONTINUOUS_UPLOAD = 104; // ASR正常上传，即点击mic上传

    public static final int AUD_ORI       = 0; // 上传原始数据
    public static final int AUD_AEC       = 1; // 上传消除回声数据
    public static final int AUD_MIC_ONLY  = 2; // 上传mic数据
    public static final int AUD_RAW_COEFF = 4; // 上传原始和消回数据和双阵列系数

    public static final int MSG_ORI_AUD_UPLOAD_TYPE_1 = 1003; // 设置上传类型1
    public static final int MSG_ORI_AUD_UPLOAD_TYPE_2 = 1004; // 设置上传类型2
    public static final int MSG_ORI_AUD_UPLOAD_RESET  = 1005; // 音频上传RESET

    public static final int MSG_ORI_AUD_UPLOAD_CONTINUE   = 1006; // 音频位置开始继续上传
    public static final int MSG_ORI_AUD_UPLOAD_WAKEUP     = 1007; // 唤醒触发起之后等待处理
    public static final int MSG_ORI_AUD_UPLOAD_VAD_END    = 1008; // VAD左边界检测
    public static final int MSG_ORI_AUD_UPLOAD_ASR_START  = 1009; // 开始ASR
    public static final int MSG_ORI_AUD_UPLOAD_ASR_EXIT   = 1010;

    private ExecutorService mInThreadExecutor = null; // 客户端接收线程
    private LocalSocket localSocketClient = null; // 客户端套接字
    private AudInThread mInThread = null; // 客户端读socket

    /**
     * connect and close both return early based on this flag, so repeating either call does
     * nothing.
     */
    private boolean isConnect = false; // 初始化客户端套接字成功为true

    public AudUploadClient() {

    }

    public void connect(){
        LogUtil.i(TAG, "connect:" + isConnect);
        if (isConnect) {
            return;
        }
        // A new socket for each connect; close sets the old one to null.
        localSocketClient = new LocalSocket();
        LocalSocketAddress localSocketAddress = new LocalSocketAddress(SERVER_NAME, LocalSocketAddress.Namespace.FILESYSTEM);
        try {
            LogUtil.i(TAG, "client socket connect");
            localSocketClient.connect(localSocketAddress);
            LogUtil.i(TAG, "client socket connected");
            if (localSocketClient.isConnected()) {
                isConnect = true;
            } else {
                isConnect = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            isConnect = false;
            return;
        }

        // Reached only when connect() did not throw; starts the reader on this socket.
        prepareStream();
    }

    public void close() {
        if (!isConnect) {
            return;
        }
        // The reader checks this flag only between messages, not during a blocked read.
        mInThread.setThreadRunning(false);
        try {
            if (localSocketClient != null && localSocketClient.isConnected()) {
                localSocketClient.shutdownInput();
                localSocketClient.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        } finally {
            // Runs even when closing throws, so a later connect() always starts from empty fields.
            localSocketClient = null;
            mInThread = null;
            mInThreadExecutor = null;
            isConnect = false;
        }
    }



    public boolean isConnect() {
        return isConnect;
    }

    private void prepareStream() {
        LogUtil.i(TAG, "prepareStream");
        // One reader per connection, on its own single-thread executor.
        mInThread = new AudInThread(localSocketClient); //InputThread 音阵
        mInThreadExecutor = Executors.newSingleThreadExecutor();
        mInThreadExecutor.execute(mInThread);
    }


    private static class AudInThread implements Runnable {

        private DataInputStream dis = null; // 输入流
        private boolean isThreadRunning = true;

        /**
         * -1 means no counter seen yet, so the first frame is never reported as a gap.
         */
        private int lastMicFrame = -1;
        private int lastSignalFrame = -1;

        public AudInThread(LocalSocket localSocketMic) {
            try {
                dis = new DataInputStream(localSocketMic.getInputStream());
            } catch (IOException e) {
                e.printStackTrace();
                isThreadRunning = false;
            }
        }

        public void run() {
            // Header holds two 4-byte ints: type first, then payload length.
            byte[] typeByte = new byte[4 * 2];
            int type = 0;
            int len = 0;
            // Preallocated for the two expected payload lengths, 2048 and 2052 bytes, so those
            // frames need no new array.
            byte[] data1 = new byte[2048];
            byte[] data2 = new byte[2052];
            byte[] buf = null;

            while (isThreadRunning) {
                try {
                    LogUtil.i(TAG, "read msg");
                    // read may return fewer than 8 bytes; a return of 0 or -1 ends the loop.
                    int ret = dis.read(typeByte);
                    if (ret > 0) {
                        if (ret < typeByte.length) { // the rest of a header that came in pieces
                            dis.readFully(typeByte, ret, typeByte.length - ret);
                        }
                        int[] tmp = CFun.byteToIntArray(typeByte);
                        type = tmp[0];
                        len = tmp[1];
                        // A header with type outside 0..8 or length outside 1..2052 is logged, and
                        // the next 8 bytes are read as a new header.
                        if (len <= 0 || len > 2052 || type < 0 || type > 8) {
                            LogUtil.e(TAG, "invalid, len = " + len + ", type = " + type);
                            continue;
                        }
                        if (data1.length == len) {
                            buf = data1;
                        } else if (data2.length == len) {
                            buf = data2;
                        } else {
                            // Any other length replaces data1, so a run of frames with that same
                            // length reuses one buffer. uploadData queues what it gets, so it
                            // gets a copy that a later frame of equal length can't overwrite.
                            buf = new byte[len];
                            // 复用新长度的缓冲区
                            data1 = buf;
                        }
                        int retLen = dis.read(buf);
                        if (retLen > 0 && retLen < buf.length) { // the rest of a frame that came in pieces
                            dis.readFully(buf, retLen, buf.length - retLen);
                        }
                        LogUtil.i(TAG, "type=" + type + ",len=" + len + ",retLen=" + retLen);
                        AudioUpload.uploadData(type, buf.clone());

                        // Frame counter checks run only when logging is enabled.
                        if (LogUtil.logLevel > 0) {
                            testFrame(type, buf);
                        }

                    } else {
                        Log.w(TAG, "read ret=" + ret);
                        break;
                    }
                } catch (Exception e) {
                    LogUtil.e(TAG, "exception in AudInThread.run " + e.toString());
                    // Exceptions, such as EOFException from readFully, are logged and the loop
                    // goes on while the flag is set.
                    e.printStackTrace();
                }
            }
            // Marks the reader finished whichever way the loop ended.
            isThreadRunning = false;
        }

        private void testFrame(int type, byte[] buf) {
            // DATA_TS frames of at least 2052 bytes carry two counters, at bytes 1024-1025 and
            // 2050-2051; SIG_COEEF frames carry them at bytes 8-9 and 18-19. Each pair fills the
            // first two bytes of a zero-filled 4-byte array before conversion.
            if (type == AudioUpload.DATA_TYPE_DATA_TS && buf != null && buf.length >= 2052) {
                byte[] frameID = new byte[4];
                Arrays.fill(frameID, (byte)0);
                frameID[0] = buf[1024];
                frameID[1] = buf[1025];
                checkMicFrame(frameID);

                frameID[0] = buf[2050];
                frameID[1] = buf[2051];
                checkMicFrame(frameID);
            } else if (type == AudioUpload.DATA_TYPE_SIG_COEEF && buf != null && buf.length >= 20) {
                byte[] frameID = new byte[4];
                Arrays.fill(frameID, (byte)0);
                frameID[0] = buf[8];
                frameID[1] = buf[9];
                checkSignalFrame(frameID);

                frameID[0] = buf[18];
                frameID[1] = buf[19];
                checkSignalFrame(frameID);
            }
        }

        private void checkMicFrame(byte[] frameID) {
            int currFrame = CFun.byteToIntArray(frameID)[0];
            // Counters wrap at 65536: after 65535 the expected next value is 0, and after 41 it is
            // 42. Any other value is logged, and the new value becomes the reference either way.
            if (lastMicFrame != -1 && (lastMicFrame + 1) % 65536 != currFrame) {
                Log.e(TAG, "mic frame not + 1");
            }
            lastMicFrame = currFrame;
        }

        private void checkSignalFrame(byte[] frameID) {
            int currFrame = CFun.byteToIntArray(frameID)[0];
            if (lastSignalFrame != -1 && (lastSignalFrame + 1) % 65536 != currFrame) {
                Log.e(TAG, "signal frame not + 1");
            }
            lastSignalFrame = currFrame;
        }

        public void setThreadRunning(boolean isThreadRunning) {
            this.isThreadRunning = isThreadRunning;
        }
    }
}
