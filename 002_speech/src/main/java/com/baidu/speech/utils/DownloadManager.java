/*
 * Downloads one file at a time from a URL to a local path on a cached thread pool, trying up to
 * three times and checking the file against an expected MD5 before reporting through
 * IDownloadListener. download first interrupts the previously submitted task, then queues a new
 * one that runs executeDownload while holding a shared ReentrantLock, so a new download waits
 * until the old one has left. cancel uses the same lock to wait for a running download. Results
 * arrive on the worker thread, except empty-input errors, which are reported on the caller's
 * thread.
 */
package com.baidu.speech.utils;

import android.text.TextUtils;
import android.util.Log;

import com.baidu.voicerecognition.android.MD5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 自动更新的下载管理类
 */
public class DownloadManager {

    private static final String TAG = "Update-Download";

    /**
     * Both timeouts apply per attempt, so one attempt can block about 3 s to connect and 3 s for
     * each stalled read.
     */
    private static final int CONNECT_TIME_OUT = 3 * 1000;
    private static final int READ_TIME_OUT = 3 * 1000;
    private static final int MAX_TRY_COUNT = 3;

    /**
     * Status codes passed to IDownloadListener.onResult; only 0 means the file is in place with
     * the expected MD5.
     */
    public static final int MSG_DOWNLOAD_SUCCESS = 0;
    // 下载失败
    public static final int MSG_DOWNLOAD_FAILED = -1;
    // md5校验失败
    public static final int MSG_DOWNLOAD_MD5_FAILED = -2;
    // 取消下载
    public static final int MSG_DOWNLOAD_CANCELLED = -3;
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile DownloadManager instance;
    private ExecutorService executorService;
    /**
     * Latest submitted task; cancelInternal interrupts it before a new one replaces it.
     */
    private Future<Boolean> task;
    /**
     * Held for the whole of executeDownload, so downloads run one after another and cancel can
     * wait on it.
     */
    private ReentrantLock lock = new ReentrantLock();

    private DownloadManager() {
        // A cached pool starts a new thread when none is idle, so submitting never blocks the
        // caller.
        executorService = Executors.newCachedThreadPool();
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    public void download(final String downloadUrl, final String saveFilePath, final String md5, final IDownloadListener listener) {
        LogUtil.d(TAG, "download " + downloadUrl);
        // An empty url or path is reported as MSG_DOWNLOAD_FAILED on the calling thread and
        // returns without touching a running download.
        if (TextUtils.isEmpty(downloadUrl)) {
            LogUtil.e(TAG, "downloadUrl is empty");
            if (listener != null) {
                listener.onResult(MSG_DOWNLOAD_FAILED, "download url is empty");
            }
            return;
        }
        if (TextUtils.isEmpty(saveFilePath)) {
            LogUtil.e(TAG, "file path is empty");
            if (listener != null) {
                listener.onResult(MSG_DOWNLOAD_FAILED, "download file path is empty");
            }
            return;
        }
        // 取消前一个下载
        cancelInternal();
        // The previous task is interrupted before the new one is queued, and the new task still
        // blocks on lock until the old one has released it.
        try {
            task = executorService.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() throws Exception {
                    LogUtil.d(TAG, "submit download task");
                    lock.lock();
                    LogUtil.d(TAG, "download start");
                    executeDownload(saveFilePath, md5, downloadUrl, listener);
                    lock.unlock();
                    return true;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancel() {
        cancelInternal();
        // Interrupts the current task, then takes and drops the lock, so this call returns only
        // after any executeDownload holding it has returned.
        lock.lock();
        LogUtil.d(TAG, "cancel download");
        lock.unlock();
    }

    private void cancelInternal() {
        LogUtil.d(TAG, "cancelInternal");
        // cancel(true) interrupts the worker if it is running; a task that has not started will
        // not run.
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * 功能:下载
     *
     * @param path      保存路径.
     * @param md5Code   md5.
     * @param downloadUrl 下载地址.
     * @param listener  结果回调.
     * @return 执行结束.
     */
    private boolean executeDownload(String path, String md5Code, String downloadUrl, IDownloadListener listener) {
        // Each attempt reuses an existing file whose MD5 equals md5Code, or else downloads over
        // it, then checks the MD5. A mismatch deletes the file and tries again, and timeout, MD5
        // and other failures are reported only on the third attempt.
        for (int i = 0; i < MAX_TRY_COUNT; i++) {//循环三次
            LogUtil.d(TAG, "try download " + (i + 1) + " time");
            InputStream inputStream = null;
            HttpURLConnection conn = null;
            try {
                File fileFinal = new File(path);
                boolean shouldDownload = true;
                if (fileFinal.exists()) {
                    String localMd5 = MD5Util.getFileMD5String(fileFinal);
                    if (!TextUtils.isEmpty(md5Code) &&
                            md5Code.equals(localMd5)) {
                        shouldDownload = false;
                        LogUtil.d(TAG, "download file already exist");
                    }
                }
                if (shouldDownload) {
                    URL url = new URL(downloadUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(CONNECT_TIME_OUT);
                    conn.setReadTimeout(READ_TIME_OUT);
                    conn.setRequestProperty("Content-Type",
                            "text/plain; charset=utf-8");
                    inputStream = conn.getInputStream();
                    writeFile(inputStream, path);
                    LogUtil.d(TAG, "[downLoadFile]wakUpdate filePath:" + path);
                }

                //下载失败处理
                String md5 = MD5Util.getFileMD5String(fileFinal);
                // Checked even when the download was skipped, so success is always reported
                // against a freshly computed hash.
                if (!md5.equals(md5Code)) {
                    // 判断下载的文件是否完整
                    Util.deleteFile(path);
                    LogUtil.e(TAG, "md5 error");
                    // Earlier attempts loop again and download afresh, because the mismatched file
                    // has been deleted.
                    if (i == MAX_TRY_COUNT - 1) {
                        if (listener != null) {
                            listener.onResult(MSG_DOWNLOAD_MD5_FAILED, "md5 error");
                        }
                    }
                    continue;
                }

                if (listener != null) {
                    listener.onResult(MSG_DOWNLOAD_SUCCESS, "success");
                }

                break;
            } catch (SocketTimeoutException soe) {
                // SocketTimeoutException is a subclass of InterruptedIOException, so this catch
                // must stay before the next one or timeouts would be reported as cancellations.
                soe.printStackTrace();
                LogUtil.e(TAG, "[downLoadFile] download failed " + soe.getMessage());
                if (i == MAX_TRY_COUNT - 1) {
                    if (listener != null) {
                        listener.onResult(MSG_DOWNLOAD_FAILED, soe.getMessage());
                    }
                }
            } catch (InterruptedIOException ioe) {
                ioe.printStackTrace();
                // 下载任务被取消 socket 被关闭
                LogUtil.e(TAG, "download cancelled : " + ioe.getMessage());
                // Reported on whichever attempt it happens, unlike the other failures, which wait
                // for the last attempt.
                if (listener != null) {
                    listener.onResult(MSG_DOWNLOAD_CANCELLED, ioe.getMessage());
                }
                // 不重试了 直接跳出
                break;
            } catch (Exception e) {
                LogUtil.e(TAG, "[downLoadFile] download failed " + e.getMessage());
                if (i == MAX_TRY_COUNT - 1) {
                    if (listener != null) {
                        listener.onResult(MSG_DOWNLOAD_FAILED, e.getMessage());
                    }
                }
                e.printStackTrace();
            } finally {
                // Runs after every attempt, including the skip path where inputStream and conn are
                // still null.
                Util.closeSlient(inputStream);
                if (conn != null) {
                    conn.disconnect();
                }
                Log.d(TAG, "[downLoadFile]: try " + (i + 1) + " time finish");
            }
        }
        LogUtil.d(TAG, "executeDownload finish");
        // Always true; the outcome reaches the caller only through the listener.
        return true;
    }

    private void writeFile(InputStream inputStream, String path) throws IOException {
        byte[] tmp = new byte[8 * 1024];
        File file = new File(path);
        File file_fulder = file.getParentFile();
        // Creates missing parent directories, then FileOutputStream overwrites the file from the
        // start, copying 8 KiB chunks until read returns -1.
        if (!file_fulder.exists()) {
            file_fulder.mkdirs();
        }
        FileOutputStream fos = new FileOutputStream(file);
        try {
            int byteLength = 0;
            while ((byteLength = inputStream.read(tmp)) != -1) {
                fos.write(tmp, 0, byteLength);
            }
            fos.flush();
        } finally {
            fos.close();
        }
        LogUtil.d(TAG, "writeFile finish");
    }

    public interface IDownloadListener {
        /**
         * status is one of the MSG_DOWNLOAD_ codes; message is "success" or an error text, which
         * may be null when taken from an exception message.
         */
        void onResult(int status, String message);
    }
}
