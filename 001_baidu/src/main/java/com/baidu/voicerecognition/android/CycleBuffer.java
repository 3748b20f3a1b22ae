/*
 * Keeps the last capacity bytes written in a ring; write overwrites the oldest bytes without
 * blocking. Each CycleReader keeps an absolute position, clamped to what the ring still holds.
 * Writer and readers lock the buffer's monitor, so they can run on different threads.
 */
package com.baidu.voicerecognition.android;

/**
 * A ring of the most recent bytes written. Positions are absolute byte offsets since creation;
 * each reader keeps its own.
 */
public class CycleBuffer {

    private static final int DEFAULT_CAPACITY = 128000;

    private final byte[] data;
    private long written;

    CycleBuffer() {
        this(DEFAULT_CAPACITY);
    }

    public CycleBuffer(int capacity) {
        data = new byte[capacity];
    }

    public synchronized void write(byte[] b, int off, int len) {
        for (int i = 0; i < len; i++) {
            // Byte i of the stream lives at index i modulo the capacity. A single write longer
            // than the capacity keeps only its last capacity bytes.
            data[(int) ((written + i) % data.length)] = b[off + i];
        }
        written += len;
    }

    public CycleReader reader() {
        // A new reader starts at position 0, so its first read begins at the oldest byte still
        // held.
        return new CycleReader();
    }

    public class CycleReader {
        private long position;

        /** Moves to pos, kept within what the ring still holds. */
        public void setPosition(int pos) {
            synchronized (CycleBuffer.this) {
                // With capacity 128000 and 200000 bytes written, positions clamp into
                // 72000..200000, so setPosition(0) gives 72000.
                position = Math.max(Math.max(0, written - data.length), Math.min(written, pos));
            }
        }

        /** The bytes written past the position. */
        public int available() {
            synchronized (CycleBuffer.this) {
                return (int) (written - position);
            }
        }

        /** Copies up to len bytes from the position on; returns the count, 0 when none. */
        public int read(byte[] b, int off, int len) {
            synchronized (CycleBuffer.this) {
                // A reader that fell behind skips to the oldest byte still held, losing what was
                // overwritten.
                position = Math.max(position, written - data.length);
                // Returns what is there, possibly fewer than len or 0, without waiting.
                int n = (int) Math.min(len, written - position);
                for (int i = 0; i < n; i++) {
                    b[off + i] = data[(int) ((position + i) % data.length)];
                }
                position += n;
                return n;
            }
        }
    }
}
