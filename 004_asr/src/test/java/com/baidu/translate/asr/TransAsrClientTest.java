/*
 * Exercises TransAsrClient the way an app would: build a TransAsrConfig, attach a Recorder, start
 * and stop recognition on fed microphone PCM, and inspect the final RecognitionResult. Tests also
 * read StandInServer's request log and the files in the TTS cache. Callbacks land on the main
 * looper, so every wait calls idle, which runs queued main-thread work and then sleeps so
 * background threads can progress. The ShadowMediaPlayer hooks installed in setUp record each
 * created player and each data source it is asked to play, so playback can be checked without
 * audio. tearDown releases through a fresh client so no player or listener carries over to the
 * next test.
 */
package com.baidu.translate.asr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;

import com.baidu.speech.Sessions;
import com.baidu.speech.utils.LogUtil;
import com.baidu.translate.asr.data.Language;
import com.baidu.translate.asr.data.RecognitionResult;
import com.baidu.translate.asr.sign.SignUtil;
import com.baidu.translate.asr.util.FileCache;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.StandInServer;

/**
 * The translating recognizer's jobs, run through TransAsrClient as a caller uses it, against the
 * stand-in server at the fixed hosts the code names.
 */
@RunWith(RobolectricTestRunner.class)
public class TransAsrClientTest {

    /**
     * Fixed credentials; the tests rebuild the expected signs from them.
     */
    private static final String APP_ID = "20180101000001";
    private static final String SECRET = "s3cr3t";

    private Context context;
    private StandInServer server;
    // filled on the player's thread
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
    /**
     * Sources in the order players asked for them; played.get(0) is the first file played.
     */
    private final List<DataSource> played = new CopyOnWriteArrayList<DataSource>();

    /** Records each callback; await idles the main looper, where they arrive. */
    static class Recorder implements OnRecognizeListener {
        /**
         * Parallel to results index for index; both are filled while the main looper is idled.
         */
        final List<Integer> types = new ArrayList<Integer>();
        final List<RecognitionResult> results = new ArrayList<RecognitionResult>();

        @Override
        public void onRecognized(int resultType, RecognitionResult result) {
            types.add(resultType);
            results.add(result);
        }

        /**
         * Idles in 20 ms steps until a type 0 callback appears, then returns the first final
         * result even when partials came before it.
         */
        RecognitionResult await(long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            while (!types.contains(0)) {
                if (System.currentTimeMillis() > end) {
                    fail("no final callback in " + types);
                }
                idle(20);
            }
            return results.get(types.indexOf(0));
        }
    }

    static void idle(long ms) throws InterruptedException {
        // Runs every task queued on the main looper, then sleeps so worker threads can queue more.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(ms);
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        server = StandInServer.standard();
        server.log.clear();
        // failedSessionsReportTheirError forces a translation error, so it is cleared here before
        // each test.
        server.transErrorCode = null;
        // Gives every source a 60000 ms duration and no preparation delay, so players start at
        // once and stay STARTED long enough for awaitPlaying.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                played.add(source);
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                players.add(shadow);
            }
        });
    }

    @After
    public void tearDown() {
        // Release is called on a new client, which relies on release acting on state shared by all
        // clients; releaseUnregistersAndStopsPlayback checks exactly that.
        new TransAsrClient(context, new TransAsrConfig(APP_ID, SECRET)).release();
    }

    private TransAsrClient client(Recorder recorder, boolean partial, boolean autoPlay) {
        TransAsrConfig config = new TransAsrConfig(APP_ID, SECRET);
        config.setPartialCallbackEnabled(partial);
        config.setAutoPlayTts(autoPlay);
        TransAsrClient client = new TransAsrClient(context, config);
        client.setRecognizeListener(recorder);
        return client;
    }

    /** Speaks 1.2 s of tone at the microphone, stops, and waits for the final callback. */
    private RecognitionResult session(TransAsrClient client, Recorder recorder, String from, String to)
            throws InterruptedException {
        // This PCM is what the recognizer hears; the server answers with the speech length and
        // peak, and speechIsRecognizedAndTranslated checks that text.
        Sessions.microphone(Sessions.pcm(200, 0, 1200, 6000));
        client.startRecognize(from, to);
        // 1.5 s covers the whole tone before stop is called.
        idle(1500);
        client.stopRecognize();
        RecognitionResult result = recorder.await(10000);
        // the session's own finish and exit follow its result closely; they go to this recorder
        idle(100);
        idle(0);
        return result;
    }

    private List<String> ttsRequests() {
        List<String> out = new ArrayList<String>();
        // toArray takes a snapshot, because the server may append to the log during the scan.
        for (String line : server.log.toArray(new String[0])) {
            if (line.startsWith("GET " + StandInServer.TTS_PATH)) {
                out.add(line);
            }
        }
        return out;
    }

    private static Map<String, String> query(String line) throws Exception {
        Map<String, String> map = new LinkedHashMap<String, String>();
        // Splits on & and then only on the first =, so values that contain = survive; decoding
        // uses UTF-8 because q holds the translated text.
        for (String pair : line.substring(line.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            // A parameter sent twice fails the test instead of being hidden by the map.
            assertFalse("repeated " + kv[0] + " in " + line, map.containsKey(kv[0]));
            map.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        return map;
    }

    private ShadowMediaPlayer awaitPlaying(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // count is 1-based and counts players created so far, so awaitPlaying(2) needs a second
        // player for the replay and needs it started.
        while (players.size() < count || players.get(count - 1).getState() != ShadowMediaPlayer.State.STARTED) {
            if (System.currentTimeMillis() > end) {
                fail("player " + count + " not started: " + players.size() + " players, " + played);
            }
            idle(20);
        }
        return players.get(count - 1);
    }

    @Test
    public void configureChecksItsArguments() {
        TransAsrConfig config = new TransAsrConfig(APP_ID, SECRET);
        config.setLogEnabled(true);
        // setLogEnabled(true) sets the shared LogUtil level to 4, and a config built later without
        // it sets it back to 7, so the latest config decides.
        assertEquals(4, LogUtil.logLevel);
        assertThrows(IllegalArgumentException.class, () -> new TransAsrConfig("", SECRET));
        assertThrows(IllegalArgumentException.class, () -> new TransAsrConfig(APP_ID, null));
        new TransAsrConfig(APP_ID, SECRET);
        assertEquals(7, LogUtil.logLevel);
        assertThrows(IllegalArgumentException.class, () -> new TransAsrClient(null, config));
        assertThrows(IllegalArgumentException.class, () -> new TransAsrClient(context, null));
    }

    @Test
    public void speechIsRecognizedAndTranslated() throws Exception {
        Recorder recorder = new Recorder();
        // Partial callbacks on and auto play off, so no TTS request disturbs the log.
        RecognitionResult r = session(client(recorder, true, false), recorder, "zh", "en");
        assertEquals(0, r.getError());
        assertEquals("zh", r.getFrom());
        assertEquals("en", r.getTo());
        assertTrue(r.getAsrResult(), r.getAsrResult().matches("speech \\d+ ms peak 6000"));
        // The server translates by prefixing the target code, so the translation follows from the
        // ASR text.
        assertEquals("[en] " + r.getAsrResult(), r.getTransResult());
        int first = recorder.types.indexOf(1);
        // At least one partial (type 1) must arrive before the final (type 0).
        assertTrue(recorder.types.toString(), first >= 0 && first < recorder.types.indexOf(0));
        assertTrue(recorder.results.get(first).getAsrResult().startsWith("speech "));
        // the first packet carries pam, signed over appid, salt, cuid, imei, mac, type and the secret
        String packet = "none";
        for (String line : server.log.toArray(new String[0])) { // packets are posted in parallel
            // Only the first packet carries pam, so the first match is that packet.
            if (line.contains("\"pam\"")) {
                packet = line;
                break;
            }
        }
        // pam is a JSON string inside the packet JSON, so it is parsed twice; the packet JSON
        // begins at the line's first brace.
        JSONObject pam = new JSONObject(new JSONObject(packet.substring(packet.indexOf('{'))).getString("pam"));
        assertEquals(SignUtil.sign(APP_ID + pam.getString("salt") + pam.getString("cuid") + pam.getString("imei")
                + pam.getString("mac") + "2" + SECRET), pam.getString("sign"));
    }

    @Test
    public void failedSessionsReportTheirError() throws Exception {
        // The session must report the server's translation error code unchanged.
        server.transErrorCode = "54001";
        Recorder recorder = new Recorder();
        TransAsrClient client = client(recorder, false, false);
        assertEquals(54001, session(client, recorder, "zh", "en").getError());
        server.transErrorCode = null;
        recorder = new Recorder();
        // The same client is reused, which shows a failed session leaves it usable.
        client.setRecognizeListener(recorder);
        assertEquals(0, session(client, recorder, "zh", "en").getError());
        // With the server stopped, both the TTS download and the next session fail at the network.
        server.stop();
        // a TTS download that fails reaches the listener as well
        for (File f : new File(FileCache.getTtsDirectory(context)).listFiles()) {
            f.delete();
        }
        recorder = new Recorder();
        client.setRecognizeListener(recorder);
        // play returns 0 once it starts; the download failure arrives later as a type 0 callback
        // with 1030, inside the range the listener documents for playback failures.
        assertEquals(0, client.play());
        assertEquals(1030, recorder.await(5000).getError());
        recorder = new Recorder();
        client.setRecognizeListener(recorder);
        RecognitionResult r = session(client, recorder, "zh", "en");
        assertEquals(r.getErrorMsg(), 600002, r.getError()); // 600000 + the engine's network error 2
    }

    @Test
    public void cancelGivesNoCallback() throws Exception {
        Recorder recorder = new Recorder();
        TransAsrClient client = client(recorder, true, false);
        // Audio longer than session() feeds keeps recognition running after the first partial.
        Sessions.microphone(Sessions.pcm(3000, 6000));
        client.startRecognize(Language.Chinese, Language.English);
        while (!recorder.types.contains(1)) {
            idle(20);
        }
        client.cancelRecognize();
        // About 3 s of idling (100 × 30 ms) to catch any late final callback.
        for (int i = 0; i < 100; i++) {
            idle(30);
        }
        assertFalse(recorder.types.toString(), recorder.types.contains(0));
    }

    @Test
    public void translationIsFetchedCachedAndPlayed() throws Exception {
        Recorder recorder = new Recorder();
        TransAsrConfig config = new TransAsrConfig(APP_ID, SECRET);
        // The UK English type appears as to=uk in the TTS request.
        config.setTtsEnglishType(TransAsrConfig.TTS_ENGLISH_TYPE_UK);
        TransAsrClient client = new TransAsrClient(context, config);
        client.setRecognizeListener(recorder);
        RecognitionResult r = session(client, recorder, "zh", "en");
        // auto play: a signed GET, its answer cached, then played
        awaitPlaying(1);
        List<String> gets = ttsRequests();
        assertEquals(1, gets.size());
        Map<String, String> q = query(gets.get(0));
        assertEquals("uk", q.get("to"));
        assertEquals(r.getTransResult(), q.get("q"));
        // Unlike the recognition sign with its fixed 2, this sign also covers q and the request's
        // own type.
        assertEquals(SignUtil.sign(APP_ID + q.get("q") + q.get("salt") + q.get("cuid") + q.get("imei")
                + q.get("mac") + q.get("type") + SECRET), q.get("sign"));
        File[] cached = new File(FileCache.getTtsDirectory(context)).listFiles();
        assertEquals(1, cached.length);
        // The server's TTS body is 1000 bytes plus 100 per character; a 20-character translation
        // gives a 3000-byte file, which shows the whole body was stored.
        assertEquals(1000 + 100 * r.getTransResult().length(), cached[0].length());
        // The player was handed the cached file's path.
        assertEquals(DataSource.toDataSource(cached[0].getPath()), played.get(0));
        // play again: from the cache, no second request
        assertEquals(0, client.play());
        awaitPlaying(2);
        // The replay came from the cache, so the server still has only one TTS request.
        assertEquals(1, ttsRequests().size());
        // a target language without TTS
        recorder.types.clear();
        recorder.results.clear();
        // wyw has no TTS, as languageCatalogue also checks.
        session(client, recorder, "zh", "wyw");
        // play refuses with -1001 and sends no request.
        assertEquals(-1001, client.play());
        assertEquals(1, ttsRequests().size());
    }

    @Test
    public void releaseUnregistersAndStopsPlayback() throws Exception {
        Recorder first = new Recorder();
        // Auto play is on, so the first session's translation starts playing.
        session(client(first, false, true), first, "en", "zh");
        ShadowMediaPlayer player = awaitPlaying(1);
        // Released through a different client instance, yet the first client's player reaches END.
        new TransAsrClient(context, new TransAsrConfig(APP_ID, SECRET)).release();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        Recorder second = new Recorder();
        assertEquals(0, session(client(second, false, false), second, "en", "zh").getError());
        // The first recorder holds only its own session's result, so nothing from the second
        // session reached it after release.
        assertEquals(1, first.results.size());
    }

    @Test
    public void languageCatalogue() {
        assertEquals("yue", Language.Cantonese.getAbbreviation());
        assertArrayEquals(new Language[] {Language.Chinese, Language.English, Language.Cantonese, Language.Japanese},
                Language.getAsrAvailableLanguages());
        assertEquals(12, Language.getTtsAvailableLanguages().length);
        assertTrue(Language.isTtsAvailable("kor"));
        assertFalse(Language.Korean.isAsrAvailable());
        assertFalse(Language.isTtsAvailable("wyw"));
        // getLanguage follows the default Locale at the moment it is called.
        Locale.setDefault(Locale.CHINA);
        assertEquals("粤语", Language.Cantonese.getLanguage());
        Locale.setDefault(Locale.US);
        assertEquals("Cantonese", Language.Cantonese.getLanguage());
    }
}
