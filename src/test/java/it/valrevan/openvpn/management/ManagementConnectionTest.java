/*
 * These tests drive ManagementConnection over the shadowed local sockets, with the test playing
 * the peer through a raw LocalSocket. A frame is a 2-byte big-endian total length that counts
 * itself, a 4-byte id, a 1-byte type and a body. A string is a 2-byte length followed by its
 * bytes. A dynamic proxy records every callback as text in a blocking queue, so tests check both
 * order and arguments. In the SERVER role the test connects to the connection's name, and in the
 * CLIENT role the test listens and accepts. tearDown closes whatever raw end is left.
 */
package it.valrevan.openvpn.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ManagementConnectionTest {
    /**
     * These are the type bytes the tests write or expect in frames; only the types used here are
     * listed.
     */
    private static final int LOG_MESSAGE = 9, STATUS_CHANGED = 10, SET_MTU_REQUEST = 23,
            ADD_DNS_REQUEST = 27, STRING_REPLY = 33, BOOL_REPLY = 36;

    /**
     * The proxy fills this queue on whatever thread makes the callback, and the tests take entries
     * with a timed poll.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private ManagementConnection connection;
    private LocalSocket raw;

    /** Callbacks that note each call and answer the DNS request with true. */
    private ManagementConnection.ManagementCallbacks recorder() {
        return (ManagementConnection.ManagementCallbacks) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ManagementConnection.ManagementCallbacks.class},
                (proxy, method, args) -> {
                    events.add(method.getName() + Arrays.toString(Arrays.copyOfRange(args, 1, args.length)));
                    // This replies with the request id that arrives as args[1], which the first
                    // test then reads back as a BOOL_REPLY frame.
                    if (method.getName().equals("onAddDns"))
                        ((ManagementConnection) args[0]).sendBoolReply((Integer) args[1], true);
                    return null;
                });
    }

    @After
    public void tearDown() throws IOException {
        // raw can be null here, because the last test closes it itself and clears the field.
        if (raw != null)
            raw.close();
    }

    private static byte[] frame(int id, int type, byte[] body) {
        // The length field counts its own 2 bytes, the 4-byte id and the 1-byte type, so a "hello"
        // string body of 7 bytes gives a length of 14.
        ByteBuffer b = ByteBuffer.allocate(7 + body.length);
        b.putShort((short) (7 + body.length)).putInt(id).put((byte) type).put(body);
        return b.array();
    }

    private static byte[] string(String s) {
        // The prefix uses s.length(), which equals the byte count only for the single-byte ASCII
        // strings used here.
        return ByteBuffer.allocate(2 + s.length()).putShort((short) s.length()).put(s.getBytes()).array();
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        // readShort returns the total length, which includes the 2 bytes just read, so subtracting
        // 2 leaves the id, type and body. A BOOL_REPLY of length 8 leaves 6 bytes.
        byte[] msg = new byte[in.readShort() - 2];
        in.readFully(msg);
        return msg;
    }

    private LocalSocket connectRaw(String name) throws Exception {
        // The shadow socket refuses a connect until the connection's server has registered the
        // name. This loop retries every 20 ms, up to 1500 times (about 30 seconds).
        for (int i = 0; i < 1500; i++) {
            LocalSocket s = new LocalSocket();
            try {
                s.connect(new LocalSocketAddress(name));
                return s;
            } catch (IOException e) {
                Thread.sleep(20);
            }
        }
        throw new IOException("no server");
    }

    @Test
    public void framesAreSplitJoinedAndAnsweredWithTheRequestId() throws Exception {
        // In the SERVER role the connection listens under the name, and the test connects to it as
        // the client.
        connection = new ManagementConnection(recorder(), "mc-frames", ManagementConnection.Role.SERVER);
        connection.start();
        raw = connectRaw("mc-frames");
        OutputStream out = raw.getOutputStream();

        byte[] log = frame(1, LOG_MESSAGE, string("hello"));
        byte[] status = frame(2, STATUS_CHANGED, ByteBuffer.allocate(4).putInt(4).array());
        byte[] dns = frame(7, ADD_DNS_REQUEST, string("10.8.0.1"));
        // Two messages in one write, then one message in two writes.
        byte[] both = Arrays.copyOf(log, log.length + status.length);
        System.arraycopy(status, 0, both, log.length, status.length);
        // The shadow socket delivers each write as one chunk, so the reader gets both frames at
        // once and must split them.
        out.write(both);
        // The first 3 bytes are the length and one byte of the id. The pause lets the reader see
        // this partial frame before the rest arrives, so it must join the pieces.
        out.write(dns, 0, 3);
        Thread.sleep(50);
        out.write(dns, 3, dns.length - 3);

        // poll returns null after 30 seconds, so a missing callback fails here instead of hanging
        // the test.
        assertEquals("onLogMessage[hello]", events.poll(30, TimeUnit.SECONDS));
        assertEquals("onStatusChanged[4]", events.poll(30, TimeUnit.SECONDS));
        assertEquals("onAddDns[7, 10.8.0.1]", events.poll(30, TimeUnit.SECONDS));
        // BOOL_REPLY carries the request's id: length 8, id 7, type 36, value 1.
        byte[] reply = readFrame(new DataInputStream(raw.getInputStream()));
        // Six bytes are the 4-byte id, the 1-byte type and the 1-byte value.
        assertEquals(6, reply.length);
        ByteBuffer r = ByteBuffer.wrap(reply);
        assertEquals(7, r.getInt());
        assertEquals(BOOL_REPLY, r.get());
        assertEquals(1, r.get());
    }

    @Test
    public void aRequestTakesOnlyTheReplyWithItsIdAndType() throws Exception {
        // The server must exist before start(), because the CLIENT role connects to this name.
        LocalServerSocket server = new LocalServerSocket("mc-replies");
        connection = new ManagementConnection(recorder(), "mc-replies", ManagementConnection.Role.CLIENT);
        connection.start();
        raw = server.accept();
        // Closing the listener frees the name, and the accepted socket stays connected.
        server.close();
        DataInputStream in = new DataInputStream(raw.getInputStream());
        readFrame(in); // the client's PROCESS_PID

        // sendMtu blocks until its reply arrives, so it runs on another thread while the test
        // answers as the peer.
        CompletableFuture<Boolean> result = CompletableFuture.supplyAsync(() -> connection.sendMtu(1400));
        ByteBuffer request = ByteBuffer.wrap(readFrame(in));
        int id = request.getInt();
        assertEquals(SET_MTU_REQUEST, request.get());
        assertEquals(1400, request.getInt());

        OutputStream out = raw.getOutputStream();
        // This reply has the wrong id, and the next one has the right id but the wrong type.
        // Neither may complete the request, which the isDone check confirms.
        out.write(frame(id + 1, BOOL_REPLY, new byte[]{1}));
        out.write(frame(id, STRING_REPLY, string("x")));
        Thread.sleep(100);
        assertFalse(result.isDone());
        out.write(frame(id, BOOL_REPLY, new byte[]{0}));
        // A reply body of 0 makes sendMtu return false.
        assertFalse(result.get(30, TimeUnit.SECONDS));

        // The next request is free to go.
        CompletableFuture<Boolean> next = CompletableFuture.supplyAsync(() -> connection.sendDns("10.8.0.1"));
        ByteBuffer second = ByteBuffer.wrap(readFrame(in));
        int id2 = second.getInt();
        // Each request gets a new id, so a late reply to the first request cannot answer the
        // second.
        assertTrue(id2 != id);
        out.write(frame(id2, BOOL_REPLY, new byte[]{1}));
        assertTrue(next.get(30, TimeUnit.SECONDS));
    }

    /**
     * The timeout stops the test if a wait never ends, instead of hanging the run.
     */
    @Test(timeout = 120000)
    public void aWaitingRequestEndsOnlyByItsReplyOrTheLinkClosing() throws Exception {
        LocalServerSocket server = new LocalServerSocket("mc-wait");
        connection = new ManagementConnection(recorder(), "mc-wait", ManagementConnection.Role.CLIENT);
        assertFalse(connection.sendMtu(1400)); // not connected: the write fails
        connection.start();
        raw = server.accept();
        server.close();
        DataInputStream in = new DataInputStream(raw.getInputStream());
        readFrame(in);

        CompletableFuture<Boolean> result = new CompletableFuture<>();
        // A dedicated thread is used so the test can interrupt exactly the thread that waits
        // inside sendMtu.
        Thread requester = new Thread(() -> result.complete(connection.sendMtu(1400)));
        requester.start();
        int id = ByteBuffer.wrap(readFrame(in)).getInt();
        connection.sendLogMessage("meanwhile"); // reuses the send buffer
        // This consumes the log frame, so later readFrame calls stay aligned on frame boundaries.
        readFrame(in);
        // The interrupt must not end the wait; the request stays pending until its own reply
        // arrives.
        requester.interrupt();
        Thread.sleep(100);
        assertFalse(result.isDone());
        raw.getOutputStream().write(frame(id, BOOL_REPLY, new byte[]{1}));
        assertTrue(result.get(30, TimeUnit.SECONDS));

        CompletableFuture<Boolean> last = CompletableFuture.supplyAsync(() -> connection.sendDns("10.8.0.1"));
        readFrame(in);
        // Closing the peer while sendDns waits must end that request with false. raw is cleared so
        // tearDown does not close it a second time.
        raw.close();
        raw = null;
        assertFalse(last.get(30, TimeUnit.SECONDS));
    }
}
