/*
 * Compresses text to gzip bytes and back, always as UTF-8, with everything held in memory.
 */
package com.baidu.speech.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP of UTF-8 text.
 */
public class GZipUtil {

    public static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(text.getBytes("utf-8"));
        // Closing writes the gzip trailer into out, so the bytes are taken only after it.
        gzip.close();
        return out.toByteArray();
    }

    public static String uncompressToString(byte[] data) throws IOException {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies in 4 KiB pieces until read reports the end of the stream.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString("utf-8");
    }
}
