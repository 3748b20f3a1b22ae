// Stand-in for the host's local sockets: a Robolectric shadow of android.net.LocalSocket, whose own connect fails
// under Robolectric ("socket not created"), over the JDK's Unix-domain SocketChannel. As the hosts file does for host
// names, a setting points the code's fixed filesystem path at this machine: the system property
// stubs.localsocket.path names the socket every connect reaches (the address's own path when it is unset).
package stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {

    private SocketChannel channel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // Unlike LocalSocket, which refuses a second connect with "already connected" and resolves
        // the name in the address's namespace, this shadow opens a new channel on every call and
        // always treats the name, or the path setting, as a filesystem path.
        channel = SocketChannel.open(UnixDomainSocketAddress.of(
                System.getProperty("stubs.localsocket.path", endpoint.getName())));
    }

    @Implementation
    protected boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    @Implementation
    protected InputStream getInputStream() {
        return in(channel);
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return out(channel);
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        channel.shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        channel.shutdownOutput();
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }

    /**
     * The channel's reading end. Channels.newInputStream would hold the channel's blocking lock while it waits,
     * which stops every write meanwhile.
     */
    static InputStream in(final SocketChannel channel) {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return channel.read(ByteBuffer.wrap(b, off, len));
            }
        };
    }

    /** The channel's writing end. */
    static OutputStream out(final SocketChannel channel) {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
                while (buffer.hasRemaining()) {
                    channel.write(buffer);
                }
            }
        };
    }
}
