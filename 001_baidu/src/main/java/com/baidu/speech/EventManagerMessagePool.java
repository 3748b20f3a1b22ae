/*
 * Sends events to EventManager instances on one shared background thread, so a caller's offer
 * returns at once and the receiving manager's send runs later, in posting order. All overloads
 * reduce to the private String-params form, which drops messages for a null manager and posts a
 * Runnable that calls manager.send. Every offer from every class goes through the one Handler, so
 * sends to different managers are also serialized. In debug mode it records a caller label and
 * logs each send with its duration.
 */
package com.baidu.speech;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class EventManagerMessagePool {

    public static final String TAG = "EventManagerMessagePool";

    static Logger logger = Logger.getLogger(TAG);
    static boolean debug = false;
    static Handler sWorkHandler;

    static {
        // The looper thread is created and started once, at class initialization, and lives for
        // the rest of the process; every Runnable posted by offer runs on it, one at a time.
        HandlerThread t = new HandlerThread("msg-owner");
        t.start();
        sWorkHandler = new Handler(t.getLooper());
    }


    static void offer(final EventManager manager, final String name, final String params, final byte[] data,
                      final int off,
                      final int len) {
        // The |= makes debug sticky: once either log-level check passes, logging stays on for
        // every later offer, even if the level is lowered again.
        debug |= Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL);

        // A null manager drops the message instead of posting it, so producers whose owner is gone
        // can keep calling offer without checking first.
        if (null == manager) {
            if (debug) {
                logger.info("ignore msg " + name + ", " + params + ", byte[" + len + "]");
            }
            return;
        }

        // A one-element array lets the anonymous Runnable read a value that is filled in only in
        // debug mode; outside debug mode it stays null.
        final String stackInfo[] = new String[1];

        if (debug) {
            StackTraceElement[] es = Thread.currentThread().getStackTrace();

            // Takes the stack frame at the fixed index 4 as the caller label, combined below with
            // the target manager's class name and identity hash.
            int pos = 4;

            String s = es[pos].getClassName() + "(" + es[pos].getLineNumber() + ")";

            String owner = manager.getClass().getName() + "@" + Integer.toHexString(manager.hashCode());

            s = " [ " + s + " -> " + owner + " ] ";

            stackInfo[0] = s;
        }

        // The byte array is captured by reference, not copied, and is read later on the worker
        // thread, so a caller must not refill it after offering.
        sWorkHandler.post(new Runnable() {
            @Override
            public void run() {
                long t = System.currentTimeMillis();
                if (debug) {
                    logger.info("cur time: " + System.currentTimeMillis() % 1000000 + ", work thread doing: \t\t"
                            + name + ", " + params + ", byte[" + len + "]("
                            + (null == data ? "-" : Arrays.toString(Arrays.copyOfRange(data, 0, Math.min(20, len))))
                            + "), "
                            + stackInfo[0]);
                }

                manager.send(name, params, data, off, len);

                long d = System.currentTimeMillis() - t;
                if (debug) {
                    // A send that takes more than 2 ms is logged at WARNING rather than INFO,
                    // which makes slow receivers stand out in the debug log.
                    logger.log(d > 2 ? Level.WARNING : Level.INFO, "cur time: " + System.currentTimeMillis() % 1000000
                            + ", work thread done("
                            + d + "ms): \t" + name + ", " + params + ", byte[" + len + "], " + stackInfo[0]);
                }
            }
        });
    }

    public static void offer(EventManager manager, final String name, final Object params, final byte[] data,
                             final int off, final int len) {
        // Non-String params are turned into text with toString, so a JSONObject is sent as its
        // serialized JSON and the receiver parses it back.
        String p = null == params ? null : params.toString();
        offer(manager, name, p, data, off, len);
    }

    public static void offer(EventManager owner, String name, String params) {
        offer(owner, name, params, null, 0, 0);
    }

    public static void offer(EventManager owner, String name, JSONObject params) {
        offer(owner, name, params, null, 0, 0);
    }

    public static void offer(EventManager owner, String name) {
        offer(owner, name, (String) null);
    }
}
