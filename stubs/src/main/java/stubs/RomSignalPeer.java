// Stand-in for the ROM's signal-processing daemon, the peer of the SDK's signal channel (com.baidu.speech.client, a
// local socket at /data/local/ipc/bf_dir on the device): it reads the frames the SDK writes and answers the message
// types the SDK reads, computing each answer from the requests; it processes no audio.
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Frames both ways: int32 LE type, int32 LE payload length, the payload. A package-index request (type 300, no
 * payload or an int32 LE index type) is answered with type 300: int32 LE the index type (-1 without one), then
 * "pkg-n" (n = requests read so far) and a 0 byte. Other requests are read and logged only. {@link #wakeUp} pushes
 * a wake-up direction: type 2, int32 LE angle, then float32 LE DCI values. Reads on a daemon thread.
 */
public final class RomSignalPeer {

    /** "type" or "type:arg" of each request, in order. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private volatile OutputStream toSdk;

    private RomSignalPeer() {
    }

    /**
     * Listens at path, a Unix-domain socket (a file already there is replaced), and serves the first connection
     * made to it.
     */
    public static RomSignalPeer listen(String path) throws IOException {
        Files.deleteIfExists(Paths.get(path));
        final ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        final RomSignalPeer peer = new RomSignalPeer();
        Thread t = new Thread(() -> {
            try (ServerSocketChannel listening = server; SocketChannel sdk = listening.accept()) {
                peer.toSdk = ShadowLocalSocket.out(sdk);
                peer.serve(new DataInputStream(ShadowLocalSocket.in(sdk)));
            } catch (IOException e) {
                // the SDK closed the channel
            }
        }, "rom-signal-peer");
        t.setDaemon(true);
        t.start();
        return peer;
    }

    private void serve(DataInputStream in) throws IOException {
        for (int n = 1; ; n++) {
            int type = Integer.reverseBytes(in.readInt());
            byte[] payload = new byte[Integer.reverseBytes(in.readInt())];
            in.readFully(payload);
            Integer arg = payload.length >= 4 ? ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt() : null;
            log.add(arg == null ? "" + type : type + ":" + arg);
            if (type == 300) {
                byte[] text = ("pkg-" + n + "\0").getBytes(Charset.forName("US-ASCII"));
                write(300, ByteBuffer.allocate(4 + text.length).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(arg == null ? -1 : arg).put(text).array());
            }
        }
    }

    /** Pushes a wake-up direction with its DCI values, once the SDK is connected. */
    public void wakeUp(int angle, float... dci) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(4 + 4 * dci.length).order(ByteOrder.LITTLE_ENDIAN).putInt(angle);
        for (float f : dci) {
            b.putFloat(f);
        }
        write(2, b.array());
    }

    /** Sends a frame in two pieces, the head with 4 payload bytes and then the rest, as a socket may deliver it. */
    private synchronized void write(int type, byte[] payload) throws IOException {
        byte[] frame = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(type).putInt(payload.length).put(payload).array();
        int cut = Math.min(12, frame.length);
        toSdk.write(frame, 0, cut);
        toSdk.flush();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        toSdk.write(frame, cut, frame.length - cut);
        toSdk.flush();
    }
}
