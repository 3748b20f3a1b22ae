/*
 * Runs once when started, on its own thread, logging the app id and StatHelper's header, then
 * ends. The context and app id are fixed at construction.
 */
package com.baidu.speech.easr.stat;

import android.content.Context;

import java.util.logging.Logger;

/**
 * Usage statistics for a verified licence. No statistics host exists, so run only logs.
 */
public class StatThread extends Thread {
    private static final Logger logger = Logger.getLogger("StatThread");

    private final Context context;
    private final String appId;

    public StatThread(Context context, String appId) {
        super("easr-stat");
        this.context = context;
        this.appId = appId;
    }

    @Override
    public void run() {
        logger.info("easr stat (not sent): appid=" + appId + ", " + StatHelper.getStatHeader(context, null));
    }
}
