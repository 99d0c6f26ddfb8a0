/*
 * Builds one status text from live sources each time the screen is shown. It uses the app-wide
 * disable switch and AutoConnectService.isRunning, the network reported by currentWifi, and the
 * profile that findProfile would pick for it, which are the same lookups the service makes. A
 * location-permission warning and each profile's mobile-network actions follow. The two check
 * boxes write the app preferences and then stop or restart the service, so a change takes effect
 * at once.
 */
package it.valrevan.openvpn;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.TextView;

/**
 * Shows what auto-connect sees (its state, the active network) and which profile it would
 * connect, with the app-wide switches that turn it off and hide its notification icon.
 */
public class AutoConnectStatusActivity extends Activity
{
	private TextView statusText;

	private void updateStatus()
	{
		StringBuilder sb = new StringBuilder();
		boolean disabled = AppPrefs.isDisableAutoConnect(this);
		// The disable switch outranks the service state, so a service that is still running shows
		// as disabled.
		sb.append(getString(disabled ? R.string.auto_connect_disabled
				: AutoConnectService.isRunning() ? R.string.auto_connect_running
				: R.string.auto_connect_stopped)).append("\n\n");
		int[] type = new int[1];
		VpnProfile.WifiNetwork wifi = AutoConnectService.currentWifi(this, type);
		// wifi is read only for Wi-Fi, where currentWifi never returns null. A type with no label
		// here shows as its number.
		String network = type[0] == ConnectivityManager.TYPE_WIFI ? "WiFi " + wifi.getSsidName()
				: type[0] == ConnectivityManager.TYPE_MOBILE ? "Mobile"
				: type[0] == ConnectivityManager.TYPE_WIMAX ? "WiMAX"
				: type[0] == -1 ? getString(R.string.auto_connect_no_network) : "" + type[0];
		sb.append(getString(R.string.auto_connect_network, network)).append("\n");
		VpnProfile profile = AutoConnectService.findProfile(this, type[0], wifi);
		sb.append(getString(R.string.auto_connect_profile,
				profile == null ? getString(R.string.auto_connect_no_profile) : profile.getName()));
		// From Android 8.1, reading the Wi-Fi SSID needs location access, so the SSID that Wi-Fi
		// rules depend on may be withheld.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1
				&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			sb.append("\n\n").append(getString(R.string.location_permission_deny_auto_connect_warning));
		for (VpnProfile p : VpnProfile.loadAll(this))
		{
			String actions = p.describeMobileActions(this);
			// Profiles with no mobile actions add nothing.
			if (!actions.isEmpty())
				sb.append("\n\n").append(p.getName()).append("\n").append(actions);
		}
		statusText.setText(sb.toString());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		AppPrefs.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_connect_status);
		statusText = findViewById(R.id.status);
		CheckBox disable = findViewById(R.id.disable_auto_connect);
		disable.setChecked(AppPrefs.isDisableAutoConnect(this));
		disable.setOnCheckedChangeListener((v, checked) -> {
			// Starting does not keep the service alive: its onStartCommand stops it again when no
			// profile rule needs it.
			AppPrefs.setDisableAutoConnect(this, checked);
			if (checked)
				AutoConnectService.stop(this);
			else
				AutoConnectService.start(this);
			updateStatus();
		});
		CheckBox hideIcon = findViewById(R.id.hide_icon);
		hideIcon.setChecked(AppPrefs.isHideAutoConnectIcon(this));
		hideIcon.setOnCheckedChangeListener((v, checked) -> {
			AppPrefs.setHideAutoConnectIcon(this, checked);
			// The notification is posted when the service starts.
			AutoConnectService.stop(this);
			// Only a new instance reads the hide setting in onCreate, hence the stop just before.
			AutoConnectService.start(this);
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Refreshes on every return, since the network or the profiles may have changed in the
		// meantime.
		updateStatus();
	}
}
