/*
 * Computes request signs as the lowercase hex MD5 of the text's UTF-8 bytes, through MD5Util.
 */
package com.baidu.translate.asr.sign;

import com.baidu.voicerecognition.android.MD5Util;

import java.nio.charset.Charset;

/**
 * Request signs.
 */
public class SignUtil {

    /**
     * The lowercase hex MD5 of the text's UTF-8 bytes; also used as a file name.
     */
    public static String sign(String text) {
        return MD5Util.toMd5(text.getBytes(Charset.forName("UTF-8")), false);
    }
}
