/*
 * Buffers recorded audio in a shared static cycle buffer and returns slices of it by timestamp.
 * Creating an instance makes it the only one allowed to write and sets the shared start time.
 * Closing that working instance resets the buffer. Reads turn a timestamp into a byte offset
 * measured from the start time.
 */
package com.baidu.speech;

import android.util.Log;

import com.baidu.voicerecognition.android.CycleBuffer;

public class PlayCache {

    private static final String TAG = "PlayCache";

    public static CycleBuffer cycleBuffer = new CycleBuffer(5 * 1024 * 1024);

    public static CycleBuffer.CycleReader readerCall = cycleBuffer.reader();

    static long startTime;

    public static int playCacheFrequency = 16;

    public static boolean isPlay = false;

    static PlayCache workingPlayCache;

    public static boolean isFirstData = false;

    public PlayCache(long t) {
        Log.d(TAG, "new PlayCache " + t);
        // Sets the static field, which every instance and read shares. Reads for times before t
        // plus 100 give an empty array.
        this.startTime = t + 100;
        workingPlayCache = this;
        isFirstData = true;
    }

    public void write(byte[] data, int offset, int length) {

        // Writes from an instance that a newer one has replaced are dropped, so old audio never
        // mixes into the current buffer.
        if (this != workingPlayCache) {
            Log.w(TAG, "bad PlayCache instance");
            return;
        }
        if (cycleBuffer != null) {
            isPlay = true;
            cycleBuffer.write(data, offset, length);
        }

    }

    public void close() {

        if (this == workingPlayCache) {
            workingPlayCache = null;
        } else {
            return; // an older instance: the newer one's audio and start time stay
        }

        // Closing the working instance swaps in a fresh buffer and reader, discarding unread audio
        // for all callers.
        cycleBuffer = null;

        readerCall = null;

        cycleBuffer = new CycleBuffer(5 * 1024 * 1024);
        readerCall = cycleBuffer.reader();

        isPlay = false;

        isFirstData = true;

        startTime = System.currentTimeMillis();

    }

    public static byte[] read(long t, int duration) {
        // Duration is in milliseconds. With a frequency of 16, a duration of 20 gives 16 * 2 * 20
        // = 640 bytes.
        byte[] bytes = new byte[playCacheFrequency * 2 * duration];
        // byte offset of time t: playCacheFrequency samples per millisecond, 2 bytes per sample
        long pos = (t - startTime) * playCacheFrequency * 2;
        // Returns an empty array when t comes before the start time, no start time is set, or
        // there is no reader.
        if (pos < 0 || startTime == 0 || readerCall == null) {
            return new byte[0];
        }
        readerCall.setPosition((int) pos);
        int available = readerCall.available();
        if (available <= 0) {
            return new byte[0];
        }
        readerCall.read(bytes, 0, bytes.length);
        return bytes;
    }

    public static long getTime() {
        return startTime;
    }


}
