/*
 * STAND-IN for the VPN engine (the native program that speaks the VPN protocol to a server and
 * moves packets), which is not rebuilt. OpenVpnSandBoxService starts this replacement instead. It
 * reads the config file the app wrote (the --config argument) and plays the engine's side of the
 * project's own ManagementConnection in the CLIENT role: the connecting states, the resolved
 * remote, the password prompts the config calls for, the tun settings of the config's own
 * tun-mtu / ifconfig / route / dhcp-option lines, the tun itself, the byte counters of what really
 * went through the tun descriptor, the licence check once connected, and the app's pause, resume,
 * restart and stop commands. It talks to no VPN server: nothing comes back into the tun.
 */
package it.valrevan.engine;

import it.valrevan.openvpn.Credentials;
import it.valrevan.openvpn.VpnConnection.ConnectionState;
import it.valrevan.openvpn.management.ManagementConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs the engine's client side of the management connection on its own thread, started by
 * start(). run() first retries connect() until the app's socket answers, then reads the --config
 * file into Config, then loops on session(). Each session reports the connecting states, asks for
 * the prompts the config calls for, sends the tun settings, opens the tun and reports the counters
 * every second until a command arrives. The management callbacks only queue commands (pause,
 * resume, restart, stop) or wake connectLock. stop() and a dropped connection queue LOST, which
 * ends the loop; finish() then closes the session.
 */
public class EngineStandIn implements ManagementConnection.ManagementCallbacks, Runnable {
    private static final int CMD_PAUSE = 1, CMD_RESUME = 2, CMD_RESTART = 3, CMD_STOP = 4, LOST = 5;

    private final String socketName;
    private final String[] args;
    private final LinkedBlockingQueue<Integer> commands = new LinkedBlockingQueue<>();
    private final Object connectLock = new Object();
    private volatile ManagementConnection mc;
    private volatile boolean connected, failed, stopped;
    private Thread thread;
    private Config config;
    private Config.Remote remote;
    private volatile FileInputStream tun;
    private final AtomicLong bytesIn = new AtomicLong(), bytesOut = new AtomicLong();
    private boolean licenseChecked;

    public EngineStandIn(String socketName, String[] args, String token) {
        this.socketName = socketName;
        this.args = args;
    }

    public void start() {
        thread = new Thread(this, "engine " + socketName);
        thread.start();
    }

    /** Ends the engine: the management connection is closed, as when the process is killed. */
    public void stop() {
        stopped = true;
        commands.offer(LOST);
        ManagementConnection m = mc;
        if (m != null && connected)
            m.shutdown();
        closeTun();
    }

    @Override
    public void run() {
        if (!connect())
            return;
        try {
            config = Config.read(args);
        } catch (IOException e) {
            mc.sendLogMessage("Cannot read the configuration: " + e.getMessage());
            finish();
            return;
        }
        int command = CMD_RESTART;
        while (!stopped && command != CMD_STOP && command != LOST) {
            if (command == CMD_RESTART || command == CMD_RESUME)
                command = session(command == CMD_RESTART);
            else
                command = next(0);
            if (command == CMD_PAUSE) {
                status(ConnectionState.PAUSING);
                mc.sendCloseTun();
                closeTun();
                status(ConnectionState.PAUSED);
                do {
                    command = next(0);
                } while (command == CMD_PAUSE);
            }
        }
        finish();
    }

    /** Connects to the app's management socket; the app may not listen yet, so it retries. */
    private boolean connect() {
        for (int attempt = 0; attempt < 100 && !stopped; attempt++) {
            synchronized (connectLock) {
                connected = false;
                failed = false;
                mc = new ManagementConnection(this, socketName, ManagementConnection.Role.CLIENT);
                mc.start();
                while (!connected && !failed && !stopped) {
                    try {
                        connectLock.wait(100);
                    } catch (InterruptedException e) {
                        return false;
                    }
                }
                if (connected)
                    return true;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * One attempt from the resolve (or, on resume, from the tun settings) up to CONNECTED, then the
     * counters every second until a command comes. Returns that command.
     */
    private int session(boolean fromStart) {
        status(ConnectionState.CONNECTING);
        if (fromStart) {
            closeTunOnPeer();
            remote = chooseRemote();
            // Because chooseRemote always picks the first entry, the index sent here is always 0.
            mc.sendConnectionIndex(config.remotes.indexOf(remote));
            status(ConnectionState.CONNECTING_RESOLVE);
            String address;
            try {
                address = InetAddress.getByName(remote.host).getHostAddress();
            } catch (Exception e) {
                // A host that does not resolve ends the whole engine with a stop. It is not
                // retried, and no other remote is tried, unlike the engine, which keeps retrying
                // the resolve or moves on to the next remote.
                mc.sendLogMessage("Cannot resolve host address: " + remote.host);
                return CMD_STOP;
            }
            status(ConnectionState.CONNECTING_RESOLVE_DONE);
            // Every session uses the same first remote from the config.
            mc.sendLinkAddress(remote.host, 0, "", address, remote.port, remote.proto);
            if (remote.proto.startsWith("tcp"))
                status(ConnectionState.CONNECTING_TCP_CONNECT);
            status(ConnectionState.CONNECTING_WAIT);
            status(ConnectionState.CONNECTING_AUTH);
            // No handshake with a server happens between these states. The stub reports them one
            // after another without waiting, so the only pause in the connecting sequence comes
            // from a prompt the app has to answer.
            int command = authenticate();
            if (command != 0)
                return command;
            status(ConnectionState.CONNECTING_GET_CONFIG);
        }
        status(ConnectionState.CONNECTING_ASSIGN_IP);
        mc.sendMtu(config.mtu);
        for (String[] a : config.addresses)
            mc.sendAddAddress(a[0], Integer.parseInt(a[1]));
        status(ConnectionState.CONNECTING_ADD_ROUTES);
        for (String[] r : config.routes)
            mc.sendAddRoute(r[0], Integer.parseInt(r[1]), r[2], Integer.parseInt(r[3]));
        for (String dns : config.dns)
            mc.sendDns(dns);
        for (String domain : config.domains)
            mc.sendDomain(domain);
        int fd = mc.openTun(config.mtu, 0, config.ipv6, null);
        if (fd < 0 || !openTun(fd)) {
            mc.sendLogMessage("Cannot open the tun device");
            return CMD_STOP;
        }
        status(ConnectionState.CONNECTED);
        if (!licenseChecked) {
            licenseChecked = true;
            mc.sendLicenseCheck();
        }
        long lastIn = bytesIn.get(), lastOut = bytesOut.get();
        while (true) {
            int command = next(1000);
            long in = bytesIn.get(), out = bytesOut.get();
            // bytesIn is never added to anywhere, so the in total and its delta are always sent as
            // 0. Only the bytes the system writes into the tun raise the out figures, unlike the
            // engine, which counts traffic both ways.
            mc.sendCounters(in, out, in - lastIn, out - lastOut);
            lastIn = in;
            lastOut = out;
            if (command != 0)
                return command;
        }
    }

    /** The config's prompts, in the engine's order; a cancelled prompt gives the pending command. */
    private int authenticate() {
        if (config.keyEncrypted && !answered(promptFor(1)))
            return pendingCommand();
        if (config.staticKeyEncrypted && !answered(promptFor(2)))
            return pendingCommand();
        if (config.authUserPass && !answered(promptFor(3)))
            return pendingCommand();
        if (config.challenge != null && !answered(promptFor(4)))
            return pendingCommand();
        return 0;
    }

    private Credentials promptFor(int kind) {
        status(ConnectionState.PWD_REQUEST);
        Credentials c;
        if (kind == 1)
            c = mc.requestPrivateKeyPassword();
        else if (kind == 2)
            c = mc.requestStaticKeyPassword();
        else if (kind == 3)
            c = mc.requestUserAuthentication();
        else
            c = mc.requestOneTimePassword(config.challenge, config.challengeEcho ? "text" : "", "");
        status(ConnectionState.CONNECTING_AUTH);
        return c;
    }

    private boolean answered(Credentials c) {
        // Any non-empty password counts as accepted, because nothing is sent to a server to check
        // it. A wrong password therefore still reaches CONNECTED, unlike the engine, where the
        // server refuses it and the session fails.
        return c != null && !c.getPassword().isEmpty();
    }

    /** After a prompt that got no answer: the command that released it, or a stop. */
    private int pendingCommand() {
        Integer command = commands.poll();
        if (command == null) {
            mc.sendLogMessage("Authentication failed");
            return CMD_STOP;
        }
        return command == CMD_PAUSE ? CMD_STOP : command;
    }

    private Config.Remote chooseRemote() {
        // This is always the first remote line. With several remote lines, the stub never tries
        // the others, unlike the engine, which goes on to the next remote when a connection fails.
        return config.remotes.get(0);
    }

    private int next(long timeoutMs) {
        try {
            Integer command = timeoutMs > 0 ? commands.poll(timeoutMs, TimeUnit.MILLISECONDS)
                    : commands.take();
            return command != null ? command : 0;
        } catch (InterruptedException e) {
            return LOST;
        }
    }

    private void status(ConnectionState state) {
        mc.sendStatus(state);
    }

    private void finish() {
        ManagementConnection m = mc;
        if (m != null && connected && !stopped) {
            status(ConnectionState.DISCONNECTING);
            closeTunOnPeer();
            status(ConnectionState.DISCONNECTED);
            m.shutdown();
        }
        closeTun();
    }

    private void closeTunOnPeer() {
        if (tun != null) {
            mc.sendCloseTun();
            closeTun();
        }
    }

    /** Reads what the system sends into the tun and counts it; nothing is sent back. */
    private boolean openTun(int fd) {
        FileDescriptor descriptor = toFileDescriptor(fd);
        if (descriptor == null)
            return false;
        final FileInputStream in = new FileInputStream(descriptor);
        tun = in;
        Thread reader = new Thread(() -> {
            byte[] packet = new byte[32767];
            while (tun == in) {
                try {
                    int n = in.read(packet);
                    // Packets are read and counted, then dropped. No tunnel traffic goes anywhere,
                    // so apps behind the VPN get no replies.
                    if (n > 0)
                        bytesOut.addAndGet(n);
                    else
                        Thread.sleep(50);
                } catch (Exception e) {
                    break;
                }
            }
        }, "engine tun");
        reader.setDaemon(true);
        reader.start();
        return true;
    }

    /**
     * Stops reading; the descriptor itself belongs to the app (one process here), which closes it.
     */
    private void closeTun() {
        tun = null;
    }

    private static FileDescriptor toFileDescriptor(int fd) {
        FileDescriptor descriptor = new FileDescriptor();
        try {
            Method method = FileDescriptor.class.getDeclaredMethod("setInt$", int.class);
            method.invoke(descriptor, fd);
            return descriptor;
        } catch (Exception e) {
            // a plain Java runtime keeps the number in the field fd
        }
        try {
            Field field = FileDescriptor.class.getDeclaredField("fd");
            field.setAccessible(true);
            field.setInt(descriptor, fd);
            return descriptor;
        } catch (Exception e) {
            return null;
        }
    }

    /* ---- ManagementCallbacks: what the app sends to the engine ---- */

    @Override
    public void onProcessId(ManagementConnection m, int pid) {
        // The CLIENT side reports -1 to itself once connected, before it sends its pid.
        synchronized (connectLock) {
            connected = true;
            connectLock.notifyAll();
        }
    }

    @Override
    public void onDisconnected(ManagementConnection m) {
        synchronized (connectLock) {
            if (!connected) {
                failed = true;
                connectLock.notifyAll();
                return;
            }
        }
        if (m == mc) {
            stopped = true;
            commands.offer(LOST);
            closeTun();
        }
    }

    @Override
    public void onPause(ManagementConnection m) {
        commands.offer(CMD_PAUSE);
    }

    @Override
    public void onResume(ManagementConnection m) {
        commands.offer(CMD_RESUME);
    }

    @Override
    public void onRestart(ManagementConnection m) {
        commands.offer(CMD_RESTART);
    }

    @Override
    public void onStop(ManagementConnection m) {
        commands.offer(CMD_STOP);
    }

    @Override public void onStatusChanged(ManagementConnection m, int status) {}
    @Override public void onLogMessage(ManagementConnection m, String message) {}
    @Override public void onLicenseCheck(ManagementConnection m) {}
    @Override public void onTunGateway(ManagementConnection m, int id, int flags) {}
    @Override public void onCloseTun(ManagementConnection m, int id) {}
    @Override public void onProtectFd(ManagementConnection m, int id, int fd) {}
    @Override public void onOneTimePassword(ManagementConnection m, int id, String a, String b, String c) {}
    @Override public void onAddRoute(ManagementConnection m, int id, String d, int p, String g, int metric) {}
    @Override public void onExcludeRoute(ManagementConnection m, int id, String d, int p) {}
    @Override public void onPrivateKeyPasswordRequest(ManagementConnection m, int id) {}
    @Override public void onAddAddress(ManagementConnection m, int id, String a, int p) {}
    @Override public void onLinkAddressResolved(ManagementConnection m, int id, String n, int f, String l, String r, int i, String info) {}
    @Override public void onRsaEncryption(ManagementConnection m, int id, byte[] data) {}
    @Override public void onConnectionIndexChanged(ManagementConnection m, int id, int index) {}
    @Override public void onSaveServerCertificate(ManagementConnection m, int id, String cert, boolean full) {}
    @Override public void onAddDns(ManagementConnection m, int id, String address) {}
    @Override public void onAddDomain(ManagementConnection m, int id, String domain) {}
    @Override public void onStaticKeyPasswordRequest(ManagementConnection m, int id) {}
    @Override public void onUserAuthenticationRequest(ManagementConnection m, int id) {}
    @Override public void onProxyAuthenticationRequest(ManagementConnection m, int id) {}
    @Override public void onGroupSelect(ManagementConnection m, int id, ArrayList<String> groups) {}
    @Override public void onSetMtu(ManagementConnection m, int id, int mtu) {}
    @Override public void onOpenTun(ManagementConnection m, int id, int mtu, int dns, boolean v6, byte[] options) {}
    @Override public void onCounters(ManagementConnection m, long in, long out, long pin, long pout) {}

    /** What the engine takes from the config file. */
    static class Config {
        static class Remote {
            String host, proto = "udp";
            int port = 1194;
        }

        final List<Remote> remotes = new ArrayList<>();
        final List<String[]> addresses = new ArrayList<>();
        final List<String[]> routes = new ArrayList<>();
        final List<String> dns = new ArrayList<>();
        final List<String> domains = new ArrayList<>();
        int mtu = 1500;
        boolean ipv6, authUserPass, keyEncrypted, staticKeyEncrypted, challengeEcho;
        String challenge;

        static Config read(String[] args) throws IOException {
            String path = null;
            for (int i = 0; args != null && i + 1 < args.length; i++)
                if ("--config".equals(args[i]))
                    path = args[i + 1];
            if (path == null)
                throw new IOException("no --config argument");
            Config c = new Config();
            String proto = "udp";
            String block = null;
            try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (block != null) {
                        if (line.equals("</" + block + ">"))
                            block = null;
                        else if (line.contains("ENCRYPTED"))
                            c.encrypted(block);
                        continue;
                    }
                    if (line.startsWith("<") && !line.startsWith("</")) {
                        block = line.substring(1, line.length() - 1);
                        if (block.equals("connection"))
                            block = null;
                        continue;
                    }
                    String[] w = words(line);
                    if (w.length == 0 || w[0].startsWith("#") || w[0].startsWith(";"))
                        continue;
                    switch (w[0]) {
                        case "remote":
                            if (w.length < 2)
                                throw new IOException("no remote");
                            Remote r = new Remote();
                            r.host = w[1];
                            if (w.length > 2)
                                r.port = Integer.parseInt(w[2]);
                            r.proto = w.length > 3 ? w[3] : proto;
                            c.remotes.add(r);
                            break;
                        case "proto":
                            proto = w[1];
                            break;
                        case "tun-mtu":
                            c.mtu = Integer.parseInt(w[1]);
                            break;
                        case "ifconfig":
                            c.addresses.add(new String[]{w[1], Integer.toString(prefix(w[2]))});
                            break;
                        case "ifconfig-ipv6":
                            c.ipv6 = true;
                            c.addresses.add(w[1].split("/"));
                            break;
                        case "tun-ipv6":
                            c.ipv6 = true;
                            break;
                        case "route":
                            c.routes.add(new String[]{w[1],
                                    Integer.toString(w.length > 2 ? prefix(w[2]) : 32),
                                    w.length > 3 && !w[3].contains("_gateway") ? w[3] : "",
                                    w.length > 4 ? w[4] : "0"});
                            break;
                        case "route-ipv6":
                            String[] net = w[1].split("/");
                            c.routes.add(new String[]{net[0], net.length > 1 ? net[1] : "128",
                                    w.length > 2 ? w[2] : "", w.length > 3 ? w[3] : "0"});
                            break;
                        case "redirect-gateway":
                            c.routes.add(new String[]{"0.0.0.0", "1", "", "0"});
                            c.routes.add(new String[]{"128.0.0.0", "1", "", "0"});
                            break;
                        case "dhcp-option":
                            if (w.length > 2 && (w[1].equals("DNS") || w[1].equals("DNS6")))
                                c.dns.add(w[2]);
                            else if (w.length > 2 && w[1].equals("DOMAIN"))
                                c.domains.add(w[2]);
                            break;
                        case "auth-user-pass":
                            c.authUserPass = true;
                            break;
                        case "static-challenge":
                            c.challenge = w[1];
                            c.challengeEcho = w.length > 2 && w[2].equals("1");
                            break;
                        case "key":
                            // Only the key file's contents are checked for the ENCRYPTED marker. A
                            // private key held inline in a key block is caught by the block branch
                            // above instead.
                            if (w.length > 1 && fileContains(w[1], "ENCRYPTED"))
                                c.encrypted("key");
                            break;
                        default:
                            break;
                    }
                }
            }
            if (c.remotes.isEmpty())
                throw new IOException("no remote");
            return c;
        }

        private void encrypted(String block) {
            if (block.equals("key"))
                keyEncrypted = true;
            else if (block.equals("secret") || block.equals("tls-auth") || block.equals("tls-crypt"))
                staticKeyEncrypted = true;
        }

        /** Netmask (or a point-to-point peer address, which means a host) to prefix length. */
        static int prefix(String mask) {
            try {
                byte[] b = InetAddress.getByName(mask).getAddress();
                int v = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
                // A netmask is ones followed by zeros; anything else is a peer address.
                return ((~v) & ((~v) + 1)) == 0 ? Integer.bitCount(v) : 32;
            } catch (Exception e) {
                return 32;
            }
        }

        /** Splits on blanks, keeping "quoted words" together. */
        static String[] words(String line) {
            List<String> list = new ArrayList<>();
            StringBuilder word = null;
            boolean quoted = false;
            for (char ch : line.toCharArray()) {
                if (ch == '"') {
                    quoted = !quoted;
                    if (word == null)
                        word = new StringBuilder();
                } else if (Character.isWhitespace(ch) && !quoted) {
                    if (word != null)
                        list.add(word.toString());
                    word = null;
                } else {
                    if (word == null)
                        word = new StringBuilder();
                    word.append(ch);
                }
            }
            if (word != null)
                list.add(word.toString());
            return list.toArray(new String[0]);
        }

        private static boolean fileContains(String path, String text) {
            try (BufferedReader reader = new BufferedReader(new FileReader(new File(path)))) {
                String line;
                while ((line = reader.readLine()) != null)
                    if (line.contains(text))
                        return true;
            } catch (IOException e) {
                // an unreadable key is the app's to report
            }
            return false;
        }
    }
}
