/*
 * Keeps recent audio frames in a 600-slot ring and, when given a wake frame number, pushes a
 * window of those frames to native code. uploadData, reset and clear only post Messages, so the
 * ring and the start and end positions are read and changed only on the single HandlerThread. A
 * start request first pushes the latest location item and then the matching buffered slots. Later
 * DATA frames are passed straight through until an end marker, type 1003 with an empty payload,
 * resets the positions. Pushed types are 1000 plus the item type, so data goes out as 1001 and
 * location as 1002.
 */
package com.baidu.speech.sigproc.audupload;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.audioproc.SigCommManager;

/**
 * 循环队列保留最近600帧数据，收到唤醒帧号后由Handler线程把对应范围的数据推送出去。
 */
public final class BDSAudioUpload implements IAudioUpload {

    private static final String TAG = BDSAudioUpload.class.getSimpleName();

    /**
     * The ring holds at most 599 items because one slot stays empty to tell full from empty.
     */
    private LoopQueue sloopQueue = new LoopQueue(600);
    private HandlerThread sHandlerThread;
    private Handler sWorkHandler = null;

    private static native void pushData(int type, byte[] data);

    private static class DataItemInfo {

        public int type;
        public byte[] data;

        public DataItemInfo(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }

        public int getIndex() {
            // The frame number is parsed from the frame's own bytes and is used to line queue
            // slots up with wake frame numbers.
            int index = SigCommManager.getInstance().getFrameNum(this.data, 4);
            LogUtil.i(TAG, "index=" + index);
            return index;
        }
    }

    public BDSAudioUpload() {
        sHandlerThread = new HandlerThread("BDSAudioUpload");
        // A newly built thread is not alive until it is started, so this branch always runs and
        // binds the handler to the new looper.
        if (!sHandlerThread.isAlive()) {
            sHandlerThread.start();
            sWorkHandler = new WorkHandler(sHandlerThread.getLooper());
        }
    }

    @Override
    public void uploadData(int type, byte[] data) {
        // Only data, location and empty types reach the worker, and every other type, including
        // AEC and signal coefficients, is ignored here.
        switch (type) {

            case AudioUpload.DATA_TYPE_LOCATION:
            case AudioUpload.DATA_TYPE_DATA:
            case AudioUpload.DATA_TYPE_EMPTY:
                //入队列
                Message message = Message.obtain();
                // The array is stored by reference, so the caller should not reuse it after
                // handing it over.
                message.obj = new DataItemInfo(type, data);
                message.what = type;
                sWorkHandler.sendMessage(message);
                break;
            default:
                break;
        }
    }

    @Override
    public void reset(int type, long index) {
        // Only the end marker and the two start markers take effect, and all other types are
        // ignored.
        if (type == AudioUpload.DATA_TYPE_SDK_ORI_TYPE_END
                || type == AudioUpload.DATA_TYPE_SDK_ORI_TYPE_START_1
                || type == AudioUpload.DATA_TYPE_SDK_ORI_TYPE_START_2) {

            // 获取正确的唤醒开始帧号
            long correctIndex = SigCommManager.getInstance().getFrameNum(index);

            LogUtil.i(TAG, "[reset]type=" + type + ",index=" + index + ",correctIndex=" + correctIndex);

            long startPosition = correctIndex;

            // END and START_1 keep MAX_VALUE, which makes the handler's endPosition at least 65536
            // and selects the branch that sends the newest frames.
            int arg1 = Integer.MAX_VALUE;
            int what = AudioUpload.DATA_TYPE_SDK_MSG_START;
            if (AudioUpload.DATA_TYPE_SDK_ORI_TYPE_START_1 == type) {
                startPosition -= 250L; // 唤醒成功之前的音频
                // Frame numbers cycle through 0..65535; for example a corrected index of 100 gives
                // 100-250 = -150, then (-150+65536)%65536 = 65386.
                startPosition = (startPosition + 65536L) % 65536L;
            } else if (AudioUpload.DATA_TYPE_SDK_ORI_TYPE_START_2 == type) {
                startPosition -= 875L; // 875帧
                startPosition = (startPosition + 65536L) % 65536L;
                // The value 625 marks a second-wake request, which keeps endPosition below 65536
                // in the handler and makes it send the end marker after pushing.
                arg1 = 625;
                LogUtil.i(TAG,"[reset]startPosition=" + startPosition);
            }

            Message message = Message.obtain();
            message.what = what;
            message.obj = startPosition;
            message.arg1 = arg1;
            sWorkHandler.sendMessage(message);
        }

    }

    @Override
    public void clear() {
        // Handled on the worker after any messages already queued, so pending frames are still
        // processed before the thread quits.
        sWorkHandler.obtainMessage(AudioUpload.DATA_TYPE_CLEAR).sendToTarget();
    }

    /**
     * Runs on the HandlerThread, which owns the fields below.
     */
    private class WorkHandler extends Handler {

        /**
         * Holds the latest location item, which is pushed ahead of the audio on each start
         * request.
         */
        private DataItemInfo mLocationDataItemInfo; // 第一次唤醒
        /**
         * A value of -1 means no start has been received, and any value of 0 or more makes each
         * new DATA frame go straight to native code.
         */
        private long startPosition = -1; // 第2次唤醒
        private long endPosition = -1;

        public WorkHandler(Looper looper) {
            super(looper);

        }

        @Override
        public void handleMessage(Message msg) {
            if (AudioUpload.DATA_TYPE_DATA == msg.what) {
                DataItemInfo dataItemInfo = (DataItemInfo) msg.obj;
                //入队列
                sloopQueue.enqueue(dataItemInfo);

                // 已收到开始帧号，直接推送数据
                if (startPosition >= 0) {
                    // This is the live pass-through, and the frame has also been enqueued above.
                    pushData(1000 + dataItemInfo.type, dataItemInfo.data);
                    LogUtil.i(TAG,"startPosition:" +startPosition);
                }

            } else if (AudioUpload.DATA_TYPE_LOCATION == msg.what) {
                mLocationDataItemInfo = (DataItemInfo) msg.obj;
            } else if (AudioUpload.DATA_TYPE_SDK_MSG_START == msg.what) {
                startPosition = (Long) msg.obj;

                if (msg.arg1 == 625) {
                    // For example, a start of 65000 gives (65000+625+65536)%65536 = 89.
                    endPosition = (startPosition + msg.arg1 + 65536L) % 65536L;
                } else {
                    // Here arg1 is MAX_VALUE, so endPosition is at least 65536 and the tail branch
                    // is taken.
                    endPosition = startPosition + msg.arg1;
                }

                LogUtil.i(TAG, "[handleMessage1]startPosition=" + startPosition + ",endPosition=" + endPosition
                + ",sloopQueue.front=" + sloopQueue.front + ",sloopQueue.rear=" + sloopQueue.rear);

                Object item = sloopQueue.get(sloopQueue.front);
                if (item != null) {
                    LogUtil.i(TAG, "[handleMessage]dataItemInfo=" + ((DataItemInfo) item).getIndex());
                }else {
                    LogUtil.i(TAG, "[handleMessage]dataItemInfo=null" );
                }

                LogUtil.i(TAG, "[handleMessage]startPosition=" + startPosition + ",endPosition=" + endPosition);

                if (mLocationDataItemInfo != null) {
                    pushData(1000 + mLocationDataItemInfo.type, mLocationDataItemInfo.data);
                }
                int count = 0;
                // This tail branch serves START_1 and END, sending frames counted back from the
                // newest slot.
                if (endPosition >= 65536L) {
                    // 大于最大帧号 65536
                    int diffIndex = 0;
                    DataItemInfo rearItem = (DataItemInfo) sloopQueue.get((sloopQueue.size + sloopQueue.rear - 1) % sloopQueue.size); // 最后一个

                    if (rearItem == null) {
                        LogUtil.e(TAG, "rearItem == null");
                        return;
                    }
                    // This is the frame distance from the start to the newest item modulo 65536;
                    // for example a newest frame of 1000 and a start of 750 give 250.
                    diffIndex = (rearItem.getIndex() - (int)startPosition + 65536) % 65536;
                    LogUtil.i(TAG, "sloopQueue.size():" + sloopQueue.size() + ", diffindex:" + diffIndex);

                    // The code treats each slot as two frame numbers: the cap is twice the queue
                    // length and the slot offset on the next line is half the frame distance.
                    diffIndex  = Math.min(Math.min(diffIndex, 2*sloopQueue.size()),625);
                    LogUtil.i(TAG, "sloopQueue.size():" + sloopQueue.size() + ", diffindex:" + diffIndex);
                    // For example, with 600 slots, rear 10 and a distance of 250, this gives
                    // (600+10-125)%600 = 485, and the loop pushes slots 485..599 and 0..9, 125
                    // items in total, oldest first.
                    int  i = (sloopQueue.size + sloopQueue.rear - diffIndex/2) % sloopQueue.size;
                    LogUtil.i(TAG, "i:" + i);

                    for (; i != sloopQueue.rear ; i = (i + 1) % sloopQueue.size) {
                        DataItemInfo dataItemInfo = (DataItemInfo) sloopQueue.get(i);
                        pushData(1000 + dataItemInfo.type, dataItemInfo.data);
                        count++;
                    }
                } else {
                    DataItemInfo frontItem = (DataItemInfo) sloopQueue.get(sloopQueue.front); // 第一个

                    if (frontItem == null) {
                        LogUtil.e(TAG, "frontItem == null");
                        return;
                    }

                    int frontIndex = frontItem.getIndex();

                    // 起始位置
                    int  diffIndex1 = ((int)startPosition - frontIndex + 65536) % 65536;
                    LogUtil.i(TAG, "sloopQueue.size():" + sloopQueue.size() + ", diffIndex1:" + diffIndex1);
                    int diffIndex2 = Math.min(diffIndex1, 2*sloopQueue.size());
                    LogUtil.i(TAG, "sloopQueue.size():" + sloopQueue.size() + ", diffIndex2:" + diffIndex2);
                    int starti = (sloopQueue.front+ diffIndex2/2) % sloopQueue.size;

                    // 结束位置
                    int diffIndex3 =  (2*sloopQueue.size() - diffIndex2);
                    diffIndex3 = Math.min(diffIndex3, 625);
                    LogUtil.i(TAG, "sloopQueue.size():" + sloopQueue.size() + ", diffIndex3:" + diffIndex3);
                    int endi = (starti + diffIndex3/2 + 1)%sloopQueue.size;
                    LogUtil.i(TAG, "starti:" + starti + ", endi:" + endi);

                    // A diffIndex3 of zero means the start lies past the buffered data, so nothing
                    // is pushed.
                    for (; diffIndex3 != 0 && starti != endi ; starti = (starti + 1) % sloopQueue.size) {
                        DataItemInfo dataItemInfo = (DataItemInfo) sloopQueue.get(starti);
                        pushData(1000 + dataItemInfo.type, dataItemInfo.data);
                        count++;
                    }
                }

                boolean hasFinish = false;
                // Only START_2 finishes at once, while START_1 and END leave startPosition set so
                // that DATA frames keep streaming until an EMPTY message arrives.
                if (msg.arg1 == 625) {
                    hasFinish = true;
                }
                LogUtil.i(TAG, "[handleMessage]count="+count +",hasFinish="+hasFinish);

                // 清除
                if (hasFinish) {
                    pushData(1003, new byte[0]);
                    startPosition = -1;
                    endPosition = -1;
                }
            } else if (AudioUpload.DATA_TYPE_EMPTY == msg.what) {
                // An EMPTY item closes the live stream with the same end marker and reset as a
                // finished second wake.
                pushData(1003, new byte[0]);
                startPosition = -1;
                endPosition = -1;
            } else if (AudioUpload.DATA_TYPE_CLEAR == msg.what) {
                // After this the looper stops, so any later messages sent to this instance are not
                // handled.
                sloopQueue = null;
                sWorkHandler.removeCallbacksAndMessages(null);
                sHandlerThread.quit();
            }
        }
    }

}
