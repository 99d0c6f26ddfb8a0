/*
 * Listening sockets live in one static table keyed by name. The constructor registers the name,
 * ShadowLocalSocket.connect looks it up through find, and offer queues the server's end of the new
 * pair. accept waits on the server's monitor until a socket is queued or the server is closed.
 * close unregisters the name and wakes any waiter, and reset empties the table between tests.
 */
package it.valrevan.openvpn.shadows;

import android.net.LocalServerSocket;
import android.net.LocalSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Test host stand-in for Android's listening local socket: names live in one table of the JVM,
 * and a ShadowLocalSocket that connects to a name is handed to accept().
 */
@Implements(LocalServerSocket.class)
public class ShadowLocalServerSocket {
    private static final Map<String, ShadowLocalServerSocket> servers = new HashMap<>();

    private String name;
    private final LinkedList<LocalSocket> pending = new LinkedList<>();
    private boolean closed;

    @Implementation
    protected void __constructor__(String name) throws IOException {
        synchronized (servers) {
            // A second server under a name already in the table fails, as binding a used address
            // would.
            if (servers.containsKey(name))
                throw new IOException("Address already in use");
            this.name = name;
            servers.put(name, this);
        }
    }

    static ShadowLocalServerSocket find(String name) {
        synchronized (servers) {
            return servers.get(name);
        }
    }

    synchronized void offer(LocalSocket socket) {
        pending.add(socket);
        notifyAll();
    }

    @Implementation
    protected synchronized LocalSocket accept() throws IOException {
        // The loop rechecks after every wakeup, because notifyAll can wake a waiter that has
        // nothing to take.
        while (pending.isEmpty() && !closed) {
            try {
                wait();
            } catch (InterruptedException e) {
                // Interruption becomes an IOException, since accept may throw only that.
                throw new IOException("interrupted");
            }
        }
        // Once closed, accept fails even if sockets are still queued.
        if (closed)
            throw new IOException("Socket closed");
        return pending.removeFirst();
    }

    @Implementation
    protected void close() {
        synchronized (servers) {
            // The entry is removed only while it is still this server's, so closing an old server
            // cannot unregister a newer one with the same name.
            if (servers.get(name) == this)
                servers.remove(name);
        }
        synchronized (this) {
            closed = true;
            notifyAll();
        }
    }

    @Resetter
    public static void reset() {
        synchronized (servers) {
            servers.clear();
        }
    }
}
