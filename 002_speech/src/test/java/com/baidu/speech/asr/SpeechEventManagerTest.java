/*
 * Drives SpeechEventManager's static calls end to end: recognition on a paced two-channel
 * microphone, wake-up, word upload, model file copying, statistics and switches. Tests wait for
 * named callback events through Sessions.Recorder or Raw while idling the main looper, then check
 * order, counts and JSON fields. setUp gives each test a fresh StandInServer and a temp folder set
 * as nativeLibraryDir. release after each test drops the facade's static managers and listeners,
 * so no listener hears another test's session. Any static switch a test turns on is turned off
 * again in finally.
 */
package com.baidu.speech.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.baidu.speech.EventListener;
import com.baidu.speech.Sessions;
import com.baidu.speech.client.ClientManager;
import com.baidu.speech.utils.CFun;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.RomSignalPeer;
import stubs.ShadowLocalSocket;
import stubs.StandInServer;

/**
 * The static facade's jobs, called as an app calls them; its default hosts reach the standard
 * stand-in server through the hosts setting.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeechEventManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.standard();
        // Word uploads answer with error 0 unless a test changes slotErrNo, as the upload test
        // does for 3005.
        server.slotErrNo = 0;
        // A new temp folder per test, so model files written by one test are absent in the next.
        dir = Files.createTempDirectory("speech").toFile();
        // the app's native library folder, where the facade looks for its model files
        context.getApplicationInfo().nativeLibraryDir = dir.getPath();
    }

    @After
    public void release() {
        // Without this, a listener registered by one test would stay on the static facade and hear
        // the next test's events.
        SpeechEventManager.release();
    }

    /** Two 16 kHz mono tracks as the stereo recorder's channels, at real-time pace, then silence. */
    private static void microphone(byte[] left, byte[] right) {
        // For the sample at byte i of each track, left goes to data[2i] and right to data[2i + 2].
        // The sample at i = 2 fills bytes 4, 5 (left) and 6, 7 (right).
        byte[] data = new byte[2 * left.length];
        for (int i = 0; i < left.length; i += 2) {
            System.arraycopy(left, i, data, 2 * i, 2);
            System.arraycopy(right, i, data, 2 * i + 2, 2);
        }
        // RATE * 4 matches the 4 bytes of each stereo frame.
        Sessions.microphone(data, Sessions.RATE * 4);
    }

    /** Idles the main looper until name has come count times. */
    private static void await(Sessions.Recorder r, String name, int count) throws Exception {
        // Settles up to 500 × 20 ms, about 10 s, and stops once count is reached. The exact-count
        // check then also fails when too many came.
        for (int i = 0; i < 500 && Collections.frequency(r.names, name) < count; i++) {
            r.settle(20);
        }
        assertEquals(r.names.toString(), count, Collections.frequency(r.names, name));
    }

    private static int firstSound(byte[] pcm) {
        int i = 0;
        // Skips leading zero bytes; an all-zero array runs past its end and throws.
        while (0 == pcm[i]) {
            i++;
        }
        return i;
    }

    private static JSONObject params() throws Exception {
        return new JSONObject().put("pid", 1536);
    }

    /**
     * Writes the keyword text as UTF-8 to a file and returns its path for kws-file.
     */
    private String kwsFile() throws Exception {
        return Sessions.file("小度小度".getBytes("utf-8")).getPath();
    }

    @Test
    public void asrWithDefaultsRecognizesOneChannelOfTheRecorder() throws Exception {
        // The tracks differ only in tone level, 7000 left and 3000 right, so the peak in the
        // result names the channel.
        byte[] left = Sessions.pcm(300, 0, 1000, 7000, 1000, 0);
        byte[] right = Sessions.pcm(300, 0, 1000, 3000, 1000, 0);
        // vp_reg 0 must recognize the left channel and 1 the right. The microphone is fed again
        // for each round.
        for (int vpReg = 0; vpReg < 2; vpReg++) {
            microphone(left, right);
            File out = new File(dir, vpReg + ".pcm");
            Sessions.Recorder r = new Sessions.Recorder();
            SpeechEventManager.startAsr(context, params().put("vp_reg", vpReg).put("outfile", out.getPath()), r);
            r.await("asr.exit", 15000);
            List<String> names = r.distinct();
            // distinct() keeps the first time each name came, so asr.enter must lead.
            assertEquals(names.toString(), 0, names.indexOf("asr.enter"));
            assertTrue(names.toString(), names.indexOf("asr.begin") < names.indexOf("asr.partial"));
            JSONObject fin = r.last("asr.finish");
            assertEquals(0, fin.getInt("error"));
            String text = fin.getJSONArray("results_recognition").getString(0);
            assertTrue(text, text.matches("speech \\d+ ms peak " + (0 == vpReg ? 7000 : 3000)));
            // the default https URL is kept: the audio goes to its host over TLS
            assertEquals("vse.baidu.com", server.headers.get(server.headers.size() - 1).get("Host").get(0));
            // the recognized audio is that channel's, unbroken from where the tone starts
            byte[] got = Files.readAllBytes(out.toPath());
            byte[] sent = 0 == vpReg ? left : right;
            int g = firstSound(got);
            int t = firstSound(sent);
            // Both sides are lined up at their first non-zero byte, since leading silence may
            // differ. 32000 bytes is one second of 16 kHz 2-byte samples.
            assertArrayEquals("vp_reg " + vpReg, Arrays.copyOfRange(sent, t, t + 32000),
                    Arrays.copyOfRange(got, g, g + 32000));
        }
    }

    @Test
    public void stopGivesTheResultAndListenersHearEachEventOnce() throws Exception {
        // Both channels carry the same tone, so either one gives peak 6000.
        microphone(Sessions.pcm(30000, 6000), Sessions.pcm(30000, 6000));
        Sessions.Recorder r = new Sessions.Recorder();
        Sessions.Recorder extra = new Sessions.Recorder();
        // extra is registered on the facade before the session, apart from the listener passed to
        // startAsr.
        SpeechEventManager.registerASRListener(context, extra);
        SpeechEventManager.startAsr(context, params(), r);
        r.await("asr.partial", 10000);
        // the engine has no "asr.config": the session goes on
        SpeechEventManager.asrUpload(context, new JSONObject().put("pid", 1536));
        // stopASR ends listening but still yields a result: asr.end, then asr.finish with error 0.
        SpeechEventManager.stopASR();
        r.await("asr.exit", 10000);
        assertTrue(r.names.toString(), r.names.contains("asr.end"));
        assertTrue(r.names.indexOf("asr.end") < r.names.indexOf("asr.finish"));
        assertEquals(0, r.last("asr.finish").getInt("error"));
        assertTrue(r.last("asr.finish").toString().contains("peak 6000"));
        // extra hears that finish exactly once.
        assertEquals(1, Collections.frequency(extra.names, "asr.finish"));

        // a second start: each event once, and unregistering stops them
        SpeechEventManager.unregisterASRListener(extra);
        SpeechEventManager.startAsr(context, params(), r);
        // A count of 2 covers both sessions. Two asr.enter in total shows the second session did
        // not double r's events.
        await(r, "asr.begin", 2);
        assertEquals(r.names.toString(), 2, Collections.frequency(r.names, "asr.enter"));
        // r is dropped and extra added mid-session, so the exit's events go to extra alone.
        SpeechEventManager.unregisterASRListener(r);
        SpeechEventManager.registerASRListener(context, extra);
        SpeechEventManager.exitASR();
        await(extra, "asr.exit", 2);
        // A further second of idling shows extra got no asr.finish from the exited session, and r
        // saw only the first session's exit.
        extra.settle(1000);
        assertEquals(1, Collections.frequency(extra.names, "asr.finish"));
        assertEquals(r.names.toString(), 1, Collections.frequency(r.names, "asr.exit"));

        // release drops the managers and their listeners
        SpeechEventManager.release();
        Sessions.Recorder next = new Sessions.Recorder();
        SpeechEventManager.startAsr(context, params(), next);
        next.await("asr.begin", 10000);
        SpeechEventManager.exitASR();
        next.await("asr.exit", 10000);
        assertEquals(2, Collections.frequency(extra.names, "asr.exit"));
    }

    @Test
    public void grammarStartPointsTheEngineAtTheModelInTheResourceFolder() throws Exception {
        Sessions.Recorder r = new Sessions.Recorder();
        // The grammar is a "{}" file and the audio comes from infile, so no microphone is needed.
        SpeechEventManager.startAsr(context, params().put("grammar", Sessions.file("{}".getBytes()).getPath())
                .put("infile", Sessions.file(Sessions.pcm(300, 0)).getPath()), r);
        r.await("asr.exit", 10000);
        String sent = null;
        // Keeps the last logged start params and parses the text after the prefix as JSON.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SpeechEventManager")) {
            if (item.msg.startsWith("send asr.start param : ")) {
                sent = item.msg.substring("send asr.start param : ".length());
            }
        }
        // dir is the nativeLibraryDir set in setUp.
        assertEquals(dir + "/libbd_tiny_easr_normal_v1.dat.so", new JSONObject(sent).getString("asr-base-file-path"));
    }

    @Test
    public void emptyParamsOrNoContextAreRefused() throws Exception {
        Sessions.Recorder r = new Sessions.Recorder();
        // An empty JSON object, like null upload params below, is refused with a toast.
        SpeechEventManager.startAsr(context, new JSONObject(), r);
        assertEquals("语音识别必要参数为空，启动识别失败！", ShadowToast.getTextOfLatestToast());
        SpeechEventManager.asrUpload(context, null);
        assertEquals("语音识别上传必要参数为空!", ShadowToast.getTextOfLatestToast());
        SpeechEventManager.startUpload(context, null, r);
        assertEquals("语音通讯录上传必要参数为空，启动失败！", ShadowToast.getTextOfLatestToast());
        // A null context is refused without a toast, and 300 ms of idling brings no event at all.
        SpeechEventManager.startAsr(null, params(), r);
        SpeechEventManager.startWakeUp(null, params(), r);
        SpeechEventManager.startUpload(null, params(), r);
        r.settle(300);
        assertEquals(Collections.emptyList(), r.names);
    }

    @Test
    public void wakeUpEndsInTheLicenceRefusal() throws Exception {
        Sessions.Recorder r = new Sessions.Recorder();
        // "{}" is not refused; the default model file is the engine's res-file
        SpeechEventManager.startWakeUp(context, new JSONObject(), r);
        // Without the model file in dir, the exit's desc names the missing path.
        assertEquals("java.lang.Exception: bad res-file:" + dir + "/lib_esis_wp.pkg.so",
                r.await("wp.exit", 5000).getString("desc"));
        // With a model file present, the start gets further and ends in the licence refusal
        // instead.
        Files.write(new File(dir, "lib_esis_wp.pkg.so").toPath(), "model".getBytes());
        SpeechEventManager.startWakeUp(context, new JSONObject().put("kws-file", kwsFile()), r);
        await(r, "wp.exit", 2);
        assertTrue(r.names.toString(), r.last("wp.exit").getString("desc").contains("bad license!"));
        // After the exit, setting the volume and exiting again add no events: r holds just the two
        // wp.exit.
        SpeechEventManager.setWakeupVolume(3);
        SpeechEventManager.exitWakeup();
        r.settle(300);
        assertEquals(2, r.names.size());
    }

    /** Every event as {name, params, data}; the ROM client's come on its own thread. */
    static class Raw implements EventListener {
        /**
         * A blocking queue, since the ROM client's events arrive on another thread.
         */
        final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

        @Override
        public void onEvent(String name, String params, byte[] data, int offset, int length) {
            // Copies only offset to offset + length, so each entry holds just its own event's
            // bytes.
            events.add(new Object[] {name, params, null == data ? null : Arrays.copyOfRange(data, offset, offset + length)});
        }

        /** The next event of that name within ms, idling the main looper; those before it are dropped. */
        Object[] next(String name, long ms) throws InterruptedException {
            // Each pass idles the main looper so posted events run, then waits 20 ms for one;
            // events of other names are dropped. On timeout a {"none", "no name"} pair comes back,
            // so the caller's assertion shows what was missing.
            for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Object[] e = events.poll(20, TimeUnit.MILLISECONDS);
                if (null != e && name.equals(e[0])) {
                    return e;
                }
            }
            return new Object[] {"none", "no " + name};
        }
    }

    @Test
    @Config(shadows = ShadowLocalSocket.class)
    public void wakeUpStartsTheRomSignalClient() throws Exception {
        // The socket lives in the test folder. ShadowLocalSocket finds it through the system
        // property, and RomSignalPeer listens there.
        File socket = new File(dir, "bf_dir");
        System.setProperty("stubs.localsocket.path", socket.getPath());
        RomSignalPeer peer = RomSignalPeer.listen(socket.getPath());
        SpeechEventManager.setEnableIPC(true);
        SpeechEventManager.setRomSocket(true);
        SpeechEventManager.setSupportDCI(true);
        Raw r = new Raw();
        try {
            // file audio: the shared recorder's close would close the client with the wake-up
            SpeechEventManager.startWakeUp(context, new JSONObject().put("kws-file", kwsFile())
                    .put("wakeup_dat_filepath", Sessions.file("model".getBytes()).getPath())
                    .put("infile", Sessions.file(Sessions.pcm(500, 0)).getPath()), r);
            assertTrue(((String) r.next("wp.exit", 5000)[1]).contains("bad license!"));
            // the client connects on its own thread; a request before that goes nowhere
            Object[] answer = {"none", "no answer"};
            // Retries up to 10 times with 1 s waits, since the first requests may come before the
            // client connects.
            for (int i = 0; i < 10 && "none".equals(answer[0]); i++) {
                SpeechEventManager.requestSigPkgIndex();
                answer = r.next("wp.pkg.index", 1000);
            }
            // A request without an index is answered with index -1.
            assertTrue((String) answer[1], ((String) answer[1]).matches("-1 pkg-\\d+"));
            SpeechEventManager.requestSigPkgIndex(6);
            answer = r.next("wp.pkg.index", 5000);
            // The answer echoes 6 and the number of entries in the peer's log.
            assertEquals("6 pkg-" + peer.log.size(), answer[1]);

            // a pushed direction with DCI values: the raw floats, then the angle, negative plus 360
            peer.wakeUp(-45, 0.5f, -2f);
            byte[] dci = (byte[]) r.next("wp.dci", 5000)[2];
            assertArrayEquals(new float[] {0.5f, -2f}, CFun.byteToFloatArray(dci, 0, 8), 0f);
            assertEquals("315", r.next(SpeechConstant.CALLBACK_EVENT_WAKEUP_ANGLE, 5000)[1]);
            peer.wakeUp(400); // out of range, without DCI
            assertEquals("270", r.next(SpeechConstant.CALLBACK_EVENT_WAKEUP_ANGLE, 5000)[1]);
        } finally {
            // Turns the ROM socket off, closes the shared client and drops its listeners, so later
            // tests start without a connection.
            SpeechEventManager.setRomSocket(false);
            ClientManager.getClientManager().closeClient();
            ClientManager.getClientManager().unregisterListenerAll();
            System.clearProperty("stubs.localsocket.path");
        }
    }

    @Test
    public void uploadReachesTheSlotServer() throws Exception {
        // The pid and uid reach the server as form fields of the words/add POST.
        JSONObject words = new JSONObject().put("name", "city").put("words", "北京,上海").put("pid", "1536")
                .put("uid", "u1");
        Sessions.Recorder r = new Sessions.Recorder();
        SpeechEventManager.startUpload(context, words, r);
        JSONObject fin = r.await("slot.finish", 5000);
        assertEquals(0, fin.getInt("error"));
        assertTrue(server.log.toString(), server.log.toString().contains("POST /words/add?version=1 pid=1536&uid=u1&"));
        // the engine's upload has no cancel: the answer still comes
        server.slotErrNo = 3005;
        SpeechEventManager.startUpload(context, words, r);
        SpeechEventManager.exitUpload();
        await(r, "slot.finish", 2);
        assertEquals(3005, r.last("slot.finish").getInt("error"));
    }

    /** initModelFile's answer, once the main looper has it. */
    private static String[] initModelFile(Map<String, String> files) throws Exception {
        // done[0] stays null until the listener runs; the status becomes the text "true" or
        // "false".
        final String[] done = new String[2];
        SpeechEventManager.initModelFile(files, new SpeechEventManager.IModelFileInitListener() {
            @Override
            public void onFinished(boolean status, String message) {
                done[0] = "" + status;
                done[1] = message;
            }
        });
        Sessions.Recorder idle = new Sessions.Recorder();
        // Idles up to 250 × 20 ms, about 5 s; on timeout both entries stay null.
        for (int i = 0; i < 250 && null == done[0]; i++) {
            idle.settle(20);
        }
        return done;
    }

    @Test
    public void modelFilesAreCopiedUnlessTheirMd5Matches() throws Exception {
        File src = Sessions.file("weights".getBytes());
        // a sits in a folder m that does not exist yet, so its copy has to make the folder.
        File a = new File(dir, "m/a");
        File b = new File(dir, "b");
        File c = new File(dir, "c");
        Map<String, String> files = new LinkedHashMap<String, String>();
        files.put(src.getPath(), a.getPath());
        files.put("file://" + src.getPath(), b.getPath());
        files.put("assets://model.bin", c.getPath());
        String[] done = initModelFile(files);
        assertEquals("true", done[0]);
        // On success the message is the same source-to-target map, as JSON.
        assertEquals(new JSONObject(files).toString(), new JSONObject(done[1]).toString());
        assertEquals("weights", new String(Files.readAllBytes(a.toPath())));
        assertEquals("weights", new String(Files.readAllBytes(b.toPath())));
        assertEquals("model bytes", new String(Files.readAllBytes(c.toPath())));

        // a target with the source's MD5 is kept, from any source form; another is replaced
        assertTrue(a.setLastModified(1000) && c.setLastModified(1000));
        assertTrue(SpeechEventManager.initModelFile(src.getPath(), a.getPath()));
        assertTrue(SpeechEventManager.initModelFile("assets://model.bin", c.getPath()));
        assertEquals(1000, a.lastModified());
        assertEquals(1000, c.lastModified());
        // b's bytes now differ from the source's, so it is copied over again.
        Files.write(b.toPath(), "old".getBytes());
        assertTrue(SpeechEventManager.initModelFile("file://" + src.getPath(), b.getPath()));
        assertEquals("weights", new String(Files.readAllBytes(b.toPath())));

        // a missing source fails, whether the target exists or not
        assertFalse(SpeechEventManager.initModelFile("/no/such", new File(dir, "d").getPath()));
        assertFalse(new File(dir, "d").exists());
        assertFalse(SpeechEventManager.initModelFile("assets://no/such", a.getPath()));
        assertEquals("weights", new String(Files.readAllBytes(a.toPath())));
    }

    @Test
    public void statisticListenerHearsCopyFailures() throws Exception {
        // A synchronized list, in case the callbacks come off the test thread.
        final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());
        SpeechEventManager.setStatisticListener(new IStatisticListener() {
            @Override
            public void onSendEvent(String eventId, String content) {
                try {
                    events.add(new JSONObject(content).put("id", eventId));
                } catch (Exception e) {
                    // Content that is not JSON fails the test through the listener.
                    throw new IllegalStateException(e);
                }
            }
        });
        try {
            Map<String, String> files = Collections.singletonMap("/no/such", new File(dir, "x").getPath());
            String[] done = initModelFile(files);
            assertEquals("false", done[0]);
            // On failure the message maps each failed source to its reason.
            assertEquals("source file not exist or io error", new JSONObject(done[1]).getString("/no/such"));
            assertEquals(1, events.size());
            // Copy failures are reported as event 5088. is_support_update follows the wake-up
            // update switch and is 0 while that switch is off.
            assertEquals("5088", events.get(0).getString("id"));
            assertEquals("sourceFilePath invalid", events.get(0).getString("copy_failed_msg"));
            assertEquals("0", events.get(0).getString("is_support_update"));

            SpeechEventManager.setEnableWakeupUpdate(true);
            // An empty map is a failure too, reported now with the switch on.
            done = initModelFile(new HashMap<String, String>());
            assertEquals("false file map is empty", done[0] + " " + done[1]);
            assertEquals(2, events.size());
            assertEquals("file map is empty", events.get(1).getString("copy_failed_msg"));
            assertEquals("1", events.get(1).getString("is_support_update"));
        } finally {
            // Both settings are static, so they are reset for later tests.
            SpeechEventManager.setEnableWakeupUpdate(false);
            SpeechEventManager.setStatisticListener(null);
        }
    }

    @Test
    public void switchesTakeEffectOnTheJobs() throws Exception {
        // With no shared recorder open, stopRecorder gives -1.
        assertEquals(-1, SpeechEventManager.stopRecorder());
        assertEquals("4.2.2.240 4.2.2.240_9",
                SpeechEventManager.getSdkVersion() + " " + SpeechEventManager.getSdkVersionQA());
        // setSinkRom changes both reported version strings.
        SpeechEventManager.setSinkRom(true);
        try {
            assertEquals("4.7.2.240 4.7.2.240_9",
                    SpeechEventManager.getSdkVersion() + " " + SpeechEventManager.getSdkVersionQA());
        } finally {
            SpeechEventManager.setSinkRom(false);
        }

        // echo cancelling starts with the wake-up, through its native library
        SpeechEventManager.setEnableAEC(true);
        // With echo cancelling at 8000 Hz, the wake-up still runs up to the licence refusal.
        SpeechEventManager.setSampleRateForAEC(8000);
        try {
            Sessions.Recorder r = new Sessions.Recorder();
            SpeechEventManager.startWakeUp(context, new JSONObject().put("kws-file", kwsFile())
                    .put("wakeup_dat_filepath", Sessions.file("model".getBytes()).getPath()), r);
            assertTrue(r.names.toString(), r.await("wp.exit", 5000).getString("desc").contains("bad license!"));
            SpeechEventManager.releaseAEC();
        } finally {
            // Puts the static settings back to 16000 Hz and off.
            SpeechEventManager.setSampleRateForAEC(16000);
            SpeechEventManager.setEnableAEC(false);
        }

        // stopRecorder closes the shared recorder under a running session
        microphone(Sessions.pcm(30000, 6000), Sessions.pcm(30000, 6000));
        Sessions.Recorder r = new Sessions.Recorder();
        SpeechEventManager.startAsr(context, params(), r);
        r.await("asr.begin", 10000);
        // Under a running session stopRecorder gives 0, and the session then finishes with error
        // 3.
        assertEquals(0, SpeechEventManager.stopRecorder());
        r.await("asr.exit", 10000);
        assertEquals(3, r.last("asr.finish").getInt("error"));
    }
}
