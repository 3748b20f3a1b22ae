/*
 * Drives event posts end to end. Each test builds a params map and passes it, with an optional
 * data stream and an Answers listener, to SpeechEventManager.startEventStreamPostSync. It then
 * blocks on Answers.next for the single dcs.partial event that closes the post. The post is
 * expected to write a messageId into the caller's map, which ties events and server log lines back
 * to their post. StandInServer records request headers and a text log that tests inspect, and
 * reset tears down the workers so tests that change the thread count or post headers leave no
 * trace. Payloads are checked by length and MD5 against what the server echoes back.
 */
package com.baidu.speech.postevent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.baidu.speech.EventListener;
import com.baidu.speech.asr.SpeechEventManager;
import com.baidu.speech.core.BDSHttpRequestMaker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInServer;

/**
 * Event posts through SpeechEventManager, its worker pool and the "dcs" manager to the stand-in
 * server at the SDK's default event host. Answers arrive on the "dcs" manager's post threads.
 */
@RunWith(RobolectricTestRunner.class)
public class EventPostTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void standardServer() {
        // Fetched before every test so server.headers and server.log are at hand for the
        // assertions.
        server = StandInServer.standard();
    }

    @After
    public void reset() {
        // Ends the post workers so no post from one test is still running when the next begins.
        SpeechEventManager.destoryEventPost();
        // Two tests shrink the pool to one thread, so the count of three is restored for the tests
        // that follow.
        SpeechEventManager.setPostEventThreadSize(3);
        // Clears the static header map that postEventHeadersReachTheServer fills, so later posts
        // carry no extra header.
        BDSHttpRequestMaker.postEventHeaders = null;
    }

    /** The events of one post: {name, params, data as text}. */
    static class Answers implements EventListener {
        /**
         * Unbounded queue: the post threads add to it and next drains it on the test thread, so a
         * listener call never blocks a poster.
         */
        final BlockingQueue<String[]> events = new LinkedBlockingQueue<String[]>();

        @Override
        public void onEvent(String name, String params, byte[] data, int offset, int length) {
            // The listener gets a slice of a buffer, so the text is taken at once using offset and
            // length; null data stays null so next can return null for an event without a body.
            events.add(new String[] {name, params, null == data ? null : new String(data, offset, length)});
        }

        /** The answer JSON of the next event, after checking its params. */
        JSONObject next(HashMap<String, Object> post, int errorCode, int errorDomain) throws Exception {
            // A null from poll after 15 s means no event came at all, and it fails the test
            // instead of hanging.
            String[] e = events.poll(15, TimeUnit.SECONDS);
            assertNotNull("no answer", e);
            assertEquals("dcs.partial", e[0]);
            JSONObject params = new JSONObject(e[1]);
            // The raw params text is the failure message, so a wrong code shows the whole event.
            assertEquals(e[1], errorCode, params.getInt("errorCode"));
            assertEquals(e[1], errorDomain, params.getInt("errorDomain"));
            // The map must by now hold the messageId that the post assigned, and the event echoes
            // it back as dcsMessageid.
            assertEquals(post.get("messageId"), params.getString("dcsMessageid"));
            // Every post in these tests yields exactly one event, so that event must be the final
            // one.
            assertTrue(params.getBoolean("isEnd"));
            return null == e[2] ? null : new JSONObject(e[2]);
        }
    }

    /**
     * Returns as soon as the post is started; events arrive later on the post threads.
     */
    private Answers post(HashMap<String, Object> params, InputStream data) {
        Answers answers = new Answers();
        SpeechEventManager.startEventStreamPostSync(context, params, data, answers);
        return answers;
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            // A fixed pattern, so a dropped or reordered piece changes the MD5; for i = 7 the
            // value is 217 + 1 = 218, which is stored as the byte -38.
            b[i] = (byte) (i * 31 + i / 7);
        }
        return b;
    }

    private static String md5(byte[] b) throws Exception {
        // Signum 1 makes BigInteger read the digest as positive, and %032x keeps leading zeros so
        // the hex always has 32 digits, as the server's md5 string does.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
    }

    private void assertReceived(JSONObject answer, byte[] data) throws Exception {
        assertEquals(answer.toString(), 0, answer.getInt("err_no"));
        assertEquals(data.length, answer.getInt("bytes"));
        assertEquals(md5(data), answer.getString("md5"));
    }

    @Test
    public void onePostReturnsTheServersAnswer() throws Exception {
        // The last piece is short: 131072 + 131072 + 37856 bytes.
        byte[] data = bytes(300000); // three pieces of DCS_EVENT_DATA_LEN
        HashMap<String, Object> params = new HashMap<String, Object>();
        Answers answers = post(params, new ByteArrayInputStream(data));
        JSONObject answer = answers.next(params, 0, 0);
        assertReceived(answer, data);
        // The server echoes the messageId it received, which shows the id written into params is
        // the one that was sent.
        assertEquals(params.get("messageId"), answer.getString("messageId"));
    }

    @Test
    public void postEventHeadersReachTheServer() throws Exception {
        // Fills the static BDSHttpRequestMaker.postEventHeaders, which reset clears afterwards.
        SpeechEventManager.setPostEventHeader(Collections.singletonMap("X-Dcs-Device", "dev-7"));
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Waiting for the answer ensures the request has reached the server before its headers are
        // read.
        post(params, null).next(params, 0, 0);
        boolean seen = false;
        // The server's handler threads append to this list, so it is locked while being read.
        synchronized (server.headers) {
            for (Map<String, List<String>> h : server.headers) {
                // Every recorded request is scanned because the list keeps headers from earlier
                // posts too; header values arrive as lists.
                seen |= Collections.singletonList("dev-7").equals(h.get("X-Dcs-Device"));
            }
        }
        assertTrue(seen);
    }

    /** A stream whose read waits until every post of the group is being read. */
    static InputStream meeting(final CountDownLatch all, final boolean[] met, final int i) {
        // Each read counts the shared latch down and then waits for the rest. A post sees met true
        // only if every post of the group is reading at the same time, which cannot happen when
        // there are fewer workers than posts.
        return new InputStream() {
            @Override
            public int read() {
                all.countDown();
                try {
                    // Records whether the latch reached zero within 5 s; false means this post was
                    // read while the others were still queued.
                    met[i] = all.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // End of stream at once, so each post carries no data.
                return -1;
            }
        };
    }

    @Test
    public void threadSizeRunsPostsInParallel() throws Exception {
        SpeechEventManager.setPostEventThreadSize(3);
        // The latch opens only if all three reads overlap, which needs all three threads working
        // together.
        CountDownLatch all = new CountDownLatch(3);
        boolean[] met = new boolean[3];
        HashMap<String, Object>[] params = new HashMap[3];
        Answers[] answers = new Answers[3];
        for (int i = 0; i < 3; i++) {
            params[i] = new HashMap<String, Object>();
            answers[i] = post(params[i], meeting(all, met, i));
        }
        for (int i = 0; i < 3; i++) {
            // The answer is awaited before met is read, so the post thread has already written
            // met[i].
            answers[i].next(params[i], 0, 0);
            assertTrue("post " + i + " was read alone", met[i]);
        }
    }

    @Test
    public void destroyEndsTheWorkersAndDropsQueuedPosts() throws Exception {
        // A single worker, so the second post can only wait in the queue while the first holds it.
        SpeechEventManager.setPostEventThreadSize(1);
        // Count 2 but only the held post reads it: its read drops the count to 1 and then sits out
        // its 5 s wait, which keeps the worker busy.
        CountDownLatch held = new CountDownLatch(2);
        final InputStream meet = meeting(held, new boolean[1], 0);
        final Thread[] worker = new Thread[1];
        post(new HashMap<String, Object>(), new InputStream() { // holds the worker
            @Override
            public int read() throws IOException {
                // Keeps the pool thread so the test can check later that it ended.
                worker[0] = Thread.currentThread();
                return meet.read();
            }
        });
        HashMap<String, Object> queued = new HashMap<String, Object>();
        Answers dropped = post(queued, null);
        // Spins until the held read has counted down, which shows the worker is inside the post
        // before destroy is called.
        while (held.getCount() == 2) {
            Thread.sleep(10);
        }
        SpeechEventManager.destoryEventPost(); // while the worker is posting
        // The worker's read returns within its 5 s latch wait, so joining for 5 s is enough for it
        // to exit.
        worker[0].join(5000);
        assertFalse(worker[0].isAlive());
        HashMap<String, Object> next = new HashMap<String, Object>();
        // A new post after destroy is still answered, so posting works again once the workers are
        // gone.
        post(next, null).next(next, 0, 0);
        // The queued post received no event. The messageId cast below relies on the id having been
        // written into the map when the post was queued, even though the post never ran.
        assertTrue(dropped.events.isEmpty());
        assertFalse(server.log.toString().contains((String) queued.get("messageId")));
    }

    @Test
    public void serverErrorReachesTheListener() throws Exception {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // An empty pid makes the server reply with an error, which the listener should see as
        // errorCode 4001 in domain 4 with the server's err_msg in the body.
        params.put("pid", "");
        JSONObject answer = post(params, null).next(params, 4001, 4);
        assertEquals("missing pid", answer.getString("err_msg"));
    }

    @Test
    public void dataEndsWithANullPieceWhateverItsSize() throws Exception {
        byte[] data = bytes(2 * 128 * 1024); // an exact multiple of DCS_EVENT_DATA_LEN
        HashMap<String, Object> params = new HashMap<String, Object>();
        // A full last piece must still be followed by the end marker, or the server would not
        // answer.
        assertReceived(post(params, new ByteArrayInputStream(data)).next(params, 0, 0), data);
        params = new HashMap<String, Object>();
        // With no stream at all, the server answers with 0 bytes and the MD5 of no bytes.
        assertReceived(post(params, null).next(params, 0, 0), new byte[0]);
    }

    @Test
    public void failuresEndThePostAndFreeTheWorker() throws Exception {
        // One worker: if either failure left it stuck, the last post of this test would never be
        // answered.
        SpeechEventManager.setPostEventThreadSize(1);
        HashMap<String, Object> unread = new HashMap<String, Object>();
        post(unread, new InputStream() {
            @Override
            public int read() {
                // A throwing read ends the post with errorCode 0x40002, which is 4 × 65536 + 2 =
                // 262146, in domain 2.
                throw new IllegalStateException("gone");
            }
        }).next(unread, 0x40002, 2);
        // Binds an ephemeral port and closes it again, leaving a localhost port that refuses
        // connections.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        closed.close();
        HashMap<String, Object> params = new HashMap<String, Object>();
        // decoder-server.url sends this one post to the closed port.
        params.put("decoder-server.url", "http://localhost:" + closed.getLocalPort() + "/v2");
        // A refused connection ends with the same code and domain as the failing stream, and with
        // no body.
        assertNull(post(params, null).next(params, 0x40002, 2));
        params = new HashMap<String, Object>();
        post(params, null).next(params, 0, 0);
    }
}
