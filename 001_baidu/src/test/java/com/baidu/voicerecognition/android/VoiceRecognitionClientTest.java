/*
 * Drives VoiceRecognitionClient as an app would, against a local StandInServer. Microphone audio
 * comes from Sessions.microphone, and callbacks are recorded by Calls, whose await idles the main
 * looper. One server is shared by the class. Each test resets its err_no and gets a fresh client,
 * so no failure case or running session reaches the next test. The tests cover the order of
 * statuses, cancel and refusal, error mapping, caller-fed audio, level and server ID, request
 * fields, contact upload, refusal before start, and the config's vad choice and args.
 */
package com.baidu.voicerecognition.android;

import static com.baidu.voicerecognition.android.VoiceRecognitionClient.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.baidu.speech.Sessions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.StandInServer;

/**
 * The 1.x client over the engine, used as an app uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecognitionClientTest {

    /**
     * Passed to Calls.await to wait for onError instead of a status.
     */
    private static final int ERROR = -1;
    private static StandInServer server;
    private VoiceRecognitionClient client;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void newClient() {
        // The server is reset to answer success, and the singleton is released before it is
        // fetched again. This keeps one test's err_no or session from affecting the next.
        server.recognitionErrNo = 0;
        VoiceRecognitionClient.releaseInstance();
        client = VoiceRecognitionClient.getInstance(RuntimeEnvironment.getApplication());
    }

    private static VoiceRecognitionConfig config() {
        VoiceRecognitionConfig config = new VoiceRecognitionConfig();
        // Points recognition at the /v2 path of the shared server.
        config.setInputUrl(server.url("/v2"));
        return config;
    }

    /** Records the callbacks, which arrive on the main looper; await idles it. */
    static class Calls implements VoiceClientStatusChangeListener {
        /**
         * statuses and objects are index-aligned, with one entry per status callback.
         */
        final List<Integer> statuses = new ArrayList<Integer>();
        final List<Object> objects = new ArrayList<Object>();
        int[] error;
        /**
         * volatile because the feeder thread polls it while callbacks set it on the main looper.
         */
        volatile boolean ended;

        @Override
        public void onClientStatusChange(int status, Object obj) {
            statuses.add(status);
            objects.add(obj);
            // FINISH or USER_CANCELED ends a session, as does onError.
            ended |= status == CLIENT_STATUS_FINISH || status == CLIENT_STATUS_USER_CANCELED;
        }

        @Override
        public void onNetworkStatusChange(int status, Object obj) {
        }

        @Override
        public void onError(int type, int errorCode) {
            error = new int[]{type, errorCode};
            ended = true;
        }

        /** Waits for status (or ERROR for onError); returns the object of its last callback. */
        Object await(int status, long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            while (status == ERROR ? null == error : !statuses.contains(status)) {
                assertTrue("no " + status + " in " + statuses, System.currentTimeMillis() < end);
                // A recorded error fails any status wait at once, unless the wait is for the error
                // itself.
                assertTrue("error " + Arrays.toString(error), status == ERROR || null == error);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // For ERROR it returns null, since onError carries no object. Otherwise it returns the
            // object of the most recent callback with that status.
            return status == ERROR ? null : objects.get(statuses.lastIndexOf(status));
        }

        void assertError(String message, int type, int code) {
            assertEquals(message, Arrays.asList(type, code), Arrays.asList(error[0], error[1]));
        }

        String result(int status) {
            // Result statuses carry a list whose first element is the top result.
            return ((List<?>) objects.get(statuses.lastIndexOf(status))).get(0).toString();
        }
    }

    @Test
    public void microphoneSpeechIsRecognized() throws Exception {
        // 300 ms of silence, a 1.5 s tone of amplitude 6000, then 3 s of silence.
        Sessions.microphone(Sessions.pcm(300, 0, 1500, 6000, 3000, 0));
        Calls calls = new Calls();
        assertEquals(START_WORK_RESULT_WORKING, client.startVoiceRecognition(calls, config()));
        calls.await(CLIENT_STATUS_FINISH, 15000);
        assertEquals(Arrays.asList(CLIENT_STATUS_START_RECORDING, CLIENT_STATUS_SPEECH_START,
                CLIENT_STATUS_UPDATE_RESULTS), calls.statuses.subList(0, 3));
        assertTrue(((List<?>) calls.objects.get(2)).get(0).toString().startsWith("speech"));
        String text = calls.result(CLIENT_STATUS_FINISH);
        // The answer must state the speech length in ms and a peak equal to the tone's amplitude.
        // The length must cover at least the 1500 ms tone.
        assertTrue(text, text.matches("speech \\d+ ms peak 6000"));
        assertTrue(text, Integer.parseInt(text.split(" ")[1]) >= 1500);
        assertEquals(CLIENT_STATUS_FINISH, (int) calls.statuses.get(calls.statuses.size() - 1));
    }

    @Test
    public void translatedAnswerEndsInFinishWithTheResults() throws Exception {
        Sessions.microphone(Sessions.pcm(300, 0, 1500, 6000, 3000, 0));
        VoiceRecognitionConfig config = config();
        config.setParam("{\"from\":\"zh\",\"to\":\"en\"}");
        Calls calls = new Calls();
        client.startVoiceRecognition(calls, config);
        calls.await(CLIENT_STATUS_FINISH, 15000);
        assertTrue(calls.result(CLIENT_STATUS_FINISH).matches("speech \\d+ ms peak 6000"));
    }

    @Test
    public void speakFinishEndsSpeechAndTheFinalResultFollows() throws Exception {
        // The 10 s tone outlasts the wait, so speech ends only when speakFinish is called.
        Sessions.microphone(Sessions.pcm(200, 0, 10000, 6000));
        Calls calls = new Calls();
        client.startVoiceRecognition(calls, config());
        calls.await(CLIENT_STATUS_UPDATE_RESULTS, 10000);
        client.speakFinish();
        calls.await(CLIENT_STATUS_FINISH, 10000);
        assertTrue(calls.statuses.toString(), calls.statuses.contains(CLIENT_STATUS_SPEECH_END));
        assertTrue(calls.statuses.indexOf(CLIENT_STATUS_SPEECH_END)
                < calls.statuses.indexOf(CLIENT_STATUS_FINISH));
        assertTrue(calls.result(CLIENT_STATUS_FINISH).endsWith("peak 6000"));
    }

    @Test
    public void stopCancelsAndAStartWhileRunningIsRefused() throws Exception {
        Sessions.microphone(Sessions.pcm(200, 0, 10000, 6000));
        Calls calls = new Calls();
        assertEquals(START_WORK_RESULT_WORKING, client.startVoiceRecognition(calls, config()));
        // A second start while the first runs is refused with RECOGNITING, and the first session
        // continues.
        assertEquals(START_WORK_RESULT_RECOGNITING,
                client.startVoiceRecognition(new Calls(), config()));
        calls.await(CLIENT_STATUS_SPEECH_START, 10000);
        client.stopVoiceRecognition();
        calls.await(CLIENT_STATUS_USER_CANCELED, 5000);
        // Idles for 2 s after the cancel, so that a late FINISH or error would still be recorded.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(calls.statuses.toString(), calls.statuses.contains(CLIENT_STATUS_FINISH));
        assertEquals(null, calls.error);
    }

    @Test
    public void unreachableServerAndServerErrNoReachOnError() throws Exception {
        // A 30 s tone means speech never ends on its own, and only an error can end the session.
        Sessions.microphone(Sessions.pcm(30000, 6000));
        StandInServer gone = StandInServer.start(0);
        VoiceRecognitionConfig config = new VoiceRecognitionConfig();
        config.setInputUrl(gone.url("/v2"));
        // The stopped server leaves an address with no listener, so connecting fails.
        gone.stop();
        Calls calls = new Calls();
        client.startVoiceRecognition(calls, config);
        calls.await(ERROR, 10000);
        calls.assertError("unreachable", ERROR_NETWORK, ERROR_NETWORK_CONNECT_ERROR);

        // -3003 must map to ERROR_SERVER_RECOGNITION_ERROR.
        server.recognitionErrNo = -3003;
        calls = new Calls();
        client.startVoiceRecognition(calls, config());
        calls.await(ERROR, 10000);
        calls.assertError("err_no", ERROR_SERVER, ERROR_SERVER_RECOGNITION_ERROR);
    }

    @Test
    public void callerFedAudioIsRecognizedInTwoSessions() throws Exception {
        for (int session = 0; session < 2; session++) {
            VoiceRecognitionConfig config = config();
            // Without the default source, audio comes only from feedAudioBuffer.
            config.setUseDefaultAudioSource(false);
            final Calls calls = new Calls();
            assertEquals(START_WORK_RESULT_WORKING, client.startVoiceRecognition(calls, config));
            // The amplitude differs per session (7000, then 7001), so the result shows that each
            // session used its own audio. Each clip is (4800 + 24000) * 2 = 57600 bytes, exactly
            // 18 blocks.
            final byte[] speech = Sessions.pcm(300, 0, 1500, 7000 + session);
            Thread feeder = new Thread() {
                @Override
                public void run() {
                    try {
                        // Feeds 3200-byte blocks as fast as the client takes them. Blocks come
                        // from the speech at offset i while within it, then zeros, until a
                        // callback ends the session.
                        for (int i = 0; !calls.ended; i += 3200) {
                            boolean inSpeech = i < speech.length;
                            client.feedAudioBuffer(inSpeech ? speech : new byte[3200],
                                    inSpeech ? i : 0, 3200);
                        }
                    } catch (Exception e) {
                        // the session ended and closed the pipe before the feeder saw it
                    }
                }
            };
            feeder.start();
            calls.await(CLIENT_STATUS_FINISH, 15000);
            // Joining makes sure the feeder has stopped before the next session starts.
            feeder.join();
            String text = calls.result(CLIENT_STATUS_FINISH);
            assertTrue(text, text.matches("speech \\d+ ms peak " + (7000 + session)));
        }
    }

    @Test
    public void levelServerIdAndVersion() throws Exception {
        // Before any session, the server ID is empty.
        assertEquals("", client.getServerUniqueID());
        Sessions.microphone(Sessions.pcm(200, 0, 1500, 10000, 3000, 0));
        Calls calls = new Calls();
        client.startVoiceRecognition(calls, config());
        calls.await(CLIENT_STATUS_UPDATE_RESULTS, 10000);
        // During a 10000-amplitude tone the level must read 100, and after finish it must read 0.
        assertEquals(100, client.getCurrentDBLevelMeter());
        calls.await(CLIENT_STATUS_FINISH, 10000);
        assertTrue(client.getServerUniqueID(), client.getServerUniqueID().matches("\\d+"));
        assertEquals(0, client.getCurrentDBLevelMeter());
        assertEquals("2.1.20.2016623", client.getLibVer());
    }

    @Test
    public void configAndClientOptionsReachTheServer() throws Exception {
        StandInServer tokens = StandInServer.standard();
        VoiceRecognitionConfig config = config();
        config.setResourceType(VoiceRecognitionConfig.RESOURCE_TYPE_NONE);
        config.setParam("{\"mac\":\"m1\"}");
        config.setParam("auth", "true");
        client.setTokenApis("ak", "sk");
        client.setBrowserUa("Mozilla/5.0 (Linux; Android 15)");
        Sessions.microphone(Sessions.pcm(200, 0, 1000, 6000, 2000, 0));
        Calls calls = new Calls();
        // The log size is taken before start, so only this session's packets are inspected.
        int logged = server.log.size();
        client.startVoiceRecognition(calls, config);
        calls.await(CLIENT_STATUS_FINISH, 15000);
        JSONObject first = null;
        for (String line : server.log.subList(logged, server.log.size())) {
            // Each log line holds a JSON packet starting at its first brace. The last packet with
            // idx "1" is kept.
            JSONObject packet = new JSONObject(line.substring(line.indexOf('{')));
            first = "1".equals(packet.getString("idx")) ? packet : first;
        }
        assertEquals("1", first.getString("ptc"));
        assertEquals("{\"mac\":\"m1\"}", first.getString("pam"));
        assertEquals("Mozilla/5.0 (Linux; Android 15)", first.getString("bua"));
        assertTrue(first.getString("tok").startsWith("tok-"));
        // The token request goes to the server from standard(), with the key pair set on the
        // client.
        assertTrue(tokens.log.toString(), tokens.log.toString().contains("client_id=ak&client_secret=sk"));
    }

    @Test
    public void contactsReachTheSlotServer() throws Exception {
        StandInServer slots = StandInServer.standard();
        int logged = slots.log.size();
        // A contact with several names yields one slot value per name, in order.
        String contacts = "[{\"name\":[\"张三\"]},{\"name\":[\"王五\",\"李四\"]}]";
        new DataUploader(RuntimeEnvironment.getApplication()).uploadContactsData(contacts.getBytes("UTF-8"));
        long end = System.currentTimeMillis() + 5000;
        while (slots.log.size() == logged) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        String line = slots.log.get(logged);
        assertTrue(line, line.startsWith("POST /words/add?version=1 "));
        assertTrue(line, line.endsWith(" -> {\"err_no\":0}"));
        // The content parameter lies between "content=" and the last " -> ", which precedes the
        // logged answer.
        JSONObject content = new JSONObject(line.substring(line.indexOf("content=") + "content=".length(),
                line.lastIndexOf(" -> ")));
        assertEquals("contacts", content.getString("slot_name"));
        JSONArray values = content.getJSONArray("slot_value");
        List<String> words = new ArrayList<String>();
        for (int i = 0; i < values.length(); i++) {
            words.add(values.getJSONObject(i).getString("name"));
        }
        assertEquals(Arrays.asList("张三", "王五", "李四"), words);
    }

    @Test
    public void startRefusesNullArgumentsAndNoNetwork() {
        assertEquals(START_WORK_RESULT_NULL_LISTENER, client.startVoiceRecognition(null, config()));
        assertEquals(START_WORK_RESULT_NULL_LISTENER, client.startVoiceRecognition(new Calls(), null));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, start is refused. A WiFi network that is present but
        // disconnected is refused too.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(START_WORK_RESULT_NET_UNUSABLE,
                client.startVoiceRecognition(new Calls(), config()));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.DISCONNECTED));
        assertEquals(START_WORK_RESULT_NET_UNUSABLE,
                client.startVoiceRecognition(new Calls(), config()));
    }

    @Test
    public void everyServerErrNoAndTheTokenRefusalMap() throws Exception {
        StandInServer.standard();
        // A 60 s tone keeps every session running until its error arrives.
        Sessions.microphone(Sessions.pcm(60000, 6000));
        int[][] cases = { // err_no (0: token refused), type, code
            {-3001, ERROR_SERVER, ERROR_SERVER_PARAMETER_ERROR},
            {-3002, ERROR_SERVER, ERROR_SERVER_BACKEND_ERROR},
            {-3004, ERROR_SERVER, ERROR_SERVER_INVALID_APP_NAME},
            {-3005, ERROR_SERVER, ERROR_SERVER_SPEECH_QUALITY_ERROR},
            {-3006, ERROR_SERVER, ERROR_SERVER_SPEECH_TOO_LONG},
            {1234, ERROR_SERVER, ERROR_SERVER_SPEECH_QUALITY_ERROR},
            {0, ERROR_CLIENT, ERROR_CLIENT_UNKNOWN},
        };
        for (int[] c : cases) {
            server.recognitionErrNo = c[0];
            VoiceRecognitionConfig config = config();
            // Only the refused-token case, err_no 0, enables auth. Its failure must surface as a
            // client error rather than a server error.
            config.setParam("auth", "" + (c[0] == 0));
            Calls calls = new Calls();
            client.startVoiceRecognition(calls, config);
            calls.await(ERROR, 10000);
            calls.assertError("err_no " + c[0], c[1], c[2]);
        }
    }

    @Test
    public void configChoosesTheVadAndPacksArgs() {
        VoiceRecognitionConfig config = new VoiceRecognitionConfig();
        // By default the vad is input and the args select decoder 0.
        assertEquals("input", config.getIntent().getStringExtra("vad"));
        assertEquals(" --basic.decoder 0 ", config.getIntent().getStringExtra("args"));
        config.setProp(VoiceRecognitionConfig.PROP_MUSIC);
        assertEquals("search", config.getIntent().getStringExtra("vad"));
        // With MUSIC and INPUT both set, the vad is input.
        config.setProp(new int[]{VoiceRecognitionConfig.PROP_MUSIC, VoiceRecognitionConfig.PROP_INPUT});
        assertEquals("input", config.getIntent().getStringExtra("vad"));
        config.setVad_version(VoiceRecognitionConfig.LW_VAD_LIB);
        // LW_VAD_LIB makes getIntent throw IllegalArgumentException.
        try {
            config.getIntent();
            fail();
        } catch (IllegalArgumentException expected) {
        }
        config.setVad_version(VoiceRecognitionConfig.NO_VAD_LIB);
        assertEquals("touch", config.getIntent().getStringExtra("vad"));
        config.setVad_version(VoiceRecognitionConfig.MFE_VAD_LIB);
        // With VAD disabled, touch is chosen even when the MFE library is selected.
        config.setEnableVAD(VoiceRecognitionConfig.VAD_DISABLE);
        assertEquals("touch", config.getIntent().getStringExtra("vad"));
        config.enableNLU();
        config.setSpeechMode(VoiceRecognitionConfig.SPEECHMODE_SINGLE_SENTENCE);
        config.setResourceType(VoiceRecognitionConfig.RESOURCE_TYPE_NLU);
        // NLU, single-sentence mode and the NLU resource add their own switches before the decoder
        // choice, in this order.
        assertEquals(" --vad-mfe.params-10 0 --decoder-server.ptc 303 --basic.decoder 0 ",
                config.getIntent().getStringExtra("args"));
        config.setLanguage(VoiceRecognitionConfig.LANGUAGE_ENGLISH);
        assertEquals(1736, config.getPid());
        // the token is sent but not logged
        config.setAccessToken("secret-token");
        assertTrue(config.getIntent().getStringExtra("args").contains(" --decoder-server.tok secret-token"));
        // Checks every captured log message, from all tags.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("secret-token"));
        }
    }
}
