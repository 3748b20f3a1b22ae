/*
 * Lets several readers share one microphone. The first constructor starts the AudioRecord and the
 * mic-record thread; later ones only join. Each read copies from the ring sHistory at the stream's
 * own absolute byte position. LOCK guards all static state, and its notifyAll wakes readers on new
 * data, on an error and on a close. Closing the last stream clears sRecord; the thread notices
 * this after its next read, then stops and releases the recorder.
 */
package com.baidu.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.io.IOException;
import java.io.InputStream;

/**
 * 16-bit mono PCM from the microphone. Every open stream of the process shares one AudioRecord,
 * which a background thread reads into a history of the last HISTORY_MS milliseconds. Each stream
 * has its own position on that shared timeline, so a stream may start back in the past, for example
 * to include a wake word spoken before it opened. The recorder stops when the last stream closes.
 */
public class MicrophoneInputStream extends InputStream {

    private static final int HISTORY_MS = 20000;
    private static final Object LOCK = new Object();

    private static AudioRecord sRecord;
    private static byte[] sHistory;
    /**
     * Bytes recorded since this recorder started. Every position is measured against it, and it
     * only grows.
     */
    private static long sWritten;
    private static int sRate;
    private static int sUsers;
    private static IOException sError;

    private long position;
    private boolean closed;

    public MicrophoneInputStream(int audioSource, int sampleRate) throws IOException {
        synchronized (LOCK) {
            // All streams share one recorder, so only the rate it was started with can be joined.
            if (null != sRecord && sRate != sampleRate) {
                throw new IOException("microphone busy at " + sRate + " Hz");
            }
            if (null == sRecord) {
                int min = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // The recorder buffer holds at least 200 ms: rate * 2 / 5 bytes, which is 6400 at
                // 16000 Hz.
                final AudioRecord record = new AudioRecord(audioSource, sampleRate,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(min, sampleRate * 2 / 5));
                // A failed recorder is released at once and the static state stays empty, so the
                // next constructor tries again.
                if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                    record.release();
                    throw new IOException("AudioRecord not initialized");
                }
                record.startRecording();
                sRecord = record;
                sRate = sampleRate;
                // At 16000 Hz the history is 32 bytes per ms times 20000, which is 640000 bytes.
                sHistory = new byte[sampleRate * 2 / 1000 * HISTORY_MS];
                // The timeline restarts at 0 for each recorder. No stream of an earlier recorder
                // is still open, because a new recorder is made only after the user count fell to
                // zero.
                sWritten = 0;
                sError = null;
                new Thread("mic-record") {
                    @Override
                    public void run() {
                        record(record);
                    }
                }.start();
            }
            sUsers++;
            // A new stream starts at the present moment; mills(ms) can move it back into the
            // history.
            position = sWritten;
        }
    }

    private static void record(AudioRecord record) {
        // Each read takes 20 ms of audio, which is 640 bytes at 16000 Hz.
        byte[] buf = new byte[sRate * 2 / 50];
        while (true) {
            // The blocking read runs outside LOCK so readers and constructors are not held up
            // meanwhile.
            int n = record.read(buf, 0, buf.length);
            synchronized (LOCK) {
                // Ends the thread once the last stream has closed or a newer recorder has taken
                // over, so old audio never enters a newer history.
                if (sRecord != record) {
                    break;
                }
                // AudioRecord reports failures as negative counts. Readers first drain what is
                // stored and then get this exception.
                if (n < 0) {
                    sError = new IOException("AudioRecord.read: " + n);
                    LOCK.notifyAll();
                    break;
                }
                for (int i = 0; i < n; i++) {
                    sHistory[(int) ((sWritten + i) % sHistory.length)] = buf[i];
                }
                sWritten += n;
                LOCK.notifyAll();
            }
        }
        record.stop();
        record.release();
    }

    private static int bytesPerMs() {
        // Integer division truncates: 16000 Hz gives 32, and 44100 Hz gives 88 instead of 88.2.
        return sRate * 2 / 1000;
    }

    /** This stream's position in ms on the shared recording timeline. */
    public long mills() {
        synchronized (LOCK) {
            return position / bytesPerMs();
        }
    }

    /** Moves this stream to ms on the shared timeline, within the history that is kept. */
    public void mills(long ms) {
        synchronized (LOCK) {
            long want = ms * bytesPerMs();
            // Example at 16000 Hz with 800000 bytes written (25000 ms) and 640000 kept: asking for
            // 2000 ms gives 5000 ms, the oldest kept, and asking for 30000 ms gives 25000 ms.
            position = Math.max(Math.max(0, sWritten - sHistory.length), Math.min(sWritten, want));
        }
    }

    /** Now, in ms on the shared recording timeline. */
    public long globalMills() {
        synchronized (LOCK) {
            return sWritten / bytesPerMs();
        }
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        synchronized (LOCK) {
            // The loop rechecks after every wakeup, so it leaves only on close, an error or new
            // data.
            while (!closed && null == sError && position >= sWritten) {
                try {
                    LOCK.wait();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            if (closed) {
                return -1;
            }
            // The error is thrown only after every stored byte has been read.
            if (position >= sWritten) {
                throw sError;
            }
            // A reader more than the history behind skips ahead. With 640000 bytes kept and 700000
            // written, position 10000 moves to 60000.
            position = Math.max(position, sWritten - sHistory.length);
            // Returns what is there now, possibly fewer than len bytes, without waiting for more.
            int n = (int) Math.min(len, sWritten - position);
            for (int i = 0; i < n; i++) {
                b[off + i] = sHistory[(int) ((position + i) % sHistory.length)];
            }
            position += n;
            return n;
        }
    }

    @Override
    public void close() {
        synchronized (LOCK) {
            // Repeated closes return here, so the user count drops only once per stream.
            if (closed) {
                return;
            }
            closed = true;
            if (--sUsers == 0) {
                // This is the stop signal for the record thread; the history array stays
                // allocated.
                sRecord = null;
            }
            LOCK.notifyAll();
        }
    }
}
