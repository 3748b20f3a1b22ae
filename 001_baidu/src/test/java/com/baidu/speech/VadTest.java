/*
 * Sends each voice activity detector synthetic audio through EventManagerMessagePool and checks
 * what it posts to an Owner. The checks cover event names, sentence ids, begin and end times in
 * ms, end arriving before finish, the output prefix, byte-exact audio from an offset, and a clean
 * second start. run sends vad.start, then 100 ms vad.data chunks. Because posts arrive on other
 * threads, results are polled with Owner.await. The last test calls the native detector from
 * LibFactory directly.
 */
package com.baidu.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.baidu.voicerecognition.android.LibFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The event contracts of the voice activity detectors that a session hands its audio to.
 */
@RunWith(RobolectricTestRunner.class)
public class VadTest {

    /** Collects what a module posts to its owner. */
    static class Owner implements EventManager {
        /**
         * The three lists hold one entry per send and are index-aligned.
         */
        final List<String> names = new ArrayList<String>();
        final List<JSONObject> params = new ArrayList<JSONObject>();
        final List<byte[]> data = new ArrayList<byte[]>();

        @Override
        public synchronized void send(String name, String p, byte[] data, int offset, int length) {
            names.add(name);
            // Only the window that was sent is copied, so later changes to the sender's buffer
            // cannot alter what is recorded. The offset test relies on this for its exact byte
            // comparison.
            this.data.add(null == data ? null : Arrays.copyOfRange(data, offset, offset + length));
            try {
                params.add(null == p ? new JSONObject() : new JSONObject(p));
            } catch (Exception e) {
                params.add(new JSONObject());
            }
        }

        synchronized JSONObject get(String name) {
            // Returns the first occurrence, unlike Recorder.last.
            int i = names.indexOf(name);
            return i < 0 ? null : params.get(i);
        }

        JSONObject await(String name) throws InterruptedException {
            // Polls up to 250 times at 20 ms, about 5 s, before the assertion fails with the names
            // seen so far.
            for (int i = 0; i < 250 && null == get(name); i++) {
                Thread.sleep(20);
            }
            assertTrue("no " + name + " in " + names, null != get(name));
            return get(name);
        }

        @Override
        public void registerListener(EventListener listener) {
        }

        @Override
        public void unregisterListener(EventListener listener) {
        }
    }

    /** Starts vad with params and feeds it pcm in 100 ms chunks; returns what it posted. */
    private static Owner run(EventManagerSubModule vad, String params, byte[] pcm) {
        Owner owner = new Owner();
        vad.setOwner(owner);
        EventManagerMessagePool.offer(vad, "vad.start", params, null, 0, 0);
        // 3200 bytes is 1600 samples, or 100 ms. copyOfRange pads a short last chunk with zeros.
        // The inputs here are whole multiples of 100 ms, so no padding occurs.
        for (int i = 0; i < pcm.length; i += 3200) {
            byte[] chunk = Arrays.copyOfRange(pcm, i, i + 3200);
            EventManagerMessagePool.offer(vad, "vad.data", "{}", chunk, 0, chunk.length);
        }
        return owner;
    }

    @Test
    public void modelVadMarksBeginEndAndFinishOfSpeech() throws Exception {
        Owner owner = run(new EventManagerVadModule(RuntimeEnvironment.getApplication(), "vad"),
                "{\"vad.endpoint-timeout\":800}", Sessions.pcm(300, 0, 1000, 6000, 1000, 0));
        assertEquals(0, owner.await("vad.begin").getInt("sentence-id"));
        JSONObject end = owner.await("vad.end");
        assertEquals(1, end.getInt("sentence-id"));
        // The tone spans 300–1300 ms of input, and both bounds are allowed a 20 ms tolerance.
        assertEquals(300, end.getLong("begin"), 20);
        assertEquals(1300, end.getLong("end"), 20);
        owner.await("vad.finish");
        assertTrue(owner.names.indexOf("vad.end") < owner.names.indexOf("vad.finish"));
    }

    @Test
    public void mfeVadMarksSpeechInMilliseconds() throws Exception {
        Owner owner = run(new EventManagerVadMfe(RuntimeEnvironment.getApplication(), "vad"),
                "{\"vad.endpoint-timeout\":800}", Sessions.pcm(1000, 0, 1000, 6000, 1000, 0));
        JSONObject end = owner.await("vad.end");
        // begin lies 600 ms before the first voiced chunk, end at the chunk in which the end was found
        assertEquals(400, end.getLong("begin"));
        // Unlike the model VAD, the times must match exactly. Begin is 1000 − 600 = 400, and end
        // 2500 lies 500 ms after the tone stops.
        assertEquals(2500, end.getLong("end"));
    }

    @Test
    public void modelVadFailsWithErrorSixWithoutSpeech() throws Exception {
        Owner owner = run(new EventManagerVadModule(RuntimeEnvironment.getApplication(), "vad"),
                "{\"vad.beginpoint-timeout\":2000}", Sessions.pcm(2500, 0));
        assertEquals("6", owner.await("vad.error").getString("error"));
    }

    @Test
    public void touchVadBeginsAtStartAndEndsAtStop() throws Exception {
        EventManagerVadEmpty vad = new EventManagerVadEmpty("vad");
        // Two 100 ms chunks of silence. This VAD ignores content and passes both chunks on.
        Owner owner = run(vad, "{}", Sessions.pcm(200, 0));
        EventManagerMessagePool.offer(vad, "vad.stop", "{}", null, 0, 0);
        owner.await("vad.finish");
        assertEquals(0, owner.get("vad.begin").getInt("sentence-id"));
        assertEquals(2, Collections.frequency(owner.names, "vad.data"));
        assertTrue(owner.names.indexOf("vad.end") < owner.names.indexOf("vad.finish"));
    }

    @Test
    public void vadsPostUnderTheirOutputPrefixTheAudioFromTheGivenOffset() throws Exception {
        byte[] pcm = Sessions.pcm(300, 0, 1000, 6000, 1000, 0);
        // The third argument is the output prefix. Inputs are still named vad.*, while posts must
        // use out.*.
        EventManagerSubModule[] vads = {new EventManagerVadModule(RuntimeEnvironment.getApplication(), "vad", "out"),
                new EventManagerVadEmpty("vad", "out"), new EventManagerMfe("vad", "out")};
        for (EventManagerSubModule vad : vads) {
            Owner owner = new Owner();
            vad.setOwner(owner);
            EventManagerMessagePool.offer(vad, "vad.start", "{}", null, 0, 0);
            for (int i = 0; i < pcm.length; i += 3200) {
                // Each chunk is placed at offset 100 of a 3300-byte buffer behind 100 zero bytes.
                // A module that ignored the offset would pass on shifted bytes that match no input
                // chunk.
                byte[] chunk = new byte[3300];
                System.arraycopy(pcm, i, chunk, 100, 3200);
                EventManagerMessagePool.offer(vad, "vad.data", "{}", chunk, 100, 3200);
            }
            owner.await("out.begin");
            owner.await("out.data");
            // Owner's methods lock on the owner itself. Holding that lock stops late posts from
            // changing the lists during the scan.
            synchronized (owner) {
                assertFalse(owner.names.toString(), owner.names.toString().contains("vad."));
                for (int i = 0; i < owner.names.size(); i++) {
                    if ("out.data".equals(owner.names.get(i))) {
                        boolean given = false;
                        for (int at = 0; at < pcm.length; at += 3200) {
                            // Each out.data must equal some whole 100 ms input chunk. Any chunk is
                            // accepted, so a module may hold back, repeat or skip chunks.
                            given |= Arrays.equals(Arrays.copyOfRange(pcm, at, at + 3200), owner.data.get(i));
                        }
                        assertTrue(vad + " passed on audio it was not given", given);
                    }
                }
            }
        }
    }

    @Test
    public void aSecondStartDetectsAfresh() throws Exception {
        byte[] pcm = Sessions.pcm(300, 0, 1000, 6000, 1000, 0);
        EventManagerSubModule[] vads = {new EventManagerVadModule(RuntimeEnvironment.getApplication(), "vad"),
                new EventManagerMfe("vad")};
        for (EventManagerSubModule vad : vads) {
            for (int session = 1; session <= 2; session++) {
                Owner owner = run(vad, "{\"vad.endpoint-timeout\":800}", pcm);
                // optInt reads 0 when sentence-id is absent. The check is that the second session
                // does not carry ids over from the first.
                assertEquals(vad + " session " + session, 0, owner.await("vad.begin").optInt("sentence-id"));
                owner.await("vad.end");
                EventManagerMessagePool.offer(vad, "vad.stop", "{}", null, 0, 0);
                // Waiting for vad.stop-called ensures the module has closed the session before run
                // reuses it with a new owner.
                owner.await("vad.stop-called");
            }
        }
    }

    @Test
    public void modelDetectorRewindsOneSecondAtTheBeginOfSpeech() {
        LibFactory.JNI vad = LibFactory.create(0);
        vad.Init();
        // 1600 samples is 100 ms.
        short[] chunk = new short[1600];
        // Sends at most 30 chunks: 20 chunks of silence (2 s), then tone. It stops as soon as
        // Detect returns 1.
        for (int i = 0; i < 30 && vad.Detect() != 1; i++) {
            Arrays.fill(chunk, (short) (i < 20 ? 0 : 6000));
            vad.SendData(chunk, chunk.length);
        }
        // The loop may have ended by hitting 30 chunks, so detection is asserted again here.
        assertEquals(1, vad.Detect());
        // 1 s of 16 kHz 16-bit audio
        assertEquals(32000, vad.GetCallbackData(new byte[100000], 100000));
        vad.Exit();
    }
}
