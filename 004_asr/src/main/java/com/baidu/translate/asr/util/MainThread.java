/*
 * Gives callers a check for whether they run on the main thread and a way to queue work onto it
 * through one lazily created, shared Handler.
 */
package com.baidu.translate.asr.util;

import android.os.Handler;
import android.os.Looper;

/**
 * 用于在主线程执行代码的工具类
 */
public class MainThread {

    private static Handler mainHandler;

    public static boolean isMainThread() {
        // Threads without a Looper get null from myLooper, so they return false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Always posts, even from the main thread, so the runnable runs later and not inline.
     */
    public static void runOnMainThread(Runnable runnable) {
        getMainHandler().post(runnable);
    }

    /**
     * Creates the Handler on first use, with a second null check inside the lock so that threads
     * racing past the first check build only one.
     */
    private static Handler getMainHandler() {
        if (mainHandler == null) {
            synchronized (MainThread.class) {
                if (mainHandler == null) {
                    mainHandler = new Handler(Looper.getMainLooper());
                }
            }
        }
        return mainHandler;
    }
}
