/*
 * Sends byte messages over a local socket from its own thread, taking them from a bounded queue
 * that setMsg fills from other threads. The flag starts false, so setStart(true) must be called
 * before start() or the loop exits at once. After the flag is cleared, the loop ends only once the
 * next take returns.
 */
package com.baidu.speech.client;

import android.net.LocalSocket;
import android.util.Log;

import com.baidu.speech.utils.LogUtil;

import java.io.DataOutputStream;
import java.util.concurrent.LinkedBlockingQueue;

public class OutputThread extends Thread {
    private static final String TAG = "outputThread";
    private volatile boolean isThreadStart;

    public void setStart(boolean isThreadStart) {
        LogUtil.d(TAG, "setStart " + isThreadStart);
        this.isThreadStart = isThreadStart;
    }

    public boolean isThreadStart() {
        return isThreadStart;
    }

    private DataOutputStream dos = null;
    private LinkedBlockingQueue<byte[]> msgQueue;

    /**
     * With ten messages waiting, offer in setMsg drops the new one and logs false rather than
     * blocking the caller.
     */
    private static final int MAX_QUEUE_CAPACITY = 10;

    public OutputThread(LocalSocket ls) {
        this.setName("OutputThread");

        msgQueue = new LinkedBlockingQueue<byte[]>(MAX_QUEUE_CAPACITY);

        try {
            dos = new DataOutputStream(ls.getOutputStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setMsg(byte[] msg) {
        if (msg == null)
            return;

        Log.w(TAG, "OutputThread setMsg length:" + msg.length);
        boolean ret = msgQueue.offer(msg);
        LogUtil.d(TAG, "setMsg result = " + ret);
    }

    public void run() {
        while (isThreadStart) {
            LogUtil.d(TAG, "run");
            try {
                // Blocks until a message arrives; an interrupt is only logged, and the loop goes
                // on while the flag stays set.
                byte[] msg = msgQueue.take();
                if (msg == null || msg.length <= 0) {
                    LogUtil.e(TAG, "data is empty");
                    continue;
                }
                Log.w(TAG, "WakeUpControl send msg length:" + msg.length);

                // Flushed after every message so each one leaves at once.
                dos.write(msg);
                dos.flush();
            } catch (InterruptedException e) {
                e.printStackTrace();
                LogUtil.e(TAG, "interrupt !");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        LogUtil.d(TAG, "run end");
    }
}
