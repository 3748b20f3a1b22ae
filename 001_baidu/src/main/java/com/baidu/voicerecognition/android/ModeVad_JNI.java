/*
 * Wraps the EasrNativeJniInterface audio segmenter in the LibFactory.JNI interface. Init must run
 * first, because it creates the cycle buffer and its reader and loads the resource set by
 * setResFile. SendData stores the samples as little-endian bytes, asks the segmenter for begin and
 * end positions, and maps them to the code that Detect returns. GetCallbackData yields bytes only
 * after a start has been seen.
 */
package com.baidu.voicerecognition.android;

import com.baidu.speech.easr.EasrFactory;
import com.baidu.speech.easr.EasrNativeJniInterface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class ModeVad_JNI implements LibFactory.JNI {
    /**
     * Shared by all instances, so it must be set before Init.
     */
    static private String sResFile;

    public static void setResFile(String f) {
        sResFile = f;
    }

    static EasrNativeJniInterface jni = EasrFactory.makeJni();

    int detect;
    CycleBuffer buffer;
    private CycleBuffer.CycleReader reader;
    int writePosition;
    boolean begin;
    boolean end;

    @Override
    public int Init() {
        buffer = new CycleBuffer();
        reader = buffer.reader();
        jni.AudioSegInitial(sResFile, 0);
        return 0;
    }

    @Override
    public int Exit() {
        jni.AudioSegFree();
        return 0;
    }

    @Override
    public int SendData(short[] pDataBuf, int iLen) {

        // Only the first iLen*2 bytes of the converted array are written, so iLen must not exceed
        // the array length.
        buffer.write(shortArrayToByteArray(pDataBuf, null, ByteOrder.LITTLE_ENDIAN), 0, iLen * 2);
        // Counts bytes, as the reader's position does.
        writePosition += iLen * 2;

        String info = jni.AudioSegDetect(pDataBuf, iLen, false);

        // result is "<begin> <end>"
        String[] msg = info.split(" ");
        int segBegin = Integer.parseInt(msg[0]);
        int segEnd = Integer.parseInt(msg[1]);

        // Codes are 3 when segBegin is -4, 0 when both are negative, 1 on the first start and 2 on
        // the first end; otherwise detect keeps its last value.
        if (segBegin == -4) {
            detect = 3;
        } else if (segBegin < 0 && segEnd < 0) {
            detect = 0;
        } else if (segBegin >= 0 && segEnd < 0) {
            // The rewind reaches back up to 32000 bytes, which is 16000 samples: a writePosition
            // of 50000 gives 18000, and 20000 clamps to 0.
            if (!begin) {
                begin = true;
                detect = 1;
                // rewind the reader so data before the detected start is delivered too
                reader.setPosition(Math.max(0, writePosition - 32000));
            }
        } else {
            if (!end) {
                end = true;
                detect = 2;
            }
        }
        return 0;
    }

    @Override
    public int GetCallbackData(byte[] pDataBuf, int iLen) {
        if (begin) {
            return reader.read(pDataBuf, 0, iLen);
        } else {
            return 0;
        }
    }

    @Override
    public int Detect() {
        return detect;
    }

    @Override
    public int SetParam(int iParamID, int iValue) {
        return 0;
    }

    @Override
    public int GetParam(int iParamID) {
        return 0;
    }

    @Override
    public int EnableNoiseDetection(boolean bEnable) {
        return 0;
    }

    @Override
    public void SetLogLevel(int iLevel) {

    }

    @Override
    public int GetVADVersion() {
        return 0;
    }

    /**
     * Returns the backing array; a null or too-small buffer is replaced by a new one of exactly
     * twice the short count.
     */
    private static byte[] shortArrayToByteArray(short[] shortArray, ByteBuffer byteBuf, ByteOrder order) {
        int count = shortArray.length;

        if (byteBuf == null || byteBuf.capacity() < count * 2)
            byteBuf = ByteBuffer.allocate(shortArray.length * 2);

        byteBuf.clear();
        byteBuf.order(order);

        for (int i = 0; i < count; i++) {
            byteBuf.putShort(i * 2, shortArray[i]);
        }

        return byteBuf.array();
    }
}
