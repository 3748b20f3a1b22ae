/*
 * Helpers that the offline licence code calls for the device id and for the licence file bytes;
 * neither keeps state.
 */
package com.baidu.speech.easr;

import android.content.Context;

import com.baidu.voicerecognition.android.Device;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for the offline engine licence.
 */
public class Utility {

    /**
     * The device id sent with the licence calls.
     */
    public static String getCUID(Context context) {
        // Same value as Device.getDeviceID, so it matches the uid sent elsewhere.
        return Device.getDeviceID(context);
    }

    /**
     * Reads the licence file into buf, at most buf.length bytes.
     *
     * @return the number of bytes read; 0 for an empty file, -1 when the file cannot be read
     */
    public static int getLicenseDataFromFile(String path, byte[] buf) {
        if (null == path || null == buf) {
            return -1;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            int count = 0;
            int n;
            // Reads until buf is full or the file ends. A 25-byte file with a 10-byte buf returns
            // 10, and the rest of the file is never read.
            while (count < buf.length && (n = in.read(buf, count, buf.length - count)) > 0) {
                count += n;
            }
            return count;
        } catch (IOException e) {
            // A missing file throws FileNotFoundException, which is an IOException, so it also
            // gives -1.
            return -1;
        } finally {
            // Close failures are ignored, so a count already read is still returned.
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }
}
