/*
 * Keeps one static debug switch shared by this package's logging and by the speech library's
 * LogUtil level.
 */
package com.baidu.translate.asr.util;

import android.util.Log;

import com.baidu.speech.utils.LogUtil;

public class DebugLog {

    private static boolean enabled = false;

    /**
     * Also sets LogUtil to one of two fixed levels, so this call controls both loggers.
     */
    public static void setDebug(boolean debug) {
        enabled = debug;
        if (enabled) {
            LogUtil.setLogLevel(4);
        } else {
            LogUtil.setLogLevel(7);
        }
    }

    public static void logInfo(String tag, String content) {
        if (enabled) {
            // info messages are not printed
        }
    }

    public static void logDebug(String tag, String content) {
        if (enabled) {
            Log.d(tag, content);
        }
    }
}
