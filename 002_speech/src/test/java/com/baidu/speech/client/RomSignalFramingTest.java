package com.baidu.speech.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.LocalSocket;

import com.baidu.speech.utils.CFun;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.RomSignalPeer;

/**
 * The signal channel's framing through the SDK's own InputThread and OutputThread and the stand-in
 * ROM peer. Robolectric gives LocalSocket no descriptor (connect fails with "socket not
 * created"), so the socket here hands the threads the ends of two pipes to the peer.
 */
@RunWith(RobolectricTestRunner.class)
public class RomSignalFramingTest {

    /** As ClientManager.sendDataToRom frames a request: type, payload length, payload, all LE. */
    private static byte[] request(int type, int... arg) {
        ByteBuffer b = ByteBuffer.allocate(8 + 4 * arg.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(type).putInt(4 * arg.length);
        for (int a : arg) {
            b.putInt(a);
        }
        return b.array();
    }

    @Test
    public void peerAnswersReachTheMessageListenerInOrder() throws Exception {
        final PipedInputStream fromSdk = new PipedInputStream(4096);
        final PipedInputStream toSdk = new PipedInputStream(4096);
        final PipedOutputStream sdkOut = new PipedOutputStream(fromSdk);
        RomSignalPeer peer = new RomSignalPeer(fromSdk, new PipedOutputStream(toSdk));
        LocalSocket socket = new LocalSocket() {
            @Override
            public InputStream getInputStream() {
                return toSdk;
            }

            @Override
            public OutputStream getOutputStream() {
                return sdkOut;
            }
        };
        final BlockingQueue<Object[]> got = new LinkedBlockingQueue<Object[]>();
        InputThread in = new InputThread(socket);
        in.setListener(new MessageListener() {
            @Override
            public void message(int type, String msg) {
                got.add(new Object[] {type, msg});
            }

            @Override
            public void message(int type, String msg, byte[] data) {
                got.add(new Object[] {type, msg, data});
            }
        });
        OutputThread out = new OutputThread(socket);
        out.setStart(true);
        out.start();
        in.start();

        out.setMsg(request(ClientManager.REQ_MSG_GET_PKG_INDEX));
        out.setMsg(request(ClientManager.REQ_MSG_GET_PKG_INDEX, 6));
        assertEquals("1003 -1 pkg-1", next(got));
        assertEquals("1003 6 pkg-2", next(got));

        // a direction with DCI values: the raw floats first, then the angle, negative plus 360
        peer.wakeUp(-45, 0.5f, -2f);
        Object[] dci = got.poll(10, TimeUnit.SECONDS);
        assertEquals(ClientManager.DIR_MSG_DCI, dci[0]);
        assertArrayEquals(new float[] {0.5f, -2f}, CFun.byteToFloatArray((byte[]) dci[2], 0, 8), 0f);
        assertEquals("1001 315", next(got));
        // out of range without DCI: 270
        peer.wakeUp(400);
        assertEquals("1001 270", next(got));
        in.setStart(false);
        out.setStart(false);
        out.interrupt();
        toSdk.close();
    }

    private static String next(BlockingQueue<Object[]> got) throws InterruptedException {
        Object[] m = got.poll(10, TimeUnit.SECONDS);
        return m == null ? "none" : m[0] + " " + m[1];
    }
}
