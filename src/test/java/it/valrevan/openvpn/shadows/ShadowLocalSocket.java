/*
 * Each shadow is one end of an in-memory pair linked through peer. connect creates the other
 * LocalSocket, links the two ends and queues the new end on the named server. A write copies the
 * bytes into a Chunk in the peer's inbox under the peer's monitor. A read takes from its own inbox
 * under its own monitor and blocks until data arrives or either end closes. close marks this end
 * and tells the peer, so the peer's pending reads drain and then end, and later writes on either
 * end fail.
 */
package it.valrevan.openvpn.shadows;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

/**
 * Test host stand-in for Android's local socket: two connected ends inside the one JVM. Each write
 * is one chunk, carrying the descriptors set with setFileDescriptorsForSend; a read never goes
 * past the end of a chunk (as a unix stream read stops at a message that carries descriptors),
 * and getAncillaryFileDescriptors returns the descriptors of the chunk last read, once.
 */
@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /**
     * offset counts the bytes of data already read; the chunk leaves the inbox once offset reaches
     * the data length.
     */
    private static class Chunk {
        final byte[] data;
        int offset;
        final FileDescriptor[] fds;

        Chunk(byte[] data, FileDescriptor[] fds) {
            this.data = data;
            this.fds = fds;
        }
    }

    /**
     * The inbox is guarded by this object's monitor, and the peer's send adds to it while holding
     * that same monitor.
     */
    private final LinkedList<Chunk> inbox = new LinkedList<>();
    private ShadowLocalSocket peer;
    private boolean closed;
    private boolean peerClosed;
    private FileDescriptor[] fdsForSend;
    private FileDescriptor[] fdsReceived;

    /**
     * The constructors do nothing, so no native socket is made and peer stays null until connect.
     */
    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void __constructor__(int sockType) {
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // With no server under the name, connect fails with "Connection refused", the error the
        // tests' connect loop retries on.
        ShadowLocalServerSocket server = ShadowLocalServerSocket.find(endpoint.getName());
        if (server == null)
            throw new IOException("Connection refused");
        LocalSocket accepted = new LocalSocket();
        ShadowLocalSocket other = Shadow.extract(accepted);
        // Each end's peer field is set under that end's own lock, one lock at a time, so no two
        // locks are ever held together.
        synchronized (this) {
            peer = other;
        }
        synchronized (other) {
            other.peer = this;
        }
        server.offer(accepted);
    }

    @Implementation
    protected synchronized boolean isConnected() {
        return peer != null;
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
        // The array stays set, and send attaches it to every later write until it is replaced.
        fdsForSend = fds;
    }

    @Implementation
    protected synchronized FileDescriptor[] getAncillaryFileDescriptors() {
        // The descriptors are handed out once, so a second call returns null until another chunk
        // with descriptors is read.
        FileDescriptor[] fds = fdsReceived;
        fdsReceived = null;
        return fds;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        // Only a connected end has streams; the accepted end gets its peer during the other end's
        // connect.
        if (peer == null)
            throw new IOException("not connected");
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                // A single-byte read returns the byte as 0 to 255, or -1 at end of stream.
                return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return receive(b, off, len);
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (peer == null)
            throw new IOException("not connected");
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // Each single-byte write becomes its own chunk.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                send(b, off, len);
            }
        };
    }

    @Implementation
    protected void close() {
        ShadowLocalSocket other;
        synchronized (this) {
            // After close, this end's reads fail with "Socket closed". The peer's reads still
            // return data already queued before reporting end of stream.
            closed = true;
            other = peer;
            notifyAll();
        }
        if (other != null)
            other.peerClosed();
    }

    @Implementation
    protected void shutdownInput() {
        close();
    }

    @Implementation
    protected void shutdownOutput() {
        close();
    }

    private synchronized void peerClosed() {
        peerClosed = true;
        notifyAll();
    }

    private void send(byte[] b, int off, int len) throws IOException {
        // The bytes are copied, so the caller may reuse its buffer as soon as write returns.
        byte[] data = new byte[len];
        System.arraycopy(b, off, data, 0, len);
        FileDescriptor[] fds = fdsForSend;
        ShadowLocalSocket other;
        synchronized (this) {
            // A write fails if either end has closed.
            if (closed || peerClosed)
                throw new IOException("Broken pipe");
            other = peer;
        }
        // The peer's monitor guards its inbox and wakes a reader blocked in its receive.
        synchronized (other) {
            other.inbox.add(new Chunk(data, fds));
            other.notifyAll();
        }
    }

    private synchronized int receive(byte[] b, int off, int len) throws IOException {
        // The read waits until data arrives or either end closes.
        while (inbox.isEmpty() && !closed && !peerClosed) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new IOException("interrupted");
            }
        }
        if (closed)
            throw new IOException("Socket closed");
        // The peer has closed and nothing is left to read, so -1 reports end of stream.
        if (inbox.isEmpty())
            return -1;
        Chunk chunk = inbox.getFirst();
        // Descriptors are taken only when a chunk's first byte is read, so reading the rest of
        // that chunk does not report them again.
        if (chunk.offset == 0 && chunk.fds != null)
            fdsReceived = chunk.fds;
        // A read never spans chunks. For a 10-byte chunk, reading 3 returns 3 with offset 3;
        // reading 100 then returns 7 and removes the chunk.
        int n = Math.min(len, chunk.data.length - chunk.offset);
        System.arraycopy(chunk.data, chunk.offset, b, off, n);
        chunk.offset += n;
        if (chunk.offset == chunk.data.length)
            inbox.removeFirst();
        return n;
    }
}
