/*
 * Converts between byte arrays and ints or floats as 4-byte groups, through ByteBuffer views.
 */
package com.baidu.speech.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Little-endian conversions of the ROM channel's ints and floats.
 */
public class CFun {

    /** data.length / 4 ints. */
    public static int[] byteToIntArray(byte[] data) {
        return byteToIntArray(data, 0, data.length);
    }

    /** length / 4 ints from offset. */
    public static int[] byteToIntArray(byte[] data, int offset, int length) {
        // The view starts at offset and spans length bytes. Bytes past a multiple of 4 are
        // dropped, so length 10 gives 2 ints from the first 8 bytes.
        int[] out = new int[length / 4];
        ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(out);
        return out;
    }

    /** length / 4 floats from offset. */
    public static float[] byteToFloatArray(byte[] data, int offset, int length) {
        float[] out = new float[length / 4];
        ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(out);
        return out;
    }

    /** The 4 bytes of value in order. */
    public static byte[] intToByteArray(int value, ByteOrder order) {
        // LITTLE_ENDIAN turns 1 into {1, 0, 0, 0}; BIG_ENDIAN turns it into {0, 0, 0, 1}.
        return ByteBuffer.allocate(4).order(order).putInt(value).array();
    }
}
