/*
 * Drives PrivateMicrophoneInputStream and the channel streams from test InputStreams and a
 * shadowed AudioRecord. Source yields a byte pattern keyed by position, so any ring slot can be
 * checked against the stream position that wrote it. At its end Source blocks until closed, so end
 * of data comes only with close. The sink-mode test checks two things. A recorder that gives no
 * data fails construction with IOException. The next construction still reads.
 */
package com.baidu.speech.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.baidu.speech.utils.ConfigUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * The shared recorder ring and the channel streams over it, fed by a caller's source.
 */
@RunWith(RobolectricTestRunner.class)
public class MicrophoneStreamsTest {

    /** The byte at stream position p; it differs between positions about 1 KiB apart. */
    private static byte at(long p) {
        return (byte) (p ^ (p >> 11));
    }

    /** Gives firstRead bytes, then reads of the buffer's size, until total; then waits for end. */
    static class Source extends InputStream {
        final int firstRead;
        final long total;
        final CountDownLatch end = new CountDownLatch(1);
        long position;

        Source(int firstRead, long total) {
            this.firstRead = firstRead;
            this.total = total;
        }

        @Override
        public int read() {
            throw new UnsupportedOperationException();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Past total, the read waits on end, which close counts down, and only then gives -1;
            // an interrupt also ends it with -1.
            if (position >= total) {
                try {
                    end.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return -1;
            }
            // Only the very first read is short, for example 1000 bytes, so every later read
            // starts 1000 bytes past a multiple of len.
            int n = 0 == position ? firstRead : len;
            for (int i = 0; i < n; i++) {
                b[off + i] = at(position + i);
            }
            position += n;
            return n;
        }

        @Override
        public void close() {
            end.countDown();
        }
    }

    @Test
    public void audioThatWrapsAtTheRingEndFollowsOnAfterAShortRead() throws Exception {
        long ring = PrivateMicrophoneInputStream.S_DATA_LENGTH;
        // The stream runs one full ring plus 1000 + 2048 bytes, so slots 0 to 999 are last written
        // by positions ring to ring + 999 on the second lap.
        Source source = new Source(1000, ring + 1000 + 2048);
        PrivateMicrophoneInputStream in = new PrivateMicrophoneInputStream(1, 16000, source, null, 0, 0, 0, null);
        try {
            // Waits at most 500 × 20 ms, about 10 s, for the recorder thread to take every byte.
            for (int i = 0; i < 500 && in.globalPosition() < source.total; i++) {
                Thread.sleep(20);
            }
            assertEquals(source.total, in.globalPosition());
            for (int i = 0; i < 1000; i++) {
                assertEquals("ring slot " + i, at(ring + i), PrivateMicrophoneInputStream.sData[i]);
            }
        } finally {
            in.close();
        }
    }

    @Test
    public void channelStreamsReadTheirChannelAndSeekInMilliseconds() throws Exception {
        // frames of 1, 2 (left sample) and 3, 4 (right sample)
        InputStream frames = new InputStream() {
            @Override
            public int read() {
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] b, int off, int len) {
                // Each read restarts the 1, 2, 3, 4 pattern at off, so frames stay whole only
                // while len is a multiple of 4. The 2 ms sleep paces the reads.
                for (int i = 0; i < len; i++) {
                    b[off + i] = (byte) (1 + i % 4);
                }
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return len;
            }
        };
        MicrophoneLeft left = new MicrophoneLeft(1, 16000, frames, 0, 0, null);
        MicrophoneRight right = new MicrophoneRight(1, 16000, frames);
        try {
            InputStream[] channels = {left, right};
            for (int c = 0; c < 2; c++) {
                byte[] b = new byte[512];
                int n = 0;
                // Reads give 0 until the recorder has data, so up to 100 tries are made.
                for (int i = 0; i < 100 && 0 == n; i++) {
                    n = channels[c].read(b);
                }
                assertEquals(512, n);
                for (int i = 0; i < n; i++) {
                    // For channel c, byte i must be 1 + 2c + i % 2: 1, 2, 1, 2 for c = 0 and 3, 4,
                    // 3, 4 for c = 1.
                    assertEquals("channel " + c + " byte " + i, 1 + 2 * c + i % 2, b[i]);
                }
            }
            // Setting 128 and reading 128 back shows mills keeps the value in milliseconds.
            left.mills(128);
            assertEquals(128, left.mills());
        } finally {
            left.close();
            right.close();
        }
    }

    @Test
    public void aRecorderWithoutDataInSinkModeIsReleasedForTheNextStream() throws Exception {
        final int[] reads = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                // Only the first recorder read gives 0 bytes. Later ones sleep 5 ms and fill the
                // buffer with 9.
                if (0 == reads[0]++) {
                    return 0;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(b, off, off + len, (byte) 9);
                return len;
            }
        });
        // Sink mode is a static switch, so it is reset in finally for other tests.
        ConfigUtil.sinkRom = true;
        try {
            try {
                // The empty first read makes construction throw IOException.
                new PrivateMicrophoneInputStream(1, 16000, 0, 0, null);
                fail();
            } catch (IOException expected) {
            }
            // A second stream now reads 2048 bytes, so the failed construction gave the recorder
            // back.
            PrivateMicrophoneInputStream in = new PrivateMicrophoneInputStream(1, 16000, 0, 0, null);
            try {
                int n = 0;
                for (int i = 0; i < 100 && 0 == n; i++) {
                    n = in.read(new byte[2048], 0, 2048);
                }
                assertEquals(2048, n);
            } finally {
                in.close();
            }
        } finally {
            ConfigUtil.sinkRom = false;
        }
    }
}
