/*
 * Carries a framed binary request and reply protocol over an Android local socket between two
 * processes. One side is SERVER, which binds the name and accepts one peer, and the other is
 * CLIENT. A reader thread, started by start(), connects and then loops: it reads bytes, cuts them
 * into frames and dispatches each frame by type. Most types go to the ManagementCallbacks
 * listener; reply types go to a thread blocked in sendAndWait. Every send takes sendLock in
 * beginMessage, writes into the shared sendBuffer and releases the lock in flushBuffer. Only one
 * waiting request can be outstanding at once, and file descriptors travel as socket ancillary data
 * beside a frame, not in its body.
 */
package it.valrevan.openvpn.management;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import it.valrevan.openvpn.Credentials;
import it.valrevan.openvpn.VpnConnection;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ManagementConnection {

    /**
     * SERVER makes connectSocket listen on socketName and accept a peer. CLIENT connects to that
     * name and, once connected, sends its own process id.
     */
    public enum Role {
        CLIENT,
        SERVER
    }

    /**
     * Each ordinal is the one-byte type code on the wire, so both peers must use this exact order;
     * inserting or moving a constant changes the code of every constant after it. STRING_REPLY
     * through FD_REPLY are matched against the waiting request in parseMessages, and the other
     * types go to the listener.
     */
    private enum MessageType {
        /**
         * Default for messageType until the header is parsed, and the value of pendingType after a
         * wait is released; the dispatch switch has no case for it.
         */
        NONE,
        PROCESS_PID,
        CLOSE_CONNECTION_REQUEST,
        CLOSE_CONNECTION_REPLY,
        RELEASE_REPLY_WAIT_LOCK,
        CMD_PAUSE,
        CMD_RESUME,
        CMD_RESTART,
        CMD_STOP,
        LOG_MESSAGE,
        STATUS_CHANGED,
        COUNTERS_UPDATED,
        START_LICENSE_CHECK,
        IPV4_TUN_GATEWAY,
        PRIVATE_KEY_PASSWORD_REQUEST,
        STATIC_KEY_PASSWORD_REQUEST,
        USER_AUTHENTICATION_REQUEST,
        ONE_TIME_PASSWORD_REQUEST,
        PROXY_AUTHENTICATION_REQUEST,
        SAVE_SERVER_CERTIFICATE_REQUEST,
        PROTECT_FD_REQUEST,
        OPEN_TUN_REQUEST,
        CLOSE_TUN_REQUEST,
        SET_MTU_REQUEST,
        ADD_ADDRESS_REQUEST,
        ADD_ROUTE_REQUEST,
        EXCLUDE_ROUTE_REQUEST,
        ADD_DNS_REQUEST,
        ADD_DOMAIN_REQUEST,
        RSA_ENCRYPTION_REQUEST,
        GROUP_SELECT_REQUEST,
        CONNECTION_INDEX_CHANGED,
        LINK_ADDRESS_RESOLVED,
        STRING_REPLY,
        USER_PASSWORD_REPLY,
        PASSWORD_REPLY,
        BOOL_REPLY,
        INT_REPLY,
        BYTE_ARRAY_REPLY,
        FD_REPLY
    }

    private Role role;
    private String socketName;
    private ManagementCallbacks listener;
    /**
     * Created once in the constructor, so start() can be called only once; Thread.start throws on
     * a second call.
     */
    private Thread readerThread;
    /**
     * Assigned on the reader thread by connectSocket and stays null until a connection exists,
     * which shutdown checks for the SERVER role.
     */
    private LocalSocket socket;
    /**
     * Null until readLoop connects, so a send made earlier fails inside flushBuffer and returns
     * false.
     */
    private OutputStream output;
    /**
     * Shared by every outgoing message and guarded by sendLock. It is replaced by a larger buffer
     * when one message does not fit, and it is never shrunk.
     */
    private ByteBuffer sendBuffer;
    /**
     * Held from beginMessage until flushBuffer, or until sendAndWait's early return, so one
     * message is built and written at a time. A Lock object is used rather than synchronized
     * because locking and unlocking happen in different methods.
     */
    private final Lock sendLock;

    private boolean connected;
    private boolean running;
    /**
     * Set by either side of the close exchange or by shutdown. readLoop checks it only before each
     * read.
     */
    private boolean closeRequested;
    /**
     * Guards pendingId, pendingType, expectingReply and replyValues, and is the monitor that
     * sendAndWait waits on.
     */
    private final Object replyLock;
    private final Object writeLock;
    /**
     * Incremented under sendLock for each message, so the first id is 1. pendingId uses 0 to mean
     * none pending and -1 to mean a released wait.
     */
    private int sequence;
    /**
     * Id of the request waiting in sendAndWait. A reply is accepted only when both its id and its
     * type match pendingId and pendingType.
     */
    private int pendingId;
    private MessageType pendingType;
    /**
     * True when the waiting request may also be ended by a RELEASE_REPLY_WAIT_LOCK message or by
     * shutdown, not only by its reply or a disconnect.
     */
    private boolean expectingReply;
    /**
     * Values decoded from a matched reply, in wire order; sendAndWait takes exactly valuesCount of
     * them from the front.
     */
    private LinkedList<Object> replyValues;

    /**
     * Starting size of both the send buffer and the receive buffer.
     */
    private final int bufferSize = 1024;
    /**
     * Covers the 2-byte length and the 4-byte id; beginMessage adds one byte for the type, so a
     * frame is its body size plus 7.
     */
    private final int headerSize = 6;
    /**
     * Size of the length prefix of a frame and of each string or byte array. It is also the offset
     * of the id inside a frame.
     */
    private final int lengthFieldSize = 2;

    /**
     * Only stores state and builds the reader thread; nothing connects until start().
     */
    public ManagementConnection(ManagementCallbacks listener, String socketName, Role role) {
        this.listener = listener;
        this.socketName = socketName;
        this.role = role;

        closeRequested = false;
        writeLock = new Object();
        replyLock = new Object();
        pendingId = 0;
        expectingReply = false;
        replyValues = new LinkedList<Object>();
        sequence = 0;
        running = false;
        connected = false;
        sendBuffer = ByteBuffer.allocate(bufferSize);
        sendLock = new ReentrantLock();
        readerThread = new Thread() {
            @Override
            public void run() {
                super.run();
                // running is true only while readLoop is executing on this thread, and isRunning
                // reports it.
                running = true;
                readLoop();
                running = false;
            }
        };
    }

    /**
     * Takes sendLock and returns with it still held. The caller must finish with flushBuffer or
     * sendAndWait, which release it, or every later send blocks. bodySize must cover every byte
     * the caller puts after the header.
     */
    private ByteBuffer beginMessage(MessageType t, int bodySize) {
        sendLock.lock();

        // Header: length (filled in on send), message id, message type
        int msgSize = bodySize + headerSize + 1;
        // Example: a 2000-byte body needs 2007 bytes, more than the 1024 default, so a new
        // 2007-byte buffer is allocated and kept for later messages.
        if (msgSize > sendBuffer.capacity())
            sendBuffer = ByteBuffer.allocate(msgSize);

        ((Buffer) sendBuffer).clear();
        // Placeholder for the length; flushBuffer overwrites offset 0 with the final position.
        sendBuffer.putShort((short) 0);
        // The id is taken while sendLock is held, so ids are unique and increase in the order
        // messages are written.
        sendBuffer.putInt(++sequence);
        sendBuffer.put((byte) t.ordinal());

        return sendBuffer;
    }

    /**
     * Decodes every complete frame between position and limit. Position is left at the first byte
     * of an incomplete trailing frame, so readLoop can keep it for the next read. A bad header
     * skips its frame. Exceptions from a bad body or from a listener are swallowed after the
     * frame's bytes are already consumed.
     */
    private void parseMessages(ByteBuffer msgBuffer) {
        while (msgBuffer.remaining() >= lengthFieldSize) {
            // The length counts the whole frame, header included. Example: with 15 bytes buffered
            // and a first length of 10, that frame is cut and position moves by 10; if the next
            // length is 12 but only 5 bytes remain, the loop stops.
            int msgSize = msgBuffer.getShort(msgBuffer.position());
            if (msgSize > msgBuffer.remaining())
                break;

            // The duplicate shares the bytes but has its own position and limit, so body reads
            // cannot run past this frame while the outer buffer is already advanced.
            ByteBuffer message = msgBuffer.duplicate();
            ((Buffer) msgBuffer).position(msgBuffer.position() + msgBuffer.getShort(msgBuffer.position()));

            int messageId = 0;
            MessageType messageType = MessageType.NONE;
            // An ordinal beyond the enum, or a length that does not fit the buffer, throws here,
            // and that frame is skipped.
            try {
                ((Buffer) message).limit(message.position() + message.getShort());
                messageId = message.getInt();
                messageType = MessageType.values()[message.get()];
            } catch (Exception ex) {
                continue;
            }

            try {
                switch (messageType) {
                    case PROCESS_PID:
                        listener.onProcessId(this, message.getInt());
                        break;
                    // The peer asked to close: this side acknowledges and stops reading once this
                    // batch is parsed.
                    case CLOSE_CONNECTION_REQUEST:
                        closeRequested = true;
                        sendCloseReply();
                        break;
                    // The peer acknowledged this side's close request.
                    case CLOSE_CONNECTION_REPLY:
                        closeRequested = true;
                        break;
                    case CMD_PAUSE:
                        listener.onPause(this);
                        break;
                    case CMD_RESUME:
                        listener.onResume(this);
                        break;
                    case CMD_RESTART:
                        listener.onRestart(this);
                        break;
                    case CMD_STOP:
                        listener.onStop(this);
                        break;
                    case LOG_MESSAGE:
                        listener.onLogMessage(this, readString(message));
                        break;
                    case STATUS_CHANGED:
                        listener.onStatusChanged(this, message.getInt());
                        break;
                    case COUNTERS_UPDATED:
                        listener.onCounters(this, message.getLong(), message.getLong(),
                                message.getLong(), message.getLong());
                        break;
                    case START_LICENSE_CHECK:
                        listener.onLicenseCheck(this);
                        break;
                    // Requests hand their messageId to the listener. An answer must be sent with
                    // that same id, or the requester's pendingId will not match it.
                    case CONNECTION_INDEX_CHANGED:
                        listener.onConnectionIndexChanged(this, messageId, message.getInt());
                        break;
                    // Java evaluates arguments left to right, so the argument order here is the
                    // wire order, matching the order in which sendLinkAddress writes the fields.
                    case LINK_ADDRESS_RESOLVED:
                        listener.onLinkAddressResolved(this, messageId, readString(message),
                                message.getInt(), readString(message), readString(message),
                                message.getInt(), readString(message));
                        break;
                    case IPV4_TUN_GATEWAY:
                        listener.onTunGateway(this, messageId, message.getInt());
                        break;
                    case PRIVATE_KEY_PASSWORD_REQUEST:
                        listener.onPrivateKeyPasswordRequest(this, messageId);
                        break;
                    case STATIC_KEY_PASSWORD_REQUEST:
                        listener.onStaticKeyPasswordRequest(this, messageId);
                        break;
                    case USER_AUTHENTICATION_REQUEST:
                        listener.onUserAuthenticationRequest(this, messageId);
                        break;
                    case ONE_TIME_PASSWORD_REQUEST:
                        listener.onOneTimePassword(this, messageId, readString(message),
                                readString(message), readString(message));
                        break;
                    case PROXY_AUTHENTICATION_REQUEST:
                        listener.onProxyAuthenticationRequest(this, messageId);
                        break;
                    case SAVE_SERVER_CERTIFICATE_REQUEST:
                        // readBoolean returns a boxed value; it is unboxed here, while the reply
                        // cases store the boxed value itself.
                        listener.onSaveServerCertificate(this, messageId, readString(message),
                                readBoolean(message).booleanValue());
                        break;

                    case GROUP_SELECT_REQUEST:
                        // A count followed by that many length-prefixed strings; a count of 0
                        // gives an empty list.
                        int count = message.getInt();
                        ArrayList<String> groups = new ArrayList<String>();
                        for (int i = 0; i < count; i++)
                            groups.add(readString(message));
                        listener.onGroupSelect(this, messageId, groups);
                        break;

                    case SET_MTU_REQUEST:
                        listener.onSetMtu(this, messageId, message.getInt());
                        break;
                    case ADD_ADDRESS_REQUEST:
                        listener.onAddAddress(this, messageId, readString(message),
                                message.getInt());
                        break;
                    case ADD_ROUTE_REQUEST:
                        listener.onAddRoute(this, messageId, readString(message),
                                message.getInt(), readString(message), message.getInt());
                        break;
                    case EXCLUDE_ROUTE_REQUEST:
                        listener.onExcludeRoute(this, messageId, readString(message), message.getInt());
                        break;
                    case ADD_DNS_REQUEST:
                        listener.onAddDns(this, messageId, readString(message));
                        break;
                    case ADD_DOMAIN_REQUEST:
                        listener.onAddDomain(this, messageId, readString(message));
                        break;
                    // Matches openTun's body: mtu, dns, one flag byte, then a byte array that may
                    // be null (length -1).
                    case OPEN_TUN_REQUEST:
                        listener.onOpenTun(this, messageId, message.getInt(),
                                message.getInt(), readBoolean(message), readBytes(message));
                        break;
                    case CLOSE_TUN_REQUEST:
                        listener.onCloseTun(this, messageId);
                        break;
                    case RSA_ENCRYPTION_REQUEST:
                        listener.onRsaEncryption(this, messageId, readBytes(message));
                        break;
                    case PROTECT_FD_REQUEST:
                        // The descriptor came as ancillary data with the read that delivered this
                        // frame; -1 is passed when there was none.
                        int fd = receiveFileDescriptor();
                        listener.onProtectFd(this, messageId, fd);
                        break;
                    case RELEASE_REPLY_WAIT_LOCK:
                        // Passing false ends only a wait sent with expectingReply; a plain request
                        // keeps waiting.
                        releaseReplyWait(false);
                        break;
                    case FD_REPLY:
                        // Reply cases run on the reader thread and hand their values to the
                        // waiting sender: they add them to replyValues, set pendingId to 0 and
                        // notify. A reply whose id or type does not match, such as one arriving
                        // after its wait was released, is dropped with its body unread; the outer
                        // position has already moved past the frame.
                        synchronized (replyLock) {
                            if (pendingId == messageId && pendingType == messageType) {
                                int fd1 = -1;
                                // The descriptor arrives as ancillary data with the last read, not
                                // inside the body. Its integer value is read through
                                // descriptorNumber, and -1 is stored when none came or the call
                                // fails.
                                FileDescriptor[] fds = socket.getAncillaryFileDescriptors();
                                if (fds != null && fds.length > 0) {
                                    try {
                                        fd1 = descriptorNumber(fds[0]);
                                    } catch (Exception ex) {
                                    }
                                }
                                replyValues.add(fd1);
                                pendingId = 0;
                                replyLock.notify();
                            }
                        }
                        break;

                    case STRING_REPLY:
                        synchronized (replyLock) {
                            if (pendingId == messageId && pendingType == messageType) {
                                replyValues.add(readString(message));
                                pendingId = 0;
                                replyLock.notify();
                            }
                        }
                        break;
                    case BOOL_REPLY:
                        synchronized (replyLock) {
                            if (pendingId == messageId && pendingType == messageType) {
                                replyValues.add(readBoolean(message));
                                pendingId = 0;
                                replyLock.notify();
                            }
                        }
                        break;
                    case PASSWORD_REPLY:
                        // Two values, in the order sendPasswordReply writes them: the string, then
                        // the flag. Callers cast values[0] and values[1] to match.
                        synchronized (replyLock) {
                            if (pendingId == messageId && pendingType == messageType) {
                                replyValues.add(readString(message));
                                replyValues.add(readBoolean(message));
                                pendingId = 0;
                                replyLock.notify();
                            }
                        }
                        break;
                    case USER_PASSWORD_REPLY:
                        // Three values, username, password and flag, in the order
                        // sendUserPasswordReply writes them.
                        synchronized (replyLock) {
                            if (pendingId == messageId && pendingType == messageType) {
                                replyValues.add(readString(message));
                                replyValues.add(readString(message));
                                replyValues.add(readBoolean(message));
                                pendingId = 0;
                                replyLock.notify();
                            }
                        }
                        break;
                    case INT_REPLY:
                        synchronized (replyLock) {
                            if (pendingId == messageId && pendingType == messageType) {
                                replyValues.add(message.getInt());
                                pendingId = 0;
                                replyLock.notify();
                            }
                        }
                        break;
                    case BYTE_ARRAY_REPLY:
                        synchronized (replyLock) {
                            if (pendingId == messageId && pendingType == messageType) {
                                replyValues.add(readBytes(message));
                                pendingId = 0;
                                replyLock.notify();
                            }
                        }
                        break;
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Writes a length prefix, then the bytes from String.getBytes() in the platform default
     * charset. Null is sent as length -1 with no bytes and read back as null, while an empty
     * string is sent as length 0 and read back as an empty string. Callers size the body with the
     * same getBytes() length.
     */
    private void writeString(ByteBuffer msgBuffer, String s) {
        if (s == null)
            msgBuffer.putShort((short) -1);
        else {
            byte[] buf = s.getBytes();
            msgBuffer.putShort((short) buf.length);
            msgBuffer.put(buf);
        }
    }

    /**
     * One byte: 1 for true, 0 for false.
     */
    private void writeBoolean(ByteBuffer msgBuffer, boolean flag) {
        msgBuffer.put((byte) (flag ? 1 : 0));
    }

    /**
     * Same layout as writeString; a null array and an empty array stay distinct (-1 versus 0).
     */
    private void writeBytes(ByteBuffer msgBuffer, byte[] buffer) {
        if (buffer == null)
            msgBuffer.putShort((short) -1);
        else {
            msgBuffer.putShort((short) buffer.length);
            msgBuffer.put(buffer);
        }
    }

    /**
     * Plain request: no descriptor, and a RELEASE_REPLY_WAIT_LOCK message cannot end it.
     */
    private Object[] sendAndWait(ByteBuffer msgBuffer, MessageType expectedType, int valuesCount) {
        return sendAndWait(msgBuffer, expectedType, valuesCount, -1, false);
    }

    /**
     * For requests that a release message or shutdown may end early.
     */
    private Object[] sendAndWait(ByteBuffer msgBuffer, MessageType expectedType, int valuesCount,
                                 boolean expectingReply) {
        return sendAndWait(msgBuffer, expectedType, valuesCount, -1, expectingReply);
    }

    /**
     * Attaches descriptor fd to the request frame.
     */
    private Object[] sendAndWait(ByteBuffer msgBuffer, MessageType expectedType, int valuesCount,
                                 int fd) {
        return sendAndWait(msgBuffer, expectedType, valuesCount, fd, false);
    }

    /**
     * Sends the frame built by beginMessage and blocks until parseMessages stores a matching
     * reply, then returns that reply's first valuesCount values. It returns null if another
     * request is pending, the write fails, or the wait is released. replyLock is held from
     * registering pendingId until the wait begins, so the reader cannot check a reply before
     * pendingId is set.
     */
    private Object[] sendAndWait(ByteBuffer msgBuffer, MessageType expectedType, int valuesCount,
                                 int fd, boolean expectingReply) {
        Object[] values = null;
        synchronized (replyLock) {
            // The slot is free when pendingId is 0 or -1. sendLock is released here because
            // flushBuffer will not run on this path.
            if (pendingId > 0) {
                // Another request is still waiting for its reply
                sendLock.unlock();
                return null;
            }

            // Reads the id that beginMessage wrote at offset 2, just after the length field. It is
            // kept here, as the send buffer is reused by other messages once flushBuffer unlocks it.
            int id = msgBuffer.getInt(lengthFieldSize);
            // Registered before the write, so a reply that arrives quickly still finds a match.
            pendingId = id;
            pendingType = expectedType;
            this.expectingReply = expectingReply;
            // Queued before flushBuffer so that it goes out with this frame's write.
            if (fd >= 0)
                sendFileDescriptor(fd);

            if (flushBuffer(msgBuffer)) {
                // Clears the queued descriptor so the next write does not carry it again.
                socket.setFileDescriptorsForSend(null);
                // Only the reply, a release or a disconnect ends the wait.
                while (pendingId == id) {
                    try {
                        // wait releases replyLock, which lets the reader thread enter its reply
                        // case. An interrupt or a spurious wake-up just loops back to the check.
                        replyLock.wait();
                    } catch (Exception ex) {
                    }
                }

                // A notify from a matching reply leaves pendingId at 0. releaseReplyWait and a
                // disconnect leave it at -1.
                if (pendingId != -1) { // If not cancelled
                    // Example: a PASSWORD_REPLY queued a string and a flag, so with valuesCount 2,
                    // values[0] is the password and values[1] is the flag.
                    values = new Object[valuesCount];
                    for (int i = 0; i < valuesCount; i++)
                        values[i] = replyValues.pollFirst();
                }
            } else {
                // Nothing was sent, so the slot is freed at once.
                pendingId = 0;
            }
        }
        return values;
    }

    /**
     * Stamps the frame length and writes the frame. It releases sendLock in every case, even when
     * the write throws, and returns true only when the write completed.
     */
    private boolean flushBuffer(ByteBuffer msgBuffer) {
        boolean result = false;
        try {
            // The position after the last put is the frame size. Example: a BOOL_REPLY has 2+4+1
            // header bytes plus 1 body byte, so 8 is written at offset 0.
            msgBuffer.putShort(0, (short) msgBuffer.position());
            synchronized (writeLock) {
                output.write(msgBuffer.array(), 0, msgBuffer.position());
            }
            result = true;
        } catch (Exception ex) {
        } finally {
            sendLock.unlock();
        }
        return result;
    }

    /**
     * Reverse of writeString: -1 gives null, otherwise len bytes are decoded in the default
     * charset. A length beyond the frame's limit throws BufferUnderflowException, which
     * parseMessages swallows.
     */
    private String readString(ByteBuffer msgBuffer) {
        int len = msgBuffer.getShort();
        String s = null;
        if (len != -1) {
            byte[] buf = new byte[len];
            msgBuffer.get(buf);
            s = new String(buf);
        }
        return s;
    }

    /**
     * Same layout as readString, without decoding; -1 gives null.
     */
    private byte[] readBytes(ByteBuffer msgBuffer) {
        int len = msgBuffer.getShort();
        byte[] buf = null;
        if (len != -1) {
            buf = new byte[len];
            msgBuffer.get(buf);
        }
        return buf;
    }

    private Boolean readBoolean(ByteBuffer msgBuffer) {
        // Any byte other than 1 reads as false.
        return msgBuffer.get() == 1;
    }

    /**
     * Builds a FileDescriptor for a raw descriptor number through descriptorOf. The descriptor is
     * queued for the next socket write. On failure nothing is attached and the message goes out
     * without it.
     */
    private void sendFileDescriptor(int fd) {
        try {
            FileDescriptor fileDescriptor = descriptorOf(fd);

            FileDescriptor[] sendArray = {fileDescriptor};
            socket.setFileDescriptorsForSend(sendArray);
        } catch (Exception ex) {
        }
    }

    /**
     * Runs on the reader thread for the whole life of the link. It connects, has a client send its
     * process id, then reads and parses until the stream ends, a close exchange finishes or an
     * exception occurs. Any exception ends the loop silently, and the cleanup after the try runs
     * in every case.
     */
    private void readLoop() {
        try {
            // Blocks here; a SERVER waits until a peer connects, which shutdown can force.
            socket = connectSocket();
            InputStream input = socket.getInputStream();
            output = socket.getOutputStream();
            connected = true;

            // The client first reports -1 to its own listener, then sends its pid, which reaches
            // the peer's listener through PROCESS_PID.
            if (role == Role.CLIENT) {
                listener.onProcessId(ManagementConnection.this, -1);
                sendProcessId(android.os.Process.myPid());
            }

            // Between reads, position and limit both equal the number of bytes held but not yet
            // parsed, and each new read appends after them.
            byte[] buffer = new byte[bufferSize];
            ByteBuffer msgBuffer = ByteBuffer.wrap(buffer);
            ((Buffer) msgBuffer).limit(0);
            while (!closeRequested) {
                // Reads into the free tail of the array. The ByteBuffer wraps the same array, so
                // the new bytes become visible once limit grows.
                int inbytes = input.read(buffer, msgBuffer.position(),
                        msgBuffer.capacity() - msgBuffer.position());
                // End of stream (-1), or a read of no bytes, ends the link.
                if (inbytes <= 0) {
                    break;
                }
                ((Buffer) msgBuffer).limit(msgBuffer.limit() + inbytes);
                // The first buffered frame's length sits at offset 0 because compact always moves
                // unparsed bytes to the start. If that length exceeds the array, the array is
                // enlarged to exactly that size, and parsing waits for more bytes.
                if (msgBuffer.getShort(0) > msgBuffer.capacity()) {
                    // Grow the buffer to fit the incoming message
                    buffer = Arrays.copyOf(buffer, msgBuffer.getShort(0));
                    // Example: with 1024 bytes held and a first length of 1500, the new 1500-byte
                    // buffer keeps those 1024 bytes with position and limit at 1024, so the next
                    // read appends the other 476.
                    ByteBuffer biggerBuffer = ByteBuffer.wrap(buffer);
                    ((Buffer) biggerBuffer).position(msgBuffer.limit());
                    ((Buffer) biggerBuffer).limit(msgBuffer.limit());
                    msgBuffer = biggerBuffer;
                } else {
                    ((Buffer) msgBuffer).position(0);
                    // parseMessages reads from offset 0 and stops at the first partial frame.
                    parseMessages(msgBuffer);
                    // compact moves the unparsed tail to the start and sets position to its size;
                    // the next line pulls limit back to that size. Example: 15 bytes read, a
                    // 10-byte frame parsed, 5 bytes moved to offset 0, position and limit both 5.
                    msgBuffer.compact();
                    ((Buffer) msgBuffer).limit(msgBuffer.position());
                }
            }
            // Reached only when the loop exits normally.
            socket.close();
        } catch (Exception ex) {
        }

        // Runs after a normal exit and after an exception alike; any waiting sender is woken
        // before the listener hears of the disconnect.
        connected = false;
        // A request still waiting gets no reply any more.
        releaseReplyWait(true);
        listener.onDisconnected(this);
    }

    /**
     * SERVER binds socketName, accepts exactly one peer and closes the listening socket, so no
     * second peer can connect. CLIENT connects to the same name; the one-argument
     * LocalSocketAddress uses Android's abstract namespace.
     */
    private LocalSocket connectSocket() throws IOException {
        if (role == Role.SERVER) {
            LocalServerSocket server = new LocalServerSocket(socketName);
            // Also stored in the field, so shutdown sees a non-null socket once accept has
            // returned.
            socket = server.accept();
            server.close();
        } else {
            socket = new LocalSocket();
            socket.connect(new LocalSocketAddress(socketName));
        }
        return socket;
    }

    /**
     * Wakes a thread blocked in sendAndWait without a reply: any request when the link has ended,
     * else only requests sent with expectingReply. Setting pendingId to -1 makes that call return
     * null and lets new requests proceed.
     */
    private void releaseReplyWait(boolean linkEnded) {
        synchronized (replyLock) {
            if ((linkEnded || expectingReply) && pendingId > 0) {
                pendingId = -1;
                pendingType = MessageType.NONE;
                expectingReply = false;
                replyLock.notifyAll();
            }
        }
    }

    /**
     * The number of a descriptor: Android's FileDescriptor has the non-public getInt$ method; a
     * plain Java runtime (the test host) keeps it in the field fd.
     */
    private static int descriptorNumber(FileDescriptor descriptor) throws Exception {
        try {
            Method method = FileDescriptor.class.getDeclaredMethod("getInt$");
            return (int) method.invoke(descriptor);
        } catch (NoSuchMethodException ex) {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            return field.getInt(descriptor);
        }
    }

    /**
     * A FileDescriptor for a descriptor number, through setInt$ or, on a plain Java runtime, the
     * field fd.
     */
    private static FileDescriptor descriptorOf(int fd) throws Exception {
        FileDescriptor descriptor = new FileDescriptor();
        try {
            Method method = FileDescriptor.class.getDeclaredMethod("setInt$", int.class);
            method.invoke(descriptor, fd);
        } catch (NoSuchMethodException ex) {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            field.setInt(descriptor, fd);
        }
        return descriptor;
    }

    /**
     * Returns the number of the first descriptor received with the most recent read, or -1 if none
     * arrived or its number could not be read.
     */
    private int receiveFileDescriptor() {
        int fd = -1;

        try {
            FileDescriptor[] fds = socket.getAncillaryFileDescriptors();
            if (fds != null && fds.length > 0) {
                fd = descriptorNumber(fds[0]);
            }
        } catch (Exception ex) {
        }

        return fd;
    }

    /**
     * Every method is called on the reader thread, one frame at a time, so a slow callback delays
     * every later frame, including replies a sender is waiting for. A callback must not wait for a
     * reply on this connection, because the thread that would read that reply is the one running
     * the callback. Exceptions thrown here are swallowed by parseMessages.
     */
    public interface ManagementCallbacks {
        /**
         * pid is -1 when a client's own readLoop has just connected; otherwise it is the peer's
         * pid.
         */
        void onProcessId(ManagementConnection mc, int pid);

        /**
         * Called once at the end of each readLoop run, after any waiting request has been
         * released.
         */
        void onDisconnected(ManagementConnection mc);

        void onStatusChanged(ManagementConnection mc, int status);

        void onLogMessage(ManagementConnection mc, String message);

        void onPause(ManagementConnection mc);

        void onResume(ManagementConnection mc);

        void onRestart(ManagementConnection mc);

        void onStop(ManagementConnection mc);

        void onLicenseCheck(ManagementConnection mc);

        void onTunGateway(ManagementConnection mc, int messageID, int flags);

        void onCloseTun(ManagementConnection mc, int messageID);

        void onProtectFd(ManagementConnection mc, int messageID, int fd);

        void onOneTimePassword(ManagementConnection mc, int messageID,
                               String message, String inputType, String label);

        void onAddRoute(ManagementConnection mc, int messageID, String destination, int prefix,
                        String gateway, int metric);

        void onExcludeRoute(ManagementConnection mc, int messageID, String destination, int prefix);

        void onPrivateKeyPasswordRequest(ManagementConnection mc, int messageID);

        void onAddAddress(ManagementConnection mc, int messageID, String address, int prefix);

        void onLinkAddressResolved(ManagementConnection mc, int messageID, String linkName,
                                   int linkFlags, String localAddress, String remoteAddress, int port,
                                   String remoteInfo);

        void onRsaEncryption(ManagementConnection mc, int messageID, byte[] encryptionData);

        void onConnectionIndexChanged(ManagementConnection mc, int messageID, int index);

        void onSaveServerCertificate(ManagementConnection mc, int messageID, String certificate,
                                     boolean needFullChain);

        void onAddDns(ManagementConnection mc, int messageID, String address);

        void onAddDomain(ManagementConnection mc, int messageID, String domain);

        void onStaticKeyPasswordRequest(ManagementConnection mc, int messageID);

        void onUserAuthenticationRequest(ManagementConnection mc, int messageID);

        void onProxyAuthenticationRequest(ManagementConnection mc, int messageID);

        void onGroupSelect(ManagementConnection mc, int messageID, ArrayList<String> groups);

        void onSetMtu(ManagementConnection mc, int messageID, int mtu);

        void onOpenTun(ManagementConnection mc, int messageID, int mtu,
                       int dns, boolean flagIPv6, byte[] pushedOptions);

        /**
         * Totals and rates, in the order sendCounters writes them.
         */
        void onCounters(ManagementConnection mc, long in, long out,
                        long rateIn, long rateOut);
    }

    /**
     * Starts the reader thread, which makes the connection; sends attempted before the connection
     * exists return false.
     */
    public void start() {
        readerThread.start();
    }

    public boolean sendProcessId(int pid) {
        ByteBuffer msgBuffer = beginMessage(MessageType.PROCESS_PID, 4);
        msgBuffer.putInt(pid);
        return flushBuffer(msgBuffer);
    }

    /**
     * A reply reuses the request's id at offset 2 so the peer's pending request matches it. The
     * body is empty and the descriptor travels as ancillary data; with no descriptor (-1) the
     * reply goes out without one, so the peer's wait still ends.
     */
    public boolean sendFileDescriptorReply(int messageId, int fd) {
        ByteBuffer msgBuffer = beginMessage(MessageType.FD_REPLY, 0);
        msgBuffer.putInt(lengthFieldSize, messageId);
        if (fd >= 0)
            sendFileDescriptor(fd);
        boolean result = flushBuffer(msgBuffer);
        // Clears the queued descriptor so it is not resent with the next frame.
        socket.setFileDescriptorsForSend(null);
        return result;
    }

    /**
     * Body size is the 2-byte length plus the encoded string; for null, only the -1 prefix is
     * written.
     */
    public boolean sendStringReply(int messageId, String message) {
        ByteBuffer msgBuffer = beginMessage(MessageType.STRING_REPLY,
                lengthFieldSize + (message == null ? 0 : message.getBytes().length));
        // Overwrites the fresh id that beginMessage wrote with the request's id; the sequence
        // number is still used up.
        msgBuffer.putInt(lengthFieldSize, messageId);
        writeString(msgBuffer, message);
        return flushBuffer(msgBuffer);
    }

    /**
     * Body: username, password, then a close flag byte, matching the reader's USER_PASSWORD_REPLY
     * case.
     */
    public boolean sendUserPasswordReply(int messageId, String username,
                                         String password, boolean closeRequest) {
        ByteBuffer msgBuffer = beginMessage(MessageType.USER_PASSWORD_REPLY,
                lengthFieldSize + (username == null ? 0 : username.getBytes().length) +
                        lengthFieldSize + (password == null ? 0 : password.getBytes().length) +
                        1);
        msgBuffer.putInt(lengthFieldSize, messageId);
        writeString(msgBuffer, username);
        writeString(msgBuffer, password);
        writeBoolean(msgBuffer, closeRequest);
        return flushBuffer(msgBuffer);
    }

    public boolean sendPasswordReply(int messageId, String password, boolean closeRequest) {
        ByteBuffer msgBuffer = beginMessage(MessageType.PASSWORD_REPLY,
                lengthFieldSize + (password == null ? 0 : password.getBytes().length) +
                        1);
        msgBuffer.putInt(lengthFieldSize, messageId);
        writeString(msgBuffer, password);
        writeBoolean(msgBuffer, closeRequest);
        return flushBuffer(msgBuffer);
    }

    public boolean sendBoolReply(int messageId, boolean value) {
        ByteBuffer msgBuffer = beginMessage(MessageType.BOOL_REPLY, 1);
        msgBuffer.putInt(lengthFieldSize, messageId);
        writeBoolean(msgBuffer, value);
        return flushBuffer(msgBuffer);
    }

    public boolean sendByteArrayReply(int messageId, byte[] value) {
        ByteBuffer msgBuffer = beginMessage(MessageType.BYTE_ARRAY_REPLY,
                lengthFieldSize + (value == null ? 0 : value.length));
        msgBuffer.putInt(lengthFieldSize, messageId);
        writeBytes(msgBuffer, value);
        return flushBuffer(msgBuffer);
    }

    public boolean sendCounters(long bytesIn, long bytesOut,
                                long rateIn, long rateOut) {
        // Four 8-byte values make a 32-byte body.
        ByteBuffer msgBuffer = beginMessage(MessageType.COUNTERS_UPDATED, 8 * 4);
        msgBuffer.putLong(bytesIn);
        msgBuffer.putLong(bytesOut);
        msgBuffer.putLong(rateIn);
        msgBuffer.putLong(rateOut);
        return flushBuffer(msgBuffer);
    }

    /**
     * Sends a bodyless command, then a release message so that a peer blocked in a releasable
     * request, such as the password requests, stops waiting. The release is sent even if the
     * command's write failed.
     */
    public boolean sendCommand(MessageType type) {
        ByteBuffer msgBuffer = beginMessage(type, 0);
        boolean result = flushBuffer(msgBuffer);
        sendReleaseReplyWait();
        return result;
    }

    /**
     * Sends the state's ordinal, so both sides need the same ConnectionState order.
     */
    public boolean sendStatus(VpnConnection.ConnectionState status) {
        ByteBuffer msgBuffer = beginMessage(MessageType.STATUS_CHANGED, 4);
        msgBuffer.putInt(status.ordinal());
        return flushBuffer(msgBuffer);
    }

    public boolean sendLogMessage(String message) {
        ByteBuffer msgBuffer = beginMessage(MessageType.LOG_MESSAGE,
                lengthFieldSize + (message == null ? 0 : message.getBytes().length));
        writeString(msgBuffer, message);
        return flushBuffer(msgBuffer);
    }

    /**
     * Blocks until the peer's BOOL_REPLY. It returns false when the peer replies false, and also
     * when the request was not sent, was released, or the link ended.
     */
    public boolean sendAddAddress(String address, int prefix) {
        boolean result = false;

        ByteBuffer msgBuffer = beginMessage(MessageType.ADD_ADDRESS_REQUEST,
                lengthFieldSize + (address == null ? 0 : address.getBytes().length) +
                        4);
        writeString(msgBuffer, address);
        msgBuffer.putInt(prefix);

        Object[] values = sendAndWait(msgBuffer, MessageType.BOOL_REPLY, 1);
        if (values != null)
            result = (Boolean) values[0];

        return result;
    }

    /**
     * Body order is destination, prefix, gateway, metric, as the ADD_ROUTE_REQUEST case reads it.
     */
    public boolean sendAddRoute(String ip, int prefix, String gateway, int metric) {
        boolean result = false;

        ByteBuffer msgBuffer = beginMessage(MessageType.ADD_ROUTE_REQUEST,
                lengthFieldSize + (ip == null ? 0 : ip.getBytes().length) +
                        4 +
                        lengthFieldSize + (gateway == null ? 0 : gateway.getBytes().length) +
                        4);
        writeString(msgBuffer, ip);
        msgBuffer.putInt(prefix);
        writeString(msgBuffer, gateway);
        msgBuffer.putInt(metric);

        Object[] values = sendAndWait(msgBuffer, MessageType.BOOL_REPLY, 1);
        if (values != null)
            result = (Boolean) values[0];

        return result;
    }

    public boolean sendLinkAddress(String name, int flags, String localAddress,
                                   String remoteAddress, int port, String remoteInfo) {
        boolean result = false;

        // Example size for name "tun0" with the other strings null: 2+4, then 4, then 2, then 2,
        // then 4, then 2, which makes 20 bytes.
        ByteBuffer msgBuffer = beginMessage(MessageType.LINK_ADDRESS_RESOLVED,
                lengthFieldSize + (name == null ? 0 : name.getBytes().length) + 4 +
                        lengthFieldSize + (localAddress == null ? 0 : localAddress.getBytes().length) +
                        lengthFieldSize + (remoteAddress == null ? 0 : remoteAddress.getBytes().length) +
                        4 +
                        lengthFieldSize + (remoteInfo == null ? 0 : remoteInfo.getBytes().length));

        writeString(msgBuffer, name);
        msgBuffer.putInt(flags);
        writeString(msgBuffer, localAddress);
        writeString(msgBuffer, remoteAddress);
        msgBuffer.putInt(port);
        writeString(msgBuffer, remoteInfo);

        Object[] values = sendAndWait(msgBuffer, MessageType.BOOL_REPLY, 1);
        if (values != null)
            result = (Boolean) values[0];

        return result;
    }

    /**
     * Returns the peer's byte array. It returns null when no answer was obtained or when the peer
     * replied with a null array.
     */
    public byte[] encryptRsa(byte[] data) {
        byte[] output = null;

        ByteBuffer msgBuffer = beginMessage(MessageType.RSA_ENCRYPTION_REQUEST,
                lengthFieldSize + (data == null ? 0 : data.length));
        writeBytes(msgBuffer, data);

        Object[] values = sendAndWait(msgBuffer, MessageType.BYTE_ARRAY_REPLY, 1);
        if (values != null)
            output = (byte[]) values[0];

        return output;
    }

    public Credentials requestPasswordChallenge(String challenge) {
        // Asks with an empty input type and an empty label.
        return requestOneTimePassword(challenge, "", "");
    }

    public Credentials requestOneTimePassword(String message, String inputType, String label) {
        Credentials creds = null;

        ByteBuffer msgBuffer = beginMessage(MessageType.ONE_TIME_PASSWORD_REQUEST,
                (lengthFieldSize + (message == null ? 0 : message.getBytes().length)) +
                        (lengthFieldSize + (inputType == null ? 0 : inputType.getBytes().length)) +
                        (lengthFieldSize + (label == null ? 0 : label.getBytes().length)));

        writeString(msgBuffer, message);
        writeString(msgBuffer, inputType);
        writeString(msgBuffer, label);

        // Releasable wait: it returns null if the peer sends RELEASE_REPLY_WAIT_LOCK or shutdown
        // runs before the reply.
        Object[] values = sendAndWait(msgBuffer, MessageType.PASSWORD_REPLY, 2, true);
        if (values != null)
            creds = new Credentials((String) values[0], (boolean) values[1]);

        return creds;
    }

    /**
     * Sets closeRequested first, so readLoop stops after its current read. It then sends the close
     * request, which the peer answers, and then releases a releasable wait in progress. A plain
     * request still waiting is freed only when readLoop ends.
     */
    public void shutdown() {
        closeRequested = true;
        sendCloseRequest();
        readerThread.interrupt();
        releaseReplyWait(false);

        // A SERVER still blocked in accept has no socket yet. Connecting to its own name makes
        // accept return, and closeRequested then ends readLoop before any read.
        if (role == Role.SERVER && socket == null) {
            try {
                LocalSocket tempSocket = new LocalSocket();
                tempSocket.connect(new LocalSocketAddress(socketName));
                tempSocket.close();
            } catch (Exception ex) {
            }
        }
    }

    public boolean sendConnectionIndex(int index) {
        boolean result = false;

        ByteBuffer msgBuffer = beginMessage(MessageType.CONNECTION_INDEX_CHANGED, 4);
        msgBuffer.putInt(index);

        Object[] values = sendAndWait(msgBuffer, MessageType.BOOL_REPLY, 1);
        if (values != null)
            result = (Boolean) values[0];

        return result;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean sendTunGateway(int flags) {
        boolean result = false;

        ByteBuffer msgBuffer = beginMessage(MessageType.IPV4_TUN_GATEWAY, 4);
        msgBuffer.putInt(flags);

        Object[] values = sendAndWait(msgBuffer, MessageType.BOOL_REPLY, 1);
        if (values != null)
            result = (Boolean) values[0];

        return result;
    }

    public boolean sendDns(String address) {
        boolean result = false;

        ByteBuffer msgBuffer = beginMessage(MessageType.ADD_DNS_REQUEST,
                lengthFieldSize + (address == null ? 0 : address.getBytes().length));
        writeString(msgBuffer, address);

        Object[] values = sendAndWait(msgBuffer, MessageType.BOOL_REPLY, 1);
        if (values != null)
            result = (Boolean) values[0];

        return result;
    }

    /**
     * The peer sets closeRequested and answers with CLOSE_CONNECTION_REPLY, which sets it on this
     * side as well.
     */
    public boolean sendCloseRequest() {
        ByteBuffer msgBuffer = beginMessage(MessageType.CLOSE_CONNECTION_REQUEST, 0);
        return flushBuffer(msgBuffer);
    }

    public boolean sendProtectFd(int fd) {
        boolean result = false;

        // The body is empty; fd goes out as ancillary data, and the peer reads it with
        // receiveFileDescriptor.
        ByteBuffer msgBuffer = beginMessage(MessageType.PROTECT_FD_REQUEST, 0);
        Object[] values = sendAndWait(msgBuffer, MessageType.BOOL_REPLY, 1, fd);
        if (values != null)
            result = (Boolean) values[0];

        return result;
    }

    public boolean sendDomain(String domain) {
        boolean result = false;

        ByteBuffer msgBuffer = beginMessage(MessageType.ADD_DOMAIN_REQUEST,
                lengthFieldSize + (domain == null ? 0 : domain.getBytes().length));
        writeString(msgBuffer, domain);

        Object[] values = sendAndWait(msgBuffer, MessageType.BOOL_REPLY, 1);
        if (values != null)
            result = (Boolean) values[0];

        return result;
    }

    public boolean sendCloseReply() {
        ByteBuffer msgBuffer = beginMessage(MessageType.CLOSE_CONNECTION_REPLY, 0);
        return flushBuffer(msgBuffer);
    }

    public boolean sendMtu(int mtu) {
        boolean result = false;

        ByteBuffer msgBuffer = beginMessage(MessageType.SET_MTU_REQUEST, 4);
        msgBuffer.putInt(mtu);

        Object[] values = sendAndWait(msgBuffer, MessageType.BOOL_REPLY, 1);
        if (values != null)
            result = (Boolean) values[0];

        return result;
    }

    /**
     * Makes the peer's reader call releaseReplyWait(false).
     */
    public boolean sendReleaseReplyWait() {
        ByteBuffer msgBuffer = beginMessage(MessageType.RELEASE_REPLY_WAIT_LOCK, 0);
        return flushBuffer(msgBuffer);
    }

    public boolean sendStop() {
        return sendCommand(MessageType.CMD_STOP);
    }

    public boolean sendPause() {
        return sendCommand(MessageType.CMD_PAUSE);
    }

    public boolean sendResume() {
        return sendCommand(MessageType.CMD_RESUME);
    }

    public boolean sendRestart() {
        return sendCommand(MessageType.CMD_RESTART);
    }

    public boolean sendLicenseCheck() {
        ByteBuffer msgBuffer = beginMessage(MessageType.START_LICENSE_CHECK, 0);
        return flushBuffer(msgBuffer);
    }

    public Credentials requestPrivateKeyPassword() {
        Credentials creds = null;

        ByteBuffer msgBuffer = beginMessage(MessageType.PRIVATE_KEY_PASSWORD_REQUEST, 0);
        // Releasable wait, answered by the peer's sendPasswordReply with the same id: values[0] is
        // the password string and values[1] the flag.
        Object[] values = sendAndWait(msgBuffer, MessageType.PASSWORD_REPLY, 2, true);
        if (values != null)
            creds = new Credentials((String) values[0], (boolean) values[1]);

        return creds;
    }

    public Credentials requestStaticKeyPassword() {
        Credentials creds = null;

        ByteBuffer msgBuffer = beginMessage(MessageType.STATIC_KEY_PASSWORD_REQUEST, 0);
        Object[] values = sendAndWait(msgBuffer, MessageType.PASSWORD_REPLY, 2, true);
        if (values != null)
            creds = new Credentials((String) values[0], (boolean) values[1]);

        return creds;
    }

    public Credentials requestUserAuthentication() {
        Credentials creds = null;

        ByteBuffer msgBuffer = beginMessage(MessageType.USER_AUTHENTICATION_REQUEST, 0);
        // Three values from USER_PASSWORD_REPLY, in order: username, password, flag.
        Object[] values = sendAndWait(msgBuffer, MessageType.USER_PASSWORD_REPLY, 3, true);
        if (values != null)
            creds = new Credentials((String) values[0], (String) values[1], (boolean) values[2]);

        return creds;
    }

    public Credentials requestProxyAuthentication() {
        Credentials creds = null;

        ByteBuffer msgBuffer = beginMessage(MessageType.PROXY_AUTHENTICATION_REQUEST, 0);
        Object[] values = sendAndWait(msgBuffer, MessageType.USER_PASSWORD_REPLY, 3, true);
        if (values != null)
            creds = new Credentials((String) values[0], (String) values[1], (boolean) values[2]);

        return creds;
    }

    public boolean sendCloseTun() {
        boolean result = false;

        ByteBuffer msgBuffer = beginMessage(MessageType.CLOSE_TUN_REQUEST, 0);
        Object[] values = sendAndWait(msgBuffer, MessageType.BOOL_REPLY, 1);
        if (values != null)
            result = (Boolean) values[0];

        return result;
    }

    public int openTun(int mtu, int dns, boolean flagIPv6, byte[] pushedOptions) {
        // Example: with 10 bytes of options the body is 4+4+1+2+10 = 21 bytes; with null options
        // it is 11, as only the -1 prefix is written.
        int messageBodySize = 4 * 2 + 1;
        if (pushedOptions == null)
            messageBodySize += lengthFieldSize;
        else
            messageBodySize += lengthFieldSize + pushedOptions.length;

        ByteBuffer msgBuffer = beginMessage(MessageType.OPEN_TUN_REQUEST, messageBodySize);
        msgBuffer.putInt(mtu);
        msgBuffer.putInt(dns);
        writeBoolean(msgBuffer, flagIPv6);
        writeBytes(msgBuffer, pushedOptions);

        Object[] values = sendAndWait(msgBuffer, MessageType.FD_REPLY, 1);
        // Returns the descriptor number from the peer's FD_REPLY, which is -1 if none came with
        // it, or -1 when the wait produced no values.
        return values != null ? (int) values[0] : -1;
    }
}
