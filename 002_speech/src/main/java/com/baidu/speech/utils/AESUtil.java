/*
 * Encrypts bytes with AES-CBC, taking the key and the IV as strings.
 */
package com.baidu.speech.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in CBC mode with PKCS5 padding.
 */
public class AESUtil {

    /**
     * Encrypts data with the bytes of key and iv.
     */
    public static byte[] encrypt(String iv, String key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Key and IV are the strings' UTF-8 bytes, so key must come to 16, 24 or 32 bytes and iv
        // to 16, or init throws. Padding rounds the output up, so 20 bytes of data give 32.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("utf-8"), "AES"),
                new IvParameterSpec(iv.getBytes("utf-8")));
        return cipher.doFinal(data);
    }
}
