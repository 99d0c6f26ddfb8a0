package it.valrevan.openvpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import java.util.List;

/**
 * Follows the device's connectivity and connects the profile whose auto-connect rule matches the
 * network that came up: the white- or black-listed Wi-Fi SSIDs, mobile data or WiMAX. On boot the
 * connect-on-boot profile is connected. Nothing is connected while auto-connect is disabled in the
 * app settings or in the profile. Pause and disconnect on leaving a network belong to the running
 * session (VpnClientService's connection receiver).
 */
public class AutoConnectService extends Service
{
	static final String CHANNEL_ID = "auto_connect";
	private static final int NOTIFICATION_ID = 102;

	private static AutoConnectService instance;

	private BroadcastReceiver receiver;
	/**
	 * -1 means no network, the same value currentWifi reports.
	 */
	private int networkType = -1;
	private VpnProfile.WifiNetwork wifiId = new VpnProfile.WifiNetwork("");

	/** Creates the channel of the service's ongoing notification. */
	public static void init(Context context)
	{
		createChannel(context, CHANNEL_ID, R.string.auto_connect);
	}

	static void createChannel(Context context, String id, int name)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// The channel is created only once; later calls find it and leave it as it is.
			if (nm != null && nm.getNotificationChannel(id) == null)
				nm.createNotificationChannel(new NotificationChannel(id, context.getString(name),
						NotificationManager.IMPORTANCE_MIN));
		}
	}

	/** Runs the service in the foreground with a quiet notification that opens its status screen. */
	static void startForeground(Service service, String channel, int id, int icon, int title, int text,
			Class<?> statusActivity)
	{
		// Below Android O no notification is posted and the service runs as a plain started
		// service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			Intent status = new Intent(service, statusActivity);
			service.startForeground(id, new Notification.Builder(service, channel)
					.setSmallIcon(icon)
					.setContentTitle(service.getString(title))
					.setContentText(service.getString(text))
					.setContentIntent(PendingIntent.getActivity(service, 0, status, PendingIntent.FLAG_IMMUTABLE))
					.setOngoing(true)
					.build());
		}
	}

	public static boolean isRunning()
	{
		return instance != null;
	}

	public static void start(Context context)
	{
		startService(context, AutoConnectService.class);
	}

	static void startService(Context context, Class<? extends Service> service)
	{
		try
		{
			context.startService(new Intent(context, service));
		}
		catch (Exception e)
		{
			// not allowed from the background
		}
	}

	public static void stop(Context context)
	{
		context.stopService(new Intent(context, AutoConnectService.class));
	}

	/** True when auto-connect is on and some profile has a rule that connects it. */
	static boolean isNeeded(Context context)
	{
		if (AppPrefs.isDisableAutoConnect(context))
			return false;
		for (VpnProfile p : VpnProfile.loadAll(context))
			if (!p.isAutoConnectDisabled() && (p.isWifiConnect() || p.isMobileConnect() || p.isWimaxConnect()))
				return true;
		return false;
	}

	/** The network now active: its type (-1 for none) and, for Wi-Fi, its SSID. */
	static VpnProfile.WifiNetwork currentWifi(Context context, int[] type)
	{
		// type is set before any return, so callers always read a defined value.
		type[0] = -1;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return null;
		type[0] = info.getType();
		if (type[0] != ConnectivityManager.TYPE_WIFI)
			return null;
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wi = wm == null ? null : wm.getConnectionInfo();
		// Wi-Fi is identified by BSSID and SSID. Without connection info an empty network is used.
		return wi == null ? new VpnProfile.WifiNetwork("") : new VpnProfile.WifiNetwork(wi.getBSSID(), wi.getSSID());
	}

	/** The profile auto-connect uses for a network of this type, or null. */
	static VpnProfile findProfile(Context context, int type, VpnProfile.WifiNetwork wifi)
	{
		VpnProfile profile = null;
		// For Wi-Fi the first matching profile in list order that allows auto-connect wins. Other
		// types have a single candidate.
		if (type == ConnectivityManager.TYPE_WIFI && wifi != null)
		{
			List<VpnProfile> list = VpnProfile.findProfilesForNetwork(context, wifi);
			for (VpnProfile p : list)
				if (!p.isAutoConnectDisabled())
					return p;
		}
		else if (type == ConnectivityManager.TYPE_MOBILE)
			profile = VpnProfile.findFirstMobileEnabled(context);
		else if (type == ConnectivityManager.TYPE_WIMAX)
			// findFirstWimaxEnabled looks up the first profile set to connect on WiMAX.
			profile = VpnProfile.findFirstWimaxEnabled(context);
		// The mobile and WiMAX candidates are filtered by the same per-profile switch.
		return profile == null || profile.isAutoConnectDisabled() ? null : profile;
	}

	static void connect(Context context, VpnProfile profile, String reason)
	{
		// This never starts a second session. The app-wide switch is checked again because the
		// boot receiver calls this directly.
		if (profile != null && !VpnClientService.isRunning() && !AppPrefs.isDisableAutoConnect(context))
			profile.startConnect(context, reason, false);
	}

	private void onConnectivityChanged(Context context, boolean initial)
	{
		int[] type = new int[1];
		VpnProfile.WifiNetwork wifi = currentWifi(context, type);
		// A repeated broadcast for the same network is handled once. The first one only records
		// the network present when the service started.
		if (type[0] == networkType && (wifi == null || wifi.equals(wifiId)))
			return;
		// The state is stored even for the initial broadcast and for no network. For example,
		// Wi-Fi, then none, then the same Wi-Fi counts as a change and connects again.
		networkType = type[0];
		wifiId = wifi == null ? new VpnProfile.WifiNetwork("") : wifi;
		if (initial || type[0] == -1)
			return;
		VpnProfile profile = findProfile(context, type[0], wifi);
		if (profile != null)
			connect(context, profile, type[0] == ConnectivityManager.TYPE_WIFI
					? "Connecting request by auto connect (WiFi " + wifiId.getSsidName() + ")"
					: type[0] == ConnectivityManager.TYPE_MOBILE
					? "Connecting request by auto connect (Mobile)"
					: "Connecting request by auto connect (WiMAX)");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		init(this);
		if (!AppPrefs.isHideAutoConnectIcon(this))
			startForeground(this, CHANNEL_ID, NOTIFICATION_ID, R.drawable.ic_auto_connect, R.string.auto_connect,
					R.string.auto_connect_running, AutoConnectStatusActivity.class);
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// CONNECTIVITY_ACTION is sticky, so registering delivers the last broadcast at
				// once. The initial flag keeps that one from connecting.
				onConnectivityChanged(context, isInitialStickyBroadcast());
			}
		};
		// Seeds the state before registering, so the sticky broadcast for the current network is
		// seen as a repeat.
		int[] type = new int[1];
		VpnProfile.WifiNetwork wifi = currentWifi(this, type);
		networkType = type[0];
		if (wifi != null)
			wifiId = wifi;
		registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The service stops itself when no profile needs it. Otherwise START_STICKY lets the
		// system restart it.
		if (!isNeeded(this))
		{
			stopSelf();
			return START_NOT_STICKY;
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		if (receiver != null)
			unregisterReceiver(receiver);
		receiver = null;
		// Clearing instance makes isRunning report false once the service is gone.
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/** Connects the connect-on-boot profile and starts following the connectivity. */
	public static class BootReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any other action reaching this receiver is ignored.
			if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
				return;
			init(context);
			VpnProfile profile = VpnProfile.findDefault(context);
			// The connect-on-boot profile connects whatever the network type, unless its own
			// auto-connect switch is off.
			if (profile != null && !profile.isAutoConnectDisabled())
				connect(context, profile, "Connecting request by auto connect (boot)");
			start(context);
			OnDemandService.start(context);
		}
	}
}
