/*
 * Controls one audio capture session and turns it into events for the owner. A start message reads
 * the sample rate and options from JSON, opens an input stream, which is the microphone, a
 * classpath resource, a stream from a static factory method or a plain file, and then starts a new
 * thread running run(). That thread first emits the requested number of silent buffers, then fills
 * fixed-size buffers from the stream and offers each to the owner as mic.data until it is stopped,
 * the stream ends or the owner is gone. It then closes the stream and offers mic.stop-called. Any
 * failure becomes a mic.self-error that the module offers to itself; handling it sets stopped and
 * forwards mic.error to the owner. All events go through EventManagerMessagePool, so they are sent
 * on its worker thread.
 */
package com.baidu.speech;

import static com.baidu.speech.EventManagerMessagePool.offer;

import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 作用：
 * 1. 控制麦启动、后台读取录音数据
 * 2. 将一些特定的参数包装为事件，回调给controller（owner写入接口），事件名前缀 mic.
 * 3. 调试方式，通过“录音写入下一环节”和“读取文件”仿真，提供参数 infile=(文件名)
 */
class EventManagerMic implements EventManagerSubModule, Runnable {
    private static final String TAG                = "EventStreamMic";
    private static final Logger logger             = Logger.getLogger(TAG);
    public static final String REQ_START          = "mic.start";
    public static final String REQ_STOP           = "mic.stop";
    public static final String REQ_SELF_ERROR     = "mic.self-error";
    public static final String START_CALLING      = "mic.start-calling";
    public static final String START_CALLED       = "mic.start-called";
    public static final String STOP_CALLING       = "mic.stop-calling";
    public static final String STOP_CALLED        = "mic.stop-called";
    public static final String DATA               = "mic.data";
    public static final String ERROR              = "mic.error";
    private static final JSONObject JSON_EMPTY = new JSONObject();
    /**
     * Buffers per second: each buffer holds one tenth of a second of 16-bit audio (see
     * bufferSize).
     */
    private static final int                             HZ       = 10;

    private EventManager owner;
    /**
     * Volatile because send sets it on the message thread while run() polls it on the reader
     * thread.
     */
    private volatile boolean stopped;
    private int sample;
    private int bufferSize;
    private String outfile;
    private InputStream in;
    /**
     * True only when input comes from a plain file path; run() then sleeps after each read so the
     * file is delivered at real-time speed.
     */
    private boolean readFile = false;
    /**
     * Measured in bytes, not milliseconds: run() subtracts one buffer length per silent buffer it
     * sends.
     */
    private int beginSilent;

    @Override
    public void setOwner(EventManager owner) {
        this.owner = owner;
    }

    @Override
    public void registerListener(EventListener listener) {
        // not implemented
    }

    @Override
    public void unregisterListener(EventListener listener) {
        // not implemented
    }

    /**
     * Bad JSON or any exception from the start branch is turned into a self-error event with code
     * 3, so a failure reaches the owner as mic.error instead of being thrown to the caller.
     */
    @Override
    public void send(String name, String params, byte[] data, int offset, int length) {
        try {
            send(name, null == params ? new JSONObject() : new JSONObject(params), data, offset, length);

        } catch (Exception e) {
            e.printStackTrace();

            Map map = new HashMap();
            map.put("error", 0x3);
            map.put("desc", "#3, Audio recording error., " + e);
            // Offered to this module, not to the owner; the REQ_SELF_ERROR branch of send then
            // sets stopped and forwards the details as mic.error.
            EventManagerMessagePool.offer(this, REQ_SELF_ERROR, new JSONObject(map));
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (null != in) {
            // Closes a stream that was opened but never closed by run(), and logs it with a stack
            // trace.
            logger.log(Level.WARNING, "Leak found, ", new IllegalStateException(in + " created and never closed"));
            in.close();
            in = null;
        }
    }

    private void send(String name, JSONObject params, byte[] data, int off, int len) throws Exception {

        if (REQ_START.equals(name)) {
            offer(owner, START_CALLING, (String) null, null, off, len);

            // Prefers audio.sample, then sample, then 16000; outfile below uses the same two-key
            // lookup.
            sample = params.optInt("audio.sample", params.optInt("sample", 16000));
            beginSilent = params.optInt("audio.begin-silent", 0);

            // Only 8000 and 16000 are accepted; any other rate throws the #5 exception, which the
            // public send reports as a self-error with code 3 in the desc.
            if (sample == 8000 || sample == 16000) {
                outfile = params.optString("audio.outfile", params.optString("outfile", null));

                in = createMicrophoneInputStream(params);
                if (in instanceof MicrophoneInputStream) {
                    MicrophoneInputStream micIn = (MicrophoneInputStream) in;
                    // For a microphone stream the time base is set again here from globalMills,
                    // then shifted by audio.mills and audio.offset.
                    micIn.mills(micIn.globalMills());

                    Long mills = params.optLong("audio.mills", System.currentTimeMillis());

                    if (null != mills) {
                        // Elapsed time since the caller's audio.mills; for example, a value 300 ms
                        // in the past moves mills back by 300, floored at 0. When the key is
                        // absent the default is the current time, so the shift is about zero.
                        long offset = System.currentTimeMillis() - mills;

                        micIn.mills(Math.max(0, micIn.mills() - offset));

                    }

                    if (params.has("audio.offset")) {
                        long offset = params.optLong("audio.offset", 0);

                        // audio.offset is added after the audio.mills shift and can be negative.
                        micIn.mills(micIn.mills() + offset);

                    }

                }

                // Bytes per buffer for 16-bit mono audio: 16000 * 2 / 10 = 3200 bytes (100 ms); at
                // 8000 it is 1600 bytes.
                bufferSize = sample * 2 / HZ;
                stopped = false;
                // A new reader thread is started on every start; stopped is cleared just before,
                // so the new loop does not exit at once.
                new Thread(this).start();
                offer(owner, START_CALLED, (String) null, null, off, len);

            } else {
                throw new Exception("#5, Other client side errors., bad sample: " + sample);
            }
        }

        if (REQ_STOP.equals(name)) {
            offer(owner, STOP_CALLING, (String) null, null, off, len);
            // Stopping only raises the flag; the reader thread sees it at its next loop check, and
            // mic.stop-called is sent later from run()'s finally block.
            stopped = true;
        }

        if (REQ_SELF_ERROR.equals(name)) {
            stopped = true;
            offer(owner, ERROR, params);
        }

    }

    public InputStream createMicrophoneInputStream(JSONObject params) throws Exception {

        InputStream in = null;

        // org.json's optString returns an empty string for a missing key, so an absent infile
        // takes the microphone branch below.
        String infile = params.optString("infile");
        String strMills = params.optString("audio.mills");

        Long mills = TextUtils.isEmpty(strMills) ? null : Long.parseLong(strMills);

        readFile = false;

        int audioSource = params.optInt("audio.source", MediaRecorder.AudioSource.MIC);

        try {

            // A missing infile, an empty one, or the literal text "null" all select the live
            // microphone.
            if (null == infile || "".equals(infile) || "null".equals(infile)) {
                final MicrophoneInputStream mic;

                mic = new MicrophoneInputStream(audioSource, sample);
                mic.mills(mic.globalMills());

                if (null != mills) {
                    long offset = System.currentTimeMillis() - mills;

                    mic.mills(Math.max(0, mic.mills() - offset));

                }

                in = mic;
            } else {

                if (infile.startsWith("res://")) {
                    String dst = infile.replaceFirst("res://", "")
                            .replaceFirst("/", "");
                    in = getClass().getResourceAsStream("/" + dst);

                } else if (infile.startsWith("asset://")) {
                    String dst = infile.replaceFirst("asset://", "")
                            .replaceFirst("/", "");
                    in = getClass().getResourceAsStream("/assets/" + dst);

                } else if (infile.startsWith("#")) {

                    // reflect
                    final Pattern p = Pattern.compile("^#(.*)[#.](.*?)\\(");
                    // Group 1 is greedy, so the split falls at the last '#' or '.' before '('; for
                    // example, "#com.example.Src.open()" gives class com.example.Src and method
                    // open. The method must be static and take no arguments, and its result is
                    // cast to InputStream; if the pattern does not match, in stays null.
                    final Matcher m = p.matcher(infile);

                    logger.log(Level.INFO, "createMicrophoneInputStream from method: " + infile);

                    if (m.find()) {
                        String cls = m.group(1);
                        String mtd = m.group(2);

                        logger.log(Level.INFO, "----method: " + cls + " " + mtd);

                        try {
                            in = (InputStream) Class.forName(cls).getMethod(mtd).invoke(null);

                        } catch (Exception e) {
                            throw new Exception("invoke " + infile + " failed", e);
                        }
                    }
                } else {
                    in = new FileInputStream(infile);
                    // Only this branch sets readFile; resource and reflected streams are read as
                    // fast as they deliver.
                    readFile = true;
                }
            }

        } catch (Exception e) {
            // Every failure, including a reflection failure already wrapped above, is rethrown
            // with the #3 code and the infile in the message.
            throw new Exception("#3, Audio recording error., file: " + infile, e);
        }

        return in;
    }

    @Override
    public void run() {
        byte[] b;

        FileOutputStream output = null;

        try {
            // Opening outfile can fail without stopping capture: the exception is printed and
            // output stays null, so nothing is copied.
            if (!TextUtils.isEmpty(outfile)) {
                output = new FileOutputStream(outfile);
            }

        } catch (Exception e2) {
            e2.printStackTrace();
        }

        try {
            // Sends whole zero-filled buffers until the budget is used up; for example, 5000 bytes
            // with 3200-byte buffers sends two buffers (6400 bytes), because the count only has to
            // stay above 0 before each buffer.
            while (!stopped && beginSilent > 0) {
                b = new byte[bufferSize];
                beginSilent -= b.length;

                //静音环节，发送空的sdk data

                offer(owner, DATA, JSON_EMPTY, b, 0, b.length);
            }

            outer:
            while (!stopped) {

                b = new byte[bufferSize];

                int n = 0;

                // Keeps reading until the buffer is full, so each mic.data event carries exactly
                // bufferSize bytes; a stop during filling leaves the partly filled buffer to be
                // sent once.
                while (!stopped && n < b.length) {
                    int read = in.read(b, n, b.length - n);

                    if (read < 0) {
                        logger.info("mic read(...) return " + read + ", break");
                        // At end of stream the outer loop ends and the partly filled buffer is
                        // dropped.
                        break outer; // 意味着读到头了
                    }

                    if (readFile) {
                        // Sleeps for the play time of the bytes just read: 3200 bytes at 16000 Hz
                        // gives 3200 * 8000 / 256000 = 100 ms.
                        Thread.sleep(read * 1000 * 8 / (sample * 16));
                    }

                    n += read;
                }

                if (null != output) {
                    output.write(b);
                }

                // A null owner ends capture; both paths break, and the debug check only adds a
                // warning.
                if (null == owner) {  // 当前引用的owner已失效
                    if (Log.isLoggable(TAG, Log.DEBUG) || logger.isLoggable(Level.ALL)) {
                        logger.warning("owner is null, break");
                        break;
                    }
                    break;
                }

                //什么无声音的数据都要一起发回

                    offer(owner, DATA, JSON_EMPTY, b, 0, b.length);

            }

        } catch (Exception e) {
            e.printStackTrace();

            Map map = new HashMap();
            map.put("error", 0x3);
            map.put("desc", "#3, Audio recording error., " + e);
            // A read or write failure is reported the same way as a start failure: a self-error
            // offered to this module, which stops and forwards mic.error.
            EventManagerMessagePool.offer(this, REQ_SELF_ERROR, new JSONObject(map));

        } finally {
            try {
                if (null != in) {
                    // Closing in the finally block and setting in to null keeps finalize from
                    // reporting a leak.
                    in.close();
                    in = null;
                }

                // 已通知 owner 停止工作
                offer(owner, STOP_CALLED, (String) null, null, 0, 0);

            } catch (IOException e) {
                throw new AndroidRuntimeException(e);
            }

            try {
                if (null != output) {
                    output.close();
                }
            } catch (IOException e) {
            }
        }
    }
}
