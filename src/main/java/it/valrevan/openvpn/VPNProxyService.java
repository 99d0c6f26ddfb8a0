/*
 * Keeps a blocking TCP link to a local port, read on a background thread, and turns each message
 * it receives into a `ProxyController` call on the main thread. `onBind` creates the main-looper
 * `Handler` first and then starts the worker, and `onDestroy` stops it. The worker and the main
 * thread share the `stopRequested` flag. The worker polls once a second until
 * `ProxyController.getPort` gives a positive port, then connects. On any short, oversized or
 * failing read it drops the socket and reconnects.
 */
package it.valrevan.openvpn;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class VPNProxyService extends Service {
    /**
     * Clients in the same process get this service instance back through `getService`.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * The worker posts to this handler, so `onBind` sets it before the thread starts.
     */
    private Handler handler;
    private boolean stopRequested;
    private Thread workerThread;

    /**
     * Creates a thread only when none is running. Resetting the flag lets a stopped service be
     * bound and started again.
     */
    private void startWorker() {
        if (workerThread == null) {
            stopRequested = false;
            workerThread = new Thread() {
                private SocketChannel socket;

                @Override
                public void run() {
                    // The 8-byte header leaves 42 bytes for text. For example, a read of 20 bytes
                    // with a length of 12 fits, but a length of 50 is rejected below.
                    final ByteBuffer buffer = ByteBuffer.allocate(50);
                    while (!stopRequested) {
                        if (socket == null) {
                            try {
                                final int port = ProxyController.getPort(VPNProxyService.this);
                                // A port of zero or less leaves the socket null, so the loop
                                // sleeps and asks again.
                                if (port > 0) {
                                    socket = SocketChannel.open();
                                    socket.configureBlocking(true);
                                    socket.connect(new InetSocketAddress("127.0.0.1", port));
                                }
                            } catch (final Exception e) {
                                // If `open` or `connect` failed before the socket was assigned,
                                // this close throws and the inner catch swallows it.
                                try {
                                    socket.close();
                                } catch (final Exception e2) {
                                    // ignore
                                }
                                socket = null;
                            }
                        }
                        if (socket == null) {
                            try {
                                // `stopWorker` interrupts this sleep so the loop checks the stop
                                // flag again at once.
                                sleep(1000);
                            } catch (final Exception e) {
                                // ignore
                            }
                            continue;
                        }
                        try {
                            // message layout: int type, int length, then length bytes of text
                            ((Buffer) buffer).clear();
                            // Each read is handled as one message. A result of -1 at end of
                            // stream, or fewer than 8 bytes, drops the connection.
                            if (socket.read(buffer) < 8) {
                                socket.close();
                                socket = null;
                                continue;
                            }
                            ((Buffer) buffer).flip();
                            // `ByteBuffer` reads big-endian by default, so the sender must write
                            // both ints in that order.
                            final int type = buffer.getInt();
                            final int len = buffer.getInt();
                            // Rejects lengths that run past the bytes actually read.
                            if (len > buffer.remaining()) {
                                socket.close();
                                socket = null;
                                continue;
                            }
                            final String string;
                            if (len > 0) {
                                final byte[] str = new byte[len];
                                buffer.get(str);
                                // Decodes with the platform default charset.
                                string = new String(str);
                            } else
                                string = "";
                            // Type 1 starts, type 2 stops and type 3 delivers text. Any other type
                            // is read and ignored. Posting through the handler runs each call on
                            // the main thread.
                            switch (type) {
                                case 1: {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ProxyController.handleStart(VPNProxyService.this);
                                        }
                                    });
                                    break;
                                }
                                case 2: {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ProxyController.handleStop();
                                        }
                                    });
                                    break;
                                }
                                case 3: {
                                    final String message = string;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ProxyController.handleMessage(message);
                                        }
                                    });
                                    break;
                                }
                            }
                        } catch (final Exception e) {
                            try {
                                socket.close();
                            } catch (final Exception e2) {
                                // ignore
                            }
                            socket = null;
                            continue;
                        }
                    }
                    // Reached only after a stop request, so the connection does not outlive the
                    // service.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (final IOException e) {
                        }
                        socket = null;
                    }
                }
            };
            workerThread.start();
        }
    }

    /**
     * Clearing the field lets a later bind start a new thread without waiting for this one to
     * finish.
     */
    private void stopWorker() {
        if (workerThread != null) {
            stopRequested = true;
            workerThread.interrupt();
            workerThread = null;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // The handler is kept across binds and recreated only after `onDestroy` clears it.
        if (handler == null)
            handler = new Handler(getMainLooper());
        startWorker();
        return binder;
    }

    @Override
    public void onDestroy() {
        stopWorker();
        handler = null;
        super.onDestroy();
    }

    public class LocalBinder extends Binder {
        VPNProxyService getService() {
            return VPNProxyService.this;
        }
    }
}
