package com.baidu.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
        final List<String> names = new ArrayList<String>();
        final List<JSONObject> params = new ArrayList<JSONObject>();

        @Override
        public synchronized void send(String name, String p, byte[] data, int offset, int length) {
            names.add(name);
            try {
                params.add(null == p ? new JSONObject() : new JSONObject(p));
            } catch (Exception e) {
                params.add(new JSONObject());
            }
        }

        synchronized JSONObject get(String name) {
            int i = names.indexOf(name);
            return i < 0 ? null : params.get(i);
        }

        JSONObject await(String name) throws InterruptedException {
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
        Owner owner = run(vad, "{}", Sessions.pcm(200, 0));
        EventManagerMessagePool.offer(vad, "vad.stop", "{}", null, 0, 0);
        owner.await("vad.finish");
        assertEquals(0, owner.get("vad.begin").getInt("sentence-id"));
        assertEquals(2, Collections.frequency(owner.names, "vad.data"));
        assertTrue(owner.names.indexOf("vad.end") < owner.names.indexOf("vad.finish"));
    }
}
