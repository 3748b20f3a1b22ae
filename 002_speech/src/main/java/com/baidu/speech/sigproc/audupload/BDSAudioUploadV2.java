/*
 * Buffers raw mic/ref audio packets and signal coefficient packets around a wake-up, then cuts out
 * the wake-up and query segments, encodes the audio and posts everything through
 * BDSOriAudUploadMaker. uploadData, reset and clear only post messages, so enqueueing and
 * frame-index updates all happen in WorkHandler on one HandlerThread. A start message fixes the
 * wake-up frame number, VAD_END fixes the query end, and ASR_EXIT schedules a delayed UPLOAD_DELAY
 * message. That message's handler runs the upload runnable on a one-thread executor and blocks
 * until it ends. The runnable maps frame numbers to ring slots, splits and encodes the audio in
 * batches, and joins the signal data. It posts only when both segments start on the same frame,
 * together with the static buffers that addEncodedMicData and addEncodedRefData fill.
 */
package com.baidu.speech.sigproc.audupload;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.baidu.speech.utils.CFun;
import com.baidu.speech.utils.ConfigUtil;
import com.baidu.speech.utils.FileUtil;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.Util;
import com.baidu.speech.utils.audioproc.SigCommManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 原始音频上报 2.0
 * 唤醒前缓存 mic/ref 与 signal 数据，唤醒后截取唤醒段和 query 段，编码后上报。
 */
public final class BDSAudioUploadV2 implements IAudioUpload {
	private static final String TAG = BDSAudioUploadV2.class.getSimpleName();
    public static volatile boolean openOriAudUploadV2 = false; // 原始音频上报开关
    /**
     * Compared against the milliseconds since lastUploadTime in the ASR_EXIT case; with 300000, an
     * exit 200000 ms after the last upload schedules nothing.
     */
    public static long minUploadInterval = 300000; // 原始音频上报 最小 上报间隔时延    300s
    private ExecutorService executorService;
    private BDSOriAudUploadMaker audUploadMaker;
    /**
     * pid, sn, cuid and isFirstWakeup are sent with each upload by audUploadMaker.post; sn also
     * names the locally saved debug files, with the current time used instead when sn is empty.
     */
    public static int pid;
    public static String sn;
    public static String cuid;
    public static boolean isFirstWakeup;

    /**
     * Worker thread for WorkHandler; every message posted by uploadData, reset and clear is
     * handled here in the order it was sent.
     */
    private HandlerThread sHandlerThread;
    private Handler sWorkHandler = null;

    /**
     * Coefficient packets are 20 bytes, with a two-byte sequence number at offset 8; 16 bytes
     * remain after removeIndex.
     */
    private static final int COEEF_LENGTH = 20; //coeef大小
    /**
     * Audio packets are 2052 bytes, with a two-byte sequence number at offset 1024; 2048 bytes
     * remain after removeIndex, so five packets make exactly 10240 bytes.
     */
    private static final int TS_DATA_LENGTH = 4 + 256 * 8; //audio大小
    /**
     * The sequence number is two bytes wide, which is why all frame arithmetic wraps at MAX_INDEX.
     */
    private static final int INDEX_LENGHT = 2; //序列号

    /**
     * Frame numbers of the wake-up and the query end, -1 when unset; wakeupFrameIndex == -1 also
     * means packets are buffered unconditionally as pre-wake-up data.
     */
    private volatile int wakeupFrameIndex = -1;
    private volatile int asrEndFrameIndex = -1;

    /**
     * Set by stopUpload on the caller thread and polled by the upload loops so a running
     * extraction stops early; cleared after an upload and whenever an upload is scheduled.
     */
    private volatile boolean isCancelUpload = false;
    /**
     * Each becomes true once a post-wake-up packet falls outside the capture window, after which
     * that ring stops growing. They stay true until a start, ASR start, pre-wake-up packet or
     * finished upload clears them.
     */
    private volatile boolean isAudioEnough = false;
    private volatile boolean isSignalEnough = false;
    /**
     * False when the ASR start message carried -1; ASR_EXIT only schedules an upload while this is
     * true.
     */
    private volatile boolean isAsrAfterWakeup = true;
    /**
     * True from the moment the upload message is handled until the runnable ends; uploadData drops
     * every packet meanwhile so the rings are not refilled during extraction.
     */
    private volatile boolean isUploading = false;
    private Future uploadTask;

    /**
     * Ring buffers of DataItemInfo: sloopQueue holds audio packets and signalQueue holds
     * coefficient packets. Both are cleared after each extraction and set to null on clear.
     */
    private LoopQueue sloopQueue;
    private LoopQueue signalQueue;
    /**
     * Debug output location, written only when ConfigUtil.saveOriAudUpload is set.
     */
    private static final String LOCAL_SAVE_DIR = "/sdcard/baidu/audio-rd/bdOriAud/";

    /**
     * Capture window in frame numbers: 1250 before the wake-up and at most 940 after it; e.g.
     * wake-up 1000 gives a window from 65286 to 1940, wrapping through MAX_INDEX.
     */
    private static final int MAX_WAKEUP_INDEX_LENGTH = 1250; //上报数据中wakeup段长度
    private static final int MAX_QUERY_INDEX_LENGTH = 940; //上报数据中query段长度
    private static final int MAX_INDEX = 256 * 256;

    /**
     * Delay between ASR_EXIT and the upload; a stop or a repeated exit within it removes or
     * replaces the pending message.
     */
    private static final int UPLOAD_DELAY_TIME = 1500; //ms

    /**
     * With 2048-byte packets a batch is 10240 bytes, which is split into 7680 mic bytes and 2560
     * ref bytes before encoding.
     */
    private static final int BUFFER_COUNT = 5; // 5个msg合并为1帧进行编解码


    /**
     * Slot count of both ring buffers.
     */
    private static final  int LOOP_SIZE = 1200;
    /**
     * Encoded output accumulated by the static add methods and shared by every instance; the
     * runnable posts it and then sets both to null whatever the outcome, and CLEAR drops it too.
     */
    private static byte[] encodedMicData;
    private static byte[] encodedRefData;
    private FileOutputStream refOutputStream;
    private FileOutputStream micOutputStream;

    /**
     * Time of the last finished upload attempt, -1 before the first; used to rate-limit uploads.
     */
    private long lastUploadTime = -1;

    /**
     * Ring slot range produced by getQueueIndex; the copy loops stop on reaching end, so end is
     * exclusive.
     */
    public static class Index {
        public int start;
        public int end;
    }

    /**
     * Starts the handler thread at once, so WorkHandler exists before any packet arrives; the
     * single-thread executor runs uploads strictly one at a time.
     */
    public BDSAudioUploadV2() {
        executorService = Executors.newSingleThreadExecutor();
        audUploadMaker = new BDSOriAudUploadMaker();
        sloopQueue = new LoopQueue(LOOP_SIZE);
        signalQueue = new LoopQueue(LOOP_SIZE);
        sHandlerThread = new HandlerThread(TAG);
        if (!sHandlerThread.isAlive()) {
            sHandlerThread.start();
            sWorkHandler = new WorkHandler(sHandlerThread.getLooper());
        }
    }

    /**
     * Only audio and coefficient packets are queued; other types are ignored, as is every packet
     * while an upload is being extracted. The array is stored in the message, not copied here.
     */
    public void uploadData(int type, byte[] data) {
        if (isUploading) {
            return;
        }
        switch (type) {
            case AudioUpload.DATA_TYPE_SIG_COEEF:
            case AudioUpload.DATA_TYPE_DATA_TS:
                Message msg = Message.obtain();
                msg.obj = new DataItemInfo(type, data);
                msg.what = type;
                sWorkHandler.sendMessage(msg);
                break;
        }
    }

    /**
     * Stops any pending or running upload before a new wake-up or ASR start, then posts index as a
     * Long, so it is applied on the handler thread after every packet already queued.
     */
    public void reset(int type, long index) {
        LogUtil.d(TAG, "reset type = " + type + ", index = " + index);
        if (type == AudioUpload.DATA_TYPE_SDK_ORI_TYPE_START || type == AudioUpload.DATA_TYPE_SDK_ORI_TYPE_ASR_START) {
            stopUpload();
        }
        Message msg = sWorkHandler.obtainMessage(type);
        msg.obj = index;
        msg.sendToTarget();
    }

    /**
     * Cancels uploads and posts CLEAR, which releases the rings and quits the handler thread, so
     * later messages are no longer handled.
     */
    public void clear() {
        LogUtil.d(TAG, "clear queue");
        stopUpload();
        sWorkHandler.obtainMessage(AudioUpload.DATA_TYPE_CLEAR).sendToTarget();
    }

    /**
     * Appends length bytes of data to the shared encoded mic buffer; null data or a non-positive
     * length is ignored.
     */
    public static void addEncodedMicData(byte[] data, int length) {
        LogUtil.d(TAG, "encodedMicData = " + data + ", length = " + length);
        if (data != null && length > 0) {
            encodedMicData = Util.concat(encodedMicData, data, length);
        }
    }

    /**
     * Same as addEncodedMicData, for the encoded ref buffer.
     */
    public static void addEncodedRefData(byte[] data, int length) {
        LogUtil.d(TAG, "encodedRefData = " + data + ", length = " + length);
        if (data != null && length > 0) {
            encodedRefData = Util.concat(encodedRefData, data, length);
        }
    }

    /**
     * May run on the caller thread while the handler thread blocks on uploadTask.get(). Cancelling
     * the future makes that get throw, and the flag stops the loops inside the runnable if it
     * keeps running.
     */
    private void stopUpload() {
        isCancelUpload = true;
        sWorkHandler.removeMessages(AudioUpload.DATA_TYPE_UPLOAD_DELAY);
        if (uploadTask != null && !uploadTask.isCancelled()) {
            uploadTask.cancel(true);
        }
        audUploadMaker.cancel();
    }

    /**
     * One queued packet; index holds the embedded sequence number once the handler sets it.
     */
    private static class DataItemInfo {
        public int type;
        public byte[] data;
        public int index = -1; //帧序号

        public DataItemInfo(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }

        /**
         * Returns the stored sequence number, falling back to SigCommManager.getFrameNum with
         * argument 4 on the data when none was set.
         */
        public int getIndex() {
            if (index != -1) {
                return index;
            }
            int frameNum = SigCommManager.getInstance().getFrameNum(data, 4);
            LogUtil.i(TAG,"index="+frameNum);
            return frameNum;
        }
    }

    /**
     * Extraction job run on the executor: it works out the frame window, copies and encodes the
     * matching audio, and joins the matching signal data. It posts only when both start on the
     * same frame.
     */
    private Runnable getRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "run upload, wakeupFrameIndex = " + wakeupFrameIndex + ",asrEndFrameIndex = " + asrEndFrameIndex + ", sn = " + sn);
                byte[] totalSignalData = null;
                int micTakeLoopCount = 0;
                int signalTakeLoopCount = 0;

                // The window starts 1250 frames before the wake-up, kept in 0..65535 by adding
                // MAX_INDEX before the modulo.
                int wakeupStart = (wakeupFrameIndex - MAX_WAKEUP_INDEX_LENGTH + MAX_INDEX) % MAX_INDEX;
                int wakeupEnd;
                // With no query end, or one more than 940 frames after the wake-up, the window
                // ends 940 frames after it. E.g. wake-up 1000 with ASR end 3000 gives 1940, while
                // ASR end 1300 gives 1300.
                if (asrEndFrameIndex == -1 || (asrEndFrameIndex - wakeupFrameIndex + MAX_INDEX) % MAX_INDEX > MAX_QUERY_INDEX_LENGTH) {
                    // 异常case: 整个query段允许已MAX_QUERY_INDEX_LENGTH为最大长度
                    wakeupEnd = (wakeupFrameIndex + MAX_QUERY_INDEX_LENGTH) % MAX_INDEX;
                }
                else {
                    int curAsrFrameBuffer = (asrEndFrameIndex + MAX_INDEX - wakeupFrameIndex) % MAX_INDEX;
                    int queryLength = Math.min(curAsrFrameBuffer, MAX_QUERY_INDEX_LENGTH);
                    wakeupEnd = (wakeupFrameIndex + queryLength) % MAX_INDEX;
                }
                int micBeginFrameNum = -1;
                int signalBeginFrameNum = -1;
                // Converts the frame window to slots of the audio ring; null means the ring has no
                // newest item.
                Index index = getQueueIndex(sloopQueue ,wakeupStart, wakeupEnd);
                if (index != null) {
                    LogUtil.d(TAG, "index.start = " + index.start + ", index.end = " + index.end
                            + ", loop.rear = " + sloopQueue.rear + ", loop.front" + sloopQueue.front);
                    int i = index.start;

                    int count = 0; //计数缓存的数据包
                    boolean isMicBeginFrameNum = true;
                    byte[] sendEncodeMicData = null;
                    if (ConfigUtil.saveOriAudUpload) {
                        openFileOutputStream();
                    }
                    // Each item's data is moved into the batch and then nulled so it cannot be
                    // sent twice; every BUFFER_COUNT items the batch is split and encoded with
                    // that item's type.
                    while (i != index.end && !isCancelUpload) {
                        DataItemInfo itemInfo = (DataItemInfo) sloopQueue.get(i);
                        if (itemInfo != null && itemInfo.data != null) {
                            if (isMicBeginFrameNum) { //第一轮循环为数据的开始位置
                                micBeginFrameNum = itemInfo.getIndex();
                                isMicBeginFrameNum = false;
                            }
                            count++;
                            micTakeLoopCount++;
                            sendEncodeMicData = Util.concat(sendEncodeMicData, itemInfo.data);
                            itemInfo.data = null;

                            if (count >= BUFFER_COUNT) {
                                // Splits the interleaved batch: each 8-byte group gives 6 mic
                                // bytes and 2 ref bytes.
                                byte[] micData = getMicData(sendEncodeMicData);
                                byte[] refData = getRefData(sendEncodeMicData);
                                if (micData == null || refData == null) {
                                    LogUtil.e(TAG, "data has null, micData = " + micData + ", refData = " + refData);
                                    continue;
                                }
                                if (ConfigUtil.saveOriAudUpload) {
                                    saveAudioData(micData, refData);
                                }

                                LogUtil.d(TAG, "before encodeMicData length = " + (sendEncodeMicData == null ? 0 : sendEncodeMicData.length));
                                // The encoders' return values are ignored; success is judged later
                                // only by whether encodedMicData and encodedRefData are non-null.
                                encodeMic(itemInfo.type, micData);
                                encodeRef(itemInfo.type, refData);
                                sendEncodeMicData = null;
                                count = 0;
                            }

                        } else {
                            LogUtil.e(TAG, "itemInfo = null or itemInfo.data = null");
                        }
                        i = (i + 1) % sloopQueue.size;
                    }

                    if (!isCancelUpload) {
                        // A partial final batch is padded with 10240 zero bytes, one full batch,
                        // before splitting. E.g. two 2048-byte packets become 14336 bytes, giving
                        // 10752 mic bytes and 3584 ref bytes.
                        if (count != 0 && sendEncodeMicData != null) {
                            byte[] extraBytes = new byte[10240];
                            Arrays.fill(extraBytes, (byte) 0);

                            sendEncodeMicData = Util.concat(sendEncodeMicData, extraBytes);
                            byte[] micData = getMicData(sendEncodeMicData);
                            byte[] refData = getRefData(sendEncodeMicData);
                            if (ConfigUtil.saveOriAudUpload) {
                                saveAudioData(micData, refData);
                            }
                            // This final batch passes fixed callback values instead of the item
                            // type.
                            encodeMic(8, micData);
                            encodeRef(7, refData);
                        } else {
                            LogUtil.d(TAG, "no extra buffer");
                        }
                    }
                    // Closes the debug PCM files whether or not they were opened.
                    closeFileOutput();

                    LogUtil.d(TAG, "mic and ref take loop count = " + micTakeLoopCount);

                    // The signal ring uses the same frame window, so its first frame can be
                    // compared with the audio's.
                    index = getQueueIndex(signalQueue, wakeupStart, wakeupEnd);
                    if (index != null) {
                        int j = index.start;
                        isMicBeginFrameNum = true;
                        // Unlike the audio, signal data is joined whole, with no batching or
                        // encoding.
                        while (j != index.end && !isCancelUpload) {
                            DataItemInfo itemInfo = (DataItemInfo) signalQueue.get(j);
                            if (itemInfo != null && itemInfo.data != null) {
                                if (isMicBeginFrameNum) { //第一轮循环为数据的开始位置
                                    signalBeginFrameNum = itemInfo.getIndex();
                                    isMicBeginFrameNum = false;
                                }
                                totalSignalData = Util.concat(totalSignalData, itemInfo.data);
                                itemInfo.data = null;
                                j = (j + 1) % signalQueue.size;
                                signalTakeLoopCount++;
                            }
                            else {
                                LogUtil.e(TAG, "itemInfo is null or itemInfo = null");
                                j = (j + 1) % signalQueue.size;
                            }
                        }
                        if (ConfigUtil.saveOriAudUpload) {
                            saveSignalData(totalSignalData);
                        }

                        LogUtil.d(TAG, "signal take loop count = " + signalTakeLoopCount);

                        LogUtil.d(TAG, "isCancelUpload =" + isCancelUpload + ", totalMicData = " + encodedMicData + ", "
                                + "totalRefData = " + encodedRefData + ", totalSignalData = " + totalSignalData);

                        // Both rings are emptied after extraction, so the next wake-up starts from
                        // fresh data.
                        sloopQueue.clear();
                        signalQueue.clear();

                        LogUtil.d(TAG, "mic begin frame = " + micBeginFrameNum + ", signal begin frame = " + signalBeginFrameNum);

                        // A missing start frame on either side, or two different start frames,
                        // means the streams are not aligned, so nothing is posted and the encoded
                        // buffers are dropped.
                        if (micBeginFrameNum == -1 || signalBeginFrameNum == -1) {
                            LogUtil.e(TAG, "begin frame is error");
                            encodedRefData = null;
                            encodedMicData = null;
                            return;
                        }

                        if (micBeginFrameNum != signalBeginFrameNum) {
                            LogUtil.e(TAG, "begin frame not match");
                            encodedRefData = null;
                            encodedMicData = null;
                            return;
                        }

                        // Posts only if not cancelled and all three payloads exist; the encoded
                        // buffers are dropped afterwards in every case.
                        if (!isCancelUpload && encodedMicData != null && encodedRefData != null && totalSignalData != null) {
                            audUploadMaker.post(encodedMicData, encodedRefData, totalSignalData, pid, sn, cuid, isFirstWakeup);
                        }
                        encodedRefData = null;
                        encodedMicData = null;
                    }
                    else {
                        LogUtil.e(TAG, "index is null");
                        encodedRefData = null;
                        encodedMicData = null;
                    }
                }
                else {
                    LogUtil.e(TAG, "index is null");
                    encodedRefData = null;
                    encodedMicData = null;
                }
            }
        };
    }

    /**
     * Maps a frame range to ring slots by counting back from the newest item, taking each slot to
     * cover two frame numbers, so the slot offset is the frame distance halved. E.g. newest frame
     * 3000 in slot 500 of 1200 with begin 1750 gives distance 1250 and slot (500 - 625 + 1200) %
     * 1200 = 1075.
     */
    private Index getQueueIndex(LoopQueue loopQueue, int beginFrameIndex, int endFrameIndex) {
        LogUtil.d(TAG, "getQueueIndex beginFrameIndex = " + beginFrameIndex + ", endFrameIndex = " + endFrameIndex);
        DataItemInfo rearItem = (DataItemInfo) loopQueue.get((loopQueue.rear - 1 + loopQueue.size) % loopQueue.size);
        if (rearItem == null) {
            LogUtil.e(TAG, "rearItem == null, loopQueue.rear = " + loopQueue.rear + ", loopQueue" +
                    ".size() = " + loopQueue.size());
            return null;
        }
        int rearFrameIndex = rearItem.getIndex();
        int closeToBegin = (rearFrameIndex - beginFrameIndex + MAX_INDEX) % MAX_INDEX;
        int closeToEnd = (rearFrameIndex - endFrameIndex + MAX_INDEX) % MAX_INDEX;
        LogUtil.d(TAG, "rearFrameIndex = " + rearFrameIndex + ", difBeginFrameIndex " + closeToBegin + ", " +
                "difEndFrameIndex =" + closeToEnd + ", loop.size() = " + loopQueue.absSize());
        int queueBeginIndex = -1;
        int queueEndIndex = -1;
        // A distance above twice absSize() is more than the held items can cover, so begin clamps
        // to front and end to rear. This also catches frames ahead of the newest one: newest 3000
        // and end 3100 give (3000 - 3100 + 65536) % 65536 = 65436, so end becomes rear.
        if (closeToBegin > loopQueue.absSize() * 2) {
            queueBeginIndex = loopQueue.front;
        }
        if (closeToEnd > loopQueue.absSize() * 2) {
            queueEndIndex = loopQueue.rear;
        }
        if (queueBeginIndex == -1) {
            queueBeginIndex = (loopQueue.rear - (closeToBegin / 2) + loopQueue.size) % loopQueue.size;
        }
        if (queueEndIndex == -1) {
            queueEndIndex = (loopQueue.rear - (closeToEnd / 2) + loopQueue.size) % loopQueue.size;
        }
        LogUtil.d(TAG, "queueBeginIndex = " + queueBeginIndex + ", queueEndIndex = " + queueEndIndex);
        Index result = new Index();
        result.start = queueBeginIndex;
        result.end = queueEndIndex;
        return result;
    }

    // 每8字节中前6字节为mic数据
    private byte[] getMicData(byte[] data) {
        if (data == null || data.length == 0) {
            LogUtil.e(TAG, "data is empty");
            return null;
        }
        // quarterLength / 2 is the number of 8-byte groups, and any trailing partial group is not
        // copied; e.g. 10240 bytes give 1280 groups and 7680 mic bytes.
        int quarterLength = data.length / 4;
        byte[] micData = new byte[quarterLength * 3];
        for (int i = 0; i < quarterLength / 2; i++) {
            System.arraycopy(data, i * 8, micData, i * 6, 6);
        }
        return micData;
    }

    // 每8字节中后2字节为ref数据
    private byte[] getRefData(byte[] data){
        if (data == null || data.length == 0) {
            LogUtil.e(TAG, "data is empty");
            return null;
        }
        // Uses the same grouping as getMicData but takes bytes 6 and 7 of each group, so 10240
        // bytes give 2560 ref bytes.
        int quarterLength = data.length / 4;
        byte[] refData = new byte[quarterLength];
        for (int i = 0; i < quarterLength / 2; i++) {
            System.arraycopy(data, i * 8 + 6, refData, i * 2, 2);
        }
        return refData;
    }

    /**
     * Opens fresh mic and ref PCM files named after sn, closing any earlier streams first; a
     * failure to open is only printed.
     */
    private void openFileOutputStream() {
        FileUtil.createDir(LOCAL_SAVE_DIR);
        String refFileName = LOCAL_SAVE_DIR + "V2_" + (TextUtils.isEmpty(sn) ? String.valueOf(System.currentTimeMillis()) : sn) + "_ori_ref.pcm";
        String micFileName = LOCAL_SAVE_DIR + "V2_" + (TextUtils.isEmpty(sn) ? String.valueOf(System.currentTimeMillis()) : sn) + "_ori_mic.pcm";
        try {
            Util.closeSlient(refOutputStream);
            Util.closeSlient(micOutputStream);
            refOutputStream = new FileOutputStream(new File(refFileName));
            micOutputStream = new FileOutputStream(new File(micFileName));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes each side that has both data and a stream; write errors are printed and ignored.
     */
    private void saveAudioData(byte[] micData, byte[] refData) {
        if (micData != null && micOutputStream != null) {
            try {
                micOutputStream.write(micData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (refData != null && refOutputStream != null) {
            try {
                refOutputStream.write(refData);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the joined signal data to its own file named after sn; empty input is only logged.
     */
    private void saveSignalData(byte[] data) {
        if (data != null && data.length > 0) {
            FileUtil.write(data, LOCAL_SAVE_DIR + "V2_" + (TextUtils.isEmpty(sn) ? String.valueOf(System.currentTimeMillis()) : sn) + "_signal");
        }
        else {
            LogUtil.e(TAG, "data is empty");
        }
    }

    /**
     * Nulls the fields after closing, so later saves write nothing until the files are reopened.
     */
    private void closeFileOutput() {
        Util.closeSlient(micOutputStream);
        Util.closeSlient(refOutputStream);
        micOutputStream = null;
        refOutputStream = null;
    }

    private class WorkHandler extends Handler {
        public WorkHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int type = msg.what;
            LogUtil.d(TAG, "type = " + type);
            switch (type) {
            /**
             * 该数据不保存，仅仅标记唤醒帧序号
             */
                case AudioUpload.DATA_TYPE_SDK_ORI_TYPE_START: // 唤醒成功 未使用的变量清空
                    // Stores the wake-up frame number; from now on packets are enqueued only until
                    // the capture window is full.
                    long index = (Long)msg.obj; // 唤醒帧序号
                    wakeupFrameIndex = SigCommManager.getInstance().getFrameNum(index);
                    asrEndFrameIndex = -1;
                    isAudioEnough = false;
                    isSignalEnough = false;
                    LogUtil.i(TAG, "[reset]type="+type+",index="+index+",wakeupFrameIndex="+wakeupFrameIndex);
                    break;

                case AudioUpload.DATA_TYPE_SDK_ORI_TYPE_VAD_END: //识别结束, 不表示vad的asr end
                    long index1 = (Long)msg.obj;
                    int frameNum = SigCommManager.getInstance().getFrameNum(index1);
                    if (frameNum != -1) {
                        // The query end is placed 65 frame numbers after the reported frame,
                        // wrapping at MAX_INDEX; an unknown frame leaves the end unset, so the
                        // 940-frame limit applies.
                        asrEndFrameIndex = (frameNum + 65) % MAX_INDEX;
                    }
                    else {
                        LogUtil.e(TAG, "getFrameNum = -1");
                        asrEndFrameIndex = -1;
                    }
                    LogUtil.d(TAG, "asrEndFrameIndex = " + asrEndFrameIndex + ", index = " + index1);
                    break;

                case AudioUpload.DATA_TYPE_UPLOAD_DELAY:
                    isUploading = true; // 已经开始上报操作    防止上报过程中写入原始数据

                    if (uploadTask != null && !uploadTask.isCancelled()) {
                        uploadTask.cancel(true);
                    }

                    // Cancels any earlier task, then blocks this handler thread until the runnable
                    // ends, so events posted meanwhile wait in the message queue.
                    uploadTask = executorService.submit(getRunnable());
                    try {
                        uploadTask.get();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Util.closeSlient(refOutputStream);
                        Util.closeSlient(micOutputStream);
                        try {
                            // A cancelled task may still run; the one thread runs this after it.
                            executorService.submit(new Runnable() { @Override public void run() { } }).get();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                    // Resetting the wake-up makes new packets buffer as pre-wake-up data again,
                    // and lastUploadTime starts the rate-limit interval.
                    isUploading = false;
                    //变量做重置处理
                    wakeupFrameIndex = -1;
                    isCancelUpload = false;
                    isAudioEnough = false;
                    isSignalEnough = false;
                    lastUploadTime = System.currentTimeMillis();
                    break;
                case AudioUpload.DATA_TYPE_SDK_ORI_TYPE_ASR_START:
                    // Reuses the index variable declared in the start case; -1 marks an ASR start
                    // without a wake-up.
                    index = (Long)msg.obj;
                    isAsrAfterWakeup = (index != -1);
                    LogUtil.d(TAG, "isAsrAfterWakeup " + isAsrAfterWakeup);
                    isAudioEnough = false;
                    isSignalEnough = false;
                    break;

                case AudioUpload.DATA_TYPE_SDK_ORI_TYPE_ASR_EXIT:
                    LogUtil.d(TAG, "isAsrAfterWakeup " + isAsrAfterWakeup);
                    if (isAsrAfterWakeup) {
                        LogUtil.d(TAG, "lastUploadTime = " + lastUploadTime);
                        // Uploads at most once per minUploadInterval; a repeated exit replaces the
                        // pending delayed message instead of adding a second one.
                        if (lastUploadTime == -1 || System.currentTimeMillis() - lastUploadTime > minUploadInterval) {
                            LogUtil.d(TAG, "start upload delay");

                            sWorkHandler.removeMessages(AudioUpload.DATA_TYPE_UPLOAD_DELAY);
                            Message uploadMsg = sWorkHandler.obtainMessage(AudioUpload.DATA_TYPE_UPLOAD_DELAY);
                            sWorkHandler.sendMessageDelayed(uploadMsg, UPLOAD_DELAY_TIME);
                            isCancelUpload = false;
                        }
                    }
                    break;
                case AudioUpload.DATA_TYPE_DATA_TS:
                /**
                 * 唤醒成功阶段，收集足够数据后停止入队
                 * 唤醒未成功阶段，放入队列
                 * */
                    DataItemInfo info = (DataItemInfo)msg.obj;
                    // Packets of the wrong length are dropped without being queued.
                    if (info == null || info.data == null || info.data.length != TS_DATA_LENGTH) {
                        LogUtil.e(TAG, "ts info data error " + info);
                        if (info != null) {
                            LogUtil.e(TAG, "ts data length error " + (info.data == null
                                    ? "info.data = null" : "length = " + info.data.length));
                        }
                        return;
                    }
                    // Reads the sequence number from the middle of the packet, at byte 1024.
                    info.index = getIndex((TS_DATA_LENGTH - 2 * INDEX_LENGHT) / 2, info.data);

                    /**
                     * 根据唤醒帧序号是否设置，来区分唤醒前 与 唤醒后
                     * */
                    if  (wakeupFrameIndex == -1) { //唤醒前, 缓存数据
                        isAudioEnough = false;
                        // The sequence number is cut out before queueing, so queued data holds
                        // only the payload.
                        info.data = removeIndex(info.data, TS_DATA_LENGTH - 2 * INDEX_LENGHT);
                        LogUtil.d(TAG, "enqueue info");
                        sloopQueue.enqueue(info);
                    } else { //唤醒后, 数据满后停止enqueue
                        /**
                         * isAudioEnough 是否收集到足够区间的数据
                         * */
                        if (!isAudioEnough) {
                            // Once a packet falls outside the window this stays true and later
                            // packets are dropped, leaving the ring's newest item as the last
                            // in-window packet.
                            isAudioEnough = isExceed(info.index);
                            if (!isAudioEnough) {
                                info.data = removeIndex(info.data, TS_DATA_LENGTH - 2 * INDEX_LENGHT);
                                LogUtil.d(TAG, "enqueue info");
                                sloopQueue.enqueue(info);
                            }
                        }
                    }
                    LogUtil.d(TAG, "info.index = " + info.index);
                    break;

                case AudioUpload.DATA_TYPE_SIG_COEEF:
                    info = (DataItemInfo) msg.obj;
                    if (info == null || info.data == null || info.data.length != COEEF_LENGTH) {
                        LogUtil.e(TAG, "coeef info data error " + info);
                        if (info != null) {
                            LogUtil.e(TAG, "coeef data length error " + (info.data == null
                                    ? "info.data = null" : "length = " + info.data.length));
                        }
                        return;
                    }
                    // Reads the sequence number at byte 8 of the 20-byte packet.
                    info.index = getIndex((COEEF_LENGTH - 2 * INDEX_LENGHT) / 2, info.data);

                    if  (wakeupFrameIndex == -1) { //唤醒前, 缓存数据
                        isSignalEnough = false;
                        info.data = removeIndex(info.data, COEEF_LENGTH - 2 * INDEX_LENGHT);
                        LogUtil.d(TAG, "enqueue info");
                        signalQueue.enqueue(info);
                    } else { //唤醒后, 数据满后停止enqueue
                        // Same window test as the audio path, tracked separately so each ring
                        // stops at its own last in-window packet.
                        if (!isSignalEnough) {
                            isSignalEnough = isExceed(info.index);
                            if (!isSignalEnough) {
                                info.data = removeIndex(info.data, COEEF_LENGTH - 2 * INDEX_LENGHT);
                                LogUtil.d(TAG, "enqueue info");
                                signalQueue.enqueue(info);
                            }
                        }
                    }
                    LogUtil.d(TAG, "info.index = " + info.index);
                    break;
                case AudioUpload.DATA_TYPE_CLEAR:
                    encodedRefData = null;
                    encodedMicData = null;
                    // Releases the rings; pending messages are removed before the looper quits.
                    sloopQueue =null; //解除引用
                    signalQueue = null;
                    Util.closeSlient(refOutputStream);
                    Util.closeSlient(micOutputStream);
                    sWorkHandler.removeCallbacksAndMessages(null);
                    sHandlerThread.quit();
                    break;

                default:
                    break;
            }
        }

        /**
         * Copies the two sequence-number bytes at begin into a zeroed 4-byte array and converts it
         * with CFun.byteToIntArray.
         */
        private int getIndex(int begin, byte[] data) {
            byte[] indexByte = new byte[4];
            Arrays.fill(indexByte, (byte) 0);
            System.arraycopy(data, begin, indexByte, 0, INDEX_LENGHT);
            return CFun.byteToIntArray(indexByte)[0];
        }

        /**
         * Rebuilds the packet without the sequence number: dataLength / 2 bytes before it and
         * dataLength / 2 bytes after it, with nothing past that copied. E.g. a 2052-byte audio
         * packet keeps bytes 0-1023 and 1026-2049.
         */
        private byte[] removeIndex(byte[] data, int dataLength) {
            LogUtil.d(TAG, "removeIndex");
            byte[] removeIndexData = new byte[dataLength];
            System.arraycopy(data, 0, removeIndexData, 0, dataLength / 2);
            System.arraycopy(data, dataLength / 2 + INDEX_LENGHT, removeIndexData, dataLength / 2,
                    dataLength / 2);
            return removeIndexData;
        }

        /**
         * A frame exceeds the window if it lies past wake-up + 940 or, when known, past the query
         * end; e.g. wake-up 1000 with ASR end 1300 makes frame 1350 exceed.
         */
        private boolean isExceed(int curFrameIndex) {
            LogUtil.d(TAG,"isExceed curFrameIndex = " + curFrameIndex + ", wakeupFrameIndex = " + wakeupFrameIndex
            + ", asrEndFrameIndex = " + asrEndFrameIndex);
            int difWakeupFrameIndex = (wakeupFrameIndex + MAX_QUERY_INDEX_LENGTH) % MAX_INDEX;
            boolean isExceed = isExceed(curFrameIndex, difWakeupFrameIndex);
            if (!isExceed) {
                if (asrEndFrameIndex != -1) {
                    isExceed = isExceed(curFrameIndex, asrEndFrameIndex);
                }
            }
            return isExceed;
        }

        /**
         * Wrap-aware range test over the span from wakeupFrameIndex to compareIndex. Without wrap,
         * e.g. 1000 to 1940, frames below 1000 or above 1940 exceed. With wrap, e.g. 65000 to 404,
         * only frames strictly between 404 and 65000 exceed, so 200 is inside and 500 is not.
         */
        private boolean isExceed(int curFrameIndex, int compareIndex) {
            int judgeIndex;
            if (wakeupFrameIndex < compareIndex) {
                judgeIndex = ((curFrameIndex < wakeupFrameIndex) || (curFrameIndex > compareIndex)) ? compareIndex : curFrameIndex;
            }
            else {
                judgeIndex = (curFrameIndex > compareIndex) && (curFrameIndex < wakeupFrameIndex) ? compareIndex : curFrameIndex;
            }
            return judgeIndex != curFrameIndex;
        }
    }

    /**
     * Native encoders taking a callback value and raw PCM bytes; their int results are not checked
     * here.
     */
    private native static int encodeMic(int callback, byte[] micData);

    private native static int encodeRef(int callback, byte[] refData);

}
