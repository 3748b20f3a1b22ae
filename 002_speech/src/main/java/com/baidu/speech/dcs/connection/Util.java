/*
 * Helpers for the connection code: gzip text compression, big-endian int and byte conversion, and
 * getters that call static no-argument methods on DumiParams by reflection. Because the class is
 * looked up by name, this code has no compile-time dependency on it. Each getter returns a fixed
 * fallback when the class or method is absent or the call throws.
 */
package com.baidu.speech.dcs.connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.zip.GZIPOutputStream;

public class Util {

    /**
     * Returns null or empty input unchanged. Otherwise it gzips the platform-default bytes and
     * decodes the output as ISO-8859-1, which maps each byte to exactly one char, so
     * getBytes("ISO-8859-1") recovers the compressed bytes.
     */
    public static String compress(String sour) {
        if (null == sour || sour.length() <= 0) {
            return sour;
        }

        String compressed = sour;
        ByteArrayOutputStream out = null;
        GZIPOutputStream gzip = null;
        try {
            out = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(out);
            gzip.write(sour.getBytes());
            // Closing the gzip stream writes the remaining deflated data and trailer, so it must
            // happen before reading out. Reading earlier would give a truncated stream.
            gzip.close();
            compressed = out.toString("ISO-8859-1");
        } catch (Exception e) {
            // On any failure the uncompressed input comes back, and the result alone does not show
            // whether compression happened.
            return sour;
        } finally {
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return compressed;
    }

    /**
     * Big-endian, most significant byte first: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}, and -1
     * gives four 0xFF bytes.
     */
    public static byte[] intToByteArray(int value) {
        byte[] byteV = new byte[4];

        byteV[0] = (byte) ((value >> 24) & 0xFF);
        byteV[1] = (byte) ((value >> 16) & 0xFF);
        byteV[2] = (byte) ((value >> 8) & 0xFF);
        byteV[3] = (byte) (value & 0xFF);
        return byteV;
    }

    public static int byteArrayToInt(byte[] byteV) {
        // Masking with 0xFF undoes byte sign extension, so this reverses intToByteArray. Only the
        // first four bytes are read, and a shorter array throws ArrayIndexOutOfBoundsException.
        return (byteV[3] & 0xFF | (byteV[2] & 0xFF) << 8 | (byteV[1] & 0xFF) << 16 | (byteV[0] & 0xFF) << 24);
    }

    public static String getDcsLCPam() {
        String ret;
        try {
            Class<?> clazz = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = clazz.getMethod("getDcsLCPam");
            // A null argument array is accepted by Method.invoke for a zero-parameter method.
            // Invoking on a null target requires the method to be static.
            Object[] arg = null;
            ret = (String) method.invoke(null, arg);
            if (null == ret) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = "";
        }
        return ret;
    }

    public static String getDcsLCUrl() {
        String ret;
        try {
            Class<?> clazz = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = clazz.getMethod("getDcsLCUrl");
            Object[] arg = null;
            ret = (String) method.invoke(null, arg);
            if (null == ret) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = "";
        }
        return ret;
    }

    public static int getDcsLCPort() {
        int ret;
        try {
            Class<?> clazz = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = clazz.getMethod("getDcsLCPort");
            Object[] arg = null;
            // A null return fails unboxing and a non-Integer return fails the cast. Both are
            // caught and yield SERVER_PORT.
            ret = (Integer) method.invoke(null, arg);
        } catch (Exception e) {
            e.printStackTrace();
            ret = LcConstant.SERVER_PORT;
        }
        return ret;
    }

    public static int getDcsLCPid() {
        int ret;
        try {
            Class<?> clazz = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = clazz.getMethod("getDcsLCPid");
            Object[] arg = null;
            ret = (Integer) method.invoke(null, arg);
        } catch (Exception e) {
            e.printStackTrace();
            // The fallback is 0, not LcConstant.LC_PID.
            ret = 0;
        }
        return ret;
    }

    public static String getDcsLCUid() {
        String ret;
        try {
            Class<?> clazz = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = clazz.getMethod("getDcsLCUid");
            Object[] arg = null;
            ret = (String) method.invoke(null, arg);
            if (null == ret) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = "";
        }
        return ret;
    }

    public static int isDcsLCSSlSocket() {
        int ret;
        try {
            Class<?> clazz = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = clazz.getMethod("isDcsLCSSlSocket");
            Object[] arg = null;
            ret = (Integer) method.invoke(null, arg);
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the other int getters, the fallback here is 1.
            ret = 1;
        }
        return ret;
    }

    public static String getLogId() {
        String ret;
        try {
            Class<?> clazz = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = clazz.getMethod("getLogId");
            Object[] arg = null;
            ret = (String) method.invoke(null, arg);
            if (null == ret) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = "";
        }
        return ret;
    }

    /**
     * Same pattern as the string getters above: both a null result and an exception yield an empty
     * string.
     */
    public static String getCuid() {
        String ret;
        try {
            Class<?> clazz = Class.forName("com.baidu.speech.dcs.connection.DumiParams");
            Method method = clazz.getMethod("getCuid");
            Object[] arg = null;
            ret = (String) method.invoke(null, arg);
            if (null == ret) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = "";
        }
        return ret;
    }


}
