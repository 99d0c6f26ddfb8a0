/*
 * Shows whether connect-on-demand is disabled, listening or stopped, with one block per on-demand
 * profile, and edits two app-wide switches and the SSID list that turn it off. The status text is
 * rebuilt in onResume and after the disable switch changes. The SSID field is filled from
 * preferences only on first creation and written back on every pause, after which
 * OnDemandService.start is called.
 */
package it.valrevan.openvpn;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows whether connect-on-demand listens and for which profiles and routes, with the app-wide
 * switches that turn it off or hide its icon and the Wi-Fi SSIDs on which it stays off.
 */
public class OnDemandStatusActivity extends Activity
{
	private TextView statusText;
	private EditText ssidText;

	private void updateStatus()
	{
		StringBuilder sb = new StringBuilder();
		// The disable preference is tested first, so a disabled feature reads as disabled whatever
		// isListening would return.
		sb.append(getString(AppPrefs.isDisableConnectOnDemand(this) ? R.string.on_demand_disabled
				: OnDemandService.isListening(this) ? R.string.on_demand_running
				: R.string.on_demand_stopped));
		if (OnDemandService.isOnDisabledSsid(this))
			sb.append("\n").append(getString(R.string.on_demand_disabled_ssid));
		// Each profile gets a blank line, its name, then its usage text on the next line.
		for (VpnProfile p : OnDemandService.listOnDemand(this))
			sb.append("\n\n").append(p.getName()).append("\n").append(p.describeUsage(this));
		statusText.setText(sb.toString());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme is applied before super.onCreate and setContentView so the inflated views use
		// it.
		AppPrefs.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.on_demand_status);
		statusText = findViewById(R.id.status);
		ssidText = findViewById(R.id.ssid_list);
		CheckBox disable = findViewById(R.id.disable_connect_on_demand);
		// The stored value is set before the listener is attached, so it triggers no stop or
		// start.
		disable.setChecked(AppPrefs.isDisableConnectOnDemand(this));
		disable.setOnCheckedChangeListener((v, checked) -> {
			AppPrefs.setDisableConnectOnDemand(this, checked);
			if (checked)
				OnDemandService.stop(this);
			else
				OnDemandService.start(this);
			updateStatus();
		});
		CheckBox hideIcon = findViewById(R.id.hide_icon);
		hideIcon.setChecked(AppPrefs.isHideConnectOnDemandIcon(this));
		hideIcon.setOnCheckedChangeListener((v, checked) -> {
			AppPrefs.setHideConnectOnDemandIcon(this, checked);
			// Stop then start runs whatever the box's new state; unlike the disable switch, the
			// status text is not rebuilt here.
			OnDemandService.stop(this);
			OnDemandService.start(this);
		});
		// After a recreation the EditText, which has an id, restores its own text, so the saved
		// list must not overwrite what is being typed.
		if (savedInstanceState == null)
		{
			List<String> ssids = AppPrefs.getDisableConnectOnDemandSsidList(this);
			// No stored list shows as an empty field.
			ssidText.setText(ssids == null ? "" : String.join("\n", ssids));
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		updateStatus();
	}

	@Override
	protected void onPause()
	{
		// One SSID a line; blank lines are dropped.
		List<String> ssids = new ArrayList<>();
		for (String s : ssidText.getText().toString().split("\n"))
			if (!s.trim().isEmpty())
				ssids.add(s.trim());
		// The whole list is replaced, an empty one included, each time the activity pauses.
		AppPrefs.setDisableConnectOnDemandSsidList(this, ssids);
		// Start is called after the list is saved, so it runs with the new list in preferences.
		OnDemandService.start(this);
		super.onPause();
	}
}
