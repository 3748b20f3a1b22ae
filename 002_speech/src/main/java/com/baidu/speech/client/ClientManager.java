/*
 * Keeps one process-wide manager that links speech EventListeners to a native-side channel. That
 * channel is either a Client over a socket or AudioManager parameters, chosen by the socket type.
 * startClient or startClientAsync must succeed before socket messages can go out; on success the
 * manager takes the Client's input and output threads and attaches its own message listener to the
 * input one. Outgoing messages are framed by sendDataToRom as little-endian type and length words
 * plus an optional int payload. setMsg then either queues them on the output thread or
 * Base64-encodes them into four AudioManager parameter keys. Incoming packets come back through
 * the input thread's listener and are sent on to registered EventListeners as named events, while
 * connection results go to IConnectListeners.
 */
package com.baidu.speech.client;

import android.content.Context;
import android.media.AudioManager;
import android.util.Base64;

import com.baidu.speech.EventListener;
import com.baidu.speech.asr.SpeechConstant;
import com.baidu.speech.utils.CFun;
import com.baidu.speech.utils.LogUtil;

import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class ClientManager {

    public static final int REQ_MSG_RECOGNIZE_BEGIN = 7;
    public static final int REQ_MSG_RECOGNIZE_END = 8;

    // 多识别的普通开启消息
    public static final int REQ_MSG_RECOGNIZE_MUTIASR = 200;
    // 激活获取包号信息
    public static final int REQ_MSG_GET_PKG_INDEX = 300;

    /**
     * Types the input thread passes to msgListener; each is turned into the event name the
     * EventListeners receive: the wakeup angle event, "wp.dci" or "wp.pkg.index".
     */
    public static final int DIR_MSG_ANGLE = 1001;
    public static final int DIR_MSG_DCI = 1002;
    public static final int DIR_MSG_PKG = 1003;

    private static final String TAG = ClientManager.class.getSimpleName();

    /**
     * Volatile so that the double-checked lock in getInstance hands a fully built instance to
     * other threads.
     */
    private static volatile ClientManager sInstance;

    /**
     * mClient, mIn and mOut are only assigned while startClient holds the monitor on this; mIn and
     * mOut stay null until a start succeeds, and setMsg and getDCIResult check for that.
     */
    private Client mClient;
    private InputThread mIn;
    private OutputThread mOut;
    // SocketType: 0 未初始化; 1 LocalSocket; 2 AudioManager
    private int mSocketType = 0;
    /**
     * A single thread, so overlapping startClientAsync calls run startClient one after another,
     * never in parallel.
     */
    private ExecutorService mThreadExecutor = Executors.newSingleThreadExecutor();
    /**
     * Only fetched when the instance is built with socket type 2; setMsg uses it in that mode.
     */
    private AudioManager mAmanager;
    /**
     * Set by startClientAsync before the start task is queued, so a second call while a start is
     * pending reports success instead of starting again; cleared when a start fails or the client
     * is closed.
     */
    private volatile boolean isOpen = false;

    /**
     * A plain ArrayList, so every access that changes or walks it synchronizes on the list itself.
     */
    private List<EventListener> listeners = new ArrayList<EventListener>();
    /**
     * Copy-on-write so callbacks can iterate without a lock while other threads add or remove
     * listeners.
     */
    private List<IConnectListener> connectListeners = new CopyOnWriteArrayList<IConnectListener>();

    /**
     * With a null Context the instance keeps socket type 0 and no AudioManager; startClient and
     * startClientAsync overwrite the type later anyway.
     */
    private ClientManager(Context ct, int socketType) {
        if (ct == null) {
            return;
        }
        mSocketType = socketType;
        if (mSocketType == 2) {
            mAmanager = (AudioManager) ct.getSystemService(Context.AUDIO_SERVICE);
        }
    }

    /**
     * Only the first call's Context and socket type are used; later calls return the same instance
     * and ignore their arguments.
     */
    public static ClientManager getInstance(Context ct, int socketType) {
        if (sInstance == null) {
            synchronized (ClientManager.class) {
                if (sInstance == null) {
                    sInstance = new ClientManager(ct, socketType);
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns null until getInstance has run once; it never creates the instance.
     */
    public static ClientManager getClientManager() {
        synchronized (ClientManager.class) {
            return sInstance;
        }
    }

    public static interface IConnectListener {
        public void onConnected(boolean success);
    }

    /**
     * Attached to the input thread in startClient, so these callbacks run on that thread and call
     * each EventListener while the list lock is held.
     */
    private final MessageListener msgListener = new MessageListener() {
        @Override
        public void message(int type, String msg) {
            LogUtil.e(TAG, " receive msg: " + msg + ", listeners size = " + listeners.size());
            synchronized (listeners) {
                switch (type) {
                case DIR_MSG_ANGLE:
                    for (EventListener listener : listeners) {
                        listener.onEvent(SpeechConstant.CALLBACK_EVENT_WAKEUP_ANGLE, msg, null, 0, 0);
                    }
                    break;
                case DIR_MSG_DCI:
                    for (EventListener listener : listeners) {
                        listener.onEvent("wp.dci", msg, null, 0, 0);
                    }
                    break;
                case DIR_MSG_PKG:
                    for (EventListener listener : listeners) {
                        listener.onEvent("wp.pkg.index", msg, null, 0, 0);
                    }
                    break;
                // Any other type is reported as an angle event too.
                default:
                    for (EventListener listener : listeners) {
                        listener.onEvent(SpeechConstant.CALLBACK_EVENT_WAKEUP_ANGLE, msg, null, 0, 0);
                    }
                    break;
                }
            }
        }

        @Override
        public void message(int type, String msg, byte[] data) {
            LogUtil.e(TAG, " receive msg, result = " + msg);
            synchronized (listeners) {
                switch (type) {
                case DIR_MSG_DCI:
                    for (EventListener listener : listeners) {
                        listener.onEvent("wp.dci", msg, data, 0, data.length);
                    }
                    break;
                default:
                    break;
                }
            }
            LogUtil.e(TAG, " receive msg, listeners size2 = " + listeners.size());
        }
    };

    public boolean isOpen() {
        return isOpen;
    }

    /**
     * Runs on the caller's thread and blocks until Client.start returns. In AudioManager mode
     * there is no socket, so it reports success without touching mClient. The start listener is
     * set again on every call, so connect listeners hear from the Client's own callback as well as
     * from the failure branch below.
     */
    public boolean startClient(int socketType, String binderName) {
        LogUtil.e(TAG, "startClient");
        this.mSocketType = socketType;
        if (socketType == 2) {
            return true;
        }
        synchronized (this) {
            // The same Client is reused across restarts.
            if (mClient == null) {
                mClient = new Client();
            }
            mClient.setStartListener(new Client.IStartListener() {

                @Override
                public void onStart(boolean success) {
                    for (IConnectListener listener : connectListeners) {
                        listener.onConnected(success);
                    }
                }
            });
            // On success the threads are cached for setMsg and getDCIResult, and msgListener is
            // attached so incoming packets reach the EventListeners.
            if (mClient.start(socketType, binderName)) {
                mIn = mClient.getClientInputThread();
                mOut = mClient.getClientOutputThread();
                mIn.setListener(msgListener);
                return true;
            } else {
                for (IConnectListener listener : connectListeners) {
                    listener.onConnected(false);
                }
                // Clearing the flag lets a later startClientAsync try again.
                isOpen = false;
                return false;
            }
        }
    }

    /**
     * The flag is tested and set under the monitor, so concurrent calls queue at most one start.
     * Example: call A sets isOpen and queues startClient; call B, arriving before A's start ends,
     * sees isOpen true and at once tells connect listeners true.
     */
    public void startClientAsync(final int socketType, final String binderName) {
        LogUtil.e(TAG, "startClientAsync");
        mSocketType = socketType;
        synchronized (this) {
            // Already open, or AudioManager mode where no connection is needed, so listeners hear
            // success immediately.
            if (isOpen || mSocketType == 2) {
                LogUtil.d(TAG, "startClientAsync isOpen = " + isOpen + ", mSocketType = " + mSocketType);
                for (IConnectListener listener : connectListeners) {
                    listener.onConnected(true);
                }
                return;
            }
            isOpen = true;
        }
        LogUtil.e(TAG, "startClientAsync execute");
        mThreadExecutor.execute(new Runnable() {
            public void run() {
                startClient(socketType, binderName);
            }
        });
    }

    /**
     * Null and duplicate listeners are ignored.
     */
    public void addConnectListener(IConnectListener listener) {
        if (listener != null && !connectListeners.contains(listener)) {
            connectListeners.add(listener);
        }
    }

    public void removeConnectListener(IConnectListener listener) {
        if (listener != null && connectListeners.contains(listener)) {
            connectListeners.remove(listener);
        }
    }

    /**
     * Does nothing in AudioManager mode. The Client object is kept, so a later startClient reuses
     * it.
     */
    public void closeClient() {
        LogUtil.e(TAG, "closeClient");
        if (mSocketType == 2) {
            return;
        }
        synchronized (this) {
            if (mClient != null) {
                mClient.close();
            }
            isOpen = false;
        }
    }

    /**
     * In AudioManager mode the bytes go out through AudioManager.setParameters; otherwise they are
     * queued on the output thread, and dropped without notice if there is no output thread or it
     * is not running. Holding the monitor keeps this from interleaving with a start or close.
     */
    public void setMsg(byte[] msgs) {
        synchronized (this) {
            if (mSocketType == 2) {
                final int len = msgs == null ? 0 : msgs.length;
                LogUtil.d(TAG, "AudioManager dataArray.length=" + len);
                // Base64.DEFAULT wraps lines and ends with a line terminator, so those characters
                // count toward the length and travel inside the chunks.
                final byte[] base64Array = Base64.encode(msgs, Base64.DEFAULT);
                final String base64ArrayStr = new String(base64Array);
                LogUtil.d(TAG, "AudioManager base64ArrayStr=" + base64ArrayStr);
                final int base64ArrayStrLength = base64ArrayStr.length();
                LogUtil.d(TAG, "AudioManager base64ArrayStr.length()=" + base64ArrayStrLength);

                String param = "";
                String after = "";
                String after1 = "";
                String after2 = "";
                String after3 = "";
                // 以63为限制做拆分，最多分成4段
                int sepLength = 63;
                // Counts complete 63-character chunks. Example: 150 characters gives 2, so spil0
                // holds characters 0–62, spil1 holds 63–125, spil2 holds the 24 from 126 on, and
                // spil3 is empty.
                int fullSegments = base64ArrayStrLength / sepLength;
                switch (fullSegments) {
                // Under 63 characters: the whole string goes into the first key and the other
                // three keys carry empty values.
                case 0:
                    after = base64ArrayStr.substring(0);
                    param = "baidu_spil0=" + after;

                    // All four keys are always present in the parameter string, empty when unused.
                    param += ";baidu_spil1=" + after1 + ";";
                    param += ";baidu_spil2=" + after2 + ";";
                    param += ";baidu_spil3=" + after3 + ";";
                    mAmanager.setParameters(param);
                    break;
                case 1:
                    after = base64ArrayStr.substring(0, sepLength);
                    // The check keeps spil1 empty when the length is exactly 63.
                    if (base64ArrayStrLength > sepLength) {
                        after1 = base64ArrayStr.substring(sepLength);
                    }
                    param = "baidu_spil0=" + after;

                    param += ";baidu_spil1=" + after1 + ";";
                    param += ";baidu_spil2=" + after2 + ";";
                    param += ";baidu_spil3=" + after3 + ";";
                    mAmanager.setParameters(param);
                    break;
                case 2:
                    after = base64ArrayStr.substring(0, sepLength);
                    after1 = base64ArrayStr.substring(sepLength, sepLength * 2);
                    if (base64ArrayStrLength > sepLength * 2) {
                        after2 = base64ArrayStr.substring(sepLength * 2);
                    }
                    param = "baidu_spil0=" + after;

                    param += ";baidu_spil1=" + after1 + ";";
                    param += ";baidu_spil2=" + after2 + ";";
                    param += ";baidu_spil3=" + after3 + ";";
                    mAmanager.setParameters(param);
                    break;
                case 3:
                    after = base64ArrayStr.substring(0, sepLength);
                    after1 = base64ArrayStr.substring(sepLength, sepLength * 2);
                    after2 = base64ArrayStr.substring(sepLength * 2, sepLength * 3);
                    // For 189 to 251 characters the remainder after three full chunks goes into
                    // spil3.
                    if (base64ArrayStrLength > sepLength * 3) {
                        after3 = base64ArrayStr.substring(sepLength * 3);
                    }

                    param = "baidu_spil0=" + after;
                    param += ";baidu_spil1=" + after1 + ";";
                    param += ";baidu_spil2=" + after2 + ";";
                    param += ";baidu_spil3=" + after3 + ";";
                    mAmanager.setParameters(param);
                    break;
                // 252 characters or more (four full chunks) is never sent; only a log line is
                // written.
                default:
                    LogUtil.i(TAG, "参数非法错误！");
                    break;
                }
                LogUtil.d(TAG, "param=" + param);
                // This comparison only feeds the log; it does not change what was sent.
                String afterAll = after + after1 + after2 + after3;
                LogUtil.d(TAG, "after=" + after + after1 + after2 + after3);
                if (afterAll.endsWith(base64ArrayStr)) {
                    LogUtil.i(TAG, "param split right");
                } else {
                    LogUtil.i(TAG, "param split wrong");
                }
            } else {
                // Socket mode: messages go out only through a running output thread.
                if (mOut != null && mOut.isThreadStart()) {
                    mOut.setMsg(msgs);
                }
            }
        }
    }

    /**
     * Frames a message with no payload: the type word, then a length word of 0, both
     * little-endian.
     */
    public void sendDataToRom(int msgType) {
        byte[] msgTypeArray = CFun.intToByteArray(msgType, ByteOrder.LITTLE_ENDIAN);
        byte[] length = CFun.intToByteArray(0, ByteOrder.LITTLE_ENDIAN);
        byte[] dataArray = new byte[msgTypeArray.length + length.length];
        int desPos = 0;
        System.arraycopy(msgTypeArray, 0, dataArray, desPos, msgTypeArray.length);
        desPos += msgTypeArray.length;
        System.arraycopy(length, 0, dataArray, desPos, length.length);
        setMsg(dataArray);
    }

    /**
     * Frames the type, a length of 4 and the int value, each little-endian. Example:
     * REQ_MSG_GET_PKG_INDEX with 3 gives the words 300, 4, 3.
     */
    public void sendDataToRom(int msgType, int data) {
        byte[] msgTypeArray = CFun.intToByteArray(msgType, ByteOrder.LITTLE_ENDIAN);
        byte[] length = CFun.intToByteArray(4, ByteOrder.LITTLE_ENDIAN);
        byte[] dataArray = CFun.intToByteArray(data, ByteOrder.LITTLE_ENDIAN);
        byte[] result = new byte[msgTypeArray.length + length.length + dataArray.length];
        int desPos = 0;
        System.arraycopy(msgTypeArray, 0, result, desPos, msgTypeArray.length);
        desPos += msgTypeArray.length;
        System.arraycopy(length, 0, result, desPos, length.length);
        desPos += length.length;
        System.arraycopy(dataArray, 0, result, desPos, dataArray.length);
        LogUtil.i(TAG, "sendDataToRom, msgType=" + msgType + ", msgValue=" + data);
        setMsg(result);
    }

    /**
     * Returns the last DCI text the input thread built, or empty before any start; the input
     * thread only fills it while DCI saving is on.
     */
    public String getDCIResult() {
        if (mIn != null) {
            return mIn.getDciResult();
        }
        return "";
    }

    /**
     * Null and duplicate listeners are ignored.
     */
    public void registerListener(EventListener listener) {
        LogUtil.i(TAG, "[registerListener]listeners.size =" + listeners.size() + ", listener" + listener);
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void unregisterListener(EventListener listener) {
        LogUtil.i(TAG, "[unregisterListener]listeners.size =" + listeners.size() + ", listener" + listener);
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void unregisterListenerAll() {
        LogUtil.i(TAG, "[unregisterListenerAll]listeners.size =" + listeners.size());
        synchronized (listeners) {
            listeners.clear();
        }
    }

    // 请求信号处理
    public static void requestSigPkgIndex(String event, String params) {
        // Maps an event name to a package-index request type and sends it through the existing
        // manager as REQ_MSG_GET_PKG_INDEX with that type as the value. Example: "asr.begin" sends
        // 300 with value 3. Events with no mapping keep -1 and send nothing, as does every event
        // when no instance exists yet.
        int pkgIndexType = -1;
        ClientManager clientManager = ClientManager.getClientManager();
        switch (event) {
        case "wp.data":
            pkgIndexType = 0;
            break;
        case "wp.dci":
            pkgIndexType = 1;
            break;
        case "asr.ready":
            pkgIndexType = 2;
            break;
        case "asr.begin":
            pkgIndexType = 3;
            break;
        case "asr.end":
            pkgIndexType = 4;
            break;
        case "asr.partial":
            // For "asr.partial" the type comes from result_type in the JSON params: 5 for partial,
            // 6 for final. Any other value or a parse error keeps -1, so nothing is sent.
            try {
                JSONObject json = new JSONObject(params);
                String resultType = json.getString("result_type");
                if ("partial_result".equals(resultType)) {
                    pkgIndexType = 5;
                } else if ("final_result".equals(resultType)) {
                    pkgIndexType = 6;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            break;
        case "asr.finish":
            pkgIndexType = 8;
            break;
        case "asr.tts-result":
            pkgIndexType = 9;
            break;
        // This is the event msgListener emits for package-index replies, so it is only logged and
        // never answered with a request.
        case "wp.pkg.index":
            LogUtil.i(TAG, "callback_pkg_index: " + params);
            break;
        default:
            break;
        }
        if (clientManager != null && pkgIndexType >= 0) {
            LogUtil.i(TAG, "[requestSigPkgIndex]type=" + pkgIndexType);
            clientManager.sendDataToRom(REQ_MSG_GET_PKG_INDEX, pkgIndexType);
        }
    }
}
