package it.valrevan.openvpn;

import android.os.ParcelFileDescriptor;

import it.valrevan.common.net.Ipv4Network;
import it.valrevan.common.net.Ipv4Route;
import it.valrevan.common.net.Ipv6Network;
import it.valrevan.common.net.Ipv6Route;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Stands between the engine and the tun device in TAP mode. Android only gives an IP (tun)
 * device, so the engine gets the emulator's descriptor instead: a loopback datagram socket
 * connected to the emulator's own, one Ethernet frame a datagram. The emulator opens the real
 * tun through its listener and carries packets between the two: it strips and adds the Ethernet
 * header with its MAC (and the 802.1Q tag of its VLAN id when one is set), answers ARP for its
 * own addresses, learns the peers' MACs, and clamps the TCP MSS of SYN segments to the TAP MSS.
 * In bridge mode it first gets its address by DHCP over the tunnel (sending its DHCP host name),
 * and only then asks the listener to open the tun.
 */
public class TapEmulator implements Runnable
{
	public interface Listener
	{
		int openTun();

		void setMtu(int mtu);

		void log(String message);

		void addAddress(String address, int bits);

		void addRoute(String address, int bits, String gateway, int metric);

		void setMacAddress(byte[] address);

		void reopenTun();

		void addDnsServer(String server);

		void stop();

		void addSearchDomain(String domain);

		void restart();

		int getLinkMtu();

		Set<Ipv4Route> getIpv4Routes();

		List<Ipv4Network> getIpv4Addresses();

		int getTunMtu();

		boolean isIpv6Enabled();

		boolean isBridgeMode();

		int getTapMtu();

		int getTapMss();

		Set<Ipv6Route> getIpv6Routes();

		List<Ipv6Network> getIpv6Addresses();

		byte[] getPeerInfo();
	}

	private static final byte[] BROADCAST = {-1, -1, -1, -1, -1, -1};
	private static final int ETH_HEADER = 14;
	private static final int TYPE_VLAN = 0x8100;
	private static final int TYPE_IPV4 = 0x0800;
	private static final int TYPE_ARP = 0x0806;
	private static final int TYPE_IPV6 = 0x86DD;
	private static final int DHCP_TIMEOUT_MS = 30000;

	private final short vlanId;
	private final byte[] mac;
	private final String hostName;
	private final Listener listener;
	/** Length of the header of the frames sent: Ethernet, plus the VLAN tag when there is one. */
	private final int header;

	private final Object lock = new Object();
	DatagramSocket socket;
	/** The engine's end; a copy of its descriptor is what the engine gets. */
	private DatagramSocket engineSocket;
	private ParcelFileDescriptor engineDescriptor;
	private volatile SocketAddress peer;
	private int engineFd = -1;
	private boolean fdReady;
	private volatile boolean connected;
	private volatile boolean stopped;
	InputStream tunIn;
	OutputStream tunOut;

	/** IPv4 address, prefix length and gateway of the tun side (0 when unknown). */
	private int address;
	private int prefix;
	private int gateway;
	private final Map<Integer, byte[]> arpTable = new HashMap<>();
	private byte[] peerMac;

	// DHCP exchange (bridge mode)
	private int dhcpXid;
	private byte[] dhcpOffer;
	private byte[] dhcpAck;

	/**
	 * @param vlanId   802.1Q VLAN id of the frames, 0 for untagged frames
	 * @param mac      the MAC address of the emulated interface
	 * @param hostName the host name sent with DHCP
	 */
	public TapEmulator(short vlanId, byte[] mac, String hostName, Listener listener)
	{
		// Only the low 12 bits are the VLAN id, so priority and DEI bits passed in are dropped;
		// 0x1005 becomes 5.
		this.vlanId = (short) (vlanId & 0xfff);
		this.mac = mac;
		this.hostName = hostName;
		this.listener = listener;
		// 18 bytes with an 802.1Q tag, 14 without. sendPacket and sendArp both leave this much
		// room in front of the payload.
		this.header = this.vlanId != 0 ? ETH_HEADER + 4 : ETH_HEADER;
	}

	/** Blocks until the engine's descriptor is ready and returns it (-1 on failure). */
	public int waitForFd()
	{
		synchronized (lock)
		{
			// The loop also covers spurious wakeups. stop() sets fdReady too, so a waiter never
			// blocks past it and gets -1 when no descriptor was made.
			while (!fdReady)
			{
				try
				{
					lock.wait();
				}
				catch (InterruptedException e)
				{
					return -1;
				}
			}
			return engineFd;
		}
	}

	/** True once the tun is opened (in bridge mode, after the DHCP lease). */
	public boolean isConnected()
	{
		return connected;
	}

	public void stop()
	{
		stopped = true;
		if (socket != null)
			socket.close();
		if (engineSocket != null)
			engineSocket.close();
		try
		{
			if (engineDescriptor != null)
				engineDescriptor.close();
		}
		catch (IOException e)
		{
			// ignore
		}
		// The tun descriptor belongs to the listener, which closes it.
		tunOut = null;
		synchronized (lock)
		{
			// This wakes waitForFd even when run() failed before making the descriptor.
			fdReady = true;
			lock.notifyAll();
		}
	}

	@Override
	public void run()
	{
		try
		{
			InetAddress loopback = InetAddress.getByName("127.0.0.1");
			socket = new DatagramSocket(new InetSocketAddress(loopback, 0));
			engineSocket = new DatagramSocket(new InetSocketAddress(loopback, 0));
			// Because the engine's socket is connected, plain writes on its descriptor reach this
			// socket without an address.
			engineSocket.connect(socket.getLocalSocketAddress());
			// The engine's address is the reply target before the engine has sent anything;
			// readEngine later replaces it with the last sender.
			peer = engineSocket.getLocalSocketAddress();
			synchronized (lock)
			{
				try
				{
					engineDescriptor = ParcelFileDescriptor.fromDatagramSocket(engineSocket);
					engineFd = engineDescriptor.getFd();
				}
				catch (Throwable e)
				{
					// No descriptor on this platform: a peer reaches the emulator through its port.
					engineFd = -1;
				}
				fdReady = true;
				lock.notifyAll();
			}
		}
		catch (Exception e)
		{
			listener.log("TAP emulator: " + e);
			stop();
			return;
		}
		listener.log(String.format("TAP emulator: MAC %02X:%02X:%02X:%02X:%02X:%02X%s", mac[0], mac[1], mac[2],
				mac[3], mac[4], mac[5], vlanId != 0 ? ", VLAN " + vlanId : ""));
		listener.setMacAddress(mac);

		// A bridged interface whose address the server did not push gets it by DHCP.
		boolean dhcp = listener.isBridgeMode() && listener.getIpv4Addresses().isEmpty();
		if (!dhcp)
		{
			// Only the first pushed address is used.
			for (Ipv4Network n : listener.getIpv4Addresses())
			{
				address = n.getAddress();
				prefix = n.getPrefixLength();
				break;
			}
			// The gateway is the first route that has a nonzero gateway.
			for (Ipv4Route r : listener.getIpv4Routes())
				if (r.getGateway() != 0)
				{
					gateway = r.getGateway();
					break;
				}
		}
		// The reader must run before DHCP, because the OFFER and ACK arrive through onFrame.
		Thread engineReader = new Thread(this::readEngine, "TapEmulator-engine");
		engineReader.start();
		try
		{
			if (dhcp)
			{
				if (!runDhcp())
				{
					if (!stopped)
					{
						listener.log("TAP emulator: no DHCP lease");
						listener.restart();
					}
					return;
				}
			}
			if (listener.getTapMtu() > 0)
				listener.setMtu(listener.getTapMtu());
			// Connected before the tun opens: opening reports CONNECTED, which asks isConnected.
			connected = true;
			int fd = listener.openTun();
			// The finally block calls stop() on this return as well.
			if (fd < 0 || stopped)
				return;
			openTunStreams(fd);
			readTun();
		}
		catch (Exception e)
		{
			if (!stopped)
				listener.log("TAP emulator: " + e);
		}
		finally
		{
			stop();
		}
	}

	/** Opens the streams of the tun descriptor the listener returned. */
	protected void openTunStreams(int fd) throws Exception
	{
		FileDescriptor descriptor = toFileDescriptor(fd);
		tunIn = new FileInputStream(descriptor);
		tunOut = new FileOutputStream(descriptor);
	}

	/* -------------------------------------------------------------------- */
	/*  tun -> engine                                                       */
	/* -------------------------------------------------------------------- */

	private void readTun() throws IOException, InterruptedException
	{
		byte[] packet = new byte[65536];
		while (!stopped)
		{
			// The tun descriptor does not block: nothing to read gives 0 (or -1 at its end).
			int n = tunIn.read(packet, header, packet.length - header);
			if (n > 0)
				sendPacket(packet, n);
			else
				Thread.sleep(10);
		}
	}

	/** Frames the IP packet found after the header room of frame and sends it to the engine. */
	void sendPacket(byte[] frame, int length) throws IOException
	{
		int ip = header;
		int version = (frame[ip] >> 4) & 0xf;
		byte[] dst;
		int type;
		// Packets too short for their IP header, and other versions, are dropped.
		if (version == 4 && length >= 20)
		{
			clampMss(frame, ip, length);
			int dest = getInt(frame, ip + 16);
			// A prefix of 0 is handled apart because -1 << 32 is -1 in Java, not 0. A prefix of 24
			// gives 0xFFFFFF00.
			int mask = prefix == 0 ? 0 : -1 << (32 - prefix);
			if (dest == -1 || (prefix > 0 && (dest | mask) == -1 && (dest & mask) == (address & mask)))
				dst = BROADCAST;
			else if ((dest >>> 28) == 14)
				dst = new byte[] {1, 0, 0x5e, (byte) ((dest >> 16) & 0x7f), (byte) (dest >> 8), (byte) dest};
			else
			{
				// The next hop is the destination on the local subnet, else the gateway.
				int hop = (prefix > 0 && (dest & mask) == (address & mask)) || gateway == 0 ? dest : gateway;
				synchronized (arpTable)
				{
					dst = arpTable.get(hop);
				}
				// On an unknown MAC an ARP request goes out, and this packet is broadcast rather
				// than dropped.
				if (dst == null)
				{
					sendArp(1, BROADCAST, address, new byte[6], hop);
					dst = BROADCAST;
				}
			}
			type = TYPE_IPV4;
		}
		else if (version == 6 && length >= 40)
		{
			// For ff00::/8 the MAC is 33:33 plus the last four bytes of the destination. Unicast
			// goes to the last IPv6 or gateway MAC seen.
			if (frame[ip + 24] == (byte) 0xff)
				dst = new byte[] {0x33, 0x33, frame[ip + 36], frame[ip + 37], frame[ip + 38], frame[ip + 39]};
			else
				dst = peerMac != null ? peerMac : BROADCAST;
			type = TYPE_IPV6;
		}
		else
			return;
		putHeader(frame, dst, type);
		sendFrame(frame, header + length);
	}

	/** Writes the Ethernet header (and VLAN tag) and returns its length. */
	private int putHeader(byte[] frame, byte[] dst, int type)
	{
		System.arraycopy(dst, 0, frame, 0, 6);
		System.arraycopy(mac, 0, frame, 6, 6);
		if (vlanId != 0)
		{
			putShort(frame, 12, TYPE_VLAN);
			putShort(frame, 14, vlanId);
		}
		// The type goes at offset 12 untagged and at 16 after the tag.
		putShort(frame, header - 2, type);
		return header;
	}

	private void sendFrame(byte[] frame, int length) throws IOException
	{
		SocketAddress to = peer;
		if (to != null && !stopped)
			socket.send(new DatagramPacket(frame, length, to));
	}

	/* -------------------------------------------------------------------- */
	/*  engine -> tun                                                       */
	/* -------------------------------------------------------------------- */

	private void readEngine()
	{
		byte[] frame = new byte[65536];
		DatagramPacket p = new DatagramPacket(frame, frame.length);
		try
		{
			while (!stopped)
			{
				p.setLength(frame.length);
				socket.receive(p);
				// Replies go to whoever sent last.
				peer = p.getSocketAddress();
				onFrame(frame, p.getLength());
			}
		}
		catch (Exception e)
		{
			if (!stopped)
				listener.log("TAP emulator: " + e);
		}
	}

	/** Handles one Ethernet frame from the engine. */
	void onFrame(byte[] frame, int length) throws IOException
	{
		if (length < ETH_HEADER)
			return;
		// Frames for other stations of a bridged network are not ours.
		boolean group = (frame[0] & 1) != 0;
		if (!group && !equals(frame, 0, mac))
			return;
		byte[] src = new byte[6];
		System.arraycopy(frame, 6, src, 0, 6);
		int type = getShort(frame, 12);
		int off = ETH_HEADER;
		// With a VLAN id only frames tagged with it are ours; without one, only untagged frames.
		if (type == TYPE_VLAN)
		{
			if (length < ETH_HEADER + 4 || (getShort(frame, 14) & 0xfff) != vlanId)
				return;
			type = getShort(frame, 16);
			off += 4;
		}
		else if (vlanId != 0)
			return;
		if (type == TYPE_ARP && length >= off + 28)
			onArp(frame, off);
		else if (type == TYPE_IPV4 && length >= off + 20)
		{
			int total = getShort(frame, off + 2);
			// A truncated packet is dropped. Padding past the IP total length is not written to
			// the tun.
			if (total > length - off)
				return;
			learn(getInt(frame, off + 12), src);
			int ihl = (frame[off] & 0xf) * 4;
			// Before the tun is open, UDP to port 68 goes to the DHCP exchange instead of the tun.
			if (frame[off + 9] == 17 && getShort(frame, off + ihl + 2) == 68 && !connected)
			{
				onDhcp(frame, off + ihl + 8, off + total);
				return;
			}
			clampMss(frame, off, total);
			writeTun(frame, off, total);
		}
		else if (type == TYPE_IPV6 && length >= off + 40)
		{
			// The IPv6 payload length excludes the 40-byte header.
			int total = 40 + getShort(frame, off + 4);
			if (total > length - off)
				return;
			peerMac = src;
			writeTun(frame, off, total);
		}
	}

	private void writeTun(byte[] frame, int off, int length) throws IOException
	{
		OutputStream out = tunOut;
		if (out != null)
			out.write(frame, off, length);
	}

	private void learn(int ip, byte[] hw)
	{
		if (ip != 0 && ip != -1)
		{
			synchronized (arpTable)
			{
				arpTable.put(ip, hw);
			}
			if (ip == gateway)
				peerMac = hw;
		}
	}

	private void onArp(byte[] frame, int a) throws IOException
	{
		// Only Ethernet/IPv4 ARP is handled.
		if (getShort(frame, a) != 1 || getShort(frame, a + 2) != TYPE_IPV4)
			return;
		int op = getShort(frame, a + 6);
		byte[] sha = new byte[6];
		System.arraycopy(frame, a + 8, sha, 0, 6);
		int spa = getInt(frame, a + 14);
		int tpa = getInt(frame, a + 24);
		learn(spa, sha);
		// Only requests for our own address are answered, and only once an address is known.
		if (op == 1 && address != 0 && tpa == address)
			sendArp(2, sha, address, sha, spa);
	}

	private void sendArp(int op, byte[] dst, int spa, byte[] tha, int tpa) throws IOException
	{
		// 28 bytes is the ARP body for Ethernet/IPv4.
		byte[] f = new byte[header + 28];
		int a = putHeader(f, dst, TYPE_ARP);
		putShort(f, a, 1);
		putShort(f, a + 2, TYPE_IPV4);
		f[a + 4] = 6;
		f[a + 5] = 4;
		putShort(f, a + 6, op);
		System.arraycopy(mac, 0, f, a + 8, 6);
		putInt(f, a + 14, spa);
		System.arraycopy(tha, 0, f, a + 18, 6);
		putInt(f, a + 24, tpa);
		sendFrame(f, f.length);
	}

	/* -------------------------------------------------------------------- */
	/*  MSS clamping                                                        */
	/* -------------------------------------------------------------------- */

	/** Lowers the MSS option of a TCP SYN in the IPv4 packet at off to the TAP MSS. */
	void clampMss(byte[] b, int off, int length)
	{
		int mss = listener.getTapMss();
		// Only TCP is handled, and only packets with fragment offset 0; later fragments carry no
		// TCP header.
		if (mss <= 0 || b[off + 9] != 6 || (getShort(b, off + 6) & 0x1fff) != 0)
			return;
		int tcp = off + (b[off] & 0xf) * 4;
		// The whole 20-byte TCP header must lie within the packet, and the SYN bit must be set.
		if (tcp + 20 > off + length || (b[tcp + 13] & 0x02) == 0)
			return;
		int end = tcp + ((b[tcp + 12] >> 4) & 0xf) * 4;
		// An END option stops the walk, a NOP is one byte, and every other option is kind, length,
		// data.
		for (int i = tcp + 20; i < end && i < off + length; )
		{
			int kind = b[i] & 0xff;
			if (kind == 0)
				break;
			if (kind == 1)
			{
				i++;
				continue;
			}
			int len = b[i + 1] & 0xff;
			// A length below 2 is malformed and would never advance i.
			if (len < 2)
				break;
			if (kind == 2 && len == 4)
			{
				int old = getShort(b, i + 2);
				// The MSS is only ever lowered, never raised.
				if (old > mss)
				{
					putShort(b, i + 2, mss);
					// Incremental checksum update (RFC 1624).
					int sum = (~getShort(b, tcp + 16) & 0xffff) + (~old & 0xffff) + mss;
					// Two folds are enough: the sum of three 16-bit values leaves a carry of at
					// most 2.
					sum = (sum & 0xffff) + (sum >> 16);
					sum = (sum & 0xffff) + (sum >> 16);
					putShort(b, tcp + 16, ~sum & 0xffff);
				}
				break;
			}
			i += len;
		}
	}

	/* -------------------------------------------------------------------- */
	/*  DHCP (bridge mode)                                                  */
	/* -------------------------------------------------------------------- */

	private boolean runDhcp() throws IOException, InterruptedException
	{
		// The random xid ties the replies to this exchange; onDhcp drops any other.
		dhcpXid = new Random().nextInt();
		long end = System.currentTimeMillis() + DHCP_TIMEOUT_MS;
		byte[] offer = null;
		synchronized (lock)
		{
			// DISCOVER is resent every 2 s. Both phases share one 30 s deadline.
			while (offer == null && !stopped && System.currentTimeMillis() < end)
			{
				sendDhcp(1, 0, 0);
				lock.wait(2000);
				offer = dhcpOffer;
			}
		}
		if (offer == null)
			return false;
		// yiaddr, the offered address, is at BOOTP offset 16.
		int offered = getInt(offer, 16);
		int server = getIntOption(offer, 54);
		byte[] ack = null;
		synchronized (lock)
		{
			while (ack == null && !stopped && System.currentTimeMillis() < end)
			{
				sendDhcp(3, offered, server);
				lock.wait(2000);
				ack = dhcpAck;
			}
		}
		if (ack == null)
			return false;
		address = getInt(ack, 16);
		int mask = getIntOption(ack, 1);
		prefix = Integer.bitCount(mask);
		gateway = getIntOption(ack, 3);
		listener.addAddress(ipString(address), prefix);
		byte[] dns = getOption(ack, 6);
		for (int i = 0; dns != null && i + 4 <= dns.length; i += 4)
			listener.addDnsServer(ipString(getInt(dns, i)));
		byte[] domain = getOption(ack, 15);
		if (domain != null)
			listener.addSearchDomain(new String(domain, "US-ASCII").trim());
		byte[] mtu = getOption(ack, 26);
		if (mtu != null && mtu.length == 2)
			listener.setMtu(getShort(mtu, 0));
		listener.log("DHCP: " + ipString(address) + "/" + prefix
				+ (gateway != 0 ? " gateway " + ipString(gateway) : ""));
		return true;
	}

	/** Sends a DHCP DISCOVER (1) or REQUEST (3) as a broadcast frame. */
	private void sendDhcp(int type, int requested, int server) throws IOException
	{
		// 300 bytes of BOOTP: 236 fixed, a 4-byte cookie and up to 60 bytes of options. The
		// longest options written, with a 32-byte host name, take 57.
		byte[] f = new byte[header + 20 + 8 + 300];
		int ip = putHeader(f, BROADCAST, TYPE_IPV4), udp = ip + 20, bootp = udp + 8;
		f[ip] = 0x45;
		putShort(f, ip + 2, f.length - ip);
		f[ip + 8] = 64;
		f[ip + 9] = 17;
		putInt(f, ip + 16, -1);
		putShort(f, ip + 10, checksum(f, ip, 20));
		putShort(f, udp, 68);
		putShort(f, udp + 2, 67);
		putShort(f, udp + 4, f.length - udp);
		// Op 1 is a request, hardware type 1 is Ethernet, hardware address length 6.
		f[bootp] = 1;
		f[bootp + 1] = 1;
		f[bootp + 2] = 6;
		putInt(f, bootp + 4, dhcpXid);
		// The broadcast flag asks for broadcast replies, which onFrame accepts through the group
		// bit while we have no address.
		putShort(f, bootp + 10, 0x8000);
		System.arraycopy(mac, 0, f, bootp + 28, 6);
		int o = bootp + 236;
		putInt(f, o, 0x63825363);
		o += 4;
		f[o++] = 53;
		f[o++] = 1;
		f[o++] = (byte) type;
		if (requested != 0)
		{
			f[o++] = 50;
			f[o++] = 4;
			putInt(f, o, requested);
			o += 4;
		}
		if (server != 0)
		{
			f[o++] = 54;
			f[o++] = 4;
			putInt(f, o, server);
			o += 4;
		}
		if (hostName != null && !hostName.isEmpty())
		{
			byte[] name = hostName.getBytes();
			int len = Math.min(name.length, 32);
			f[o++] = 12;
			f[o++] = (byte) len;
			System.arraycopy(name, 0, f, o, len);
			o += len;
		}
		// Parameters asked for: subnet mask, router, DNS, domain name, interface MTU.
		f[o++] = 55;
		f[o++] = 5;
		f[o++] = 1;
		f[o++] = 3;
		f[o++] = 6;
		f[o++] = 15;
		f[o++] = 26;
		f[o] = (byte) 255;
		sendFrame(f, f.length);
	}

	/** Takes an OFFER or ACK for our transaction; the BOOTP message is frame[start..end). */
	private void onDhcp(byte[] frame, int start, int end)
	{
		// A reply must have op 2, our xid and the magic cookie.
		if (end - start < 240 || frame[start] != 2 || getInt(frame, start + 4) != dhcpXid
				|| getInt(frame, start + 236) != 0x63825363)
			return;
		byte[] msg = new byte[end - start];
		System.arraycopy(frame, start, msg, 0, msg.length);
		byte[] type = getOption(msg, 53);
		if (type == null || type.length != 1)
			return;
		synchronized (lock)
		{
			// Only the first OFFER is kept, and an ACK only counts after an OFFER. A NAK drops the
			// offer.
			if (type[0] == 2 && dhcpOffer == null)
				dhcpOffer = msg;
			else if (type[0] == 5 && dhcpOffer != null)
				dhcpAck = msg;
			else if (type[0] == 6)
				dhcpOffer = null;
			lock.notifyAll();
		}
	}

	private static byte[] getOption(byte[] msg, int code)
	{
		// Options start after the 236 fixed bytes and the cookie. PAD is skipped; END or a
		// truncated option stops the search.
		for (int i = 240; i < msg.length; )
		{
			int c = msg[i] & 0xff;
			if (c == 255)
				break;
			if (c == 0)
			{
				i++;
				continue;
			}
			if (i + 1 >= msg.length)
				break;
			int len = msg[i + 1] & 0xff;
			if (i + 2 + len > msg.length)
				break;
			if (c == code)
			{
				byte[] v = new byte[len];
				System.arraycopy(msg, i + 2, v, 0, len);
				return v;
			}
			i += 2 + len;
		}
		return null;
	}

	private static int getIntOption(byte[] msg, int code)
	{
		byte[] v = getOption(msg, code);
		// Returns 0 when the option is missing or shorter than 4 bytes.
		return v != null && v.length >= 4 ? getInt(v, 0) : 0;
	}

	/* -------------------------------------------------------------------- */
	/*  Helpers                                                             */
	/* -------------------------------------------------------------------- */

	private static int checksum(byte[] b, int off, int len)
	{
		int sum = 0;
		// len must be even; an odd last byte is not summed on its own.
		for (int i = 0; i < len; i += 2)
			sum += getShort(b, off + i);
		while ((sum >> 16) != 0)
			sum = (sum & 0xffff) + (sum >> 16);
		return ~sum & 0xffff;
	}

	private static int getShort(byte[] b, int off)
	{
		return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
	}

	private static int getInt(byte[] b, int off)
	{
		return (getShort(b, off) << 16) | getShort(b, off + 2);
	}

	private static void putShort(byte[] b, int off, int v)
	{
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	private static void putInt(byte[] b, int off, int v)
	{
		putShort(b, off, v >>> 16);
		putShort(b, off + 2, v);
	}

	private static boolean equals(byte[] b, int off, byte[] v)
	{
		for (int i = 0; i < v.length; i++)
			if (b[off + i] != v[i])
				return false;
		return true;
	}

	static String ipString(int ip)
	{
		return (ip >>> 24) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
	}

	/**
	 * A FileDescriptor for a raw descriptor number: Android's non-public setInt$, or the field
	 * that holds it elsewhere.
	 */
	private static FileDescriptor toFileDescriptor(int fd) throws Exception
	{
		FileDescriptor descriptor = new FileDescriptor();
		try
		{
			Method method = FileDescriptor.class.getDeclaredMethod("setInt$", int.class);
			method.invoke(descriptor, fd);
		}
		catch (NoSuchMethodException e)
		{
			Field field = FileDescriptor.class.getDeclaredField("fd");
			field.setAccessible(true);
			field.setInt(descriptor, fd);
		}
		return descriptor;
	}
}
