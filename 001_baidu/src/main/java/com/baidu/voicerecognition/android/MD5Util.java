/*
 * Turns bytes, files and model sources into MD5 hex text, always through digest for a fresh
 * MessageDigest and hex for the text. The stream variants read through md5, which closes the
 * stream it is given. getModleFileMD5String first resolves a path or scheme URI to a stream and
 * turns any failure into null.
 */
package com.baidu.voicerecognition.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MD5 digests as hex text.
 */
public class MD5Util {

    public static String toMd5(byte[] data, boolean toUpperCase) {
        return hex(digest().digest(data), toUpperCase);
    }

    /**
     * The lower-case hex MD5 of a file's content.
     */
    public static String getFileMD5String(File file) throws IOException {
        return md5(new FileInputStream(file));
    }

    /**
     * The lower-case hex MD5 of a model file named as a copy source is named: a plain path, or
     * file://, asset(s):// (class path under /assets) or res:// (class path); null when it cannot
     * be read.
     */
    public static String getModleFileMD5String(String path) {
        try {
            InputStream in = null;
            Matcher m = Pattern.compile("(.*?)://(.*)").matcher(path);
            String scheme = m.find() ? m.group(1).toLowerCase() : "";
            if (new File(path).exists()) {
                in = new FileInputStream(path);
            } else if ("file".equals(scheme)) {
                in = new FileInputStream(m.group(2));
            } else if ("asset".equals(scheme) || "assets".equals(scheme)) {
                in = MD5Util.class.getResourceAsStream("/assets/" + m.group(2).replaceFirst("^/", ""));
            } else if ("res".equals(scheme)) {
                in = MD5Util.class.getResourceAsStream(m.group(2));
            }
            return null == in ? null : md5(in);
        } catch (Exception e) {
            return null;
        }
    }

    private static String md5(InputStream in) throws IOException {
        try {
            MessageDigest md = digest();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
            return hex(md.digest(), false);
        } finally {
            // Closing in finally releases the stream even when a read throws, so callers never
            // close it themselves.
            in.close();
        }
    }

    private static MessageDigest digest() {
        try {
            // MD5 is an algorithm every Java platform must provide, so the checked exception is
            // rethrown unchecked rather than spread to every caller.
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] digest, boolean toUpperCase) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Masking gives 0 to 255, so a negative byte such as -1 prints as "ff", and a 16-byte
            // MD5 always yields 32 characters.
            sb.append(String.format(toUpperCase ? "%02X" : "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
