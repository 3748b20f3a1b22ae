/*
 * Queues outgoing event posts and hands them to a fixed pool of worker tasks, each sending through
 * its own event manager. startPostEvent builds the pool on first use, tags the caller's params
 * with a message id and puts a DcsEvent on the shared blocking queue, where any idle
 * DcsPostEventTask takes it. putLock guards setup, the id counter and queue trimming against
 * destroyPostEvent, which interrupts the workers and clears all state so that the next start
 * rebuilds the pool.
 */
package com.baidu.speech.postevent;

import android.content.Context;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.utils.LogUtil;
import com.baidu.speech.utils.Util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class DcsPostEventManager {

    private static final String TAG = DcsPostEventManager.class.getSimpleName();

    /**
     * Shared by every worker task: events leave in put order, but whichever worker is free sends
     * the next one.
     */
    private BlockingQueue<DcsEvent> postEventsQueue = new LinkedBlockingQueue<DcsEvent>();

    private List<EventManager> postEventManagerList = new ArrayList<EventManager>();

    private ExecutorService postEventExecutorService;

    /**
     * Starts at -1 so the first id is 0; ids cycle through 0..1023, so after 1023 the next is 1024
     * % 1024 = 0.
     */
    private int eventId = -1;

    private boolean initPostEvent = false;

    /**
     * Read only by initPostEvent, so a new size takes effect when the pool is next built.
     */
    private int postThreadSize = 3;

    private Object putLock = new Object();


    public void startPostEvent(Context context, HashMap params, InputStream dataStream, EventListener callback) {
        try {
            synchronized (putLock) {
                if (!initPostEvent) {
                    initPostEvent(context);
                }
                eventId = (++eventId) % 1024;
                String messageid = UUID.randomUUID() + "-" + eventId;
                // The caller's map is changed in place: it gains messageId and dcs_data, and the
                // worker later serialises the whole map.
                params.put("messageId", messageid);
                LogUtil.d(TAG, "startEventPost, dcsMessageid=" + messageid + "dataStream:" + dataStream);
                params.put("dcs_data", "stream");
                DcsEvent startDcsPostDataEvent = new DcsEvent();
                startDcsPostDataEvent.setParam(messageid, params, dataStream, callback);
                LogUtil.d(TAG, "eventQueue put begin");
                int queueSize = postEventsQueue.size();
                // When 512 events are already waiting, the backlog is dropped and its streams
                // closed before the new event goes in; dropped events never reach a worker, so
                // their listeners receive nothing.
                if (queueSize >= 512) {
                    // 队列容量已满，清空并关闭DataInputStream
                    try {
                        LogUtil.d(TAG, "eventQueue clear");
                        for (DcsEvent event : postEventsQueue) {
                            // 关闭DataInputStream资源
                            if (event.dataStream != null) {
                                event.dataStream.close();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 清空事件post队列
                    postEventsQueue.clear();
                }
                postEventsQueue.put(startDcsPostDataEvent);
                LogUtil.d(TAG, "eventQueue put end");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void destroyPostEvent() {
        LogUtil.d(TAG, "destoryEventPost");
        synchronized (putLock) {
            if (postEventExecutorService != null) {
                // shutdownNow interrupts the workers, and a worker blocked in take() gets an
                // exception and leaves its loop.
                postEventExecutorService.shutdownNow();
                postEventExecutorService = null;
            }
            for (DcsEvent event : postEventsQueue) {
                Util.closeSlient(event.dataStream);
            }
            postEventsQueue.clear();
            postEventManagerList.clear();
            // Lets the next startPostEvent build a fresh pool and fresh event managers.
            initPostEvent = false;
        }
    }


    /**
     * 设置线程池事件处理线程大小，默认为3个线程
     *
     * @param threadSize 线程数
     */
    public void setPostEventThreadSize(int threadSize) {
        postThreadSize = threadSize;
    }


    /**
     * 初始化事件线程
     */
    private void initPostEvent(Context context) {
        LogUtil.d(TAG, "initPostEvent");
        // Core and maximum sizes are equal and each task loops until interrupted, so each task
        // holds one pool thread for the life of the pool.
        postEventExecutorService = new ThreadPoolExecutor(postThreadSize, postThreadSize,
                0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
        for (int i = 0; i < postThreadSize; i++) {
            // Each worker has its own event manager and listener, so the callbacks for a send
            // reach the task that made it.
            EventManager eventManagerDcs = EventManagerFactory.create(context, "dcs");
            postEventManagerList.add(eventManagerDcs);
            DcsPostEventTask dcsPostTask = new DcsPostEventTask(postEventsQueue, eventManagerDcs);
            eventManagerDcs.registerListener(dcsPostTask.mDcsEventsListener);
            postEventExecutorService.execute(dcsPostTask);
        }
        initPostEvent = true;
    }


    public static DcsPostEventManager getInstance() {
        return DcsPostEventManagerHolder.INSTANCE;
    }

    private DcsPostEventManager() {
    }

    /**
     * The instance is created when getInstance first loads this holder, and class loading gives
     * one instance across threads.
     */
    private static class DcsPostEventManagerHolder {
        private static final DcsPostEventManager INSTANCE = new DcsPostEventManager();
    }

}
