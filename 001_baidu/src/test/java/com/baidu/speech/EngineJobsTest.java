package com.baidu.speech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.StandInServer;

/**
 * The engine's other jobs, each through EventManagerFactory.create as a caller uses it. The SDK's
 * fixed hosts reach the standard stand-in server through the hosts setting.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {

    /**
     * The slot level lists only "1000", so the rule matches the text "speech 1000 ms peak 7000"
     * only when the slot-data given at start supplies "7000". The groups name the captures ms and
     * level that make up the match object.
     */
    private static final String GRAMMAR = "{\"slots\":{\"level\":[\"1000\"]},\"rules\":{\"audio.measure\":"
            + "[{\"origin\":\"speech (\\\\d+) ms peak <level>\",\"groups\":[\"ms\",\"level\"]}]}}";

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void standardServer() {
        server = StandInServer.standard();
        // Reset before every test, so an error code such as the 3005 set below never carries into
        // another test.
        server.slotErrNo = 0;
    }

    private static String path(String text) throws Exception {
        return Sessions.file(text.getBytes("utf-8")).getPath();
    }

    /** The last request the server logged that starts with prefix and holds part. */
    private String logged(String prefix, String part) {
        // The log is locked while it is scanned newest first, so requests the server thread
        // appends meanwhile do not break the loop. A miss returns the log itself, so a failing
        // assertion shows what was sent.
        synchronized (server.log) {
            for (int i = server.log.size() - 1; i >= 0; i--) {
                String line = server.log.get(i);
                if (line.startsWith(prefix) && line.contains(part)) {
                    return line;
                }
            }
        }
        return "none in " + server.log;
    }

    private Sessions.Recorder start(String type, String event, JSONObject params) {
        EventManager manager = EventManagerFactory.create(context, type);
        Sessions.Recorder r = new Sessions.Recorder();
        manager.registerListener(r);
        manager.send(event, params.toString(), null, 0, 0);
        return r;
    }

    /** An asr session of audio from a file; the recognition server is the SDK's default host. */
    private Sessions.Recorder asr(JSONObject params, byte[] audio) throws Exception {
        return start("asr", "asr.start", params.put("infile", Sessions.file(audio).getPath()));
    }

    private JSONObject wakeUp(JSONObject params) throws Exception {
        EventManager wp = EventManagerFactory.create(context, "wp");
        Sessions.Recorder r = new Sessions.Recorder();
        wp.registerListener(r);
        // res-file names a file that holds only the text "model", and the input is 500 ms of
        // silence.
        wp.send("wp.start", params.put("res-file", path("model"))
                .put("infile", Sessions.file(Sessions.pcm(500, 0)).getPath()).toString(), null, 0, 0);
        JSONObject exit = r.await("wp.exit", 5000);
        wp.send("wp.stop", null, null, 0, 0);
        r.settle(200);
        // A stop sent after the exit, followed by 200 ms of quiet, must add no event: wp.exit is
        // the only event the listener ever sees.
        assertEquals(Collections.singletonList("wp.exit"), r.names);
        return exit;
    }

    @Test
    public void wakeUpEndsInTheLicenceRefusal() throws Exception {
        JSONObject exit = wakeUp(new JSONObject().put("kws-file", path("hello, speaker\nwake up")));
        assertTrue(exit.toString(), exit.getString("desc").contains("bad license!"));
    }

    @Test
    public void wakeUpListenerMayUnregisterItselfWhileCalled() throws Exception {
        final EventManager wp = EventManagerFactory.create(context, "wp");
        // This listener removes itself inside its own callback. The recorder registered after it
        // must still get wp.exit, so delivery may not fail while the listener list changes.
        wp.registerListener(new EventListener() {
            @Override
            public void onEvent(String name, String params, byte[] data, int offset, int length) {
                wp.unregisterListener(this);
            }
        });
        Sessions.Recorder r = new Sessions.Recorder();
        wp.registerListener(r);
        wp.send("wp.start", new JSONObject().toString(), null, 0, 0);
        r.await("wp.exit", 5000);
    }

    @Test
    public void wakeUpWithoutAReadableKwsFileExitsWithItsError() throws Exception {
        // A missing kws-file gives a desc naming null, and an unreadable path gives one naming
        // FileNotFoundException.
        assertEquals("java.lang.Exception: bad kws-file:null", wakeUp(new JSONObject()).getString("desc"));
        String desc = wakeUp(new JSONObject().put("kws-file", "/no/such.kws")).getString("desc");
        assertTrue(desc, desc.contains("FileNotFoundException"));
    }

    @Test
    public void slotUploadFinishesOnceWithSuccess() throws Exception {
        Sessions.Recorder r = start("slot", "slot.start", new JSONObject().put("name", "city")
                .put("words", "北京,上海").put("pid", "1536").put("uid", "u1"));
        JSONObject fin = r.await("slot.finish", 5000);
        // The 300 ms wait checks that no second slot.finish follows the first.
        r.settle(300);
        assertEquals(Collections.singletonList("slot.finish"), r.names);
        assertEquals(0, fin.getInt("error"));
        assertEquals("success", fin.getString("desc"));
        String sent = logged("POST /words/add?version=1 pid=1536&uid=u1&", "\"slot_name\":\"city\"");
        assertTrue(sent, sent.contains("{\"name\":\"上海\",\"frequency\":100}"));
    }

    @Test
    public void slotUploadReportsMissingWordsAndServerErrors() throws Exception {
        JSONObject slot = new JSONObject().put("name", "city").put("pid", "1536").put("uid", "u1");
        // With no words the job finishes with -1. slot.put then adds words to the same object, and
        // the server's 3005 comes back as the error, with desc "fail".
        assertEquals(-1, start("slot", "slot.start", slot).await("slot.finish", 5000).getInt("error"));
        server.slotErrNo = 3005;
        JSONObject fin = start("slot", "slot.start", slot.put("words", "a")).await("slot.finish", 5000);
        assertEquals(3005, fin.getInt("error"));
        assertEquals("fail", fin.getString("desc"));
    }

    @Test
    public void offlineGrammarDecoderEndsInTheLicenceError() throws Exception {
        Sessions.Recorder r = asr(new JSONObject().put("vad", "touch").put("grammar", path(GRAMMAR))
                .put("decoder", 1), Sessions.pcm(1000, 7000));
        r.await("asr.exit", 10000);
        JSONObject fin = r.last("asr.finish");
        assertEquals(7, fin.getInt("error"));
        assertTrue(fin.toString(), fin.getString("desc").contains("bad license!"));
    }

    @Test
    public void grammarUnderstandsTheServersTextWithBothDecoders() throws Exception {
        // The text comes from the server, and with nlu enabled the grammar parses it. The rule
        // name audio.measure splits into domain and intent, and the two groups become the object.
        Sessions.Recorder r = asr(new JSONObject().put("vad", "touch").put("grammar", path(GRAMMAR))
                .put("slot-data", "{\"level\":[\"7000\"]}").put("nlu", "enable"), Sessions.pcm(1000, 7000));
        r.await("asr.exit", 10000);
        JSONObject fin = r.last("asr.finish");
        assertEquals(fin.toString(), 0, fin.getInt("error"));
        assertEquals("speech 1000 ms peak 7000", fin.getJSONArray("results_recognition").getString(0));
        JSONObject nlu = fin.getJSONObject("results_nlu");
        assertEquals("speech 1000 ms peak 7000", nlu.getString("raw_text"));
        JSONObject match = nlu.getJSONArray("results").getJSONObject(0);
        assertEquals("audio/measure/bsg", match.getString("domain") + "/" + match.getString("intent")
                + "/" + match.getString("parser"));
        assertEquals("{\"ms\":\"1000\",\"level\":\"7000\"}", match.getJSONObject("object").toString());
    }

    @Test
    public void vadKindsBeginAndEndAtTheSpeech() throws Exception {
        byte[] audio = Sessions.pcm(300, 0, 600, 6000, 300, 0);
        // Every VAD kind gets the same 1200 ms: 300 ms silent, 600 ms at 6000 and 300 ms silent,
        // read as 12 chunks of 100 ms.
        for (String vad : new String[]{"search", "input", "model-vad", "mfe"}) {
            Sessions.Recorder r = asr(new JSONObject().put("vad", vad), audio);
            r.await("asr.exit", 10000);
            List<String> n = new ArrayList<String>(r.names);
            int begin = n.indexOf("asr.begin");
            int end = n.indexOf("asr.end");
            assertTrue(vad + " " + n, begin > 0 && end > begin && end < n.indexOf("asr.finish"));
            // the speech starts in the fourth 100 ms chunk; the audio ends 300 ms after it
            int volumes = Collections.frequency(n.subList(0, begin), "asr.volume");
            // Four or five volume events before asr.begin let the detector report in the chunk
            // where speech starts or in the next one. All 12 come before asr.end, so the end
            // follows the last chunk.
            assertTrue(vad + " " + n, volumes == 4 || volumes == 5);
            assertEquals(vad, 12, Collections.frequency(n.subList(0, end), "asr.volume"));
            assertEquals(vad, 0, r.last("asr.finish").getInt("error"));
        }
    }

    /** Registers the five sounds; the players made are collected in the order they are made. */
    private List<ShadowMediaPlayer> sounds() {
        final List<ShadowMediaPlayer> players = Collections.synchronizedList(new ArrayList<ShadowMediaPlayer>());
        // The create listener catches every player the engine makes, in creation order, so played
        // can report which sound ids were used.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (int id = 1; id <= 5; id++) {
            // Ids 1 to 5 are registered as 300 ms clips of this package, so the shadow player
            // knows each one.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + context.getPackageName() + "/" + id), new ShadowMediaPlayer.MediaInfo(300, 0));
        }
        return players;
    }

    private static List<Integer> played(List<ShadowMediaPlayer> players) {
        List<Integer> ids = new ArrayList<Integer>();
        // A synchronized list must be iterated under its own lock, since engine threads may add
        // players meanwhile.
        synchronized (players) {
            for (ShadowMediaPlayer p : players) {
                ids.add(p.getSourceResId());
            }
        }
        return ids;
    }

    @Test
    public void soundsPlayAndAudioFocusIsHeldForTheSession() throws Exception {
        List<ShadowMediaPlayer> players = sounds();
        Sessions.Recorder r = asr(new JSONObject().put("vad", "touch").put("audio.focus", true)
                .put("sound_start", 1).put("sound_end", 2).put("sound_success", 3), Sessions.pcm(500, 5000));
        // the start sound holds the session until the host has played it to its end
        while (players.isEmpty() || !players.get(0).isReallyPlaying()) {
            Thread.sleep(10);
        }
        // 300 ms later there must still be no asr.ready, which shows the session waits on the
        // start sound. Completing the sound by hand releases the session.
        r.settle(300);
        assertFalse(r.names.toString(), r.names.contains("asr.ready"));
        players.get(0).invokeCompletionListener();
        r.await("asr.exit", 10000);
        ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
        // Focus is requested as transient gain, and the listener that asked for it is the one
        // abandoned at the end.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, audio.getLastAudioFocusRequest().durationHint);
        assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());

        // A session with vad none and no input plays sound_error 4.
        start("asr", "asr.start", new JSONObject().put("vad", "none").put("sound_error", 4)).await("asr.exit", 5000);
        EventManager asr = EventManagerFactory.create(context, "asr");
        Sessions.Recorder cancelled = new Sessions.Recorder();
        asr.registerListener(cancelled);
        asr.send("asr.start", new JSONObject().put("vad", "touch").put("sound_cancel", 5)
                .put("infile", Sessions.file(Sessions.pcm(3000, 5000)).getPath()).toString(), null, 0, 0);
        cancelled.await("asr.begin", 5000);
        asr.send("asr.cancel", null, null, 0, 0);
        cancelled.await("asr.exit", 5000);
        // the cancel sound is played after asr.exit goes out
        for (int i = 0; i < 100 && !played(players).contains(5); i++) {
            Thread.sleep(20);
        }
        // Each sound id plays exactly once, in the order of the cases that trigger it: start, end,
        // success, error, cancel.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5), played(players));
    }

    @Test
    public void tokenFromKeyAndSecretIsSentAsTok() throws Exception {
        // auth with key and secret first fetches a token with the client-credentials grant, then
        // sends it as tok in the recognition request; the pattern checks only its form.
        Sessions.Recorder r = asr(new JSONObject().put("vad", "touch").put("auth", true).put("key", "k-tok")
                .put("secret", "s"), Sessions.pcm(500, 5000));
        r.await("asr.exit", 10000);
        assertEquals(0, r.last("asr.finish").getInt("error"));
        assertTrue(server.log.toString(), server.log.contains("GET " + StandInServer.TOKEN_PATH
                + "?grant_type=client_credentials&client_id=k-tok&client_secret=s"));
        String first = logged("POST /echo.fcgi ", "\"tok\":");
        assertTrue(first, first.matches(".*\"tok\":\"tok-[0-9a-f]{32}\".*"));
    }

    @Test
    public void tokenWithoutKeyAndSecretEndsInTheTokenError() throws Exception {
        Sessions.Recorder r = asr(new JSONObject().put("vad", "touch").put("auth", true), Sessions.pcm(500, 5000));
        r.await("asr.exit", 10000);
        JSONObject fin = r.last("asr.finish");
        // Without key and secret the token request is answered with invalid_client, and the finish
        // reports error 5 with that answer in desc.
        assertEquals(5, fin.getInt("error"));
        assertTrue(fin.toString(), fin.getString("desc").contains("request token failed, error: invalid_client"));
    }

    @Test
    public void outfileHoldsTheRecognizedPcm() throws Exception {
        byte[] audio = Sessions.pcm(200, 0, 600, 5000, 200, 0);
        File out = File.createTempFile("speech", ".out");
        out.deleteOnExit();
        // Touch VAD passes all audio on, so the outfile must hold exactly the 1000 ms of input
        // bytes.
        Sessions.Recorder r = asr(new JSONObject().put("vad", "touch").put("outfile", out.getPath()), audio);
        r.await("asr.exit", 10000);
        assertEquals("speech 1000 ms peak 5000", r.last("asr.finish").getJSONArray("results_recognition").getString(0));
        assertArrayEquals(audio, Files.readAllBytes(out.toPath()));
    }
}
