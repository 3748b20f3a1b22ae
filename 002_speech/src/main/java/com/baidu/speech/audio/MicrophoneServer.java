/*
 * Keeps a static handle on the recognition stream opened last, so that getAsrPosition can report
 * how far recognition has read. The two-channel wake-up stream is returned without being kept.
 * Each call builds a new stream.
 */
package com.baidu.speech.audio;

import com.baidu.speech.utils.CommonParam;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hands the one shared recorder (PrivateMicrophoneInputStream) to its users at 16 kHz: micLeft()
 * and micRight() give recognition one channel, micDouble() gives wake-up both. The engine's
 * microphone opens them through its "#Class.method()" infile form, for example
 * "#com.baidu.speech.audio.MicrophoneServer.micLeft()".
 */
public class MicrophoneServer {

    /** Told by the shared recorder when it gives no data. */
    public interface MicAudioListener {
        void onReceiveData(int type);
    }

    private static MicrophoneLeft sAsrLeft;
    private static MicrophoneRight sAsrRight;

    /**
     * The left channel, starting no later than package CommonParam.Audio_MILS when that is set,
     * with the back audio of CommonParam.BackOneshotTime.
     */
    public static InputStream micLeft() throws IOException {
        // Clearing the right handle makes getAsrPosition read this new left stream.
        sAsrRight = null;
        return sAsrLeft = new MicrophoneLeft(16000, CommonParam.Audio_MILS, CommonParam.BackOneshotTime, null);
    }

    /** The right channel. */
    public static InputStream micRight() throws IOException {
        sAsrLeft = null;
        return sAsrRight = new MicrophoneRight(16000);
    }

    /** Both channels, interleaved. */
    public static InputStream micDouble() throws IOException {
        return new MicrophoneDouble(16000, null);
    }

    /**
     * The read position of the last recognition stream, in 2048-byte packages of the shared
     * recorder; -1 when none was opened.
     */
    public static long getAsrPosition() {
        if (null != sAsrLeft) {
            return sAsrLeft.position() / PrivateMicrophoneInputStream.S_BUFFER_SIZE;
        }
        // The right stream reports milliseconds, which become bytes at 32 per ms (16 kHz, 2-byte
        // samples): 128 ms is 4096 bytes, or two 2048-byte packages.
        return null == sAsrRight ? -1 : sAsrRight.mills() * 32 / PrivateMicrophoneInputStream.S_BUFFER_SIZE;
    }
}
