/*
 * Reads Android system properties by running the getprop command, and reports whether each of five
 * debug switches equals "true", ignoring case. Every check starts a new process, and nothing is
 * cached between calls. readProp returns the first line of the command's output, or "" when the
 * command cannot be started.
 */
package com.baidu.speech.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class PropUtils {

    private static final String TAG = PropUtils.class.getSimpleName();

    private static final String ASR_AUDIO_TAG = "log.tag.BDSPEECH_ASRAUDIO";
    private static final String WP_AUDIO_TAG = "log.tag.BDSPEECH_WPAUDIO";

    private static final String FETCH_WP_AUDIO_TAG = "log.tag.BDSPEECH_FETCHWPAUDIO";

    /**
     * 保存原始录音
     */
    private static final String SAVE_ORI_AUD_TAG = "log.tag.BDSPEECH_SAVEORIAUD";

    /**
     * 签名包的index是否参与计算
     */
    private static final String SIG_PKG_INDEX_TAG = "log.tag.BDSPEECH_SIGPKGINDEX";

    private static final String TRUE = "true";

    private PropUtils() {

    }

    public static boolean needSaveAsrAudio() {
        // equalsIgnoreCase returns false for null, so a property that yields no output line counts
        // as off, as do "" and any value other than "true".
        return TRUE.equalsIgnoreCase(readProp(ASR_AUDIO_TAG));
    }

    public static boolean needSaveWpAudio() {
        return TRUE.equalsIgnoreCase(readProp(WP_AUDIO_TAG));
    }

    public static boolean needFetchWpAudio() {
        return TRUE.equalsIgnoreCase(readProp(FETCH_WP_AUDIO_TAG));
    }

    public static boolean needSaveOriAudio() {
        return TRUE.equalsIgnoreCase(readProp(SAVE_ORI_AUD_TAG));
    }

    /**
     * 签名包的index是否要参与计算
     */
    public static boolean needSigPkgIndex() {
        return TRUE.equalsIgnoreCase(readProp(SIG_PKG_INDEX_TAG));
    }

    private static String readProp(String key) {
        String line = "";
        BufferedReader input = null;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + key);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            // Only the first output line is kept, and readLine gives null if the command printed
            // nothing.
            line = input.readLine();
            // The process is ended right after its single line is read. This step is skipped if
            // the read throws.
            p.destroy();
        } catch (IOException e) {
            e.printStackTrace();
            line = "";
        } finally {

            // The reader is closed in finally so that the process's output stream is released on
            // both the success and failure paths.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return line;

    }
}
