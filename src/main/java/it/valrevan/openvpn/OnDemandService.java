package it.valrevan.openvpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Connect on demand. While no VPN runs, a placeholder interface holds the on-demand routes of the
 * profiles that have connect-on-demand set; the first packet sent to one of those routes connects
 * its profile. While a profile started this way runs, the service disconnects it once its
 * traffic stays at or below the inactivity bytes for the inactivity seconds. Nothing listens while
 * on-demand is disabled in the app settings or the device is on a Wi-Fi network of the
 * disabled-SSID list.
 */
public class OnDemandService extends VpnService implements Runnable
{
	static final String CHANNEL_ID = "on_demand";
	private static final int NOTIFICATION_ID = 103;

	/**
	 * Set in onCreate and cleared in onDestroy; isRunning depends on both.
	 */
	private static OnDemandService instance;

	/**
	 * volatile: the reader thread stops once this no longer equals the descriptor it started with,
	 * and closeTun clears it from another thread.
	 */
	private volatile ParcelFileDescriptor tun;
	private Thread thread;
	private List<VpnProfile> profiles = new ArrayList<>();
	private BroadcastReceiver receiver;
	private Handler handler;
	private String watchedId;
	private long lastBytes;
	private long idleSince;
	/**
	 * One Runnable instance, so removeCallbacks finds the pending check.
	 */
	private final Runnable inactivityCheck = this::checkInactivity;

	public static void init(Context context)
	{
		AutoConnectService.createChannel(context, CHANNEL_ID, R.string.on_demand);
	}

	public static boolean isRunning()
	{
		return instance != null;
	}

	public static void start(Context context)
	{
		AutoConnectService.startService(context, OnDemandService.class);
	}

	public static void stop(Context context)
	{
		context.stopService(new Intent(context, OnDemandService.class));
	}

	/** The enabled profiles with connect-on-demand set and at least one on-demand route. */
	static List<VpnProfile> listOnDemand(Context context)
	{
		List<VpnProfile> list = new ArrayList<>();
		for (VpnProfile p : VpnProfile.loadAll(context))
			if (p.isConnectOnDemand() && !p.getOnDemandRoutes().isEmpty())
				list.add(p);
		return list;
	}

	/** True when the device is on a Wi-Fi network whose SSID is in the disabled list. */
	static boolean isOnDisabledSsid(Context context)
	{
		List<String> ssids = AppPrefs.getDisableConnectOnDemandSsidList(context);
		int[] type = new int[1];
		VpnProfile.WifiNetwork wifi = AutoConnectService.currentWifi(context, type);
		return ssids != null && wifi != null && ssids.contains(wifi.getSsidName());
	}

	/** Whether on-demand is enabled in the app settings and has a profile to start. */
	private static boolean isWanted(Context context)
	{
		return !AppPrefs.isDisableConnectOnDemand(context) && !listOnDemand(context).isEmpty();
	}

	/** Whether on-demand listens now: enabled, not on a disabled SSID, and a profile to start. */
	static boolean isListening(Context context)
	{
		// Also false while a VPN session runs, since that session holds the VPN.
		return isWanted(context) && !isOnDisabledSsid(context) && !VpnClientService.isRunning();
	}

	private void update()
	{
		if (VpnClientService.isRunning())
		{
			// The placeholder never stays open beside a running session.
			closeTun();
			VpnProfile running = VpnProfile.findById(this, VpnClientService.getProfileId());
			if (running != null && running.isConnectOnDemand() && running.getInactiveTimeout() > 0)
			{
				// The watch restarts only when another profile runs; repeated updates for the same
				// one keep its idle timer.
				if (!running.getId().equals(watchedId))
				{
					watchedId = running.getId();
					// -1 makes the first check take a fresh sample.
					lastBytes = -1;
					handler.removeCallbacks(inactivityCheck);
					handler.postDelayed(inactivityCheck, 1000);
				}
				return;
			}
			// A running session that is not on demand, or has no timeout, leaves nothing to watch.
			stopSelf();
		}
		else if (isListening(this))
		{
			// An open placeholder is kept as it is; its routes only change when it is opened
			// again.
			if (tun == null)
				openTun();
		}
		// On a disabled SSID only the placeholder closes: the receiver notices the device leaving it.
		else if (isOnDisabledSsid(this) && isWanted(this))
			closeTun();
		else
			stopSelf();
	}

	private void checkInactivity()
	{
		VpnProfile running = VpnProfile.findById(this, VpnClientService.getProfileId());
		// The watch ends once the session stops or another profile runs.
		if (!VpnClientService.isRunning() || running == null || !running.getId().equals(watchedId))
		{
			watchedId = null;
			return;
		}
		long now = System.currentTimeMillis();
		long bytes = VpnClientService.getBytesInSession() + VpnClientService.getBytesOutSession();
		// Traffic above the inactivity bytes since the last activity starts a new idle period.
		if (lastBytes < 0 || bytes - lastBytes > running.getInactiveBytes())
		{
			lastBytes = bytes;
			idleSince = now;
		}
		else if (now - idleSince >= running.getInactiveTimeout() * 1000L)
		{
			watchedId = null;
			running.startDisconnect(this, "Disconnecting request by connect on demand (inactivity)");
			return;
		}
		// Checked about once a second.
		handler.postDelayed(inactivityCheck, 1000);
	}

	private void openTun()
	{
		// onPacket matches packets against this list, taken when the placeholder opens.
		profiles = listOnDemand(this);
		try
		{
			Builder builder = new Builder();
			builder.setSession(getString(R.string.on_demand));
			builder.addAddress(InetAddress.getByName("10.255.255.253"), 32);
			for (VpnProfile p : profiles)
				for (VpnProfile.Route r : p.getOnDemandRoutes())
					builder.addRoute(InetAddress.getByName(r.destination), r.bits);
			// establish() gives null when the app is not prepared as the VPN; then no reader
			// thread starts.
			tun = builder.establish();
		}
		catch (Exception e)
		{
			tun = null;
		}
		if (tun != null)
		{
			thread = new Thread(this, "OnDemand");
			thread.start();
		}
	}

	private void closeTun()
	{
		if (tun != null)
		{
			try
			{
				tun.close();
			}
			catch (Exception e)
			{
				// ignore
			}
			// Clearing tun ends the reader loop, since it checks tun == fd.
			tun = null;
		}
		if (thread != null)
			thread.interrupt();
		thread = null;
	}

	@Override
	public void run()
	{
		// A local copy, so the loop notices when tun is cleared or replaced.
		ParcelFileDescriptor fd = tun;
		byte[] packet = new byte[32767];
		try
		{
			FileInputStream in = new FileInputStream(fd.getFileDescriptor());
			while (tun == fd)
			{
				// The interface does not block: nothing to read gives 0 (or -1 at its end).
				int n = in.read(packet);
				// The reader stops as soon as a packet has started a profile.
				if (n > 0 && onPacket(packet, n))
					break;
				if (n <= 0)
					Thread.sleep(50);
			}
		}
		catch (Exception e)
		{
			// the interface was closed
		}
	}

	/**
	 * Looks up the profile whose on-demand route holds the packet's destination and connects it.
	 * Returns true when a profile was started.
	 */
	boolean onPacket(byte[] packet, int length)
	{
		byte[] dest;
		// The IP version is the high nibble of the first byte. The IPv4 destination is bytes 16 to
		// 19 and the IPv6 one is bytes 24 to 39; shorter packets are ignored.
		int version = (packet[0] >> 4) & 0xf;
		if (version == 4 && length >= 20)
			dest = new byte[] {packet[16], packet[17], packet[18], packet[19]};
		else if (version == 6 && length >= 40)
		{
			dest = new byte[16];
			System.arraycopy(packet, 24, dest, 0, 16);
		}
		else
			return false;
		for (VpnProfile p : profiles)
			for (VpnProfile.Route r : p.getOnDemandRoutes())
				if (matches(dest, r))
				{
					// Posted to the main thread. The placeholder closes first so its routes stop
					// catching the traffic.
					new Handler(Looper.getMainLooper()).post(() -> {
						closeTun();
						p.startConnect(this, "Connecting request by connect on demand", false);
					});
					return true;
				}
		return false;
	}

	private static boolean matches(byte[] address, VpnProfile.Route route)
	{
		try
		{
			byte[] net = InetAddress.getByName(route.destination).getAddress();
			if (net.length != address.length)
				return false;
			for (int bit = 0; bit < route.bits && bit < net.length * 8; bit++)
			{
				// For bit 9 the mask is 0x80 >> 1 = 0x40 in byte 1.
				int mask = 0x80 >> (bit % 8);
				if ((net[bit / 8] & mask) != (address[bit / 8] & mask))
					return false;
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		handler = new Handler(Looper.getMainLooper());
		init(this);
		if (!AppPrefs.isHideConnectOnDemandIcon(this))
			AutoConnectService.startForeground(this, CHANNEL_ID, NOTIFICATION_ID, R.drawable.ic_on_demand,
					R.string.on_demand, R.string.on_demand_running, OnDemandStatusActivity.class);
		// A network change may bring the device onto or off a disabled SSID.
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// The sticky broadcast delivered at registration is skipped; onStartCommand
				// already calls update.
				if (!isInitialStickyBroadcast())
					update();
			}
		};
		registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		update();
		// When the service is restarted by the system, onStartCommand runs update again.
		return START_STICKY;
	}

	@Override
	public void onRevoke()
	{
		// The session's own interface replaces this one; the inactivity watch goes on.
		closeTun();
		// With no session to watch there is nothing left to do.
		if (!VpnClientService.isRunning())
			stopSelf();
	}

	@Override
	public void onDestroy()
	{
		if (receiver != null)
			unregisterReceiver(receiver);
		receiver = null;
		// Drops a pending inactivity check so it cannot run after the service is gone.
		handler.removeCallbacks(inactivityCheck);
		closeTun();
		instance = null;
		super.onDestroy();
	}
}
