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

/**
 * Drives one VPN process: starts the management connection, binds the service that launches the
 * process, answers its requests through the listener and keeps the latest state and counters.
 */
public class VpnConnection implements ServiceConnection,
        ManagementConnection.ManagementCallbacks {
    /**
     * Order matters: states travel as ordinal integers in onStatusChanged and through
     * VpnStateReceiver, so reordering or inserting values changes how received numbers are read.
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

    public interface ConnectionListener {
        void onProcessReady();

        void onDisconnected();

        void onTunnelConfig(int connectionIndex, String informationText);

        void onIpBits(int ipBits);

        void onStatsUpdate();

        void onStateChanged(ConnectionState connectionState);

        void onLogMessage(String message);

        void onNotify();

        void protectFd(int fd);

        void setMtu(int mtu);

        byte[] encryptRsa(byte[] data);

        void onOneTimePassword(String title, String message, String hint);

        void onSaveServerCertificate(String cert, boolean certSelected);

        void onGroupSelect(ArrayList<String> list);

        void onPrivateKeyPasswordRequest();

        void onUserAuthenticationRequest();

        void onStaticKeyPasswordRequest();

        int openTun();

        void addDns(String dns);

        void addDomain(String domain);

        void excludeRoute(String route, int code);

        void addRoute(String route, int code, String extra, int metric);

        void addAddress(String address, int code);

        void closeTun();
    }

    private ManagementConnection client;
    private Messenger messenger;

    private ConnectionState state;

    private Context context;
    private ConnectionListener listener;
    private Class<?> serviceClass;
    private String serverAddress;
    private String[] serverArgs;
    private String serverName;
    private Handler handler = new Handler();

    /**
     * Each pending*Id holds the request id waiting for a user answer; 0 means nothing is pending,
     * as the hasPending* methods check.
     */
    private int processId,
            pendingAuthId,
            pendingTapId,
            pendingPwdId,
            pendingCertId,
            pendingSomeId,
            pendingExtraId,
            pendingListId,
            linkState,
            tunOptions,
            ipBits,
            tunnelId,
            port;
    private boolean bound, tunEnabled;
    private byte[] rawData;
    private String statusText, ipAddress, netMask, protocol, remoteAddress;
    private ArrayList<String> extraList;

    /**
     * Guards only the four traffic counters, which are written from onCounters and refreshRunnable
     * and read by the getters.
     */
    private final Object lock;
    private long bytesIn, bytesOut, packetsIn, packetsOut;

    /**
     * Runs 1.5 s after the last counter update if no newer one arrives, and zeroes the two rates;
     * the cumulative byte counts stay.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (lock) {
                packetsIn = 0;
                packetsOut = 0;
            }

            listener.onStatsUpdate();
        }
    };

    public VpnConnection(Context context, ConnectionListener listener,
                         Class<? extends ConnectionSettings> serviceClass,
                         String serverAddress, String[] serverArgs, String serverName) {
        // Created in SERVER role: it listens on serverAddress, and the process started in
        // onServiceConnected connects to it.
        this.client = new ManagementConnection(this, serverAddress,
                ManagementConnection.Role.SERVER);
        this.context = context;
        this.listener = listener;
        this.serviceClass = serviceClass;
        this.serverAddress = serverAddress;
        this.serverArgs = serverArgs;
        this.serverName = serverName;

        this.bound = false;
        this.tunEnabled = false;
        this.state = ConnectionState.DISCONNECTED;
        this.pendingAuthId = 0;
        this.pendingTapId = 0;
        this.pendingPwdId = 0;
        this.pendingCertId = 0;
        this.pendingSomeId = 0;
        this.pendingExtraId = 0;
        this.linkState = 0;
        this.tunOptions = 0;
        this.rawData = null;
        this.ipBits = 0;
        this.statusText = "";
        this.tunnelId = 0;
        this.ipAddress = "";
        this.netMask = "";
        this.port = 0;
        this.protocol = "";
        this.remoteAddress = "";

        this.lock = new Object();
        this.bytesIn = 0;
        this.bytesOut = 0;
        this.packetsIn = 0;
        this.packetsOut = 0;
    }

    /**
     * SAVE_SERVER_CERT_REQUEST is shown as connecting. Only states with no case,
     * SAVE_SERVER_CERT_REQUEST's peers aside, fall through to the enum name.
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
     * Adds a sub-step suffix for some connecting states, e.g. CONNECTING_AUTH gives "<connecting>:
     * <auth>". The others keep the plain text.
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

    public String getCertName() {
        return remoteAddress;
    }

    /**
     * The management endpoint is started before binding, so it is listening when
     * onServiceConnected launches the process.
     */
    public void connect() {
        this.client.start();

        Intent intent = new Intent(context, serviceClass);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinding may throw if the service is already gone; that is ignored so cleanup continues.
     */
    @Override
    public void onDisconnected(ManagementConnection connection) {
        handler.removeCallbacks(refreshRunnable);

        if (bound) {
            try {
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

        listener.onDisconnected();
    }

    @Override
    public void onProcessId(ManagementConnection connection, int id) {
        this.processId = id;
        listener.onProcessReady();
    }

    @Override
    public void onConnectionIndexChanged(ManagementConnection connection, int id,
                                         int connectionIndex) {
        // The connection index is kept in ipBits; onLinkAddressResolved and onProxyAuthenticationRequest
        // pass it on.
        this.ipBits = connectionIndex;
        connection.sendBoolReply(id, true);
    }

    @Override
    public void onOpenTun(ManagementConnection connection, int id, int linkState, int tunOptions,
                          boolean tunEnabled, byte[] rawData) {
        this.linkState = linkState;
        this.tunOptions = tunOptions;
        this.tunEnabled = tunEnabled;
        this.rawData = rawData;

        int fd = listener.openTun();
        // The descriptor from listener.openTun is sent back as the reply, so the process can use
        // the tunnel.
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
                             String remoteProcessInfo, int tunnelId, String remoteProcess,
                             String localProcess, int processId, String localProcessInfo) {
        this.statusText = remoteProcessInfo != null ? remoteProcessInfo : "";
        this.tunnelId = tunnelId;
        this.ipAddress = remoteProcess != null ? remoteProcess : "";
        this.netMask = localProcess != null ? localProcess : "";
        this.port = processId;
        this.protocol = localProcessInfo != null ? localProcessInfo : "";
        listener.onTunnelConfig(this.ipBits, this.statusText);
        connection.sendBoolReply(id, true);
    }

    @Override
    public void onOneTimePassword(ManagementConnection connection, int id, String title,
                                  String message, String hint) {
        // No reply is sent here; it goes out later through sendPassword with this id.
        pendingPwdId = id;
        listener.onOneTimePassword(title, message, hint);
    }

    @Override
    public void onSaveServerCertificate(ManagementConnection connection, int id,
                                        String fullServerCert, boolean serverCertOk) {
        // The certificate text is also kept in remoteAddress. The answer goes out later through
        // sendFlag.
        pendingExtraId = id;
        remoteAddress = fullServerCert != null ? fullServerCert : "";
        listener.onSaveServerCertificate(fullServerCert, serverCertOk);
    }

    @Override
    public void onGroupSelect(ManagementConnection connection, int id,
                              ArrayList<String> strings) {
        pendingListId = id;
        extraList = strings;
        listener.onGroupSelect(strings);
    }

    @Override
    public void onRsaEncryption(ManagementConnection connection, int id,
                                byte[] rsaBuffer) {
        byte[] data = listener.encryptRsa(rsaBuffer);
        connection.sendByteArrayReply(id, data);
    }

    @Override
    public void onCounters(ManagementConnection connection, long bytesIn, long bytesOut,
                           long packetsIn, long packetsOut) {
        handler.removeCallbacks(refreshRunnable);

        synchronized (lock) {
            this.bytesIn = bytesIn;
            this.bytesOut = bytesOut;
            this.packetsIn = packetsIn;
            this.packetsOut = packetsOut;
        }

        // Reset the rates if no update arrives in time
        handler.postDelayed(refreshRunnable, 1500);
        listener.onStatsUpdate();
    }

    @Override
    public void onLogMessage(ManagementConnection connection, String message) {
        listener.onLogMessage(message);
    }

    public void sendPassword(String password) {
        // Sends with the stored id and then clears it; called with nothing pending, the id sent is
        // 0.
        client.sendPasswordReply(pendingPwdId, password, true);
        pendingPwdId = 0;
    }

    public void sendCredentials(String dataToSend, String someString, boolean certSelected) {
        client.sendUserPasswordReply(pendingCertId, dataToSend, someString, certSelected);
        pendingCertId = 0;
    }

    public void sendBoolAnswer(String tag, boolean selected) {
        client.sendPasswordReply(pendingAuthId, tag, selected);
        pendingAuthId = 0;
    }

    public void sendFlag(boolean flag) {
        client.sendBoolReply(pendingExtraId, flag);
        pendingExtraId = 0;
    }


    public void requestStatus() {
        client.sendPause();
    }

    @Override
    public void onPause(ManagementConnection connection) {
    }

    @Override
    public void onStatusChanged(ManagementConnection connection, int state) {
        // The int is used directly as an ordinal; a value outside 0..16 throws
        // ArrayIndexOutOfBoundsException.
        if (this.state.ordinal() != state) {
            this.state = ConnectionState.values()[state];
            listener.onStateChanged(this.state);
        }
    }

    @Override
    public void onTunGateway(ManagementConnection connection, int id, int tunOptions) {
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

    public void sendListAnswer(String answer) {
        client.sendStringReply(pendingListId, answer);
        pendingListId = 0;
    }

    public void sendSecondCredentials(String dataToSend, String someString, boolean certSelected) {
        client.sendUserPasswordReply(pendingSomeId, dataToSend, someString, certSelected);
        pendingSomeId = 0;
    }

    public void sendSecondBoolAnswer(String tag, boolean selected) {
        client.sendPasswordReply(pendingTapId, tag, selected);
        pendingTapId = 0;
    }

    public void requestLog() {
        client.sendResume();
    }

    @Override
    public void onResume(ManagementConnection connection) {
    }

    @Override
    public void onPrivateKeyPasswordRequest(ManagementConnection connection, int id) {
        pendingAuthId = id;
        listener.onPrivateKeyPasswordRequest();
    }

    @Override
    public void onSetMtu(ManagementConnection connection, int id, int mtu) {
        listener.setMtu(mtu);
        connection.sendBoolReply(id, true);
        // The MTU is passed to the listener and to CertUtils once the reply has been sent.
        CertUtils.setMtu(mtu);
    }

    public void requestStats() {
        client.sendRestart();
    }

    @Override
    public void onRestart(ManagementConnection connection) {

    }

    @Override
    public void onStaticKeyPasswordRequest(ManagementConnection connection, int id) {
        pendingTapId = id;
        listener.onStaticKeyPasswordRequest();
    }

    @Override
    public void onProtectFd(ManagementConnection connection, int id, int socket) {
        listener.protectFd(socket);
        connection.sendBoolReply(id, true);
    }

    public void requestVersion() {
        client.sendStop();
    }

    @Override
    public void onStop(ManagementConnection connection) {
    }

    @Override
    public void onUserAuthenticationRequest(ManagementConnection connection, int id) {
        pendingCertId = id;
        listener.onUserAuthenticationRequest();
    }

    @Override
    public void onLicenseCheck(ManagementConnection connection) {
        listener.onNotify();
    }

    @Override
    public void onProxyAuthenticationRequest(ManagementConnection connection, int id) {
        // Stores the id for sendSecondCredentials, but the listener receives onIpBits, not an
        // authentication prompt.
        pendingSomeId = id;
        listener.onIpBits(ipBits);
    }

    public boolean isSending() {
        return client.isRunning();
    }

    @Override
    public void onCloseTun(ManagementConnection connection, int id) {
        listener.closeTun();
        connection.sendBoolReply(id, true);
    }

    public boolean hasPendingAuth() {
        return pendingAuthId != 0;
    }

    public boolean hasPendingTap() {
        return pendingTapId != 0;
    }

    public boolean hasPendingCert() {
        return pendingCertId != 0;
    }

    public boolean hasPendingPwd() {
        return pendingPwdId != 0;
    }

    public boolean hasPendingSome() {
        return pendingSomeId != 0;
    }

    public boolean hasPendingExtra() {
        return pendingExtraId != 0;
    }

    public boolean hasPendingList() {
        return pendingListId != 0;
    }

    public int getIndex() {
        return this.ipBits;
    }

    public String getStatusText() {
        return this.statusText;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Marks the binding so the disconnect paths know to unbind and to end the process.
        bound = true;
        messenger = new Messenger(iBinder);

        // The process is launched only after binding, with the address the management server
        // listens on.
        ConnectionSettings.startProcess(messenger, serverAddress, serverArgs, serverName);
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
            return packetsIn;
        }
    }

    public long getRateOut() {
        synchronized (lock) {
            return packetsOut;
        }
    }

    public int getTunOptions() {
        return tunOptions;
    }

    public byte[] getPeerInfo() {
        return rawData;
    }

    public int getLinkState() {
        return linkState;
    }

    public int getTunnelId() {
        return tunnelId;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public String getNetMask() {
        return this.netMask;
    }
}
