/*
 * Recovers a 16-bit frame number hidden in the lowest bit of 16-bit little-endian PCM samples.
 * getFrameNum(long) copies 2048 bytes for a frame out of the ring buffer
 * PrivateMicrophoneInputStream.sData, keeps the second channel of the interleaved stereo data and
 * decodes it. getFrameNum(byte[], int) decodes the first channel of multi-channel data that the
 * caller supplies. Decoding splits the samples into 32-short blocks and reads the number from the
 * first block whose header matches; -1 means the input was rejected or no header was found.
 */
package com.baidu.speech.utils.audioproc;

import com.baidu.speech.audio.PrivateMicrophoneInputStream;
import com.baidu.speech.utils.LogUtil;

/** 
 * 对音频进行信令处理。 
 */  
public final class SigCommManager {
    private static final String TAG = SigCommManager.class.getSimpleName();

    /* 信令标记的一些常量，用于从PCM中获取信令的处理 */
    /* 标记区的长度（short个数），包头和帧序号各占16位 */
    private static final int TAG_PCM_LEN = 32;
    private static final int TAG_HEADER_BEGIN = 0;
    private static final int TAG_HEADER_END = TAG_PCM_LEN / 2;  //  PCM数据前16个short携带头信息
    /**
     * Bits 1 and 15 of this value are 0 and all others are 1, so the low bits of shorts 0 to 15
     * must read 1,0,1,1,...,1,0.
     */
    private static final int TAG_HEADER_PCM = 32765; // PCM 包头识别号 32765
    private static final int TAG_SEQ_OFFSET = TAG_PCM_LEN / 2; // PCM 表示帧序号的偏移
    
    /** 
     * 这是内部静态类 
     */  
    private static class SigCommManagerHolder {    
        /**
         * Created on the first getInstance call; JVM class initialization makes that creation
         * thread-safe without locking.
         */
        private static final SigCommManager INSTANCE = new SigCommManager();    
    }    
    
    private SigCommManager () {
    }    
    
    /** 
     * 这个方法提供这个单例 
     * @return 返回这个唯一的实例。 
     */  
    public static SigCommManager getInstance() {    
        return SigCommManagerHolder.INSTANCE;   
    }
    
    /**
     * 通过帧的索引号获取对应的标签包号。
     * 内置函数实现了从sData中获取对应的PCM内容，并进行处理。 
     * @param frame 当前帧的索引号 
     * @return 返回包号
     */
    public int getFrameNum(long frame) {
        int sigTag = -1;
        // Frames are numbered from 1, and frame 1 maps to buffer offset 0, so 0 and negative
        // values are rejected.
        if (frame <= 0) {
            return sigTag;
        }

        sigTag = getTagFromPCM(getRightPCMData(getPCMData(frame)));
        return sigTag;
    }
    
    
    /**
     * 从多声道PCM数据中取出第一个声道，获取对应的标签包号。
     * @param data 多声道PCM数据
     * @param packLength 声道数
     * @return 返回包号
     */
    public int getFrameNum(byte[] data, int packLength) {
        int sigTag = -1;
        if (data == null || packLength < 1) {
            return sigTag;
        }

        // Example with packLength 2 and 8 bytes: dataLen is 4, and samples 0 and 1 come from bytes
        // 0-1 and 4-5, the first channel's samples.
        int dataLen = data.length / packLength;
        byte[] pcmData = new byte[dataLen];

        for (int idx = 0; idx < dataLen / 2; ++idx) {
            pcmData[2 * idx] = data[2 * idx *  packLength];
            pcmData[2 * idx + 1] = data[2 * idx * packLength + 1];
         }

        sigTag = getTagFromPCM(pcmData);
        return sigTag;
    }
    
    
    /**
     * 提取双声道pcm数据中第二个声道的数据。
     */
    private byte[] getRightPCMData(byte[] data) {
        if (data == null) {
            return null;
        }
        // idx always equals 2 * k, so the idx < pcmSize test stops the writes once k reaches half
        // the input length; for 2048 bytes, bytes 2-3, 6-7 and so on fill a 1024-byte array.
        int idx = 0;
        int pcmSize = data.length;
        byte[] rightPcmData = new byte[pcmSize / 2];
        /* 每4字节取后2字节 */
        for (int k = 0; k <= pcmSize; k += 2) {
            if (idx < pcmSize) {
                rightPcmData[k] = data[idx + 2];
                rightPcmData[k + 1] = data[idx + 3];
                idx += 4;
            }
        }

        return rightPcmData;
    }
    
    private byte[] getPCMData(long frame) {
        // Example: frame 3 starts at byte 4096, wrapped by S_DATA_LENGTH. A copy that would run
        // past the buffer end throws and is caught, leaving the array all zeros, whose low bits
        // never match the header, so the result is -1.
        long index = (frame - 1) * 2048;
        byte[] data = new byte[2048];
        int pos = (int)(index % PrivateMicrophoneInputStream.S_DATA_LENGTH);

        try {
            /* sData 为环形缓存，按帧序号定位到对应的位置 */
            System.arraycopy(PrivateMicrophoneInputStream.sData, pos, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
            
        return data;
    }
    
    private int getTagFromPCM(byte[] data) {
        int sigTag = -1;
        int flag = 0;
        int shortLen = 0;;

        if (data == null) {
            return sigTag;
        }

        /* 转换为short数组 */
        short[] shortData = byteArrayToShortArraySmallEnd(data);
        shortLen = shortData.length;
        LogUtil.i(TAG, "[getTagFromPCM] len = " + shortLen);
        // The right channel of one frame is 1024 bytes, which gives 512 shorts and 16 blocks;
        // fewer than 32 shorts cannot hold a whole block.
        if (shortData == null || shortLen < TAG_PCM_LEN) {
            LogUtil.i(TAG, "getTagFromPCM break");
            return sigTag;
        }

        /* 每个short的最低位为一个标记位，16个short组成16位的包头或帧序号 */
        for (int j = 0; j < shortLen / TAG_PCM_LEN; j++) {
            flag = 0;
            for (int k = TAG_HEADER_BEGIN; k < TAG_HEADER_END; k++) {
                // Bit k of the header is the lowest bit of short k of block j. It must equal
                // TAG_HEADER_PCM before the frame number is read.
                flag |=  (shortData[j * TAG_PCM_LEN + k] & 0x01) << k;
            }

            // The first matching block wins because of the break. sigTag restarts at 0 so the OR
            // below yields a value from 0 to 65535.
            if (flag == TAG_HEADER_PCM) {
                sigTag = 0;
                LogUtil.i(TAG, "getTagFromPCM j = " + j);
                for (int k = TAG_HEADER_BEGIN; k < TAG_HEADER_END; k++) {
                    // Bit k of the frame number is the lowest bit of short 16 + k of block j.
                    sigTag |=  (shortData[j * TAG_PCM_LEN + k + TAG_SEQ_OFFSET] & 0x01) << k;
                }

                break;
            }
        }
        
        return sigTag;
    }
    
    
    private short[] byteArrayToShortArraySmallEnd(byte[] data) {
        final short[] shorts = new short[data.length / 2];
        for (int i = 0; i < shorts.length; i++) {
            // Little-endian: bytes 0x34, 0x12 give 0x1234, and an odd trailing byte is dropped. <<
            // binds tighter than |, so only the high byte is shifted.
            shorts[i] = (short) ((short) (data[2 * i] & 0xFF)
                                 |  (short) (data[2 * i + 1] & 0xFF) << 8);
        }
        return shorts;
    }
    
}
