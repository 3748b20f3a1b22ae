package com.baidu.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

import stubs.StandInServer;

/**
 * Recognition sessions through the "asr" manager, as a caller runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class AsrSessionTest {

    private static StandInServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server take any free port, and url() gives its address later, so no test
        // depends on a fixed port.
        server = StandInServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Each call makes a new manager and recorder, so no event from an earlier session reaches a
     * later test's recorder.
     */
    private Sessions.Recorder start(JSONObject params) {
        Context context = RuntimeEnvironment.getApplication();
        EventManager asr = EventManagerFactory.create(context, "asr");
        Sessions.Recorder recorder = new Sessions.Recorder();
        asr.registerListener(recorder);
        asr.send("asr.start", params.toString(), null, 0, 0);
        return recorder;
    }

    private JSONObject params(String vad) throws Exception {
        return new JSONObject().put("vad", vad).put("decoder-server.url", server.url("/v2"));
    }

    @Test
    public void fileWithSearchVadIsRecognized() throws Exception {
        // The audio is pairs of milliseconds and level: 500 ms silent, 1500 ms at 7000, then 1500
        // ms silent. With the search VAD cutting silence, the length the server reports is at
        // least the 1500 ms of speech but not fixed.
        byte[] audio = Sessions.pcm(500, 0, 1500, 7000, 1500, 0);
        Sessions.Recorder r = start(params("search").put("infile", Sessions.file(audio).getPath()));
        r.await("asr.exit", 15000);
        assertEquals(Arrays.asList("asr.enter", "asr.ready", "asr.volume", "asr.begin"),
                r.distinct().subList(0, 4));
        assertTrue(r.names.indexOf("asr.begin") < r.names.indexOf("asr.partial"));
        // the volume event carries the 100 ms chunk it was measured on
        assertEquals(3200, (int) r.lengths.get(r.names.indexOf("asr.volume")));
        // The end of speech sends the final packet at once and the VAD's finish (asr.end) follows a
        // chunk later, so a fast final answer may end the session first.
        assertTrue(r.names.indexOf("asr.partial") < r.names.indexOf("asr.finish"));
        JSONObject fin = r.last("asr.finish");
        assertEquals(0, fin.getInt("error"));
        String text = fin.getJSONArray("results_recognition").getString(0);
        // The text has the form "speech <ms> ms peak <level>": the peak must be exact, and the
        // length is only bounded below.
        assertTrue(text, text.matches("speech \\d+ ms peak 7000"));
        assertTrue(text, Integer.parseInt(text.split(" ")[1]) >= 1500);
    }

    @Test
    public void fileWithTouchVadSendsAllAudio() throws Exception {
        // Touch VAD sends everything, silence included, so 300 + 1000 + 300 = 1600 ms reach the
        // server, as the exact text below shows.
        byte[] audio = Sessions.pcm(300, 0, 1000, 5000, 300, 0);
        Sessions.Recorder r = start(params("touch").put("infile", Sessions.file(audio).getPath()));
        r.await("asr.exit", 15000);
        for (String name : new String[]{"asr.enter", "asr.ready", "asr.volume", "asr.begin", "asr.partial",
                "asr.end", "asr.finish", "asr.exit"}) {
            assertTrue(name + " in " + r.names, r.names.contains(name));
        }
        JSONObject fin = r.last("asr.finish");
        assertEquals(0, fin.getInt("error"));
        assertEquals("speech 1600 ms peak 5000", fin.getJSONArray("results_recognition").getString(0));
    }

    @Test
    public void microphoneSessionEndsOnStop() throws Exception {
        // The shadowed microphone gives 200 ms of silence, then 10 s at 6000. That is long enough
        // for the session to end on asr.stop rather than on the VAD.
        Sessions.microphone(Sessions.pcm(200, 0, 10000, 6000));
        Context context = RuntimeEnvironment.getApplication();
        EventManager asr = EventManagerFactory.create(context, "asr");
        Sessions.Recorder r = new Sessions.Recorder();
        asr.registerListener(r);
        asr.send("asr.start", params("search").toString(), null, 0, 0);
        // Waiting for a partial result makes sure speech has begun and audio reached the server
        // before the stop.
        r.await("asr.partial", 10000);
        asr.send("asr.stop", null, null, 0, 0);
        r.await("asr.exit", 10000);
        assertTrue(r.names.toString(), r.names.contains("asr.end"));
        assertTrue(r.names.indexOf("asr.end") < r.names.indexOf("asr.finish"));
        JSONObject fin = r.last("asr.finish");
        assertEquals(0, fin.getInt("error"));
        assertTrue(fin.toString(), fin.getJSONArray("results_recognition").getString(0).endsWith("peak 6000"));
    }

    @Test
    public void cancelEndsWithoutFinish() throws Exception {
        // Three seconds of steady audio keep the session running long enough to cancel it after
        // asr.begin.
        byte[] audio = Sessions.pcm(3000, 5000);
        Context context = RuntimeEnvironment.getApplication();
        EventManager asr = EventManagerFactory.create(context, "asr");
        Sessions.Recorder r = new Sessions.Recorder();
        asr.registerListener(r);
        asr.send("asr.start", params("touch").put("infile", Sessions.file(audio).getPath())
                .put("audio.focus", true).toString(), null, 0, 0);
        r.await("asr.begin", 10000);
        asr.send("asr.cancel", null, null, 0, 0);
        r.await("asr.exit", 5000);
        // Waiting 3.5 s past asr.exit gives any late asr.finish time to arrive and fail the check
        // below.
        r.settle(3500);
        assertFalse(r.names.toString(), r.names.contains("asr.finish"));
        // the focus the session took is given back, as at a finish
        ShadowAudioManager focus = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        assertSame(focus.getLastAudioFocusRequest().listener, focus.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void sessionStartedFromTheFinishCallbackRuns() throws Exception {
        final EventManager asr = EventManagerFactory.create(RuntimeEnvironment.getApplication(), "asr");
        final String start = params("touch").put("infile", Sessions.file(Sessions.pcm(500, 5000)).getPath()).toString();
        // This recorder starts a second session from inside the first asr.finish callback.
        // Checking for frequency 1 limits it to one restart.
        Sessions.Recorder r = new Sessions.Recorder() {
            @Override
            public synchronized void onEvent(String name, String p, byte[] data, int offset, int length) {
                super.onEvent(name, p, data, offset, length);
                if ("asr.finish".equals(name) && Collections.frequency(names, name) == 1) {
                    asr.send("asr.start", start, null, 0, 0);
                }
            }
        };
        asr.registerListener(r);
        asr.send("asr.start", start, null, 0, 0);
        // Polls for up to 500 × 20 ms, about 10 s, until two asr.exit events have come.
        for (int i = 0; i < 500 && Collections.frequency(r.names, "asr.exit") < 2; i++) {
            r.settle(20);
        }
        // Two finishes show that the start sent from within the callback really ran and was not
        // dropped while the first session was ending.
        assertEquals(r.names.toString(), 2, Collections.frequency(r.names, "asr.finish"));
        assertEquals(0, r.last("asr.finish").getInt("error"));
    }

    @Test
    public void managerAndModulesTakeASecondSessionOnTheSameInstance() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String start = params("touch").put("infile", Sessions.file(Sessions.pcm(500, 5000)).getPath()).toString();
        // The manager and each module are built once and kept for both rounds, so round two checks
        // that a finished session leaves every instance able to start again.
        EventManagerAsr asr = new EventManagerAsr(context);
        EventManagerDec dec = new EventManagerDec(context, "dec");
        EventManagerMic mic = new EventManagerMic();
        EventManagerDec4LocalKws kws = new EventManagerDec4LocalKws(context, "dec");
        // without the parameters that the asr manager adds, the decoder's session ends in an error
        String decStart = new JSONObject().put("decoder-server.auth", false).toString();
        // Each round runs an asr session, a bare decoder start and stop, a microphone start and
        // stop, and a keyword decoder start. Each step must end with the same event in both
        // rounds.
        for (int session = 1; session <= 2; session++) {
            Sessions.Recorder r = new Sessions.Recorder();
            asr.registerListener(r);
            asr.send("asr.start", start, null, 0, 0);
            assertEquals("session " + session, 0, r.await("asr.finish", 10000).getInt("error"));
            r.await("asr.exit", 5000);
            asr.unregisterListener(r);

            VadTest.Owner owner = new VadTest.Owner();
            dec.setOwner(owner);
            EventManagerMessagePool.offer(dec, "dec.start", decStart, null, 0, 0);
            EventManagerMessagePool.offer(dec, "dec.stop", "{}", null, 0, 0);
            owner.await("dec.error");

            owner = new VadTest.Owner();
            mic.setOwner(owner);
            EventManagerMessagePool.offer(mic, "mic.start", start, null, 0, 0);
            // Waiting for mic.data before the stop makes sure the microphone is really delivering,
            // and mic.stop-called confirms the stop reached it.
            owner.await("mic.data");
            EventManagerMessagePool.offer(mic, "mic.stop", "{}", null, 0, 0);
            owner.await("mic.stop-called");

            // the offline decoder's start ends in the licence refusal, once per session
            owner = new VadTest.Owner();
            kws.setOwner(owner);
            EventManagerMessagePool.offer(kws, "dec.start", "{}", null, 0, 0);
            owner.await("dec.error");
        }
    }

    @Test
    public void unreachableServerFinishesWithNetworkError() throws Exception {
        // The server is started only to get a free port's URL and stopped at once, so nothing
        // listens there; the finish must report error 2.
        StandInServer gone = StandInServer.start(0);
        String url = gone.url("/v2");
        gone.stop();
        byte[] audio = Sessions.pcm(600, 5000);
        Sessions.Recorder r = start(new JSONObject().put("vad", "touch").put("decoder-server.url", url)
                .put("infile", Sessions.file(audio).getPath()));
        r.await("asr.exit", 15000);
        JSONObject fin = r.last("asr.finish");
        assertEquals(fin.toString(), 2, fin.getInt("error"));
    }
}
