/*
 * Checks every message against one static level before handing it to Android's log, joining the
 * message's pieces with spaces.
 */
package com.baidu.speech.utils;

import android.text.TextUtils;
import android.util.Log;

/**
 * The speech library's log switch. A message of Android priority p (Log.VERBOSE 2 to Log.ERROR 6)
 * prints when 0 < logLevel < 7 and p >= 8 - logLevel: 6 prints from VERBOSE up, 5 from DEBUG, 4
 * from INFO; 0 and 7 print nothing.
 */
public class LogUtil {

    /**
     * 0 by default, so nothing prints until setLogLevel is called.
     */
    public static int logLevel = 0;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /**
     * A timing message; type is the caller's timing kind (wake-up or recognition), shown in the tag.
     */
    public static void v(int type, String msg) {
        // Type 1 gives the tag "time1".
        print(Log.VERBOSE, "time" + type, msg);
    }

    public static void d(String tag, String... msg) {
        print(Log.DEBUG, tag, msg);
    }

    public static void i(String tag, String... msg) {
        print(Log.INFO, tag, msg);
    }

    /**
     * A message made by String.format from format and args.
     */
    public static void i(String tag, String format, Object... args) {
        print(Log.INFO, tag, String.format(format, args));
    }

    public static void e(String tag, String... msg) {
        print(Log.ERROR, tag, msg);
    }

    private static void print(int priority, String tag, String... msg) {
        // With logLevel 2 the bar is 8 - 2 = 6, so only e() prints. logLevel 1 asks for 7, which
        // is above ERROR, so it prints nothing from this class.
        if (logLevel > 0 && logLevel < 7 && priority >= 8 - logLevel) {
            Log.println(priority, tag, TextUtils.join(" ", msg));
        }
    }
}
