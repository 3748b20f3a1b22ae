/*
 * Parses one frame from a byte buffer: a 2-byte little-endian length, that many bytes of JSON
 * info, a 4-byte little-endian data size, then the data. When the JSON field aue is 3, the data
 * range is handed to a DecodeTask on a background thread; frames with other aue values are parsed
 * and otherwise ignored.
 */
package com.baidu.translate.asr.tts;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONObject;

public class FrameParser {
    /**
     * One worker thread, so decode tasks run one at a time in submission order.
     */
    private final ScheduledExecutorService mExecutor = Executors.newScheduledThreadPool(1);
    public FrameParser() {

    }

    /**
     * Returns 0 once the frame is parsed, -1 when the buffer is too short, and -2 on any exception
     * such as malformed JSON.
     */
    public int parseFrame(byte[] buffer, int offset, int length) {
        try {
            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, offset, 2);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            short jsonInfoSize = byteBuffer.asShortBuffer().get(0);
            // Example: offset 0 with a 10-byte JSON header gives 0+2+10+4 = 16, so the buffer must
            // be longer than 16 bytes.
            if (offset + 2 + jsonInfoSize + 4 >= buffer.length) {
                return -1;
            }
            String info = new String(buffer, offset+2, jsonInfoSize);
            JSONObject jsonInfo = new JSONObject(info);
            int aue = jsonInfo.optInt("aue");

            byteBuffer = ByteBuffer.wrap(buffer, offset+2+jsonInfoSize, 4);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
            int dataSize = byteBuffer.asIntBuffer().get(0);

            final int dataStart = offset + 2 + jsonInfoSize + 4;

            switch (aue) {
                case 3:
                    mExecutor.submit(new DecodeTask(buffer, dataStart, dataSize));
                    break;
            }

            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2;
    }

    /**
     * Holds the buffer reference and the data range of one frame; call() returns decode()'s result
     * as the task's value.
     */
    private static class DecodeTask implements Callable {
        private final byte[] data;
        private final int offset;
        private final int length;

        DecodeTask(byte[] data, int offset, int length) {
            this.data = data;
            this.offset = offset;
            this.length = length;
        }

        public Integer decode() {
            return 0;
        }

        @Override
        public Object call() {
            return decode();
        }
    }
}
