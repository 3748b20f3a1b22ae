/*
 * Tests how TtsPlayer handles two speak calls whose downloads overlap, against a local HTTP server
 * that holds every answer except /now on a latch. Each test first starts one speak on its own
 * thread and waits until that request reaches the server. It then calls reset, starts a second
 * speak, and only then releases the latch, so the test and not timing decides which download
 * finishes first. Robolectric's ShadowMediaPlayer reports each player that is created, and the
 * tests assert how many players exist and that the remaining one is STARTED.
 */
package com.baidu.translate.asr.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Downloads that overlap: a newer speak owns the playback, and a repeat waits for the running download.
 */
@RunWith(RobolectricTestRunner.class)
public class TtsPlayerTest {

    private HttpServer server;
    /** Holds every answer until counted down. */
    private final CountDownLatch hold = new CountDownLatch(1);
    /**
     * Paths of the requests the server received, in arrival order. It is copy-on-write because
     * handler threads add to it while the test thread reads it.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    /**
     * The shadow of each MediaPlayer that is created. The create listener adds to it on whichever
     * thread creates the player, which here is a speak thread.
     */
    private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
    private TtsPlayer player;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and url() reads it back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI().getPath());
            try {
                // Only /now is answered at once. Any other path parks its handler thread on hold
                // until a test or tearDown counts the latch down.
                if (!ex.getRequestURI().getPath().equals("/now")) {
                    hold.await();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still sends the answer, so the client is never
                // left without a response.
                Thread.currentThread().interrupt();
            }
            byte[] body = new byte[1000];
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // /fail gets status 500 with the same 1000-byte audio/mpeg body, so only the status
            // tells a failed download from a good one.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/fail") ? 500 : 200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        // A cached pool gives each held request its own thread, so /now is served while an earlier
        // request still waits on hold.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Every data source is reported as a 60-second clip that prepares without delay, so a
        // player that starts is still STARTED when the test checks it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        player = TtsPlayer.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Frees any handler still waiting on hold before the server stops, so no request thread
        // stays parked after the test.
        hold.countDown();
        server.stop(0);
        player.release();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Map<String, String> params(String q, String salt) {
        Map<String, String> p = new HashMap<String, String>();
        p.put("q", q);
        p.put("salt", salt);
        return p;
    }

    /** speak off the main thread, which downloads and plays on the calling thread */
    private Thread speak(String url, Map<String, String> params) {
        Thread t = new Thread(() -> player.speak(url, params));
        t.start();
        return t;
    }

    private void awaitRequests(int count) throws InterruptedException {
        // Polls every 20 ms for at most 250 rounds, about 5 s, then asserts the exact count; on
        // failure the message lists the paths seen.
        for (int i = 0; i < 250 && requests.size() < count; i++) {
            Thread.sleep(20);
        }
        assertEquals(requests.toString(), count, requests.size());
    }

    @Test
    public void aStaleFailureLeavesTheNewerPlaybackAlone() throws Exception {
        // The older speak's request to /fail is held. After reset, a newer speak to /now downloads
        // and plays. Releasing the hold then lets the stale 500 arrive, and the newer player must
        // still be the only one and still STARTED.
        Thread older = speak(url("/fail"), params("one", "1"));
        awaitRequests(1);
        player.reset();
        speak(url("/now"), params("two", "2")).join(5000);
        // Only the newer speak can have made a player here, because the older download is still
        // held.
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        hold.countDown();
        older.join(5000);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void aRepeatWaitsForTheRunningDownloadOfTheSameText() throws Exception {
        Thread first = speak(url("/held"), params("same", "1"));
        awaitRequests(1);
        player.reset();
        Thread repeat = speak(url("/held"), params("same", "2"));
        // join returns after at most 5 s even if the repeat is still blocked behind the held
        // download, so the test can go on and release it.
        repeat.join(5000);
        // Leaves 300 ms for any second request to arrive, so the count below would catch a repeat
        // that started its own download.
        Thread.sleep(300);
        assertEquals(requests.toString(), 1, requests.size());
        hold.countDown();
        first.join(5000);
        // After the one shared download finishes there must be exactly one player: the first speak
        // and the repeat must not each make their own.
        if (players.size() != 1) {
            fail(players.size() + " players");
        }
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }
}
