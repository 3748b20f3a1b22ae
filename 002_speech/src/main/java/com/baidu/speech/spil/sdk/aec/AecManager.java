/*
 * Runs acoustic echo cancellation on microphone buffers in place, using the playback audio kept in
 * PlayCache as the echo reference. One shared instance wraps the native engine: init must come
 * before process, free releases the engine, and resetAEC rebuilds it when the sample rate changes.
 * On the first buffer after playback starts, process lines up the mic stream with PlayCache's
 * start time. Each later call reads the matching span of playback and advances playReadPosition by
 * it. All timing math treats 32 bytes as one millisecond of audio.
 */
package com.baidu.speech.spil.sdk.aec;

import android.text.TextUtils;

import com.baidu.speech.PlayCache;
import com.baidu.speech.utils.FileUtil;
import com.baidu.speech.utils.LogUtil;
import com.baidu.voicerecognition.android.Utility;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

public class AecManager {
    public static final String TAG = AecManager.class.getSimpleName();

    /**
     * When true, process appends the playback, mic and output audio of each call to PCM files on
     * external storage.
     */
    public static boolean isDebug = false;

    //init status
    private boolean hasInit = false;
    //当前播放器读取cache整体位置
    private long playReadPosition;

    //播放开始后的mic数据，按256字节对齐
    private byte[] tempBuffer = null;

    //采样率，默认16000
    private static int mSampleRate = 16000;

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and JVM class initialization
     * makes that creation thread-safe.
     */
    private static class AECManagerHolder {
        private static final AecManager INSTANCE = new AecManager();
    }

    public static AecManager getInstance() {
        return AECManagerHolder.INSTANCE;
    }


    /**
     * Guarded by hasInit, so repeated calls create only one native engine; the engine is built
     * with the current mSampleRate.
     */
    public void init() {
        LogUtil.i(TAG, "[init]hasInit = " + hasInit);
        if (hasInit) {
            return;
        }
        AECJni.init(mSampleRate);
        hasInit = true;
    }

    /**
     * Rebuilds the engine only when frequency differs from mSampleRate, and
     * PlayCache.playCacheFrequency gets the rate in kHz, e.g. 16000 gives 16. mSampleRate is set
     * before free and init so that init picks up the new rate.
     */
    public void resetAEC(int frequency) {
        LogUtil.i(TAG, "AECJni.resetAEC:frequency" + frequency + "preFrequency:" + mSampleRate);
        if (mSampleRate != frequency) {
            mSampleRate = frequency;
            PlayCache.playCacheFrequency = frequency / 1000;
            long startTime = System.currentTimeMillis();
            free();
            init();
            long endTime = System.currentTimeMillis();
            LogUtil.i(TAG, "AECJni.resetAEC()" + (endTime - startTime));
        }


    }

    /**
     * Timestamp shared by the three debug file names, so the play, rec and out files of one
     * playback session match.
     */
    private String mOutfileTime = "";

    /**
     * @param data   mic采集到的数据
     * @param offset mic偏移值
     * @param length mic数据长度
     */
    public void process(byte[] data, int offset, int length) {
        int tempOffset = 0;             // 播放开始后mic数据的起始位置
        int byteCount = 0;              // 对齐后的mic数据量，单位：字节
        int discardLength = 0;          // 播放开始前的mic数据长度

        // Alignment runs only while playback is on and its first data is not yet matched, and
        // AECJni.reset clears the engine on each such attempt. micStartTime is estimated back from
        // now at 32 bytes per millisecond, e.g. 512 bytes cover 16 ms.
        if (PlayCache.isPlay && PlayCache.isFirstData) {
            AECJni.reset();
            long micEndTime = System.currentTimeMillis();
            long micStartTime = micEndTime - length / 32;
            long playerStartTime = PlayCache.getTime();

            if (playerStartTime != 0 && PlayCache.isPlay) {

                // This buffer ended before playback began, so there is nothing to cancel;
                // isFirstData stays true and the next buffer retries alignment.
                if (micEndTime < playerStartTime) {
                    LogUtil.d(TAG, "micEndTime > playerStartTime ");
                    return;
                }

                // Playback began inside this buffer, so the leading bytes recorded before it are
                // dropped. For example, length 512, micEnd 1000 and playerStart 990 give discard
                // 192 (984 to 990), byteCount 320, padded to 512.
                if (micStartTime < playerStartTime && playerStartTime < micEndTime) {
                    LogUtil.d(TAG, "micStartTime > playerStartTime > micEndTime " + length);
                    PlayCache.isFirstData = false;

                    playReadPosition = playerStartTime;
                    discardLength = (int) (playerStartTime - micStartTime) * 32;//时间(ms) * 每毫秒字节数
                    byteCount = length - discardLength;
                    tempOffset = offset + discardLength;

                    int mod = byteCount % 256;
                    if (mod != 0) {//补齐为256的整数倍
                        byteCount += 256 - mod;
                    }

                    // tempBuffer holds only the bytes after playback start, and its padded tail
                    // stays zero.
                    tempBuffer = new byte[byteCount];

                    try {
                        System.arraycopy(data, tempOffset, tempBuffer, 0, length - discardLength);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed copy leaves data untouched and skips this buffer.
                        return;
                    }
                }

                // Playback started at or before this buffer, so the whole buffer is processed and
                // reading starts at the buffer's own start time.
                if (playerStartTime <= micStartTime) {
                    LogUtil.d(TAG, "playerStartTime > micStartTime  ");
                    PlayCache.isFirstData = false;
                    playReadPosition = micStartTime;
                }
            }

        }

        int readSize;
        // readSize is in milliseconds. On the aligned first buffer it is the padded byte count
        // over 32; otherwise it is the full buffer over 32, e.g. 640 bytes read 20 ms of playback.
        if (byteCount != 0) {
            readSize = byteCount / 32;
        } else {
            readSize = length / 32;
        }

        byte[] playData_bytes = PlayCache.read(playReadPosition, readSize);
        if(playData_bytes.length > 0){
            // The position moves only when the cache returned data, so a miss rereads the same
            // span on the next call.
            playReadPosition += readSize;// 每次读完播放流后，更新读取位置
        }

        // With playback stopped or no reference audio, the mic data is left unchanged.
        if (!PlayCache.isPlay || playData_bytes.length <= 0) {
            return;
        }

        long aecStartTime = System.currentTimeMillis();
        LogUtil.d(TAG,"aec isDebug"+isDebug);
        if (isDebug) {
            mOutfileTime = new SimpleDateFormat("MMdd_HHmmss").format(PlayCache.getTime());
            saveAudioData(playData_bytes, 0, playData_bytes.length, 0);
        }
        int ret = 0;
        short[] outData;
        // On the first aligned buffer the engine gets the padded tempBuffer, byteCount/2 samples.
        // Only the length - discardLength bytes after playback start are written back at
        // tempOffset, so the discarded leading bytes stay unprocessed and the output from the
        // padding is dropped.
        if (byteCount != 0) {
            if (isDebug) {
                saveAudioData(tempBuffer, 0, tempBuffer.length, 1);
            }
            outData = new short[byteCount];
            ret = AECJni.process(Utility.byteToShortArray(tempBuffer, 0, byteCount), byteCount / 2, Utility.byteToShortArray(playData_bytes, 0, playData_bytes.length), playData_bytes.length / 2, outData, 1);
            LogUtil.d(TAG, "AEC_Status: " + ret);
            System.arraycopy(Utility.shortToByteArray(outData), 0, data, tempOffset, length - discardLength);
            long aecEndTime = System.currentTimeMillis();
            long costTime = aecEndTime - aecStartTime;
            LogUtil.d(TAG, "AEC====costTime: " + costTime + "  rate: " + (double) costTime / (outData.length * 2 / 32));
        } else {
            if (isDebug) {
                saveAudioData(data, offset, length, 1);
            }
            // One output short per input sample, copied back over the length bytes at offset.
            outData = new short[length / 2];
            ret = AECJni.process(Utility.byteToShortArray(data, offset, length), length / 2, Utility.byteToShortArray(playData_bytes, 0, playData_bytes.length), playData_bytes.length / 2, outData, 1);
            LogUtil.d(TAG, "AEC_Status: " + ret);
            System.arraycopy(Utility.shortToByteArray(outData), 0, data, offset, outData.length * 2);
            long aecEndTime = System.currentTimeMillis();
            long costTime = aecEndTime - aecStartTime;
            LogUtil.d(TAG, "AEC====costTime: " + costTime + "  rate: " + (double) costTime / (outData.length * 2 / 32));
        }

        // The output dump holds every output sample the engine produced, including any from
        // padding.
        if (isDebug) {
            saveAudioData(Utility.shortToByteArray(outData), 0, outData.length * 2, 2);
        }
    }

    /**
     * Does nothing unless init ran, which lets resetAEC call free and init in sequence without
     * checks.
     */
    public void free() {
        LogUtil.i(TAG, "[free]hasInit = " + hasInit);
        if (!hasInit) {
            return;
        }

        AECJni.free();
        hasInit = false;
    }

    /**
     * type picks the file prefix: 0 is playback, 1 is mic and 2 is processed output; any other
     * value writes nothing. The directory is created before every write.
     */
    private void saveAudioData(byte[] data, int offset, int length, int type) {
        String directory = "/sdcard/baidu/audio-rd/aec/";
        FileUtil.createDir(directory);
        switch (type) {
            case 0:
                directory = directory + "play_" + mOutfileTime + ".pcm";
                saveOutfile(data, offset, length, directory);
                break;
            case 1:
                directory = directory + "rec_" + mOutfileTime + ".pcm";
                saveOutfile(data, offset, length, directory);
                break;
            case 2:
                directory = directory + "out_" + mOutfileTime + ".pcm";
                saveOutfile(data, offset, length, directory);
                break;
            default:
                break;
        }

    }

    /**
     * Opens the file in append mode on each call and closes it in finally; I/O errors are only
     * printed. A null buffer or an empty path writes nothing.
     */
    private void saveOutfile(byte[] data, int offset, int length, String path) {
        if (data == null || TextUtils.isEmpty(path)) {
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(path, true);
            out.write(data, offset, length);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                out = null;
            }
        }
    }

    /**
     * Only stores the rate; a running engine keeps its old rate until the next init. The field is
     * static, so the value is shared process-wide.
     */
    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }
}
