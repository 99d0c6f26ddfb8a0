/*
 * Connects the app to a separate VPN process over a management socket and relays that process's
 * requests to a ConnectionListener. connect() starts the socket in SERVER role and binds the
 * service, and onServiceConnected then asks the service to launch the process with the socket
 * name, arguments and session token. Requests carrying an id are handled in one of two ways.
 * Tunnel setup, routes, DNS, socket protection, MTU and RSA are passed to the listener and
 * answered at once. Passwords, credentials, certificate approval and group choice store the id in
 * a pending field, and a matching send method answers later and clears it. Traffic counters are
 * shared with other threads under lock, and teardown happens in onDisconnected or
 * onServiceDisconnected, whichever runs first while bound.
 */
package it.valrevan.openvpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.Process;

import it.valrevan.openvpn.management.ConnectionSettings;
import it.valrevan.openvpn.management.ManagementConnection;

import java.util.ArrayList;

public class VpnConnection implements ServiceConnection,
        ManagementConnection.ManagementCallbacks {
    /**
     * Constant order is part of the protocol: onStatusChanged and VpnStateReceiver turn an int
     * into a state with values()[n], so reordering or inserting constants changes what every
     * number means; for example 4 is CONNECTED.
     */
    public enum ConnectionState {
        DISCONNECTED,
        DISCONNECTING,
        PAUSING,
        PAUSED,
        CONNECTED,
        PWD_REQUEST,
        SAVE_SERVER_CERT_REQUEST,
        CONNECTING,
        CONNECTING_RESOLVE,
        CONNECTING_RESOLVE_DONE,
        CONNECTING_ASSIGN_IP,
        CONNECTING_ADD_ROUTES,
        CONNECTING_WAIT,
        CONNECTING_AUTH,
        CONNECTING_GET_CONFIG,
        CONNECTING_TCP_CONNECT,
        CONNECTING_WAIT_TAP_EMULATOR
    }

    /**
     * Most methods are notifications; openTun, encryptRsa and the address, route and DNS methods
     * build the tunnel for requests that the process waits on, and their results or completion are
     * sent back as the reply.
     */
    public interface ConnectionListener {
        void onProcessReady();

        void onDisconnected();

        void onLinkAddressResolved(int connectionIndex, String remoteHost);

        void onProxyAuthenticationRequest(int connectionIndex);

        void onStatsUpdate();

        void onStateChanged(ConnectionState connectionState);

        void onLogMessage(String message);

        void onNotify();

        void protectFd(int fd);

        void setMtu(int mtu);

        byte[] encryptRsa(byte[] data);

        void onOneTimePassword(String message, String inputType, String label);

        void onSaveServerCertificate(String cert, boolean alwaysPrompt);

        void onGroupSelect(ArrayList<String> list);

        void onPrivateKeyPasswordRequest();

        void onUserAuthenticationRequest();

        void onStaticKeyPasswordRequest();

        int openTun();

        void addDns(String dns);

        void addDomain(String domain);

        void excludeRoute(String route, int prefixLength);

        void addRoute(String route, int prefixLength, String gateway, int metric);

        void addAddress(String address, int prefixLength);

        void closeTun();
    }

    private ManagementConnection management;
    /**
     * Set in onServiceConnected and cleared on teardown.
     */
    private Messenger messenger;

    /**
     * Starts as DISCONNECTED and changes only in onStatusChanged.
     */
    private ConnectionState state;

    private Context context;
    private ConnectionListener listener;
    private Class<?> serviceClass;
    private String socketName;
    private String[] processArgs;
    private String sessionToken;
    /**
     * The no-argument Handler binds to the looper of the thread that builds this object, so
     * resetRates runs on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Each pending*Id holds the request id of a deferred question; 0 means none is waiting, which
     * is what the hasPending methods test and what each send method restores after replying.
     */
    private int processId,
            pendingPrivateKeyId,
            pendingStaticKeyId,
            pendingOtpId,
            pendingUserAuthId,
            pendingProxyAuthId,
            pendingServerCertId,
            pendingGroupId,
            linkMtu,
            tunOptions,
            connectionIndex,
            linkFlags,
            port;
    /**
     * bound is true from onServiceConnected until the first teardown callback, so unbinding and
     * killing the process happen at most once per bind.
     */
    private boolean bound, ipv6Enabled;
    private byte[] peerInfo;
    /**
     * All five strings start as "" and are only ever set to non-null values.
     */
    private String remoteHost, localAddress, remoteAddress, protocol, serverCertificate;
    private ArrayList<String> groups;

    /**
     * Guards only the four traffic counters, which are written from onCounters and resetRates
     * and read by the getters.
     */
    private final Object lock;
    private long bytesIn, bytesOut, rateIn, rateOut;

    /**
     * Runs 1.5 s after the last counter update if no newer one arrives, and zeroes the two rates;
     * the cumulative byte counts stay.
     */
    private Runnable resetRates = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                rateIn = 0;
                rateOut = 0;
            }

            listener.onStatsUpdate();
        }
    };

    /**
     * Nothing starts here; connect() must be called to open the socket and launch the process.
     */
    public VpnConnection(Context context, ConnectionListener listener,
                         Class<? extends ConnectionSettings> serviceClass,
                         String socketName, String[] processArgs, String sessionToken) {
        // Created in SERVER role: it listens on socketName, and the process started in
        // onServiceConnected connects to it.
        this.management = new ManagementConnection(this, socketName,
                ManagementConnection.Role.SERVER);
        this.context = context;
        this.listener = listener;
        this.serviceClass = serviceClass;
        this.socketName = socketName;
        this.processArgs = processArgs;
        this.sessionToken = sessionToken;

        this.bound = false;
        this.ipv6Enabled = false;
        this.state = ConnectionState.DISCONNECTED;
        this.pendingPrivateKeyId = 0;
        this.pendingStaticKeyId = 0;
        this.pendingOtpId = 0;
        this.pendingUserAuthId = 0;
        this.pendingProxyAuthId = 0;
        this.pendingServerCertId = 0;
        this.linkMtu = 0;
        this.tunOptions = 0;
        this.peerInfo = null;
        this.connectionIndex = 0;
        this.remoteHost = "";
        this.linkFlags = 0;
        this.localAddress = "";
        this.remoteAddress = "";
        this.port = 0;
        this.protocol = "";
        this.serverCertificate = "";

        this.lock = new Object();
        this.bytesIn = 0;
        this.bytesOut = 0;
        this.rateIn = 0;
        this.rateOut = 0;
    }

    /**
     * Every CONNECTING_* state and SAVE_SERVER_CERT_REQUEST share the one connecting text; the
     * default branch, which shows the enum name, is reached only by a constant not listed here.
     */
    public static String getStateText(Context context, ConnectionState state) {
        String ret;

        switch (state) {
            case DISCONNECTED:
                ret = context.getString(R.string.disconnected);
                break;
            case DISCONNECTING:
                ret = context.getString(R.string.disconnecting);
                break;
            case PAUSING:
                ret = context.getString(R.string.pausing);
                break;
            case PAUSED:
                ret = context.getString(R.string.paused);
                break;
            case CONNECTING:
            case CONNECTING_WAIT:
            case CONNECTING_AUTH:
            case CONNECTING_GET_CONFIG:
            case CONNECTING_ASSIGN_IP:
            case CONNECTING_ADD_ROUTES:
            case CONNECTING_RESOLVE:
            case CONNECTING_RESOLVE_DONE:
            case CONNECTING_TCP_CONNECT:
            case CONNECTING_WAIT_TAP_EMULATOR:
            case SAVE_SERVER_CERT_REQUEST:
                ret = context.getString(R.string.connecting);
                break;
            case CONNECTED:
                ret = context.getString(R.string.connected);
                break;
            case PWD_REQUEST:
                ret = context.getString(R.string.password_request);
                break;
            default:
                ret = state.toString();
                break;
        }

        return ret;
    }

    /**
     * Adds the sub-step after the base text for seven connecting states, e.g. CONNECTING_AUTH
     * gives the connecting text, then ": ", then the auth text; CONNECTING,
     * CONNECTING_RESOLVE_DONE and every other state get the base text only.
     */
    public static String getStateDetailText(Context context, ConnectionState state) {
        String ret = getStateText(context, state);

        switch (state) {
            case CONNECTING_WAIT:
                ret += ": " + context.getString(R.string.wait);
                break;
            case CONNECTING_AUTH:
                ret += ": " + context.getString(R.string.auth);
                break;
            case CONNECTING_GET_CONFIG:
                ret += ": " + context.getString(R.string.get_config);
                break;
            case CONNECTING_ASSIGN_IP:
                ret += ": " + context.getString(R.string.assign_ip);
                break;
            case CONNECTING_ADD_ROUTES:
                ret += ": " + context.getString(R.string.add_routes);
                break;
            case CONNECTING_RESOLVE:
                ret += ": " + context.getString(R.string.resolve);
                break;
            case CONNECTING_TCP_CONNECT:
                ret += ": " + context.getString(R.string.tcp_connect);
                break;
            case CONNECTING_WAIT_TAP_EMULATOR:
                ret += ": " + context.getString(R.string.wait_tap_emulator);
                break;
        }

        return ret;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getServerCertificate() {
        return serverCertificate;
    }

    /**
     * The socket starts listening before the bind is requested, so it is already waiting when
     * onServiceConnected launches the process that connects to it.
     */
    public void connect() {
        this.management.start();

        Intent intent = new Intent(context, serviceClass);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDisconnected(ManagementConnection connection) {
        // Drops a queued rate reset so it cannot call onStatsUpdate after the listener has been
        // told of the disconnect.
        handler.removeCallbacks(resetRates);

        if (bound) {
            try {
                // A failed unbind is ignored, and the connection is still marked unbound below.
                context.unbindService(this);
            } catch (Exception ex) {
                // Ignore
            }

            bound = false;
            messenger = null;
            // processId comes from onProcessId; before that message it is still 0, and 0 would
            // signal this app's own process group.
            if (processId > 0)
                Process.killProcess(processId);
        }

        // The listener is told in every case, even when the service was never bound.
        listener.onDisconnected();
    }

    @Override
    public void onProcessId(ManagementConnection connection, int id) {
        // Stored before onProcessReady so the listener sees a known id, which teardown needs in
        // order to kill the process.
        this.processId = id;
        listener.onProcessReady();
    }

    @Override
    public void onConnectionIndexChanged(ManagementConnection connection, int id,
                                         int connectionIndex) {
        // onLinkAddressResolved and onProxyAuthenticationRequest pass the connection index on.
        this.connectionIndex = connectionIndex;
        // onLinkAddressResolved and onProxyAuthenticationRequest report this stored index.
        connection.sendBoolReply(id, true);
    }

    @Override
    public void onOpenTun(ManagementConnection connection, int id, int linkMtu, int tunOptions,
                          boolean ipv6Enabled, byte[] peerInfo) {
        // Stored before openTun is called, so the listener can read getLinkMtu, getTunOptions and
        // getPeerInfo while building the tunnel.
        this.linkMtu = linkMtu;
        this.tunOptions = tunOptions;
        this.ipv6Enabled = ipv6Enabled;
        this.peerInfo = peerInfo;

        int fd = listener.openTun();
        // The descriptor returned by the listener is sent back to the process as the reply to this
        // request.
        connection.sendFileDescriptorReply(id, fd);
    }

    @Override
    public void onAddDns(ManagementConnection connection, int id, String dns) {
        listener.addDns(dns);
        connection.sendBoolReply(id, true);
    }

    @Override
    public void onAddAddress(ManagementConnection connection, int id, String address,
                             int prefixLength) {
        listener.addAddress(address, prefixLength);
        connection.sendBoolReply(id, true);
    }

    @Override
    public void onAddRoute(ManagementConnection connection, int id, String destination,
                           int prefixLength, String gateway, int metric) {
        listener.addRoute(destination, prefixLength, gateway, metric);
        connection.sendBoolReply(id, true);
    }

    @Override
    public void onLinkAddressResolved(ManagementConnection connection, int id,
                             String remoteHost, int linkFlags, String localAddress,
                             String remoteAddress, int port, String protocol) {
        // Null strings become "", so the getters for these fields never return null.
        this.remoteHost = remoteHost != null ? remoteHost : "";
        this.linkFlags = linkFlags;
        this.localAddress = localAddress != null ? localAddress : "";
        this.remoteAddress = remoteAddress != null ? remoteAddress : "";
        this.port = port;
        this.protocol = protocol != null ? protocol : "";
        // The listener gets the index from the latest onConnectionIndexChanged together with the
        // normalized host.
        listener.onLinkAddressResolved(this.connectionIndex, this.remoteHost);
        connection.sendBoolReply(id, true);
    }

    @Override
    public void onOneTimePassword(ManagementConnection connection, int id, String message,
                                  String inputType, String label) {
        // No reply is sent here; it goes out later through sendOneTimePassword with this id.
        pendingOtpId = id;
        listener.onOneTimePassword(message, inputType, label);
    }

    @Override
    public void onSaveServerCertificate(ManagementConnection connection, int id,
                                        String fullServerCert, boolean alwaysPrompt) {
        // The certificate text is also kept. The answer goes out later through
        // sendSaveServerCertificate.
        pendingServerCertId = id;
        serverCertificate = fullServerCert != null ? fullServerCert : "";
        // The listener receives the certificate as given, possibly null, while
        // getServerCertificate returns the normalized copy.
        listener.onSaveServerCertificate(fullServerCert, alwaysPrompt);
    }

    @Override
    public void onGroupSelect(ManagementConnection connection, int id,
                              ArrayList<String> strings) {
        // Stored for sendSelectedGroup, which replies with the chosen string.
        pendingGroupId = id;
        groups = strings;
        listener.onGroupSelect(strings);
    }

    @Override
    public void onRsaEncryption(ManagementConnection connection, int id,
                                byte[] rsaBuffer) {
        // The reply carries whatever encryptRsa returns, under the request's id.
        byte[] data = listener.encryptRsa(rsaBuffer);
        connection.sendByteArrayReply(id, data);
    }

    @Override
    public void onCounters(ManagementConnection connection, long bytesIn, long bytesOut,
                           long rateIn, long rateOut) {
        // Cancelling and reposting makes the reset a debounce: with updates at 0 s and 1 s the
        // reset moves to 2.5 s, and only if no update arrives by then are the rates zeroed.
        handler.removeCallbacks(resetRates);

        synchronized (lock) {
            this.bytesIn = bytesIn;
            this.bytesOut = bytesOut;
            this.rateIn = rateIn;
            this.rateOut = rateOut;
        }

        // Reset the rates if no update arrives in time
        handler.postDelayed(resetRates, 1500);
        listener.onStatsUpdate();
    }

    @Override
    public void onLogMessage(ManagementConnection connection, String message) {
        listener.onLogMessage(message);
    }

    /**
     * Unlike the other password replies, closeRequest is always true here.
     */
    public void sendOneTimePassword(String password) {
        management.sendPasswordReply(pendingOtpId, password, true);
        pendingOtpId = 0;
    }

    public void sendUserCredentials(String userName, String password, boolean closeRequest) {
        // Each send method replies with whatever id is pending, then clears it so hasPending*
        // turns false.
        management.sendUserPasswordReply(pendingUserAuthId, userName, password, closeRequest);
        pendingUserAuthId = 0;
    }

    public void sendPrivateKeyPassword(String password, boolean closeRequest) {
        management.sendPasswordReply(pendingPrivateKeyId, password, closeRequest);
        pendingPrivateKeyId = 0;
    }

    public void sendSaveServerCertificate(boolean save) {
        management.sendBoolReply(pendingServerCertId, save);
        pendingServerCertId = 0;
    }


    /**
     * Only sends the request; state changes are recorded only when the process reports them
     * through onStatusChanged.
     */
    public void pause() {
        management.sendPause();
    }

    @Override
    public void onPause(ManagementConnection connection) {
    }

    @Override
    public void onStatusChanged(ManagementConnection connection, int state) {
        // The int is a ConnectionState ordinal; the listener is called only when it differs from
        // the stored state, so repeated reports of one state are ignored.
        if (this.state.ordinal() != state) {
            this.state = ConnectionState.values()[state];
            listener.onStateChanged(this.state);
        }
    }

    @Override
    public void onTunGateway(ManagementConnection connection, int id, int tunOptions) {
        // Replaces the options recorded by onOpenTun, so getTunOptions returns the latest value.
        this.tunOptions = tunOptions;
        connection.sendBoolReply(id, true);
    }

    @Override
    public void onAddDomain(ManagementConnection connection, int id, String domain) {
        listener.addDomain(domain);
        connection.sendBoolReply(id, true);
    }

    @Override
    public void onExcludeRoute(ManagementConnection connection, int id, String destination,
                               int prefixLength) {
        listener.excludeRoute(destination, prefixLength);
        connection.sendBoolReply(id, true);
    }

    public void sendSelectedGroup(String group) {
        management.sendStringReply(pendingGroupId, group);
        pendingGroupId = 0;
    }

    public void sendProxyCredentials(String userName, String password, boolean closeRequest) {
        management.sendUserPasswordReply(pendingProxyAuthId, userName, password, closeRequest);
        pendingProxyAuthId = 0;
    }

    public void sendStaticKeyPassword(String password, boolean closeRequest) {
        management.sendPasswordReply(pendingStaticKeyId, password, closeRequest);
        pendingStaticKeyId = 0;
    }

    public void resume() {
        management.sendResume();
    }

    @Override
    public void onResume(ManagementConnection connection) {
    }

    @Override
    public void onPrivateKeyPasswordRequest(ManagementConnection connection, int id) {
        pendingPrivateKeyId = id;
        listener.onPrivateKeyPasswordRequest();
    }

    @Override
    public void onSetMtu(ManagementConnection connection, int id, int mtu) {
        // The reply is sent after the listener has applied the MTU and before CertUtils receives
        // it.
        listener.setMtu(mtu);
        connection.sendBoolReply(id, true);
        CertUtils.setMtu(mtu);
    }

    public void restart() {
        management.sendRestart();
    }

    @Override
    public void onRestart(ManagementConnection connection) {

    }

    @Override
    public void onStaticKeyPasswordRequest(ManagementConnection connection, int id) {
        pendingStaticKeyId = id;
        listener.onStaticKeyPasswordRequest();
    }

    @Override
    public void onProtectFd(ManagementConnection connection, int id, int socket) {
        // Like the other immediate handlers, the listener acts first and the reply follows, so the
        // process continues only after the descriptor has been handed over.
        listener.protectFd(socket);
        connection.sendBoolReply(id, true);
    }

    public void stop() {
        management.sendStop();
    }

    @Override
    public void onStop(ManagementConnection connection) {
    }

    @Override
    public void onUserAuthenticationRequest(ManagementConnection connection, int id) {
        pendingUserAuthId = id;
        listener.onUserAuthenticationRequest();
    }

    @Override
    public void onLicenseCheck(ManagementConnection connection) {
        // The license check reaches the listener only as a generic onNotify.
        listener.onNotify();
    }

    @Override
    public void onProxyAuthenticationRequest(ManagementConnection connection, int id) {
        // Stores the id for sendProxyCredentials; the listener gets the index of the connection
        // whose proxy asks.
        pendingProxyAuthId = id;
        // The stored index comes from the latest onConnectionIndexChanged.
        listener.onProxyAuthenticationRequest(connectionIndex);
    }

    public boolean isRunning() {
        return management.isRunning();
    }

    @Override
    public void onCloseTun(ManagementConnection connection, int id) {
        listener.closeTun();
        connection.sendBoolReply(id, true);
    }

    /**
     * Each hasPending method is true from its request until its matching send method runs.
     */
    public boolean hasPendingPrivateKeyPassword() {
        return pendingPrivateKeyId != 0;
    }

    public boolean hasPendingStaticKeyPassword() {
        return pendingStaticKeyId != 0;
    }

    public boolean hasPendingUserAuthentication() {
        return pendingUserAuthId != 0;
    }

    public boolean hasPendingOneTimePassword() {
        return pendingOtpId != 0;
    }

    public boolean hasPendingProxyAuthentication() {
        return pendingProxyAuthId != 0;
    }

    public boolean hasPendingServerCertificate() {
        return pendingServerCertId != 0;
    }

    public boolean hasPendingGroupSelect() {
        return pendingGroupId != 0;
    }

    public int getConnectionIndex() {
        return this.connectionIndex;
    }

    public String getRemoteHost() {
        return this.remoteHost;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Marking bound first lets the teardown callbacks know there is a binding to release.
        bound = true;
        messenger = new Messenger(iBinder);

        // The process is launched through the service's messenger, with the socket name the
        // management connection is already listening on.
        ConnectionSettings.startProcess(messenger, socketName, processArgs, sessionToken);
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Kills the process only once, even if onDisconnected has already run, and only once its
        // id is known.
        if (bound) {
            bound = false;
            messenger = null;
            if (processId > 0)
                Process.killProcess(processId);
        }
    }

    public ConnectionState getState() {
        return this.state;
    }

    /**
     * The counter getters read under lock, which also makes each 64-bit read atomic and sees the
     * latest values written by onCounters and resetRates.
     */
    public long getBytesIn() {
        synchronized (lock) {
            return bytesIn;
        }
    }

    public long getBytesOut() {
        synchronized (lock) {
            return bytesOut;
        }
    }

    public long getRateIn() {
        synchronized (lock) {
            return rateIn;
        }
    }

    public long getRateOut() {
        synchronized (lock) {
            return rateOut;
        }
    }

    public int getTunOptions() {
        return tunOptions;
    }

    public byte[] getPeerInfo() {
        // Returns the stored array itself, which is null until onOpenTun.
        return peerInfo;
    }

    public int getLinkMtu() {
        return linkMtu;
    }

    public int getLinkFlags() {
        return linkFlags;
    }

    public String getLocalAddress() {
        return this.localAddress;
    }

    public String getRemoteAddress() {
        return this.remoteAddress;
    }
}
