/*
 * Turns a kws-file's bytes into its wake-word text.
 */
package com.baidu.speech;

import java.io.UnsupportedEncodingException;

/**
 * Wake-word files.
 */
class WakeUpTools {

    /**
     * The text of a kws-file: its wake words, separated by white space or commas. The file is
     * plain UTF-8 text.
     */
    static String decodeWakeUpString(byte[] raw) throws UnsupportedEncodingException {
        // Every Java platform must support utf-8, so the declared exception is not thrown for this
        // name.
        return new String(raw, "utf-8");
    }
}
