/*
 * Runs a VPN session as an Android VpnService, driven by intents whose action codes (A01 to A09)
 * onStartCommand either turns into a new session or applies to the running one. A new session
 * builds a VpnConnection, exports the profile to a config file and connects. The connection and
 * the tunnel controller then call back here for credentials, pushed routes and DNS, tunnel opening
 * and state changes, with routes collecting in tunConfig until openTun establishes the interface.
 * One static instance guarded by LOCK gives other components the session's status through static
 * getters. A ConnectionReceiver pauses, resumes, restarts or stops the tunnel as screen, charger
 * and network change, and onDisconnected either keeps a blocking interface in the paused state or
 * tears the session down and stops the service.
 */
package it.valrevan.openvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.security.KeyChain;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import it.valrevan.common.fingerprint.FingerprintHelper;
import it.valrevan.common.net.Ipv4Network;
import it.valrevan.common.net.Ipv4Route;
import it.valrevan.common.net.Ipv6Network;
import it.valrevan.common.net.Ipv6Route;
import it.valrevan.openvpn.VpnConnection.ConnectionState;
import it.valrevan.openvpn.plugin.EditConditionActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SocketChannel;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * Implements the callbacks of ProfileTaskRunner, RouteConfig and VpnConnection, so one object
 * receives controller status, address and route pushes, credential prompts, state changes and log
 * lines. Most callbacks either store into session fields or forward to the connection object
 * openVpn.
 */
public class VpnClientService extends VpnService implements
		ProfileTaskRunner.StatusCallback,
		RouteConfig.RouteListener,
		VpnConnection.ConnectionListener
{
	/**
	 * Log-line timestamp pattern in the default locale. SimpleDateFormat keeps internal state, so
	 * onWarning synchronizes on this object before formatting.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Guards instance and every field the static getters read (tunnelActive, paused,
	 * pauseRequested, profileId, connectionState, trafficIn, trafficOut), because the getters are
	 * called by other components while the session's callbacks update those fields.
	 */
	private static final Object LOCK = new Object();
	/**
	 * The running service, set under LOCK when a session starts in onStartCommand and cleared in
	 * onDestroy. Every static getter falls back to an empty or default value while it is null.
	 */
	private static VpnClientService instance;
	private ProfileTaskRunner tunnelController;
	private PrivateKey privateKey;
	private ConnectionState connectionState;
	private VpnProfile profile;
	/**
	 * Whether startForeground has been called; updateNotification uses it to choose between
	 * startForeground and a plain notify, and clears it when it leaves the foreground for the
	 * disconnected alert.
	 */
	private boolean foregroundStarted;
	private Uri alertSound;
	private boolean alertVibrate;
	private boolean alertLights;
	private Uri statusSound;
	private boolean statusVibrate;
	private boolean statusLights;
	private Uri pausedSound;
	private boolean pausedVibrate;
	private boolean pausedLights;
	/**
	 * Wall-clock time until which stats refreshes of the connected notification are skipped, so a
	 * periodic refresh does not replace the notification while its connected sound may still be
	 * playing.
	 */
	private long soundDoneAt;
	/**
	 * Time the session reached CONNECTED, in milliseconds, or 0 while not connected; drives the
	 * duration shown in the notification and the usage record written by setState.
	 */
	private long connectTime;
	private boolean paused;
	/**
	 * Set true when a session starts and false when onDisconnected turns a drop into a pause;
	 * updateNotification reads it to decide whether the paused state plays the disconnected sound
	 * and whether a resume button is offered.
	 */
	private boolean pauseRequested;
	private String profileId;
	private String keyAlias;
	private String sessionToken;
	/**
	 * Sixteen random bytes generated at each session start; encryptString and decryptString use
	 * them for credentials passed through intents and held in the entered and ToSave fields, so
	 * such values are readable only within the session that produced them.
	 */
	private byte[] cipherKey;
	/**
	 * Counts onProgress calls that do not carry the special code; the fifth one stops the
	 * connection.
	 */
	private int errorCount;
	/**
	 * Set when onProgress or onError stops the connection; lets onDisconnected keep the service
	 * alive in the paused state even when disconnectOnDown is set.
	 */
	private boolean licenseFailed;
	/**
	 * True once a disconnect is meant to end the session (a user stop or a disconnect-when-down
	 * network rule). While false, onDisconnected pauses instead of tearing down whenever a
	 * blocking interface exists.
	 */
	private boolean disconnectOnDown;
	/**
	 * Encrypted values (the group in plain text) chosen for saving while answering prompts; they
	 * are written into the profile only when the connection reaches CONNECTED and are then
	 * cleared, so answers from a failed login are never stored.
	 */
	private String keyPasswordToSave;
	private String staticKeyPasswordToSave;
	private String userNameToSave;
	private String passwordToSave;
	private String groupToSave;
	/**
	 * Encrypted answers received through action A06. An empty string means no answer; they must
	 * never be null because the request callbacks call isEmpty on them.
	 */
	private String enteredKeyPassword;
	private String enteredUserName;
	private String enteredPassword;
	private String otpMessage;
	private String otpInputType;
	private String otpLabel;
	/**
	 * Set by the P07 extra; keeps entered answers for reuse by later prompts and, on CONNECTED,
	 * replaces direct saving with the save-authentication dialog.
	 */
	private boolean saveAuth;
	private VpnConnection openVpn;
	private StatsLogger statsLogger;
	private NotificationManager notificationManager;
	/**
	 * Configuration being collected from the server's pushed addresses, routes, DNS servers and
	 * domains; openTunFd establishes it and reopenTunnel replaces it with an empty one for the
	 * next round.
	 */
	private RouteConfig tunConfig;
	private boolean showStats;
	/**
	 * tunFd is the established tunnel interface; blockingTunFd is an interface held between
	 * tunnels, built by createTunInterface and closed once a new tunnel is open or the session
	 * ends.
	 */
	private ParcelFileDescriptor tunFd;
	private ParcelFileDescriptor blockingTunFd;
	private boolean waitingForTunnel;
	/**
	 * Record why the tunnel was paused, so only the matching recovery (screen back on,
	 * connectivity back) resumes it; resumeTunnel clears both.
	 */
	private boolean pausedByScreen;
	private boolean pausedByNetwork;
	private boolean tunnelActive;
	/**
	 * Connection byte counters captured at the last non-connected state; session traffic is the
	 * current counter minus these.
	 */
	private long baseBytesIn;
	private long baseBytesOut;
	/**
	 * The configuration last reported by onConfigured, read by the getTun getters; reopenTunnel
	 * clears it when no replacement interface is built.
	 */
	private RouteConfig activeTunConfig;
	private FileWriter logWriter;
	private TrafficHistory trafficIn;
	private TrafficHistory trafficOut;
	private File configFile;
	private BroadcastReceiver screenReceiver;
	private boolean screenOff;
	private boolean charging;
	/**
	 * Non-null only while a knocking sequence runs inside onLinkAddressResolved, which lets
	 * stopTunnel detect and interrupt it.
	 */
	private Thread portKnockThread;
	private Thread tunThread;
	/**
	 * Thread that forces onDisconnected if a stop has not completed in time; onDisconnected
	 * interrupts and clears it.
	 */
	private Thread disconnectWatchdog;
	/**
	 * Main-looper handler created at session start; dialogs, profile saves and delayed checks are
	 * posted through it, so none of them work before a session has started.
	 */
	private Handler handler;
	/**
	 * Non-null only in TAP mode, from openTun until closeTun stops it.
	 */
	private TapEmulator tapEmulator;
	/**
	 * The configuration last passed to openTunFd, reused by createTunInterface to rebuild the
	 * previous routes on a blocking interface.
	 */
	private RouteConfig lastTunConfig;
	/**
	 * Local broadcast manager set at session start; before that, sendIntBroadcast and
	 * sendBroadcastWithData drop their messages.
	 */
	private LocalBroadcastManager eventBus;

	/**
	 * True only while a session is active, from the start path of onStartCommand until
	 * onDisconnected or onDestroy clears tunnelActive.
	 */
	public static boolean isRunning()
	{
		synchronized (LOCK)
		{
			return instance != null && instance.tunnelActive;
		}
	}

	public static boolean isPaused()
	{
		synchronized (LOCK)
		{
			return instance != null && instance.paused;
		}
	}

	public static boolean isPauseRequested()
	{
		synchronized (LOCK)
		{
			return instance != null && instance.pauseRequested;
		}
	}

	public static String getProfileId()
	{
		synchronized (LOCK)
		{
			return instance != null ? instance.profileId : "";
		}
	}

	/**
	 * Reports DISCONNECTED while no service instance exists.
	 */
	public static ConnectionState getConnectionState()
	{
		synchronized (LOCK)
		{
			return instance != null ? instance.connectionState : ConnectionState.DISCONNECTED;
		}
	}

	public static long getConnectedSince()
	{
		synchronized (LOCK)
		{
			return instance != null ? instance.connectTime : 0;
		}
	}

	/**
	 * Builds "host:mtu local" from the connection; for example remote host H, link MTU 1500 and
	 * local address L give "H:1500 L".
	 */
	public static String getRemoteAddress()
	{
		synchronized (LOCK)
		{
			// An empty remote host means no remote yet, and an empty string is returned.
			if (instance == null || instance.openVpn == null || instance.openVpn.getRemoteHost().isEmpty())
				return "";
			VpnConnection openVpn = instance.openVpn;
			return String.format(Locale.getDefault(), "%s:%d %s",
					openVpn.getRemoteHost(), openVpn.getLinkMtu(), openVpn.getLocalAddress());
		}
	}

	public static String getTunIp()
	{
		synchronized (LOCK)
		{
			return instance != null && instance.activeTunConfig != null
					? instance.activeTunConfig.dumpIpv4Addresses() : "";
		}
	}

	public static String getTunIpv4Routes()
	{
		synchronized (LOCK)
		{
			return instance != null && instance.activeTunConfig != null
					? instance.activeTunConfig.dumpIpv4Routes() : "";
		}
	}

	public static String getTunIpv6Addresses()
	{
		synchronized (LOCK)
		{
			return instance != null && instance.activeTunConfig != null
					? instance.activeTunConfig.dumpIpv6Addresses() : "";
		}
	}

	public static String getTunIpv6Routes()
	{
		synchronized (LOCK)
		{
			return instance != null && instance.activeTunConfig != null
					? instance.activeTunConfig.dumpIpv6Routes() : "";
		}
	}

	public static String getTunDnsServers()
	{
		synchronized (LOCK)
		{
			return instance != null && instance.activeTunConfig != null
					? instance.activeTunConfig.dumpDnsServers() : "";
		}
	}

	public static String getTunSearchDomains()
	{
		synchronized (LOCK)
		{
			return instance != null && instance.activeTunConfig != null
					? instance.activeTunConfig.dumpSearchDomains() : "";
		}
	}

	/**
	 * Joins protocol and endpoint, each left out when empty; protocol udp, address A and port 1194
	 * give "(udp) A:1194", and an empty address leaves just "(udp) ".
	 */
	public static String getServerLabel()
	{
		synchronized (LOCK)
		{
			if (instance == null || instance.openVpn == null)
				return "";
			VpnConnection openVpn = instance.openVpn;
			return (!openVpn.getProtocol().isEmpty() ? "(" + openVpn.getProtocol() + ") " : "")
					+ (!openVpn.getRemoteAddress().isEmpty()
					? openVpn.getRemoteAddress() + ":" + openVpn.getPort() : "");
		}
	}

	/**
	 * Counts only the current session, because setState moves baseBytesIn to the current counter
	 * at every non-connected state; a counter of 2500 with a base of 500 returns 2000.
	 */
	public static long getBytesInSession()
	{
		synchronized (LOCK)
		{
			return instance != null && instance.openVpn != null
					? instance.openVpn.getBytesIn() - instance.baseBytesIn : 0;
		}
	}

	public static long getBytesOutSession()
	{
		synchronized (LOCK)
		{
			return instance != null && instance.openVpn != null
					? instance.openVpn.getBytesOut() - instance.baseBytesOut : 0;
		}
	}

	/**
	 * Reads the samples under LOCK because onStatsUpdate adds to the same histories under that
	 * lock.
	 */
	public static List<TrafficHistory.Sample> getTrafficOutSamples()
	{
		synchronized (LOCK)
		{
			return instance != null
					? instance.trafficOut.getSamples() : new ArrayList<TrafficHistory.Sample>();
		}
	}

	public static List<TrafficHistory.Sample> getTrafficInSamples()
	{
		synchronized (LOCK)
		{
			return instance != null
					? instance.trafficIn.getSamples() : new ArrayList<TrafficHistory.Sample>();
		}
	}

	public static String getSessionToken()
	{
		synchronized (LOCK)
		{
			return instance != null ? instance.sessionToken : "";
		}
	}

	/**
	 * Turns a credential into an encoded string for an intent extra: the value's bytes in the
	 * platform default charset go through CertUtils.encrypt with the session key in all three key
	 * positions, and Codec encodes the result. Null or empty input gives an empty string, and
	 * without a running session the value is returned unchanged.
	 */
	public static String encryptString(String value)
	{
		if (TextUtils.isEmpty(value))
		{
			value = "";
		}
		else
		{
			synchronized (LOCK)
			{
				if (instance != null)
				{
					byte[] key = instance.cipherKey;
					byte[] bytes = value.getBytes();
					CertUtils.encrypt(key, key, key, bytes);
					value = Codec.encode(bytes);
				}
			}
		}
		return value;
	}

	/**
	 * Reverses encryptString with the same session key. Empty input gives an empty string; when no
	 * session exists, or decoding or decryption throws, the input string is returned as it came
	 * in.
	 */
	public static String decryptString(String value)
	{
		if (TextUtils.isEmpty(value))
		{
			value = "";
		}
		else
		{
			synchronized (LOCK)
			{
				if (instance != null)
				{
					byte[] key = instance.cipherKey;
					try
					{
						byte[] bytes = Codec.decode(value);
						CertUtils.decrypt(key, key, key, bytes);
						value = new String(bytes);
					}
					catch (Exception e)
					{
						// ignore
					}
				}
			}
		}
		return value;
	}

	/**
	 * Records the new state and keeps timing and traffic baselines consistent with it. CONNECTED
	 * stamps connectTime and pushes soundDoneAt past the connected sound. Any other state except
	 * PAUSING ends the running period: if one was timed, a usage record is written unless the
	 * profile disables it, then connectTime returns to 0 and the baselines move to the current
	 * counters. The broadcast and notification refreshes are optional so callers can send them
	 * separately.
	 */
	private void setState(ConnectionState state, boolean broadcast, boolean updateNotif)
	{
		synchronized (LOCK)
		{
			connectionState = state;
		}
		// The counters are read once here so the usage record and the new baselines come from the
		// same snapshot.
		long bin = 0, bout = 0;
		if (openVpn != null)
		{
			bin = openVpn.getBytesIn();
			bout = openVpn.getBytesOut();
		}

		if (state == ConnectionState.CONNECTED)
		{
			connectTime = System.currentTimeMillis();
			if (statusSound != null)
				soundDoneAt = connectTime + getSoundDurationMs(statusSound);
		}
		else if (state != ConnectionState.PAUSING)
		{
			if (connectTime > 0)
			{
				try
				{
					// Example: connected at 10000 ms, now 70000 ms, base out 100 and counter out
					// 900 give a record of 60000 ms and 800 bytes out. The arguments pass bytes
					// out before bytes in.
					if (!profile.isDontSaveUsageData())
					{
						statsLogger.open();
						statsLogger.writeStats(profile.getId(), connectTime,
								System.currentTimeMillis() - connectTime,
								bout - baseBytesOut, bin - baseBytesIn);
						statsLogger.close();
					}
				}
				catch (Exception e)
				{
					// ignore
				}
			}
			connectTime = 0;
			baseBytesIn = bin;
			baseBytesOut = bout;
		}

		if (broadcast)
			sendStatusBroadcast();
		if (updateNotif)
			updateNotification(true, connectionState == ConnectionState.CONNECTED);
	}

	/**
	 * Answers a private-key password request from the first source available: the stored key alias
	 * (the key was saved under keyAlias at start), then an entered answer, then the profile's
	 * saved password, else a dialog. An entered answer is cleared after one use unless saveAuth is
	 * set, so a second request falls through to the saved password or the dialog.
	 */
	@Override
	public void onPrivateKeyPasswordRequest()
	{
		if (keyAlias != null)
		{
			openVpn.sendPrivateKeyPassword(keyAlias, false);
		}
		else if (!enteredKeyPassword.isEmpty())
		{
			openVpn.sendPrivateKeyPassword(decryptString(enteredKeyPassword), profile.isAuthRetryInteractive());
			if (!saveAuth)
				enteredKeyPassword = "";
		}
		else if (profile.isPrivateKeyPasswordSaved())
		{
			openVpn.sendPrivateKeyPassword(profile.getPrivateKeyPassword(), profile.isAuthRetryInteractive());
		}
		else
		{
			showPrivateKeyPasswordDialog(true);
		}
	}

	@Override
	public void onStatus(int disconnectionError)
	{
		waitingForTunnel = true;
	}

	/**
	 * Blocks the caller until the current connection's knocking sequence has finished, so the
	 * connection continues only after every step was attempted. stopTunnel interrupts the knocking
	 * thread to end the wait early, and the field is cleared afterwards so stopTunnel no longer
	 * takes that path.
	 */
	@Override
	public void onLinkAddressResolved(int connectionIndex, String remoteHost)
	{
		portKnockThread = startPortKnocking();
		if (portKnockThread != null)
		{
			portKnockThread.start();
			try
			{
				portKnockThread.join();
			}
			catch (InterruptedException e)
			{
				// ignore
			}
			portKnockThread = null;
		}
	}

	/**
	 * Stores the applied configuration for the getters; IPv6 and TAP sessions also broadcast a
	 * status update so listeners read the new addresses.
	 */
	@Override
	public void onConfigured(RouteConfig config)
	{
		this.activeTunConfig = config;
		if (profile.isTunIpv6() || profile.isTapMode())
			sendStatusBroadcast();
	}

	/**
	 * Handles a state change reported by the connection. On CONNECTED, pending credentials are
	 * either offered in the save dialog (saveAuth) or written into the stored profile, and then
	 * all entered and pending values are cleared. A TAP session whose emulator is not yet
	 * connected reports CONNECTING_WAIT_TAP_EMULATOR instead of CONNECTED.
	 */
	@Override
	public void onStateChanged(ConnectionState newState)
	{
		ConnectionState resetState = newState;
		if (resetState == ConnectionState.CONNECTED)
		{
			if (saveAuth)
			{
				ServiceDialogActivity.showSaveAuthDialog(this,
						profile, getString(R.string.save_authentication),
						enteredKeyPassword, enteredUserName, enteredPassword);
				saveAuth = false;
			}
			else
			{
				// The session profile is replaced by the result of resolveLatest before the
				// pending values are set on it.
				profile = VpnProfile.resolveLatest(this, profile);
				boolean modified = false;
				if (keyPasswordToSave != null)
				{
					profile.setPrivateKeyPasswordSaved(true);
					profile.setPrivateKeyPassword(decryptString(keyPasswordToSave));
					modified = true;
				}
				if (staticKeyPasswordToSave != null)
				{
					profile.setStaticKeyPasswordSaved(true);
					profile.setStaticKeyPassword(decryptString(staticKeyPasswordToSave));
					modified = true;
				}
				if (userNameToSave != null)
				{
					profile.setUserNameSaved(true);
					profile.setUserName(decryptString(userNameToSave));
					modified = true;
				}
				if (passwordToSave != null)
				{
					profile.setPasswordSaved(true);
					profile.setPassword(decryptString(passwordToSave));
					modified = true;
				}
				if (groupToSave != null)
				{
					profile.setSavedGroupEnabled(true);
					profile.setSavedGroup(groupToSave);
					modified = true;
				}
				if (modified)
				{
					// Saving runs on the main handler; VCS.B03 carries the profile id so listeners
					// can reload that profile.
					handler.post(() -> {
						profile.saveAndReload(VpnClientService.this);
						sendBroadcastWithData("VCS.B03", profile.getId());
					});
				}
			}
			enteredKeyPassword = "";
			enteredUserName = "";
			enteredPassword = "";
			keyPasswordToSave = null;
			staticKeyPasswordToSave = null;
			userNameToSave = null;
			passwordToSave = null;
			groupToSave = null;
			if (tapEmulator != null && !tapEmulator.isConnected())
				resetState = ConnectionState.CONNECTING_WAIT_TAP_EMULATOR;
		}
		// PWD_REQUEST skips the notification refresh here; the dialog helpers refresh it
		// themselves when called with true.
		if (resetState == ConnectionState.PWD_REQUEST)
			setState(resetState, false, false);
		else
			setState(resetState, false, true);
		// The status broadcast goes out once here, after setState, since setState was asked not to
		// send it.
		sendStatusBroadcast();
	}

	/**
	 * Appends one timestamped line to the session log; does nothing before writeLogHeader opens
	 * the file or after onDisconnected closes it. A missing trailing newline is added so every
	 * message stays on its own line, and write errors are ignored.
	 */
	@Override
	public void onWarning(String message)
	{
		if (logWriter != null && message != null)
		{
			try
			{
				if (!message.endsWith("\n"))
					message += "\n";
				// DATE_FORMAT is shared by every thread that logs, and is not thread safe.
				synchronized (DATE_FORMAT)
				{
					logWriter.write(String.format("%s %s", DATE_FORMAT.format(new Date()), message));
					logWriter.flush();
				}
			}
			catch (Exception e)
			{
				// nop
			}
		}
	}

	/**
	 * Without alwaysPrompt, a profile that disabled the prompt declines saving at once; otherwise
	 * the dialog opens, and alwaysPrompt also selects the replace-certificate warning.
	 */
	@Override
	public void onSaveServerCertificate(String certificate, boolean alwaysPrompt)
	{
		if (!alwaysPrompt && profile.isServerCertPromptDisabled())
			openVpn.sendSaveServerCertificate(false);
		else
			showSaveCertDialog(true, alwaysPrompt);
	}

	/* -------------------------------------------------------------------- */
	/*  Route                                                               */
	/* -------------------------------------------------------------------- */

	@Override
	public void addAddress(String addr4, int bits)
	{
		// Address, route, DNS and domain pushes only accumulate in tunConfig; nothing reaches the
		// system until openTunFd establishes it.
		tunConfig.addIpAddress(addr4, bits);
	}

	@Override
	public void excludeRoute(String addr4, int bits)
	{
		tunConfig.excludeRoute(addr4, bits);
	}

	@Override
	public void addRoute(String addr4, int bits, String gateway, int metric)
	{
		tunConfig.addRoute(addr4, bits, gateway, metric);
	}

	/**
	 * Answers a proxy login for the connection at index with its HTTP proxy credentials, else its
	 * SOCKS credentials, else asks the user.
	 */
	@Override
	public void onProxyAuthenticationRequest(int index)
	{
		VpnProfile.Connection c = profile.getConnections().get(index);
		if (c.hasHttpProxy())
			openVpn.sendProxyCredentials(c.getHttpProxyUser(), c.getHttpProxyPassword(), profile.isAuthRetryInteractive());
		else if (c.hasSocksProxy())
			openVpn.sendProxyCredentials(c.getSocksProxyUser(), c.getSocksProxyPassword(), profile.isAuthRetryInteractive());
		else
			showProxyDialog(true);
	}

	/**
	 * In TAP mode closing only stops and drops the emulator; in TUN mode reopenTunnel closes the
	 * interface and prepares the next configuration.
	 */
	@Override
	public void closeTun()
	{
		if (tapEmulator != null)
		{
			tapEmulator.stop();
			tapEmulator = null;
		}
		else
		{
			reopenTunnel();
		}
	}

	/**
	 * Wraps VpnService.protect so traffic on the given socket bypasses the tunnel.
	 */
	@Override
	public void protectFd(int socket)
	{
		protect(socket);
	}

	@Override
	public void setMtu(int mtu)
	{
		tunConfig.setMtu(mtu);
	}

	@Override
	public void onLogMessage(String message)
	{
		onWarning(message);
	}

	/**
	 * Pushed DNS servers are dropped when the profile ignores them; search domains are always
	 * kept.
	 */
	@Override
	public void addDns(String server)
	{
		if (!profile.isPushedDnsIgnored())
			tunConfig.addDnsServer(server);
	}

	@Override
	public void addDomain(String domain)
	{
		tunConfig.addSearchDomain(domain);
	}

	/* -------------------------------------------------------------------- */
	/*  User input                                                          */
	/* -------------------------------------------------------------------- */

	@Override
	public void onOneTimePassword(String message, String inputType, String label)
	{
		// Keeps the prompt text, input type and label so the dialog can be rebuilt later, such as
		// through action A05.
		otpMessage = message;
		otpInputType = inputType;
		otpLabel = label;
		showOtpDialog(true);
	}

	/**
	 * The user-credential, private-key and static-key dialogs all post to the main handler and
	 * prefer the fingerprint answer dialog when the profile has fingerprint data and the device is
	 * ready, passing it 3, 1 and 2 respectively. dismissNotification is false when A05 reopens a
	 * dialog from the notification.
	 */
	private void showUserAuthDialog(boolean dismissNotification)
	{
		handler.post(() -> {
			if (dismissNotification)
				updateNotification(true, false);
			if (profile.hasFingerprintData() && FingerprintHelper.isReady(VpnClientService.this))
				ServiceDialogActivity.showFingerprintAnswerDialog(VpnClientService.this,
						profile, profile.getName(), 3);
			else
				ServiceDialogActivity.showCredentialsDialog(VpnClientService.this, profile,
						profile.getName(), profile.getUserName(),
						!profile.isAuthRetryInteractive(), saveAuth);
		});
	}

	/**
	 * Titles the proxy dialog with the current connection's remote description; any failure, such
	 * as a bad connection index, falls back to "name (proxy)". The user name starts empty and
	 * neither save option is offered.
	 */
	private void showProxyDialog(boolean dismissNotification)
	{
		handler.post(() -> {
			if (dismissNotification)
				updateNotification(true, false);
			String label;
			try
			{
				label = profile.getConnections()
						.get(openVpn.getConnectionIndex()).getRemoteDescription();
			}
			catch (Exception e)
			{
				label = String.format("%s (%s)", profile.getName(), getString(R.string.proxy));
			}
			ServiceDialogActivity.showCredentialsDialog(VpnClientService.this,
					profile, label, "", false, false);
		});
	}

	private void showServerChooser(boolean dismissNotification, ArrayList<VpnProfile.HostPort> servers)
	{
		handler.post(() -> {
			if (dismissNotification)
				updateNotification(true, false);
			ServiceDialogActivity.showServerChooser(VpnClientService.this, profile, servers);
		});
	}

	private void showPrivateKeyPasswordDialog(boolean dismissNotification)
	{
		handler.post(() -> {
			if (dismissNotification)
				updateNotification(true, false);
			if (profile.hasFingerprintData() && FingerprintHelper.isReady(VpnClientService.this))
				ServiceDialogActivity.showFingerprintAnswerDialog(VpnClientService.this,
						profile, profile.getName(), 1);
			else
				ServiceDialogActivity.showPrivateKeyPasswordDialog(VpnClientService.this, profile,
						profile.getName(), !profile.isAuthRetryInteractive(), saveAuth);
		});
	}

	private void showOtpDialog(boolean dismissNotification)
	{
		handler.post(() -> {
			if (dismissNotification)
				updateNotification(true, false);
			ServiceDialogActivity.showOneTimePasswordDialog(VpnClientService.this, profile,
					profile.getName(), otpMessage, otpInputType, otpLabel);
		});
	}

	/**
	 * warn chooses the replace-certificate text and turns off the last dialog flag; a first-time
	 * save gets the plain save text.
	 */
	private void showSaveCertDialog(boolean dismissNotification, boolean warn)
	{
		handler.post(() -> {
			if (dismissNotification)
				updateNotification(true, false);
			String msg = warn
					? getString(R.string.warning_replace_server_certificate)
					: getString(R.string.warning_save_server_certificate);
			ServiceDialogActivity.showServerCertDialog(VpnClientService.this, profile, msg,
					openVpn.getServerCertificate(), !warn);
		});
	}

	/**
	 * Same order of sources as the private-key request, sharing enteredKeyPassword, so one entered
	 * key password answers whichever key prompt is pending.
	 */
	@Override
	public void onStaticKeyPasswordRequest()
	{
		if (keyAlias != null)
		{
			openVpn.sendStaticKeyPassword(keyAlias, false);
		}
		else if (!enteredKeyPassword.isEmpty())
		{
			openVpn.sendStaticKeyPassword(decryptString(enteredKeyPassword), profile.isAuthRetryInteractive());
			if (!saveAuth)
				enteredKeyPassword = "";
		}
		else if (profile.isStaticKeyPasswordSaved())
		{
			openVpn.sendStaticKeyPassword(profile.getStaticKeyPassword(), profile.isAuthRetryInteractive());
		}
		else
		{
			showStaticKeyPasswordDialog(true);
		}
	}

	private void showStaticKeyPasswordDialog(boolean dismissNotification)
	{
		handler.post(() -> {
			if (dismissNotification)
				updateNotification(true, false);
			if (profile.hasFingerprintData() && FingerprintHelper.isReady(VpnClientService.this))
				ServiceDialogActivity.showFingerprintAnswerDialog(VpnClientService.this,
						profile, profile.getName(), 2);
			else
				ServiceDialogActivity.showStaticKeyPasswordDialog(VpnClientService.this,
						profile, profile.getName(), !profile.isAuthRetryInteractive(), saveAuth);
		});
	}

	/**
	 * An entered answer is used only when both user name and password are non-empty; after use
	 * both are cleared unless saveAuth is set.
	 */
	@Override
	public void onUserAuthenticationRequest()
	{
		if (!enteredUserName.isEmpty() && !enteredPassword.isEmpty())
		{
			openVpn.sendUserCredentials(decryptString(enteredUserName),
					decryptString(enteredPassword), profile.isAuthRetryInteractive());
			if (!saveAuth)
			{
				enteredUserName = "";
				enteredPassword = "";
			}
		}
		else if (profile.isPasswordSaved())
		{
			openVpn.sendUserCredentials(profile.getUserName(),
					profile.getPassword(), profile.isAuthRetryInteractive());
		}
		else
		{
			showUserAuthDialog(true);
		}
	}

	/**
	 * Clears waitingForTunnel, then stops the connection and sets licenseFailed either on code
	 * 5589 or when errorCount reaches 5; for example the fifth call with any other code stops it.
	 * Stopping needs a connection object.
	 */
	@Override
	public void onProgress(int alert)
	{
		waitingForTunnel = false;
		if (alert == 5589)
		{
			if (openVpn != null)
			{
				onWarning(getString(R.string.disconnect_for_invalid_license));
				licenseFailed = true;
				openVpn.stop();
			}
		}
		else if (++errorCount >= 5)
		{
			if (openVpn != null)
			{
				onWarning(getString(R.string.disconnect_for_invalid_license));
				licenseFailed = true;
				openVpn.stop();
			}
		}
	}

	/**
	 * Any error code stops the connection with licenseFailed set, which later leads onDisconnected
	 * into the paused path when a blocking interface exists.
	 */
	@Override
	public void onError(int errorCode)
	{
		waitingForTunnel = false;
		if (openVpn != null)
		{
			onWarning(getString(R.string.disconnect_for_invalid_license));
			licenseFailed = true;
			openVpn.stop();
		}
	}

	/* -------------------------------------------------------------------- */
	/*  Stats / configuration                                               */
	/* -------------------------------------------------------------------- */

	@Override
	public void onStatsUpdate()
	{
		// Both rates are sampled under LOCK because the static sample getters read the same
		// histories. While the screen is off neither the VCS.B02 broadcast nor the stats
		// notification is sent.
		synchronized (LOCK)
		{
			trafficIn.addSample(openVpn.getRateIn());
			trafficOut.addSample(openVpn.getRateOut());
		}
		if (!screenOff)
		{
			sendBroadcastWithData("VCS.B02", null);
			if (showStats && connectionState == ConnectionState.CONNECTED)
				updateNotification(false, false);
		}
	}

	@Override
	public void onProcessReady()
	{
		// ignored
	}

	/**
	 * Starts the tunnel controller when notified; its failures are ignored.
	 */
	@Override
	public void onNotify()
	{
		try
		{
			tunnelController.start();
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	/* -------------------------------------------------------------------- */
	/*  Server selection                                                    */
	/* -------------------------------------------------------------------- */

	@Override
	public void onGroupSelect(ArrayList<String> servers)
	{
		// Stores the pushed server list in the profile and saves it. With zero or one server the
		// saved-group flag is turned off first, so only lists of two or more can reuse a saved
		// choice.
		profile.setServerList(servers);
		ArrayList<VpnProfile.HostPort> list = profile.getServerList();
		if (list.size() <= 1)
			profile.setSavedGroupEnabled(false);
		profile.saveAndReload(this);
		// No server sends an empty answer, a single server is sent directly, and a saved choice
		// is sent again. Only several servers with no saved choice open the chooser.
		if (list.isEmpty())
			openVpn.sendSelectedGroup("");
		else if (list.size() == 1)
			openVpn.sendSelectedGroup(profile.getServerList().get(0).getHost());
		else if (profile.isSavedGroupEnabled())
			openVpn.sendSelectedGroup(profile.getSavedGroup());
		else
			showServerChooser(true, list);
	}

	/* -------------------------------------------------------------------- */
	/*  TUN / TAP                                                           */
	/* -------------------------------------------------------------------- */

	@Override
	public int openTun()
	{
		// Establishes the tunnel for the collected configuration and returns its descriptor, or -1
		// on failure. Profile options are applied to tunConfig first, with a configure intent
		// opening MainActivity for this profile; failures there are ignored. If IPv6 is enabled
		// but no IPv6 address was pushed, an fe80::/64 address derived from the Android ID is
		// added.
		try
		{
			profile.applyToBuilder(tunConfig, false);
			tunConfig.setSessionName(profile.getName());
			Intent iConfigure = new Intent(this, MainActivity.class);
			iConfigure.putExtra("P01", profile.getId());
			tunConfig.setConfigureIntent(PendingIntent.getActivity(this,
					100000, iConfigure, PendingIntent.FLAG_UPDATE_CURRENT));
			tunConfig.setIpv6Enabled(isIpv6Enabled());
		}
		catch (Exception e)
		{
			// ignore
		}
		if (isIpv6Enabled() && !tunConfig.hasIpv6Addresses())
		{
			try
			{
				tunConfig.addIpAddress(buildIpv6Address(null).getHostAddress(), 64);
			}
			catch (Exception e)
			{
				// ignore
			}
		}

		int fd;
		try
		{
			// TAP mode runs a TapEmulator between the tunnel and the connection and takes the
			// descriptor from it; TUN mode establishes the interface directly.
			if (profile.isTapMode())
			{
				short vlanId = profile.getVlanId();
				byte[] mac = null;
				// A profile MAC such as "02:11:22:33:44:55" is parsed into six bytes; too few
				// parts or a non-hex part falls back to the MAC built from the Android ID.
				if (profile.hasMacAddress())
				{
					mac = new byte[6];
					try
					{
						String[] p = profile.getMacAddress().split(":");
						mac[0] = (byte)Integer.parseInt(p[0], 16);
						mac[1] = (byte)Integer.parseInt(p[1], 16);
						mac[2] = (byte)Integer.parseInt(p[2], 16);
						mac[3] = (byte)Integer.parseInt(p[3], 16);
						mac[4] = (byte)Integer.parseInt(p[4], 16);
						mac[5] = (byte)Integer.parseInt(p[5], 16);
					}
					catch (Exception e)
					{
						mac = null;
					}
				}
				if (mac == null)
					mac = getAndroidIdBytes();
				if (profile.isTunIpv6() && !tunConfig.hasIpv6LinkLocalAddress())
				{
					try
					{
						tunConfig.addIpAddress(buildIpv6Address(mac).getHostAddress(), 64);
					}
					catch (Exception e)
					{
						// ignore
					}
				}
				// Without a DHCP host name the MAC in upper-case hex is used; %02X prints each
				// byte unsigned, so bytes 02 11 22 33 44 AB give "0211223344AB".
				String hostName = profile.hasDhcpHostName()
						? profile.getDhcpHostName()
						: String.format("%02X%02X%02X%02X%02X%02X",
								mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
				// Bridges the emulator to the service: address, route, DNS and MTU callbacks feed
				// tunConfig through the service's own methods, and its openTun reports CONNECTED
				// before establishing the interface through openTunFd.
				tapEmulator = new TapEmulator(vlanId, mac, hostName, new TapEmulator.Listener()
				{
					@Override
					public int openTun()
					{
						VpnClientService.this.onStateChanged(ConnectionState.CONNECTED);
						return VpnClientService.this.openTunFd();
					}

					@Override
					public void setMtu(int mtu)
					{
						VpnClientService.this.tunConfig.setMtu(mtu);
					}

					@Override
					public void log(String message)
					{
						VpnClientService.this.onWarning(message);
					}

					@Override
					public void addAddress(String address, int bits)
					{
						VpnClientService.this.addAddress(address, bits);
					}

					@Override
					public void addRoute(String address, int bits, String gateway, int metric)
					{
						VpnClientService.this.addRoute(address, bits, gateway, metric);
					}

					@Override
					public void setMacAddress(byte[] address)
					{
						VpnClientService.this.tunConfig.setMacAddress(address);
					}

					@Override
					public void reopenTun()
					{
						VpnClientService.this.reopenTunnel();
					}

					@Override
					public void addDnsServer(String server)
					{
						VpnClientService.this.addDns(server);
					}

					@Override
					public void stop()
					{
						VpnClientService.this.stopTunnel();
					}

					@Override
					public void addSearchDomain(String domain)
					{
						VpnClientService.this.addDomain(domain);
					}

					@Override
					public void restart()
					{
						VpnClientService.this.openVpn.restart();
					}

					@Override
					public int getLinkMtu()
					{
						return VpnClientService.this.openVpn.getLinkMtu();
					}

					@Override
					public Set<Ipv4Route> getIpv4Routes()
					{
						return VpnClientService.this.tunConfig.getIpv4Routes();
					}

					@Override
					public List<Ipv4Network> getIpv4Addresses()
					{
						return VpnClientService.this.tunConfig.getIpv4Addresses();
					}

					@Override
					public int getTunMtu()
					{
						return VpnClientService.this.openVpn.getTunOptions();
					}

					@Override
					public boolean isIpv6Enabled()
					{
						return VpnClientService.this.isIpv6Enabled();
					}

					@Override
					public boolean isBridgeMode()
					{
						return VpnClientService.this.profile.isTapMode();
					}

					@Override
					public int getTapMtu()
					{
						return VpnClientService.this.profile.getTapMtu();
					}

					@Override
					public int getTapMss()
					{
						return VpnClientService.this.profile.getTapMss();
					}

					@Override
					public Set<Ipv6Route> getIpv6Routes()
					{
						return VpnClientService.this.tunConfig.getIpv6Routes();
					}

					@Override
					public List<Ipv6Network> getIpv6Addresses()
					{
						return VpnClientService.this.tunConfig.getIpv6Addresses();
					}

					@Override
					public byte[] getPeerInfo()
					{
						return VpnClientService.this.openVpn.getPeerInfo();
					}
				});
				// The emulator runs on tunThread, which onDisconnected later joins for up to five
				// seconds.
				tunThread = new Thread(tapEmulator);
				tunThread.start();
				fd = tapEmulator.waitForFd();
			}
			else
			{
				fd = openTunFd();
			}
		}
		catch (Exception e)
		{
			fd = -1;
		}
		return fd;
	}

	/* -------------------------------------------------------------------- */
	/*  Signing                                                             */
	/* -------------------------------------------------------------------- */

	@Override
	public byte[] encryptRsa(byte[] from)
	{
		// Applies privateKey to the given block: API level 16 exactly goes through CertUtils.sign,
		// other levels use an RSA PKCS#1 Cipher in encrypt mode with the private key. Any
		// exception returns null; privateKey is only set by KeyChainTask.
		byte[] to = null;
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN)
		{
			to = CertUtils.sign(privateKey, from);
		}
		else
		{
			try
			{
				Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				rsa.init(Cipher.ENCRYPT_MODE, privateKey);
				to = rsa.doFinal(from);
			}
			catch (Exception e)
			{
				// ignore
			}
		}
		return to;
	}

	/* -------------------------------------------------------------------- */
	/*  Tunnel lifecycle                                                    */
	/* -------------------------------------------------------------------- */

	public void stopTunnel()
	{
		// Begins stopping the session; completion happens in onDisconnected. The screen receiver
		// is unregistered first, so no screen or network event acts during the stop. If the
		// connection is not running, only the watchdog leads to onDisconnected, nine seconds
		// later.
		if (screenReceiver != null)
		{
			try
			{
				unregisterReceiver(screenReceiver);
			}
			catch (Exception e)
			{
				// ignore
			}
			screenReceiver = null;
		}
		// This is a watchdog. If the disconnect has not finished within 9 s, onDisconnected is forced.
		// onDisconnected interrupts this thread when it runs first, and the interrupt makes it return
		// without acting.
		disconnectWatchdog = new Thread(() -> {
			try
			{
				Thread.sleep(9000);
			}
			catch (InterruptedException e)
			{
				return;
			}
			disconnectWatchdog = null;
			onDisconnected();
		});
		disconnectWatchdog.start();
		try
		{
			// While port knocking is running, the connection is still blocked in onLinkAddressResolved.
			// Interrupting the knock thread lets that join return.
			if (portKnockThread != null)
			{
				// The return skips the state change; the watchdog or a later onDisconnected call
				// finishes the stop.
				openVpn.stop();
				portKnockThread.interrupt();
				return;
			}
		}
		catch (Exception e)
		{
			// ignore
		}
		if (openVpn != null && openVpn.isRunning())
		{
			// Clearing paused first makes isPaused report false while the state moves to
			// DISCONNECTING.
			if (isPaused())
				setPaused(false);
			setState(ConnectionState.DISCONNECTING, true, true);
			openVpn.stop();
		}
	}

	/**
	 * Finishes a stop; runs as a callback and also from the watchdog, onStartCommand and
	 * KeyChainTask. Resources go down in order: controller, screen receiver, TAP thread (joined up
	 * to 5 s), tunnel descriptor, watchdog. Then the session either pauses, keeping the blocking
	 * interface and the service, or ends completely.
	 */
	@Override
	public void onDisconnected()
	{
		try
		{
			if (tunnelController != null)
			{
				tunnelController.stop();
				tunnelController = null;
			}
		}
		catch (Exception e)
		{
			// ignore
		}
		if (screenReceiver != null)
		{
			try
			{
				unregisterReceiver(screenReceiver);
			}
			catch (Exception e)
			{
				// ignore
			}
			screenReceiver = null;
		}
		if (tunThread != null && tunThread.isAlive())
		{
			try
			{
				tunThread.join(5000);
				tunThread = null;
			}
			catch (Exception e)
			{
				// ignore
			}
		}
		if (tunFd != null)
		{
			try
			{
				tunFd.close();
			}
			catch (IOException e)
			{
				// ignored
			}
			tunFd = null;
		}
		if (disconnectWatchdog != null && disconnectWatchdog.isAlive())
		{
			disconnectWatchdog.interrupt();
			disconnectWatchdog = null;
		}
		// Pauses instead of ending when a blocking interface is held, a connection exists, and
		// either the stop came from onProgress or onError or nobody asked to disconnect. Example:
		// a dropped connection under drop-until-connected leaves disconnectOnDown false and
		// pauses, while action A02 sets it true and ends the session.
		if (blockingTunFd != null && openVpn != null
				&& (licenseFailed || !disconnectOnDown))
		{
			setPaused(true);
			setPauseRequested(false);
			setState(ConnectionState.PAUSED, true, true);
		}
		else
		{
			// Full teardown: status flags reset, blocking interface closed, helper services
			// stopped, foreground removed, log closed, then stopSelf leads to onDestroy.
			setTunnelActive(false);
			setProfileId("");
			setState(ConnectionState.DISCONNECTED, true, false);
			if (blockingTunFd != null)
			{
				try
				{
					blockingTunFd.close();
				}
				catch (IOException e)
				{
					// ignored
				}
				blockingTunFd = null;
			}
			AutoConnectService.stop(this);
			OnDemandService.stop(this);
			if (foregroundStarted)
				stopForeground(true);
			if (logWriter != null)
			{
				try
				{
					logWriter.close();
				}
				catch (Exception e)
				{
					// nop
				}
				logWriter = null;
			}
			stopSelf();
		}
	}

	/**
	 * instance is cleared first so static getters report defaults from here on. The exported
	 * config file is deleted and a final DISCONNECTED broadcast is sent without touching the
	 * notification.
	 */
	@Override
	public void onDestroy()
	{
		synchronized (LOCK)
		{
			instance = null;
		}
		super.onDestroy();
		try
		{
			if (configFile != null)
				configFile.delete();
			if (tunnelController != null)
			{
				tunnelController.stop();
				tunnelController = null;
			}
		}
		catch (Exception e)
		{
			// ignore
		}
		setProfileId("");
		setPaused(false);
		setTunnelActive(false);
		setState(ConnectionState.DISCONNECTED, true, false);
	}

	/**
	 * Logs the revocation and stops through the normal path if a connection exists; otherwise only
	 * stops the service.
	 */
	@Override
	public void onRevoke()
	{
		onWarning("ERROR! The permission to use the VPN has been revoked!");
		if (openVpn != null)
			stopTunnel();
		else
			stopSelf();
	}

	/**
	 * No-op when already paused, disconnecting or without a connection. Callers set pausedByScreen
	 * or pausedByNetwork themselves before calling this.
	 */
	public void pauseTunnel()
	{
		if (!isPaused() && connectionState != ConnectionState.DISCONNECTING && openVpn != null)
		{
			openVpn.pause();
			setPaused(true);
		}
	}

	/**
	 * Both pause causes are cleared even when not paused, so a later pause starts without an old
	 * cause. After resuming, the connection's current state is passed to onStateChanged again to
	 * refresh status and notification.
	 */
	public void resumeTunnel()
	{
		pausedByScreen = false;
		pausedByNetwork = false;
		if (isPaused() && openVpn != null)
		{
			openVpn.resume();
			setPaused(false);
			onStateChanged(openVpn.getState());
		}
	}

	/**
	 * Establishes tunConfig as the live interface and returns its fd, or -1 with a logged warning.
	 * The config is recorded in lastTunConfig first for later blocking rebuilds. With the
	 * close-before-open preference the blocking interface is closed before establishing; otherwise
	 * it is closed only after the new one exists. In both cases it is closed even when
	 * establishing failed.
	 */
	public int openTunFd()
	{
		lastTunConfig = tunConfig;
		if (AppPrefs.isCloseTunBeforeOpen(this) && blockingTunFd != null)
		{
			try
			{
				blockingTunFd.close();
			}
			catch (Exception e)
			{
				// ignore
			}
			blockingTunFd = null;
		}
		int fd = -1;
		try
		{
			tunFd = tunConfig.configure(new Builder(), true).establish();
			fd = tunFd.getFd();
		}
		catch (Exception e)
		{
			onWarning(getString(R.string.error_open_tun, e.toString()));
		}
		if (blockingTunFd != null)
		{
			try
			{
				blockingTunFd.close();
			}
			catch (Exception e)
			{
				// ignore
			}
			blockingTunFd = null;
		}
		return fd;
	}

	/**
	 * Runs when the tunnel closes. The live interface is closed before or after building the
	 * replacement, depending on the same preference as openTunFd, and tunConfig restarts empty so
	 * the next pushes build a new configuration. TAP sessions broadcast the status since their
	 * addresses changed.
	 */
	private void reopenTunnel()
	{
		if (AppPrefs.isCloseTunBeforeOpen(this) && tunFd != null)
		{
			try
			{
				tunFd.close();
			}
			catch (Exception e)
			{
				// ignore
			}
			tunFd = null;
		}
		// When the drop-until-connected option is on, traffic stays blocked until the next tunnel.
		// A user pause keeps only the previous routes. Otherwise no replacement is made and the
		// reported configuration is cleared.
		if (profile.isDropUntilConnected())
			blockingTunFd = createTunInterface(true);
		else if (isPaused())
			blockingTunFd = createTunInterface(false);
		else
			activeTunConfig = null;
		if (tunFd != null)
		{
			try
			{
				tunFd.close();
			}
			catch (Exception e)
			{
				// ignore
			}
			tunFd = null;
		}
		tunConfig = createTunConfig();
		if (profile.isTapMode())
			sendStatusBroadcast();
	}

	/**
	 * Returns an interface that holds traffic between tunnels, or null. Server names are resolved
	 * first only when no tunnel is open. The previous tunnel's configuration is reused when known;
	 * without one, blockAll builds a dead-end interface and otherwise nothing is built, so a pause
	 * before any tunnel existed gets no interface.
	 */
	private ParcelFileDescriptor createTunInterface(boolean blockAll)
	{
		ParcelFileDescriptor descriptor = null;
		if (tunFd == null)
			resolveServerHosts();
		if (lastTunConfig != null)
		{
			try
			{
				descriptor = lastTunConfig.configure(new Builder(), false).establish();
			}
			catch (Exception e)
			{
				onWarning(getString(R.string.error_drop_tun, e.toString()));
			}
		}
		else if (blockAll)
		{
			// placeholder interface that routes all traffic into a dead end
			RouteConfig config = createTunConfig();
			config.addIpAddress("169.254.1.111", 32);
			// The two /1 routes together cover the whole IPv4 space, as ::/1 and 8000::/1 do for
			// IPv6, while each stays more specific than a /0 default route.
			config.addRoute("0.0.0.0", 1, "", 0);
			config.addRoute("128.0.0.0", 1, "", 0);
			if (profile.isTunIpv6())
			{
				try
				{
					config.setIpv6Enabled(true);
					config.addIpAddress(buildIpv6Address(null).getHostAddress(), 64);
					config.addRoute("::", 1, "", 0);
					config.addRoute("8000::", 1, "", 0);
				}
				catch (Exception e)
				{
					// ignore
				}
			}
			profile.applyToBuilder(config, true);
			try
			{
				descriptor = config.configure(new Builder(), false).establish();
			}
			catch (Exception e)
			{
				onWarning(getString(R.string.error_drop_tun, e.toString()));
			}
		}
		return descriptor;
	}

	/**
	 * Builds, without starting, a thread that plays the current connection's knocking sequence
	 * against its remote host; returns null when the connection has none or anything fails while
	 * building. Each step is P (sleep value ms), I (one ping with payload size value through the
	 * configured ping command), U (one zero byte by UDP to port value) or T (a non-blocking TCP
	 * connect to port value, closed at once). An interrupt during a sleep or ping wait ends the
	 * sequence with "interrupted"; other errors end it too.
	 */
	private Thread startPortKnocking()
	{
		try
		{
			VpnProfile.Connection connection = profile.getConnections().get(openVpn.getConnectionIndex());
			if (connection.hasPortKnockingSequence())
			{
				final List<EditPortKnockingListActivity.PortKnock> steps = EditPortKnockingListActivity.parseSequence(connection.getPortKnockingSequence());
				return new Thread()
				{
					@Override
					public void run()
					{
						onWarning("Start port knocking");
						try
						{
							ByteBuffer buffer = ByteBuffer.allocate(1);
							for (EditPortKnockingListActivity.PortKnock step : steps)
							{
								if (step.type == 'P')
								{
									onWarning("Wait " + step.value + " ms");
									sleep(step.value);
									continue;
								}
								if (step.type == 'I')
								{
									ArrayList<String> command = new ArrayList<>();
									// The ping preference is split on spaces, so it may carry its
									// own arguments before "-c 1 -s value host".
									command.addAll(Arrays.asList(AppPrefs.getPingExecutable(VpnClientService.this).split(" ")));
									command.add("-c");
									command.add("1");
									command.add("-s");
									command.add(Integer.toString(step.value));
									// The remote address is the connection's remote host, so
									// knocking targets the server currently being tried.
									command.add(openVpn.getRemoteHost());
									String commandLine = command.get(0);
									for (int i = 1; i < command.size(); i++)
										commandLine = commandLine + " " + command.get(i);
									onWarning(commandLine);
									// Error output is merged into standard output; the output is
									// read only after the process has exited, and each line goes
									// to the log.
									Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
									process.waitFor();
									BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
									String line;
									while ((line = reader.readLine()) != null)
										onWarning(line);
									// Closes the process's streams.
									process.destroy();
									continue;
								}
								InetSocketAddress address = new InetSocketAddress(openVpn.getRemoteHost(), step.value);
								if (step.type == 'U')
								{
									onWarning(openVpn.getRemoteHost() + ":" + step.value + "/UDP");
									((Buffer) buffer).clear();
									buffer.put((byte) 0);
									((Buffer) buffer).flip();
									DatagramChannel channel = DatagramChannel.open();
									channel.configureBlocking(false);
									channel.send(buffer, address);
									channel.close();
									continue;
								}
								if (step.type == 'T')
								{
									onWarning(openVpn.getRemoteHost() + ":" + step.value + "/TCP");
									SocketChannel channel = SocketChannel.open();
									channel.configureBlocking(false);
									channel.connect(address);
									channel.close();
								}
							}
						}
						catch (InterruptedException e)
						{
							onWarning("interrupted");
						}
						catch (Exception e)
						{
							onWarning(e.toString());
						}
						onWarning("Stop port knocking");
					}
				};
			}
		}
		catch (Exception e)
		{
			// ignore
		}
		return null;
	}

	/**
	 * Resolves each connection's proxy host when one is set, else its server host, on a helper
	 * thread, and waits at most five seconds in total; lookup failures and a thread still running
	 * after the wait are ignored.
	 */
	private void resolveServerHosts()
	{
		// warm up the DNS cache before the tunnel blocks the traffic
		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					for (VpnProfile.Connection connection : profile.getConnections())
					{
						String host = connection.hasHttpProxy() ? connection.getHttpProxyHost()
								: connection.hasSocksProxy() ? connection.getSocksProxyHost() : connection.getHost();
						try
						{
							InetAddress.getAllByName(host);
						}
						catch (Exception e)
						{
							// ignore
						}
					}
				}
				catch (Exception e)
				{
					// ignore
				}
			}
		};
		try
		{
			thread.start();
			thread.join(5000);
		}
		catch (InterruptedException e)
		{
			// ignore
		}
	}

	public void setTunnelActive(boolean value)
	{
		synchronized (LOCK)
		{
			this.tunnelActive = value;
		}
	}

	/* -------------------------------------------------------------------- */
	/*  Service start                                                       */
	/* -------------------------------------------------------------------- */

	@Override
	public int onStartCommand(Intent iStart, int flags, int startId)
	{
		// Entry point for every action. A missing intent or unknown profile is ignored, and a
		// request for another profile while one runs is ignored but still returns START_STICKY.
		// The always-on system intent picks the only profile or the default one and is treated as
		// A01. Other actions act only on a running session; A01 without a session checks VPN
		// consent and then starts one.
		try
		{
			AppPrefs.applyLocale(this);
			String reason = null;
			VpnProfile targetProfile = null;
			String action = "";
			if (iStart != null)
			{
				action = iStart.getAction();
				String id = iStart.getStringExtra("P01");
				// With exactly one stored profile it is used, otherwise the default, and with none
				// the user is asked to choose.
				if (action != null && action.equals(VpnService.SERVICE_INTERFACE))
				{
					targetProfile = VpnProfile.loadAll(this).size() == 1
							? VpnProfile.loadAll(this).get(0)
							: VpnProfile.findDefault(this);
					if (targetProfile == null)
					{
						ServiceDialogActivity.showProfileChooser(this);
						return START_NOT_STICKY;
					}
					reason = "Connecting request by always-on VPN";
					action = "A01";
				}
				else
				{
					targetProfile = VpnProfile.loadProfile(this, id);
					reason = iStart.getStringExtra("P09");
				}
			}
			if (targetProfile == null)
			{
				return START_NOT_STICKY;
			}
			else if (isRunning() && !targetProfile.getId().equals(getProfileId()))
			{
				// running for different profile
			}
			else if (isRunning() && isPaused() && openVpn == null)
			{
				// With openVpn null the pause condition in onDisconnected fails, so this ends the
				// paused session completely.
				onDisconnected();
			}
			else if ("A02".equals(action) && isRunning())
			{
				if (reason != null)
					onWarning(reason);
				// Setting disconnectOnDown and clearing licenseFailed makes onDisconnected end the
				// session instead of pausing it.
				disconnectOnDown = true;
				licenseFailed = false;
				stopTunnel();
			}
			else if ("A03".equals(action) && isRunning())
			{
				if (reason != null)
					onWarning(reason);
				pauseTunnel();
			}
			else if ("A04".equals(action) && isRunning())
			{
				if (reason != null)
					onWarning(reason);
				resumeTunnel();
			}
			else if ("A05".equals(action) && isRunning())
			{
				// Reopens the first pending prompt in this order, without dismissing the
				// notification.
				if (openVpn.hasPendingPrivateKeyPassword())
					showPrivateKeyPasswordDialog(false);
				else if (openVpn.hasPendingStaticKeyPassword())
					showStaticKeyPasswordDialog(false);
				else if (openVpn.hasPendingUserAuthentication())
					showUserAuthDialog(false);
				else if (openVpn.hasPendingOneTimePassword())
					showOtpDialog(false);
				else if (openVpn.hasPendingProxyAuthentication())
					showProxyDialog(false);
				else if (openVpn.hasPendingGroupSelect())
					showServerChooser(false, profile.getServerList());
			}
			else if ("A06".equals(action) && isRunning())
			{
				// P07 sets saveAuth and then P05 is not read; either flag marks the answers for
				// saving on CONNECTED. Extras missing from the intent leave earlier answers in
				// place.
				boolean anyNotSaved = false;
				if (iStart.getBooleanExtra("P07", false))
					saveAuth = true;
				else
					anyNotSaved = iStart.getBooleanExtra("P05", false);
				// While a one-time password is pending, P02 is kept out of enteredKeyPassword so
				// an entered key password is not overwritten.
				if (!openVpn.hasPendingOneTimePassword() && iStart.hasExtra("P02"))
					enteredKeyPassword = iStart.getStringExtra("P02");
				if (iStart.hasExtra("P03"))
					enteredUserName = iStart.getStringExtra("P03");
				if (iStart.hasExtra("P04"))
					enteredPassword = iStart.getStringExtra("P04");
				if (openVpn.hasPendingPrivateKeyPassword())
				{
					if (saveAuth || anyNotSaved)
						keyPasswordToSave = enteredKeyPassword;
					openVpn.sendPrivateKeyPassword(decryptString(enteredKeyPassword), profile.isAuthRetryInteractive());
				}
				else if (openVpn.hasPendingStaticKeyPassword())
				{
					if (saveAuth || anyNotSaved)
						staticKeyPasswordToSave = enteredKeyPassword;
					openVpn.sendStaticKeyPassword(decryptString(enteredKeyPassword), profile.isAuthRetryInteractive());
				}
				else if (openVpn.hasPendingOneTimePassword())
				{
					// An OTP answer reads the user extra directly, because enteredKeyPassword was not
					// overwritten for this request.
					openVpn.sendOneTimePassword(decryptString(iStart.getStringExtra("P02")));
				}
				else if (openVpn.hasPendingUserAuthentication())
				{
					if (saveAuth || anyNotSaved)
					{
						userNameToSave = enteredUserName;
						passwordToSave = enteredPassword;
					}
					openVpn.sendUserCredentials(decryptString(enteredUserName), decryptString(enteredPassword), profile.isAuthRetryInteractive());
				}
				else if (openVpn.hasPendingProxyAuthentication())
				{
					String c = iStart.getStringExtra("P03");
					String p = iStart.getStringExtra("P04");
					openVpn.sendProxyCredentials(decryptString(c), decryptString(p), profile.isAuthRetryInteractive());
				}
				// After any answer the state returns to CONNECTING and the notification is
				// refreshed.
				setState(ConnectionState.CONNECTING, true, true);
			}
			else if ("A09".equals(action) && isRunning())
			{
				if (openVpn.hasPendingGroupSelect())
				{
					String group = iStart.getStringExtra("P10");
					// The group is kept for saving only when the save flag is set.
					if (iStart.getBooleanExtra("P11", false))
						groupToSave = group;
					openVpn.sendSelectedGroup(group);
				}
				setState(ConnectionState.CONNECTING, true, true);
			}
			else if ("A07".equals(action) && isRunning())
			{
				// Reopens the certificate dialog; a profile that already holds a certificate gets
				// the replace warning.
				if (openVpn.hasPendingServerCertificate())
					showSaveCertDialog(false, profile.hasServerCertificate());
			}
			else if ("A08".equals(action) && isRunning())
			{
				if (openVpn.hasPendingServerCertificate())
				{
					// P06 stores the offered certificate in the profile and P08 turns off future
					// prompts; the profile is saved once if either changed, and the reply tells
					// the connection whether the certificate was saved.
					boolean saveCert = iStart.getBooleanExtra("P06", false);
					boolean saveCred = iStart.getBooleanExtra("P08", false);
					boolean dirty = false;
					if (saveCert)
					{
						String c = openVpn.getServerCertificate();
						profile.setServerCertificate(c);
						dirty = true;
					}
					if (saveCred)
					{
						profile.setServerCertPromptDisabled(true);
						dirty = true;
					}
					if (dirty)
					{
						profile.saveAndReload(this);
						sendBroadcastWithData("VCS.B03", profile.getId());
					}
					openVpn.sendSaveServerCertificate(saveCert);
				}
				setState(ConnectionState.CONNECTING, true, true);
			}
			else if ("A01".equals(action) && isRunning())
			{
				// nop
			}
			else if (!"A01".equals(action))
			{
				// Apart from A01, every action needs a running session, so anything else reaching
				// here is ignored.
				return START_NOT_STICKY;
			}
			else if (VpnService.prepare(this) != null)
			{
				// A non-null prepare result means the user has not yet granted VPN consent;
				// PrepareVpnServiceActivity is started with the profile id and reason, and no
				// session starts.
				Intent iPrepare = new Intent(getApplicationContext(), PrepareVpnServiceActivity.class);
				iPrepare.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				iPrepare.putExtra("P01", targetProfile.getId());
				iPrepare.putExtra("P02", reason);
				getApplicationContext().startActivity(iPrepare);
				return START_NOT_STICKY;
			}
			else
			{
				// starting
				synchronized (LOCK)
				{
					// instance and both histories are set together under LOCK, so the static
					// getters never see the instance without its histories.
					instance = this;
					trafficIn = new TrafficHistory();
					trafficOut = new TrafficHistory();
				}
				profile = targetProfile;
				// A new key at each start; a launch-async profile also hands it, encoded, to the
				// connection as the session token.
				cipherKey = new byte[16];
				(new SecureRandom()).nextBytes(cipherKey);
				sessionToken = "";
				if (profile.isLaunchAsync())
					sessionToken = Codec.encode(cipherKey);
				enteredKeyPassword = "";
				enteredUserName = "";
				enteredPassword = "";
				disconnectOnDown = false;
				tunnelController = new ProfileTaskRunner(this, this);
				errorCount = 0;
				licenseFailed = false;
				eventBus = LocalBroadcastManager.getInstance(this);
				// The exported profile goes into the temp directory as "<id>.conf"; onDestroy
				// deletes it.
				configFile = new File(AppPrefs.getTempDir(this), profile.getId() + ".conf");
				openVpn = new VpnConnection(this, this,
						profile.getSandboxServiceClass(), profile.getId(),
						profile.getCommandLine(configFile), sessionToken);
				statsLogger = new StatsLogger(this);
				notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// Removes a leftover auto-cancel disconnected notification (id 101) from an
				// earlier session.
				notificationManager.cancel(101);
				showStats = !profile.isSpeedTimeHidden();
				alertSound = null;
				statusSound = null;
				pausedSound = null;
				// On Android O and later, alert, connected and disconnected sound, vibration and
				// lights come from the profile's notification channels; earlier versions read the
				// profile's own settings. A missing channel throws and stops reading at that
				// point.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					try
					{
						NotificationChannel nc = notificationManager.getNotificationChannel(profile.getPasswordChannelId());
						alertSound = nc.getSound();
						alertVibrate = nc.shouldVibrate();
						alertLights = nc.shouldShowLights();
						nc = notificationManager.getNotificationChannel(profile.getConnectedChannelId());
						statusSound = nc.getSound();
						statusVibrate = nc.shouldVibrate();
						statusLights = nc.shouldShowLights();
						// Stats refreshes of the connected notification are held back for the
						// connected sound's length from the start.
						soundDoneAt = System.currentTimeMillis() + getSoundDurationMs(statusSound);
						nc = notificationManager.getNotificationChannel(profile.getDisconnectedChannelId());
						pausedSound = nc.getSound();
						pausedVibrate = nc.shouldVibrate();
						pausedLights = nc.shouldShowLights();
					}
					catch (Exception e)
					{
						// ignore
					}
				}
				else
				{
					alertSound = profile.getPasswordRequestSound(this);
					alertVibrate = profile.isPasswordRequestVibrationEnabled(this);
					alertLights = profile.isPasswordRequestLightsEnabled(this);
					statusSound = profile.getConnectedSound(this);
					soundDoneAt = System.currentTimeMillis() + getSoundDurationMs(statusSound);
					statusVibrate = profile.isConnectedVibrationEnabled(this);
					statusLights = profile.isConnectedLightsEnabled(this);
					pausedSound = profile.getDisconnectedSound(this);
					pausedVibrate = profile.isDisconnectedVibrationEnabled(this);
					pausedLights = profile.isDisconnectedLightsEnabled(this);
				}
				setProfileId(profile.getId());
				setPaused(false);
				// Sessions start with pauseRequested set; onDisconnected clears it when it turns a
				// drop into a pause.
				setPauseRequested(true);
				setTunnelActive(true);
				writeLogHeader();
				if (reason != null)
					onWarning(reason);

				// Reported as DISCONNECTED without a notification; the first later
				// updateNotification call starts the foreground.
				setState(ConnectionState.DISCONNECTED, true, false);
				foregroundStarted = false;

				AutoConnectService.start(this);
				OnDemandService.start(this);

				tunFd = null;
				blockingTunFd = null;
				activeTunConfig = null;
				// With drop-until-connected, a dead-end interface is established before
				// connecting; lastTunConfig is cleared only afterwards.
				if (profile.isDropUntilConnected())
					blockingTunFd = createTunInterface(true);
				tunConfig = createTunConfig();
				lastTunConfig = null;

				tapEmulator = null;
				tunThread = null;
				portKnockThread = null;
				handler = new Handler(getMainLooper());

				keyAlias = null;

				keyPasswordToSave = null;
				staticKeyPasswordToSave = null;
				userNameToSave = null;
				passwordToSave = null;
				groupToSave = null;
				saveAuth = false;
				// An external certificate is loaded from KeyChain by a background task, which
				// exports and connects itself. Otherwise a copy of the profile is exported; an
				// inline certificate or, failing that, a readable private key is stored by
				// CertUtils under a random alias, the copy refers to the encoded result, and
				// keyAlias then answers key password requests.
				if (profile.isExternalCertificate())
				{
					privateKey = null;
					new KeyChainTask().execute((Void) null);
				}
				else
				{
					VpnProfile p = profile.copy();
					if (p.isCertInline())
					{
						String alias = CertUtils.randomName();
						String encoded = CertUtils.saveCert(p.getCert(), alias);
						if (encoded != null)
						{
							keyAlias = alias;
							p.setCert(encoded);
						}
					}
					else if (p.isPrivateKeyReadable())
					{
						String alias = CertUtils.randomName();
						String encoded = CertUtils.saveKey(p.getKey(), alias);
						if (encoded != null)
						{
							keyAlias = alias;
							p.setKey(encoded);
						}
					}
					p.exportToFile(configFile);
					openVpn.connect();
				}

				registerScreenReceiver();
			}

			return START_STICKY;
		}
		catch (Exception e)
		{
			// Any failure while handling the intent is logged, opening the log first if needed,
			// and the session is torn down through onDisconnected.
			writeLogHeader();
			onWarning("Can't start the service!");
			onWarning(e.toString());
			onDisconnected();
		}
		return START_NOT_STICKY;
	}

	/* -------------------------------------------------------------------- */
	/*  Helpers                                                             */
	/* -------------------------------------------------------------------- */

	private void writeLogHeader()
	{
		// Opens the profile's log file once per session, truncating it, and writes a header line
		// with the app name, build strings and version code; later calls do nothing while the
		// writer is open.
		try
		{
			if (logWriter == null)
			{
				logWriter = new FileWriter(profile.getLogFile(this), false);
				onWarning(String.format(Locale.getDefault(), "%s %s %s %s (%d)\n",
						getString(R.string.app_name), "www.vpnclient.example",
						"release", "2.15.73",
						AppPrefs.getVersionCode(this)));
			}
		}
		catch (IOException e)
		{
			// nop
		}
	}

	private void updateWidgets()
	{
		try
		{
			AppWidget1x1.update(this);
			AppWidgetSmall.update(this);
		}
		catch (Exception e)
		{
			// ignore
		}
	}

	/**
	 * Returns how long to wait for a sound: its duration plus 500 ms, at least 1000 ms, or 0 for
	 * no sound or one that cannot be loaded. A 300 ms sound gives 1000 and a 2000 ms sound gives
	 * 2500.
	 */
	private int getSoundDurationMs(Uri soundUri)
	{
		if (soundUri != null)
		{
			try
			{
				MediaPlayer mp = new MediaPlayer();
				try
				{
					mp.setDataSource(this, soundUri);
					mp.prepare();
					return Math.max(1000, mp.getDuration() + 500);
				}
				finally
				{
					mp.release();
				}
			}
			catch (Exception e)
			{
				// ignore
			}
		}
		return 0;
	}

	/**
	 * Removes the disconnected alert notification (id 101) after its sound has had time to play,
	 * and never sooner than one second.
	 */
	private void scheduleNotificationCancel()
	{
		handler.postDelayed(() -> {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null)
				nm.cancel(101);
		}, Math.max(1000, getSoundDurationMs(pausedSound)));
	}

	private boolean isIpv6Enabled()
	{
		return profile.isTunIpv6();
	}

	private RouteConfig createTunConfig()
	{
		return new RouteConfig(this);
	}

	// default MAC address, the last three bytes taken from the Android ID
	private byte[] getAndroidIdBytes()
	{
		// An Android ID starting "a1b2c3" gives last bytes A1 B2 C3; a shorter or non-hex ID stops
		// parsing there, keeping the bytes already parsed and the default for the rest.
		byte[] ab = {0, 22, 62, 10, 20, 30};
		try
		{
			String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			ab[3] = (byte) Integer.parseInt(androidId.substring(0, 2), 16);
			ab[4] = (byte) Integer.parseInt(androidId.substring(2, 4), 16);
			ab[5] = (byte) Integer.parseInt(androidId.substring(4, 6), 16);
		}
		catch (Exception e)
		{
			// ignore
		}
		return ab;
	}

	// fe80::/64 link-local address built from the MAC address (EUI-64)
	private Inet6Address buildIpv6Address(byte[] mac) throws UnknownHostException
	{
		if (mac == null || mac.length < 6)
			mac = getAndroidIdBytes();
		byte[] ab = new byte[16];
		ab[0] = (byte) 0xFE;
		ab[1] = (byte) 0x80;
		// Flips bit 0x02 of the first MAC byte and puts FF FE in the middle; MAC 02:11:22:33:44:55
		// gives fe80::11:22ff:fe33:4455.
		ab[8] = (byte) (mac[0] & 0xF0 | (mac[0] & 0x0F) ^ 2);
		ab[9] = mac[1];
		ab[10] = mac[2];
		ab[11] = (byte) 0xFF;
		ab[12] = (byte) 0xFE;
		ab[13] = mac[3];
		ab[14] = mac[4];
		ab[15] = mac[5];
		return (Inet6Address) Inet6Address.getByAddress(ab);
	}

	/**
	 * Builds and shows the status notification for connectionState. overrideVisible adds a ticker;
	 * updateSound switches the connected state to its channel with sound, vibration and lights.
	 * Synchronized on the service, so concurrent calls build one notification at a time. Nothing
	 * happens before a profile is set, and exceptions are ignored.
	 */
	private void updateNotification(boolean overrideVisible, boolean updateSound)
	{
		synchronized (this)
		{
			if (profile != null)
			{
				try
				{
					NotificationCompat.Builder bld = new NotificationCompat.Builder(this, profile.getStatusChannelId());
					int defaults = 0;
					int icon;
					String description = "";

					switch (connectionState)
					{
						case CONNECTED:
							// A plain stats refresh returns early while the connected sound may
							// still be playing, leaving the sounding notification in place.
							if (showStats && !updateSound)
							{
								long now = System.currentTimeMillis();
								if (soundDoneAt > now)
									return;

								long since = (connectTime > 0 ? now - connectTime : 0);
								int format = AppPrefs.getDataUnit(this);
								long in = 0, out = 0;
								if (openVpn != null)
								{
									in = openVpn.getRateIn();
									out = openVpn.getRateOut();
								}
								description = getString(R.string.notification_details_str,
										AppPrefs.formatTraffic(in, format),
										AppPrefs.formatTraffic(out, format),
										AppPrefs.formatDuration(since));

								// in > 0 and out > 0 gives the down-up icon, only in gives down,
								// only out gives up, and neither gives idle.
								icon = in > 0
										? out > 0
										? R.drawable.ic_notify_down_up
										: R.drawable.ic_notify_down
										: out > 0
										? in > 0
										? R.drawable.ic_notify_down_up
										: R.drawable.ic_notify_up
										: R.drawable.ic_notify_idle;
							}
							else
							{
								icon = R.drawable.ic_notify_idle;
							}
							if (updateSound)
							{
								bld.setChannelId(profile.getConnectedChannelId());
								if (statusSound != null)
									bld.setSound(statusSound);
								if (statusVibrate)
									defaults = Notification.DEFAULT_VIBRATE;
								if (statusLights)
									defaults |= Notification.DEFAULT_LIGHTS;
							}
							break;
						case PAUSED:
							icon = R.drawable.ic_notify_paused;
							// The paused sound plays only when pauseRequested is false, that is,
							// for a pause entered by onDisconnected.
							if (!isPauseRequested())
							{
								bld.setChannelId(profile.getDisconnectedChannelId());
								if (pausedSound != null)
									bld.setSound(pausedSound);
								if (pausedVibrate)
									defaults = Notification.DEFAULT_VIBRATE;
								if (pausedLights)
									defaults |= Notification.DEFAULT_LIGHTS;
							}
							break;
						case SAVE_SERVER_CERT_REQUEST:
						case PWD_REQUEST:
							icon = R.drawable.ic_notify_warning;
							bld.setChannelId(profile.getPasswordChannelId());
							if (alertSound != null)
								bld.setSound(alertSound);
							if (alertVibrate)
								defaults = Notification.DEFAULT_VIBRATE;
							if (alertLights)
								defaults |= Notification.DEFAULT_LIGHTS;
							break;
						default:
							icon = R.drawable.ic_notify_connecting;
							break;
					}

					String appName = getString(R.string.app_name);
					String description2 = profile.getName() + " - " + VpnConnection.getStateDetailText(this, connectionState);

					Intent main = new Intent(this, MainActivity.class);
					main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					main.putExtra("P01", profile.getId());
					bld.setContentIntent(PendingIntent.getActivity(this, 100001,
							main, PendingIntent.FLAG_UPDATE_CURRENT));

					bld.setSmallIcon(icon);
					bld.setDefaults(defaults);
					bld.setContentTitle(appName);
					bld.setContentText(description2);
					bld.setSubText(description);
					if (overrideVisible)
						bld.setTicker(description2);
					bld.setOngoing(true);
					bld.setWhen(0L);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && profile.isNotificationIconHidden())
						bld.setPriority(Notification.PRIORITY_MIN);

					// Active states get a pause, resume or password button plus disconnect; one
					// Intent object is reused, with action and P09 changed before each
					// PendingIntent. Pause and resume share request code 100002 and differ only by
					// action.
					if (connectionState != ConnectionState.DISCONNECTING
							&& connectionState != ConnectionState.DISCONNECTED)
					{
						Intent onPause = new Intent(this, getClass());
						onPause.putExtra("P01", profile.getId());
						if (isPaused())
						{
							// A paused session without pauseRequested shows no resume button.
							if (isPauseRequested())
							{
								onPause.setAction("A04");
								onPause.putExtra("P09", "Resuming request by user (Notification)");
								PendingIntent pause = PendingIntent.getService(this,
										100002, onPause, PendingIntent.FLAG_UPDATE_CURRENT);
								bld.addAction(R.drawable.ic_notify_btn_start,
										getString(R.string.resume), pause);
							}
						}
						else
						{
							if (connectionState != ConnectionState.PWD_REQUEST)
							{
								onPause.setAction("A03");
								onPause.putExtra("P09", "Pausing request by user (Notification)");
								PendingIntent pause = PendingIntent.getService(this,
										100002, onPause, PendingIntent.FLAG_UPDATE_CURRENT);
								bld.addAction(R.drawable.ic_notify_btn_pause,
										getString(R.string.pause), pause);
							}
							else
							{
								onPause.setAction("A05");
								PendingIntent pause = PendingIntent.getService(this,
										100004, onPause, PendingIntent.FLAG_UPDATE_CURRENT);
								bld.addAction(R.drawable.ic_notify_btn_pause,
										getString(R.string.password_request), pause);
							}
						}
						onPause.setAction("A02");
						onPause.putExtra("P09", "Disconnecting request by user (Notification)");
						PendingIntent stop = PendingIntent.getService(this,
								100003, onPause, PendingIntent.FLAG_UPDATE_CURRENT);
						bld.addAction(R.drawable.ic_notify_btn_stop,
								getString(R.string.disconnect), stop);
					}
					else
					{
						Intent onPause = new Intent(this, getClass());
						// In the disconnected states the pause and stop PendingIntents are
						// cancelled, so stale notification buttons stop working. They match only
						// with the action they were built with.
						PendingIntent.getService(this,
								100002, onPause.setAction("A03"), PendingIntent.FLAG_UPDATE_CURRENT).cancel();
						PendingIntent.getService(this,
								100002, onPause.setAction("A04"), PendingIntent.FLAG_UPDATE_CURRENT).cancel();
						PendingIntent.getService(this,
								100003, onPause.setAction("A02"), PendingIntent.FLAG_UPDATE_CURRENT).cancel();
					}

					// The first notification starts the foreground under id 100; later ones
					// replace id 100. A DISCONNECTED session with pauseRequested and any
					// disconnected alert setting instead posts a dismissible notification under id
					// 101, leaves the foreground and schedules that notification's removal.
					if (!foregroundStarted)
					{
						startForeground(100, bld.build());
						foregroundStarted = true;
					}
					else
					{
						int id = 100;
						if (connectionState == ConnectionState.DISCONNECTED && isPauseRequested())
						{
							bld.setChannelId(profile.getDisconnectedChannelId());
							if (pausedSound != null || pausedVibrate || pausedLights)
							{
								id = 101;
								if (pausedSound != null)
									bld.setSound(pausedSound);
								if (pausedVibrate)
									defaults |= Notification.DEFAULT_VIBRATE;
								bld.setDefaults(pausedLights ? defaults | Notification.DEFAULT_LIGHTS : defaults);
								bld.setOngoing(false);
								bld.setAutoCancel(true);
								stopForeground(true);
								foregroundStarted = false;
								scheduleNotificationCancel();
							}
						}
						notificationManager.notify(id, bld.build());
					}
				}
				catch (Exception e)
				{
					// ignore
				}
			}
		}
	}

	private void setProfileId(String id)
	{
		synchronized (LOCK)
		{
			this.profileId = id;
		}
	}

	private void setPaused(boolean value)
	{
		synchronized (LOCK)
		{
			this.paused = value;
		}
	}

	private void setPauseRequested(boolean value)
	{
		synchronized (LOCK)
		{
			this.pauseRequested = value;
		}
	}

	/**
	 * Broadcasts the state ordinal locally as VCS.B01, refreshes the home-screen widgets and sends
	 * a system broadcast asking the condition plugin host to query EditConditionActivity again.
	 */
	private void sendStatusBroadcast()
	{
		sendIntBroadcast("VCS.B01", connectionState.ordinal());
		updateWidgets();
		sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
				.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", EditConditionActivity.class.getName()));
	}

	/**
	 * Both broadcast helpers drop the message when no session has set eventBus.
	 */
	private void sendIntBroadcast(String name, int value)
	{
		if (eventBus != null)
		{
			Intent intent = new Intent(name);
			intent.putExtra("P01", value);
			eventBus.sendBroadcast(intent);
		}
	}

	private void sendBroadcastWithData(String name, String data)
	{
		if (eventBus != null)
		{
			Intent intent = new Intent(name);
			if (data != null)
				intent.putExtra("P02", data);
			eventBus.sendBroadcast(intent);
		}
	}

	/**
	 * Each build method makes an explicit intent for this service with an action code and the
	 * profile id in P01; the start methods send one only when context and profile are non-null.
	 */
	public static Intent buildConnectIntent(Context context, VpnProfile profile, String reason)
	{
		Intent intent = new Intent(context, VpnClientService.class);
		intent.setAction("A01");
		intent.putExtra("P01", profile.getId());
		intent.putExtra("P09", reason);
		return intent;
	}

	public static Intent buildDisconnectIntent(Context context, VpnProfile profile, String reason)
	{
		Intent intent = new Intent(context, VpnClientService.class);
		intent.setAction("A02");
		intent.putExtra("P01", profile.getId());
		intent.putExtra("P09", reason);
		return intent;
	}

	public static Intent buildPauseIntent(Context context, VpnProfile profile, String reason)
	{
		Intent intent = new Intent(context, VpnClientService.class);
		intent.setAction("A03");
		intent.putExtra("P01", profile.getId());
		intent.putExtra("P09", reason);
		return intent;
	}

	public static Intent buildResumeIntent(Context context, VpnProfile profile, String reason)
	{
		Intent intent = new Intent(context, VpnClientService.class);
		intent.setAction("A04");
		intent.putExtra("P01", profile.getId());
		intent.putExtra("P09", reason);
		return intent;
	}

	public static Intent buildShowDialogIntent(Context context, VpnProfile profile)
	{
		Intent intent = new Intent(context, VpnClientService.class);
		intent.setAction("A05");
		intent.putExtra("P01", profile.getId());
		return intent;
	}

	/**
	 * Non-empty values are encrypted with the running session's key, so only that session can read
	 * them; without a session they go in unchanged. Empty values are left out, and the service
	 * then keeps its earlier answers.
	 */
	public static Intent buildConnectWithAuthIntent(Context context, VpnProfile profile,
													String keyPassword, String user, String password,
													boolean saveSameSession, boolean saveNextSession)
	{
		Intent intent = new Intent(context, VpnClientService.class);
		intent.setAction("A06");
		intent.putExtra("P01", profile.getId());
		if (!TextUtils.isEmpty(keyPassword))
			intent.putExtra("P02", encryptString(keyPassword));
		if (!TextUtils.isEmpty(user))
			intent.putExtra("P03", encryptString(user));
		if (!TextUtils.isEmpty(password))
			intent.putExtra("P04", encryptString(password));
		intent.putExtra("P05", saveSameSession);
		intent.putExtra("P07", saveNextSession);
		return intent;
	}

	public static Intent buildGroupSelectIntent(Context context, VpnProfile profile, String group, boolean save)
	{
		Intent intent = new Intent(context, VpnClientService.class);
		intent.setAction("A09");
		intent.putExtra("P01", profile.getId());
		intent.putExtra("P10", group);
		intent.putExtra("P11", save);
		return intent;
	}

	public static Intent buildSaveCertIntent(Context context, VpnProfile profile)
	{
		Intent intent = new Intent(context, VpnClientService.class);
		intent.setAction("A07");
		intent.putExtra("P01", profile.getId());
		return intent;
	}

	public static Intent buildSaveAuthIntent(Context context, VpnProfile profile,
											 boolean saveCert, boolean saveCred)
	{
		Intent intent = new Intent(context, VpnClientService.class);
		intent.setAction("A08");
		intent.putExtra("P01", profile.getId());
		intent.putExtra("P06", saveCert);
		intent.putExtra("P08", saveCred);
		return intent;
	}

	public static void startConnect(Context context, VpnProfile profile, String reason)
	{
		if (context != null && profile != null)
			context.startService(buildConnectIntent(context, profile, reason));
	}

	public static void startDisconnect(Context context, VpnProfile profile, String reason)
	{
		if (context != null && profile != null)
			context.startService(buildDisconnectIntent(context, profile, reason));
	}

	public static void startPause(Context context, VpnProfile profile, String reason)
	{
		if (context != null && profile != null)
			context.startService(buildPauseIntent(context, profile, reason));
	}

	public static void startResume(Context context, VpnProfile profile, String reason)
	{
		if (context != null && profile != null)
			context.startService(buildResumeIntent(context, profile, reason));
	}

	public static void startShowDialog(Context context, VpnProfile profile)
	{
		if (context != null && profile != null)
			context.startService(buildShowDialogIntent(context, profile));
	}

	public static void startConnectWithAuth(Context context, VpnProfile profile,
											String keyPassword, String user, String password,
											boolean saveSameSession, boolean saveNextSession)
	{
		if (context != null && profile != null)
			context.startService(buildConnectWithAuthIntent(context, profile, keyPassword, user,
					password, saveSameSession, saveNextSession));
	}

	public static void startGroupSelect(Context context, VpnProfile profile, String group, boolean save)
	{
		if (context != null && profile != null)
			context.startService(buildGroupSelectIntent(context, profile, group, save));
	}

	public static void startSaveCert(Context context, VpnProfile profile)
	{
		if (context != null && profile != null)
			context.startService(buildSaveCertIntent(context, profile));
	}

	public static void startSaveAuth(Context context, VpnProfile profile,
									 boolean saveCert, boolean saveCred)
	{
		if (context != null && profile != null)
			context.startService(buildSaveAuthIntent(context, profile, saveCert, saveCred));
	}

	/**
	 * True only for the profile of an active session.
	 */
	public static boolean isActiveProfile(VpnProfile profile)
	{
		if (profile == null)
			return false;
		synchronized (LOCK)
		{
			return instance != null && instance.tunnelActive
					&& instance.profileId.equals(profile.getId());
		}
	}

	/**
	 * Registers once per session for screen, charger and connectivity changes; a call while
	 * already registered does nothing.
	 */
	private void registerScreenReceiver()
	{
		if (screenReceiver == null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_POWER_CONNECTED);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			screenReceiver = new ConnectionReceiver();
			// The receiver lives for the whole session. stopTunnel and onDisconnected unregister it.
			registerReceiver(screenReceiver, filter);
		}
	}

	/**
	 * Applies the profile's screen, charger and network rules to the running session. It remembers
	 * the last network (connected flag, type and WiFi identity) so a repeated broadcast for the
	 * same network is ignored. The constructor resets the service's screen and pause-cause flags
	 * and reads the current network and charger state, so the first broadcast is compared with the
	 * real situation.
	 */
	class ConnectionReceiver extends BroadcastReceiver
	{
		private long startBytesIn;
		private long startBytesOut;
		private boolean networkConnected = false;
		private int networkType = -1;
		private VpnProfile.WifiNetwork wifiId = new VpnProfile.WifiNetwork("");
		private Runnable connectivityLostCheck;
		/**
		 * The receiver's own profile reference, refreshed through resolveLatest at each broadcast
		 * before any rule is read.
		 */
		private VpnProfile profile;
		private int pauseThreshold;
		private Runnable screenOffCheck;

		public ConnectionReceiver()
		{
			screenOff = false;
			pausedByScreen = false;
			pausedByNetwork = false;
			charging = false;
			connectivityLostCheck = null;
			try
			{
				profile = VpnClientService.this.profile;
				pauseThreshold = profile.getPauseOnScreenOffThreshold();
				// Runs 60 s after the screen goes off and pauses if traffic since then, counted in
				// units of 1000 bytes, is below pauseThreshold. With a threshold of 50, 20000
				// bytes in and 10000 out give 30 and pause; 80000 bytes give 80 and the tunnel
				// stays up.
				screenOffCheck = () -> {
					long bi, bo;
					if (openVpn != null)
					{
						bi = openVpn.getBytesIn();
						bo = openVpn.getBytesOut();
					}
					else
					{
						bo = 0;
						bi = 0;
					}
					long deltaIn = bi - startBytesIn;
					if (Math.max(0L, (bo - startBytesOut + deltaIn) / 1000L) < pauseThreshold
							&& !pausedByScreen)
					{
						onWarning("The VPN has option pause when screen is off and the VPN usage is less than threshold");
						pausedByScreen = true;
						if (!isPaused())
							pauseTunnel();
					}
				};
				ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				if (cm != null)
				{
					NetworkInfo mNetworkInfo = cm.getActiveNetworkInfo();
					if (mNetworkInfo != null)
					{
						networkConnected = mNetworkInfo.isConnected();
						networkType = mNetworkInfo.getType();
						if (networkConnected && networkType == ConnectivityManager.TYPE_WIFI)
						{
							WifiManager wm = (WifiManager) getApplicationContext()
									.getSystemService(Context.WIFI_SERVICE);
							// Without a WiFi manager the constructor returns here, skipping the
							// charger read.
							if (wm == null)
								return;
							wifiId = new VpnProfile.WifiNetwork(wm.getConnectionInfo().getBSSID(),
									wm.getConnectionInfo().getSSID());
						}
					}
					// A null receiver returns the current sticky battery intent; any plugged value
					// above zero counts as charging.
					Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
					if (batteryIntent != null)
						charging = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) > 0;
				}
			}
			catch (Exception e)
			{
				// ignore
			}
		}

		/**
		 * Screen off with pause-on-screen-off: if the profile exempts charging and power is
		 * connected, a screen pause is undone; with a threshold, a usage check is scheduled 60 s
		 * later from fresh counter baselines; otherwise the tunnel pauses at once. Screen on
		 * cancels a pending check and resumes only a pause caused by the screen.
		 */
		private void updateScreenPolicy()
		{
			if (screenOff)
			{
				if (profile.isPauseOnScreenOff())
				{
					if (profile.isPauseOnScreenOffWhenNotCharging() && charging)
					{
						if (isPaused() && pausedByScreen)
						{
							onWarning("The VPN has option pause when screen is off only when not charging. The battery is charging");
							resumeTunnel();
						}
					}
					else if (pauseThreshold > 0)
					{
						if (openVpn != null)
						{
							startBytesIn = openVpn.getBytesIn();
							startBytesOut = openVpn.getBytesOut();
						}
						handler.postDelayed(screenOffCheck, 60000);
					}
					else if (!pausedByScreen)
					{
						onWarning("The VPN has option pause when screen is off. The screen is off");
						pausedByScreen = true;
						if (!isPaused())
							pauseTunnel();
					}
				}
			}
			else
			{
				handler.removeCallbacks(screenOffCheck);
				if (profile.isPauseOnScreenOff() && isPaused() && pausedByScreen)
				{
					onWarning("The VPN has option pause when screen is off. The screen is on");
					resumeTunnel();
				}
			}
		}

		/**
		 * Dispatches one broadcast by action. Screen and charger events go through
		 * updateScreenPolicy. A connectivity event classifies the active network as WiFi, mobile,
		 * WiMAX, other or none and applies the profile's rules for it; any exception is logged.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int type = -1;
			boolean connected = false;
			try
			{
				profile = VpnProfile.resolveLatest(context, profile);
				// Screen state
				if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
				{
					screenOff = false;
					updateScreenPolicy();
				}
				else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
				{
					screenOff = true;
					updateScreenPolicy();
				}
				// Charger state
				else if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction()))
				{
					charging = true;
					updateScreenPolicy();
				}
				else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction()))
				{
					charging = false;
					updateScreenPolicy();
				}
				// Network state
				else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
				{
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
					if (cm == null)
						return;
					NetworkInfo mNetworkInfo = cm.getActiveNetworkInfo();
					if (mNetworkInfo != null)
					{
						type = mNetworkInfo.getType();
						connected = mNetworkInfo.isConnected();
					}
					// A reconnection within the 10 s window cancels the pending lost-connectivity
					// check.
					if (connected && connectivityLostCheck != null)
					{
						handler.removeCallbacks(connectivityLostCheck);
						connectivityLostCheck = null;
					}
					if (connected && type == ConnectivityManager.TYPE_WIFI)
					{
						WifiManager wm = (WifiManager) context.getApplicationContext()
								.getSystemService(Context.WIFI_SERVICE);
						if (wm == null)
							return;
						VpnProfile.WifiNetwork currWifiId = new VpnProfile.WifiNetwork(
								wm.getConnectionInfo().getBSSID(),
								wm.getConnectionInfo().getSSID());
						// The same network type and the same WiFi identity as last seen means
						// nothing changed, so the tunnel is left alone.
						if (networkConnected && networkType == type && wifiId.equals(currWifiId))
							return;
						networkConnected = true;
						networkType = ConnectivityManager.TYPE_WIFI;
						wifiId = currWifiId;
						onWarning("Connectivity change detected: WiFi - " + wifiId.getSsidName());
						// On a matching WiFi a paused tunnel resumes unless the screen caused the
						// pause. On any other WiFi the rules are tried in order and the first that
						// applies acts and returns.
						if (!AppPrefs.isDisableAutoConnect(context) && !profile.isAutoConnectDisabled())
						{
							if (profile.matchesNetwork(wifiId))
							{
								if (isPaused())
								{
									onWarning("The VPN has the option connect when WiFi is up");
									onWarning("  " + profile.describeWifiSsids());
									if (screenOff && pausedByScreen)
									{
										onWarning("The VPN is not resumed because the screen is off");
										return;
									}
									resumeTunnel();
									return;
								}
							}
							else
							{
								if (!isPaused() && profile.isWifiPause())
								{
									onWarning("The VPN has the option pause when WiFi is down");
									onWarning("  " + profile.describeWifiSsids());
									pauseTunnel();
									return;
								}
								if (isPaused() && profile.isWifiPause()
										&& !profile.isWifiConnect())
								{
									onWarning("The VPN has the option pause when WiFi is down");
									onWarning("  " + profile.describeWifiSsids());
									if (screenOff && pausedByScreen)
									{
										onWarning("The VPN is not resumed because the screen is off");
										return;
									}
									resumeTunnel();
									return;
								}
								if (profile.isWifiDisconnect())
								{
									if (profile.isWifiConnect())
									{
										onWarning("The VPN has the option disconnect when WiFi is down");
										onWarning("  " + profile.describeWifiSsids());
										disconnectOnDown = true;
										stopTunnel();
										return;
									}
								}
								else
								{
									if (!isPaused() && profile.isMobilePause())
									{
										onWarning("The VPN has the option pause when mobile is down");
										pauseTunnel();
										return;
									}
									if (profile.isMobileDisconnect())
									{
										onWarning("The VPN has the option disconnect when mobile is down");
										disconnectOnDown = true;
										stopTunnel();
										return;
									}
									if (!isPaused() && profile.isWimaxPause())
									{
										onWarning("The VPN has the option pause when WiMAX is down");
										pauseTunnel();
										return;
									}
									if (profile.isWimaxDisconnect())
									{
										onWarning("The VPN has the option disconnect when WiMAX is down");
										disconnectOnDown = true;
										stopTunnel();
										return;
									}
								}
							}
						}
						else if (profile.hasAutoConnectOptions())
						{
							onWarning("The auto connect options are ignored because the auto connect is disabled");
						}
					}
					else if (connected && type == ConnectivityManager.TYPE_MOBILE)
					{
						// The mobile and WiMAX branches mirror each other: a paused tunnel resumes
						// when the type's connect or pause option is set, unless the screen caused
						// the pause; otherwise, when the type has no connect option, the other
						// types' pause and disconnect rules are tried in order.
						if (networkConnected && networkType == type)
							return;
						networkConnected = true;
						networkType = ConnectivityManager.TYPE_MOBILE;
						wifiId = new VpnProfile.WifiNetwork("");
						onWarning("Connectivity change detected: Mobile");
						if (!AppPrefs.isDisableAutoConnect(context) && !profile.isAutoConnectDisabled())
						{
							if (isPaused())
							{
								if (profile.isMobileConnect())
								{
									onWarning("The VPN has the option connect when mobile is up");
									if (screenOff && pausedByScreen)
									{
										onWarning("The VPN is not resumed because the screen is off");
										return;
									}
									resumeTunnel();
									return;
								}
								if (profile.isMobilePause())
								{
									onWarning("The VPN has the option pause when mobile is down");
									if (screenOff && pausedByScreen)
									{
										onWarning("The VPN is not resumed because the screen is off");
										return;
									}
									resumeTunnel();
									return;
								}
							}
							if (!profile.isMobileConnect())
							{
								if (!isPaused() && profile.isWifiPause())
								{
									onWarning("The VPN has the option pause when WiFi is down");
									pauseTunnel();
									return;
								}
								if (profile.isWifiDisconnect())
								{
									onWarning("The VPN has the option disconnect when WiFi is down");
									disconnectOnDown = true;
									stopTunnel();
									return;
								}
								if (!isPaused() && profile.isWimaxPause())
								{
									onWarning("The VPN has the option pause when WiMAX is down");
									pauseTunnel();
									return;
								}
								if (profile.isWimaxDisconnect())
								{
									onWarning("The VPN has the option disconnect when WiMAX is down");
									disconnectOnDown = true;
									stopTunnel();
									return;
								}
							}
						}
						else if (profile.hasAutoConnectOptions())
						{
							onWarning("The auto connect options are ignored because the auto connect is disabled");
						}
					}
					else if (connected && type == ConnectivityManager.TYPE_WIMAX)
					{
						if (networkConnected && networkType == type)
							return;
						networkConnected = true;
						networkType = ConnectivityManager.TYPE_WIMAX;
						wifiId = new VpnProfile.WifiNetwork("");
						onWarning("Connectivity change detected: WiMAX");
						if (!AppPrefs.isDisableAutoConnect(context) && !profile.isAutoConnectDisabled())
						{
							if (isPaused())
							{
								if (profile.isWimaxConnect())
								{
									onWarning("The VPN has the option connect when WiMAX is up");
									if (screenOff && pausedByScreen)
									{
										onWarning("The VPN is not resumed because the screen is off");
										return;
									}
									resumeTunnel();
									return;
								}
								if (profile.isWimaxPause())
								{
									onWarning("The VPN has the option pause when WiMAX is down");
									if (screenOff && pausedByScreen)
									{
										onWarning("The VPN is not resumed because the screen is off");
										return;
									}
									resumeTunnel();
									return;
								}
							}
							if (!profile.isWimaxConnect())
							{
								if (!isPaused() && profile.isWifiPause())
								{
									onWarning("The VPN has the option pause when WiFi is down");
									pauseTunnel();
									return;
								}
								if (profile.isWifiDisconnect())
								{
									onWarning("The VPN has the option disconnect when WiFi is down");
									disconnectOnDown = true;
									stopTunnel();
									return;
								}
								if (!isPaused() && profile.isMobilePause())
								{
									onWarning("The VPN has the option pause when mobile is down");
									pauseTunnel();
									return;
								}
								if (profile.isMobileDisconnect())
								{
									onWarning("The VPN has the option disconnect when mobile is down");
									disconnectOnDown = true;
									stopTunnel();
									return;
								}
							}
						}
						else if (profile.hasAutoConnectOptions())
						{
							onWarning("The auto connect options are ignored because the auto connect is disabled");
						}
					}
					else if (connected)
					{
						// Other network types only update the remembered state; the common
						// handling below still runs.
						if (networkConnected && networkType == type)
							return;
						networkConnected = true;
						networkType = type;
						wifiId = new VpnProfile.WifiNetwork("");
						onWarning("Connectivity change detected: " + mNetworkInfo.getTypeName());
					}
					// Reached when no rule returned: a pause caused by lost connectivity is undone
					// unless the screen caused a pause, and a running tunnel is restarted so it
					// reconnects over the new network.
					if (connected)
					{
						if (isPaused() && pausedByNetwork)
						{
							onWarning("The connectivity is up");
							if (screenOff && pausedByScreen)
								onWarning("The VPN is not resumed because the screen is off");
							else
								resumeTunnel();
						}
						else if (!isPaused() && connectionState != ConnectionState.DISCONNECTING)
						{
							onWarning("The connectivity is changed.");
							onWarning("Restarting...");
							openVpn.restart();
						}
					}
					else if (networkConnected)
					{
						// Losing the network clears the remembered state and schedules one check
						// 10 s later; a reconnection in between cancels it.
						networkConnected = false;
						networkType = -1;
						wifiId = new VpnProfile.WifiNetwork("");
						if (connectivityLostCheck == null)
						{
							// The delayed check applies the profile's pause or disconnect rules;
							// if none acts, the tunnel pauses with pausedByNetwork set so the next
							// connectivity event resumes it.
							connectivityLostCheck = () -> {
								onWarning("Connectivity change detected: None");
								if (!AppPrefs.isDisableAutoConnect(context) && !profile.isAutoConnectDisabled())
								{
									if (!isPaused() && (profile.isWifiPause()
											|| profile.isMobilePause() || profile.isWimaxPause()))
									{
										onWarning("The VPN has the option pause when ... is down");
										pauseTunnel();
										return;
									}
									if (profile.isWifiDisconnect() || profile.isMobileDisconnect()
											|| profile.isWimaxDisconnect())
									{
										onWarning("The VPN has the option disconnect when ... is down");
										disconnectOnDown = true;
										stopTunnel();
										return;
									}
								}
								else if (profile.hasAutoConnectOptions())
								{
									onWarning("The auto connect options are ignored because the auto connect is disabled");
								}
								if (!isPaused())
								{
									onWarning("The connectivity is down");
									pausedByNetwork = true;
									pauseTunnel();
								}
							};
							handler.postDelayed(connectivityLostCheck, 10000);
						}
					}
				}
			}
			catch (Exception e)
			{
				onWarning(e.toString());
			}
		}
	}

	/**
	 * Loads the client certificate, its chain and the private key for the profile's KeyChain alias
	 * off the main thread, then exports and connects like the non-KeyChain start path. The first
	 * certificate in the chain becomes the client certificate and the rest become CA entries with
	 * empty names. All three parts are required: a chain of one certificate leaves the CA list
	 * empty, so each missing part is logged and the session ends through onDisconnected.
	 */
	class KeyChainTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			ArrayList<CertUtils.CertEntry> caCerts = new ArrayList<>();
			String clientCert = "";
			X509Certificate[] keyChainCerts = null;

			VpnProfile p = profile.copy();
			String alias = p.getKeyChainAlias();

			try
			{
				keyChainCerts = KeyChain.getCertificateChain(VpnClientService.this, alias);
				if (keyChainCerts != null)
				{
					clientCert = CertUtils.toPem(keyChainCerts[0].getEncoded());
					for (int i = 1; i < keyChainCerts.length; i++)
					{
						CertUtils.CertEntry certEntry = new CertUtils.CertEntry();
						certEntry.name = "";
						certEntry.pem = CertUtils.toPem(keyChainCerts[i].getEncoded());
						caCerts.add(certEntry);
					}
				}
				privateKey = KeyChain.getPrivateKey(VpnClientService.this, alias);
			}
			catch (Exception e)
			{
				// ignore exception
			}

			if (caCerts.isEmpty() || clientCert.isEmpty() || privateKey == null)
			{
				if (keyChainCerts == null)
				{
					onWarning("KeyChain '" + alias + "' is not allowed or not exist");
				}
				else
				{
					if (privateKey == null)
						onWarning("Cannot find private key in KeyChain  '" + alias + "'");
					if (clientCert.isEmpty())
						onWarning("Cannot find certificate in KeyChain '" + alias + "'");
					if (caCerts.isEmpty())
						onWarning("Cannot find certification authority in KeyChain  '" + alias + "'");
				}
				onWarning("Please edit the VPN configuration and select the correct KeyChain Alias in Authentication section");
				onDisconnected();
			}
			else
			{
				p.setCaCerts(caCerts);
				p.setCert(clientCert);
				p.exportToFile(configFile);
				openVpn.connect();
			}
			return null;
		}
	}
}
