/*
 * Generates synthetic 16 kHz PCM, feeds it to Robolectric's ShadowAudioRecord, and records what a
 * session publishes. pcm builds little-endian tone or silence segments. file writes them to a
 * temporary file. microphone installs a source that paces each read by sleeping, so audio arrives
 * near real time. Recorder keeps events under its own lock. Listener callbacks only run when the
 * main looper is idled, so await and settle idle it in a loop.
 */
package com.baidu.speech;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Test audio and a listener that records what a session publishes.
 */
public class Sessions {

    /**
     * Samples per second, shared by pcm and microphone: 1 ms is 16 samples, or 32 bytes.
     */
    public static final int RATE = 16000;

    /** 16 kHz 16-bit mono PCM: pairs of (milliseconds, amplitude of a 500 Hz tone; 0 = silence). */
    public static byte[] pcm(int... msAndAmplitude) {
        // The first pass sizes the buffer. For example, pcm(300, 0, 1000, 6000) gives 4800 + 16000
        // = 20800 samples, which is 41600 bytes.
        int total = 0;
        for (int i = 0; i < msAndAmplitude.length; i += 2) {
            total += msAndAmplitude[i] * RATE / 1000;
        }
        byte[] out = new byte[total * 2];
        int n = 0;
        for (int i = 0; i < msAndAmplitude.length; i += 2) {
            for (int k = 0; k < msAndAmplitude[i] * RATE / 1000; k++, n++) {
                // k restarts at 0 for each segment, so every segment starts at phase zero.
                // Amplitudes above 32767 do not fit 16 bits and wrap when split into bytes.
                int s = (int) Math.round(msAndAmplitude[i + 1] * Math.sin(2 * Math.PI * 500 * k / RATE));
                // The low byte comes first and the high byte second, giving the little-endian
                // 16-bit order AudioRecord delivers.
                out[2 * n] = (byte) s;
                out[2 * n + 1] = (byte) (s >> 8);
            }
        }
        return out;
    }

    public static File file(byte[] data) throws IOException {
        File f = File.createTempFile("speech", ".pcm");
        f.deleteOnExit();
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f;
    }

    /** Feeds mono data to AudioRecord at real-time pace, then silence. */
    public static void microphone(byte[] data) {
        microphone(data, RATE * 2);
    }

    /** Feeds data to AudioRecord at bytesPerSecond, then silence. */
    public static void microphone(final byte[] data, final int bytesPerSecond) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // pos is the read position across every read of this one source, so each microphone
            // call starts again at byte 0.
            int pos;

            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                // Each read returns at most 640 bytes (20 ms of audio) and sleeps for the time
                // those bytes take at bytesPerSecond. At the default 32000 bytes per second, that
                // is 640 * 1000 / 32000 = 20 ms.
                len = Math.min(len, 640);
                try {
                    Thread.sleep(len * 1000L / bytesPerSecond);
                } catch (InterruptedException e) {
                    // An interrupt ends the read with zero bytes instead of throwing.
                    return 0;
                }
                for (int i = 0; i < len; i++, pos++) {
                    // Once data runs out, pos keeps counting and zeros are returned indefinitely,
                    // so the microphone never runs dry.
                    b[off + i] = pos < data.length ? data[pos] : 0;
                }
                return len;
            }
        });
    }

    /** Records every event; await idles the main looper, where listeners are called. */
    public static class Recorder implements EventListener {
        public final List<String> names = new ArrayList<String>();
        public final List<JSONObject> params = new ArrayList<JSONObject>();
        public final List<Integer> lengths = new ArrayList<Integer>();

        @Override
        public synchronized void onEvent(String name, String p, byte[] data, int offset, int length) {
            names.add(name);
            lengths.add(length);
            try {
                params.add(null == p ? new JSONObject() : new JSONObject(p));
            } catch (Exception e) {
                params.add(new JSONObject());
            }
        }

        public synchronized JSONObject last(String name) {
            // The most recent event with that name wins.
            int i = names.lastIndexOf(name);
            return i < 0 ? null : params.get(i);
        }

        public synchronized List<String> distinct() {
            List<String> out = new ArrayList<String>();
            for (String n : names) {
                // Collapses runs of the same name but keeps repeats that are apart. For example,
                // [a, a, b, a] becomes [a, b, a].
                if (out.isEmpty() || !out.get(out.size() - 1).equals(n)) {
                    out.add(n);
                }
            }
            return out;
        }

        public JSONObject await(String name, long timeoutMs) throws InterruptedException {
            long end = System.currentTimeMillis() + timeoutMs;
            while (true) {
                // Listener calls are posted to the main looper, which Robolectric runs only when
                // idled. Each round therefore drains it before checking.
                shadowOf(Looper.getMainLooper()).idle();
                JSONObject p = last(name);
                if (null != p) {
                    return p;
                }
                if (System.currentTimeMillis() > end) {
                    // The deadline is checked only after one idle-and-check, so even a zero
                    // timeout gets one attempt.
                    fail("no " + name + " in " + names);
                }
                Thread.sleep(20);
            }
        }

        /** Idles the main looper for ms, so late events would show. */
        public void settle(long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            // Keeps idling for the whole period, even if nothing arrives, so that events posted
            // late are still recorded.
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
    }
}
