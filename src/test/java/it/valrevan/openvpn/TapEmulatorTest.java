package it.valrevan.openvpn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.valrevan.common.net.Ipv4Network;
import it.valrevan.common.net.Ipv4Route;
import it.valrevan.common.net.Ipv6Network;
import it.valrevan.common.net.Ipv6Route;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The emulator between the engine (a datagram peer on its port, one Ethernet frame a
 * datagram) and the tun (pipes standing in for the descriptor the listener opens).
 */
@RunWith(RobolectricTestRunner.class)
public class TapEmulatorTest {
    private static final byte[] MAC = {2, 0, 0, 0, 0, 1};
    private static final byte[] GATEWAY_MAC = {2, 0, 0, 0, 0, 9};
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private PipedInputStream tunRead;
    private PipedOutputStream tunWrite;
    private TapEmulator tap;
    private DatagramSocket engine;
    private InetSocketAddress emulator;

    private void start(boolean bridge) throws Exception {
        start(bridge, 0);
    }

    private void start(boolean bridge, int vlan) throws Exception {
        tap = new TapEmulator((short) vlan, MAC, "phone", new TapEmulator.Listener() {
            public int openTun() { calls.add("openTun"); return 1000; }
            public void setMtu(int mtu) { calls.add("mtu " + mtu); }
            public void log(String message) { }
            public void addAddress(String address, int bits) { calls.add("address " + address + "/" + bits); }
            public void addRoute(String address, int bits, String gateway, int metric) { }
            public void setMacAddress(byte[] address) { }
            public void reopenTun() { }
            public void addDnsServer(String server) { calls.add("dns " + server); }
            public void stop() { }
            public void addSearchDomain(String domain) { }
            public void restart() { }
            public int getLinkMtu() { return 1500; }
            public Set<Ipv4Route> getIpv4Routes() {
                Set<Ipv4Route> routes = new TreeSet<>();
                routes.add(new Ipv4Route(new Ipv4Network("0.0.0.0", 0), "10.8.0.1", 0));
                return routes;
            }
            public List<Ipv4Network> getIpv4Addresses() {
                return bridge ? new ArrayList<>() : Arrays.asList(new Ipv4Network("10.8.0.2", 24));
            }
            public int getTunMtu() { return 1500; }
            public boolean isIpv6Enabled() { return false; }
            public boolean isBridgeMode() { return bridge; }
            public int getTapMtu() { return 0; }
            public int getTapMss() { return 1300; }
            public Set<Ipv6Route> getIpv6Routes() { return new TreeSet<>(); }
            public List<Ipv6Network> getIpv6Addresses() { return new ArrayList<>(); }
            public byte[] getPeerInfo() { return null; }
        }) {
            @Override
            protected void openTunStreams(int fd) throws Exception {
                tunIn = new PipedInputStream(65536);
                tunWrite = new PipedOutputStream((PipedInputStream) tunIn);
                tunRead = new PipedInputStream(65536);
                tunOut = new PipedOutputStream(tunRead);
            }
        };
        new Thread(tap).start();
        tap.waitForFd();
        engine = new DatagramSocket();
        engine.setSoTimeout(30000);
        emulator = new InetSocketAddress("127.0.0.1", tap.socket.getLocalPort());
    }

    @After
    public void tearDown() throws Exception {
        if (tap != null) tap.stop();
        if (tunWrite != null) tunWrite.close();
        if (engine != null) engine.close();
    }

    private byte[] receive() throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
        engine.receive(p);
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    private void send(byte[] frame) throws Exception {
        engine.send(new DatagramPacket(frame, frame.length, emulator));
    }

    /** ARP request from the gateway 10.8.0.1: who has target? */
    private static byte[] arpRequest(int target) {
        byte[] f = new byte[42];
        Arrays.fill(f, 0, 6, (byte) -1);
        System.arraycopy(GATEWAY_MAC, 0, f, 6, 6);
        f[12] = 8; f[13] = 6; f[15] = 1; f[16] = 8; f[18] = 6; f[19] = 4; f[21] = 1;
        System.arraycopy(GATEWAY_MAC, 0, f, 22, 6);
        f[28] = 10; f[29] = 8; f[31] = 1;
        f[38] = 10; f[39] = 8; f[41] = (byte) target;
        return f;
    }

    @Test
    public void arpForItsAddressIsAnsweredAndPacketsCrossBothWays() throws Exception {
        start(false);
        send(arpRequest(2));
        byte[] reply = receive();
        assertEquals(2, reply[21]);                               // ARP reply
        assertArrayEquals(GATEWAY_MAC, Arrays.copyOf(reply, 6));
        assertArrayEquals(MAC, Arrays.copyOfRange(reply, 22, 28)); // sender MAC = ours
        assertArrayEquals(new byte[] {10, 8, 0, 2}, Arrays.copyOfRange(reply, 28, 32));
        Thread.sleep(200);
        assertTrue(tap.isConnected());

        // tun -> engine: a TCP SYN (MSS 1460) to 1.2.3.4 leaves for the gateway, MSS clamped
        byte[] syn = new byte[44];
        syn[0] = 0x45; syn[3] = 44; syn[9] = 6; syn[12] = 10; syn[13] = 8; syn[15] = 2;
        syn[16] = 1; syn[17] = 2; syn[18] = 3; syn[19] = 4;
        syn[32] = 0x60; syn[33] = 0x02; syn[40] = 2; syn[41] = 4; syn[42] = 0x05; syn[43] = (byte) 0xb4;
        tunWrite.write(syn);
        tunWrite.flush();
        byte[] frame = receive();
        assertArrayEquals(GATEWAY_MAC, Arrays.copyOf(frame, 6));
        assertArrayEquals(MAC, Arrays.copyOfRange(frame, 6, 12));
        assertEquals(0x08, frame[12]);
        assertEquals(58, frame.length);
        assertEquals(1300, ((frame[14 + 42] & 0xff) << 8) | (frame[14 + 43] & 0xff));

        // engine -> tun: a padded frame arrives as its IP packet
        byte[] in = new byte[14 + 44 + 8];
        System.arraycopy(MAC, 0, in, 0, 6);
        System.arraycopy(GATEWAY_MAC, 0, in, 6, 6);
        in[12] = 8;
        syn[9] = 17;
        System.arraycopy(syn, 0, in, 14, 44);
        send(in);
        byte[] packet = new byte[100];
        assertEquals(44, tunRead.read(packet));
        assertArrayEquals(syn, Arrays.copyOf(packet, 44));
    }

    @Test
    public void bridgeModeTakesTheAddressOfTheDhcpOfferBeforeOpeningTheTun() throws Exception {
        start(true);
        send(new byte[14]); // the engine side speaks first
        byte[] discover = receive();
        assertEquals(1, discover[14 + 28 + 242]);
        assertTrue(new String(discover, 14 + 28 + 245, 7).contains("phone")); // DHCP host name
        assertTrue(!tap.isConnected() && calls.isEmpty());
        send(dhcpReply(discover, 2));
        byte[] request;
        do {
            request = receive();
        } while (request[14 + 28 + 242] != 3);
        send(dhcpReply(request, 5));
        Thread.sleep(300);
        assertEquals(Arrays.asList("address 10.0.0.55/24", "dns 8.8.8.8", "openTun"), calls);
        assertTrue(tap.isConnected());
    }

    @Test
    public void withAVlanIdOnlyFramesTaggedWithItAreAnsweredAndRepliesAreTagged() throws Exception {
        start(false, 7);
        send(arpRequest(2)); // untagged: not ours
        byte[] untagged = arpRequest(2);
        byte[] tagged = new byte[untagged.length + 4];
        System.arraycopy(untagged, 0, tagged, 0, 12);
        tagged[12] = (byte) 0x81; tagged[15] = 7;
        System.arraycopy(untagged, 12, tagged, 16, untagged.length - 12);
        send(tagged);
        byte[] reply = receive();
        assertEquals(46, reply.length);
        assertEquals(7, reply[15]);
        assertEquals(2, reply[25]); // ARP reply after the tag
    }

    private static byte[] dhcpReply(byte[] request, int type) {
        byte[] f = new byte[14 + 20 + 8 + 300];
        System.arraycopy(request, 6, f, 0, 6);
        System.arraycopy(GATEWAY_MAC, 0, f, 6, 6);
        f[12] = 8;
        f[14] = 0x45; f[16] = (byte) ((f.length - 14) >> 8); f[17] = (byte) (f.length - 14); f[23] = 17;
        f[26] = 10; f[29] = 1; f[30] = -1; f[31] = -1; f[32] = -1; f[33] = -1;
        f[35] = 67; f[37] = 68;
        int b = 42;
        f[b] = 2; f[b + 1] = 1; f[b + 2] = 6;
        System.arraycopy(request, b + 4, f, b + 4, 4);
        f[b + 16] = 10; f[b + 19] = 55;
        int o = b + 236;
        byte[] options = {99, (byte) 130, 83, 99, 53, 1, (byte) type, 54, 4, 10, 0, 0, 1,
                1, 4, -1, -1, -1, 0, 3, 4, 10, 0, 0, 1, 6, 4, 8, 8, 8, 8, (byte) 255};
        System.arraycopy(options, 0, f, o, options.length);
        return f;
    }
}
