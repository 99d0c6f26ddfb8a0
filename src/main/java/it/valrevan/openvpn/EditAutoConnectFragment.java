/*
 * Edits a profile's auto-connect options by mapping each checkbox to a numeric code of the
 * OvpnProfile. load() checks each box whose code the profile contains. save() first removes every
 * code, then calls clearValue with the code of each checked box. Check listeners keep disconnect
 * and pause exclusive for each network type and keep the SSID whitelist and blacklist exclusive.
 * They also refuse a connect-on-boot, mobile or WiMAX auto-connect choice that another profile
 * already holds. The SSID list is edited in EditSSIDListActivity and returned through
 * onActivityResult. validate() rejects a blacklist without SSIDs and a whitelist that clashes with
 * another profile.
 */
package it.valrevan.openvpn;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import it.valrevan.common.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Editor page for a profile's auto-connect rules; it copies checkbox state to and from
 * the profile's flags and keeps its own copy of the Wi-Fi SSID list.
 */
public class EditAutoConnectFragment extends Fragment implements EditPage {

	/**
	 * The profile from EditActivity; save() writes straight into it.
	 */
	private OvpnProfile settings;

	private CheckBox disableAutoConnectCheck, connectOnBootCheck;
	private CheckBox mobileAutoConnectCheck, mobileAutoDisconnectCheck, mobileAutoPauseCheck;
	private CheckBox wimaxAutoConnectCheck, wimaxAutoDisconnectCheck, wimaxAutoPauseCheck;
	private CheckBox wifiWhiteListCheck, wifiBlackListCheck;
	private CheckBox wifiAutoDisconnectCheck, wifiAutoPauseCheck;
	private TextView wifiWhiteListSsidView, wifiBlackListSsidView;
	/**
	 * A working copy of the SSIDs, written to the profile only by save().
	 */
	private ArrayList<VpnProfile.WifiNetwork> ssidList;

	private boolean userVisible;

	public EditAutoConnectFragment() {
		// The instance survives recreation, so settings and ssidList stay set, and onCreateView
		// loads them only while settings is unset.
		setRetainInstance(true);
	}

	private void updateSsidLabels() {
		// With no SSIDs the whitelist label shows the "any network" text and the blacklist label
		// stays blank.
		if (ssidList.isEmpty()) {
			wifiWhiteListSsidView.setText(R.string.wifi_ssid_any);
			wifiBlackListSsidView.setText("");
		} else {
			StringBuilder builder = new StringBuilder();
			// Joins names with newlines; for example, [home, office] gives "home\noffice" in both
			// labels.
			builder.append(ssidList.get(0).getSsidName());
			for (int i = 1; i < ssidList.size(); i++)
				builder.append("\n").append(ssidList.get(i).getSsidName());
			wifiWhiteListSsidView.setText(builder.toString());
			wifiBlackListSsidView.setText(builder.toString());
		}
	}

	@Override
	public void load() {
		disableAutoConnectCheck.setChecked(settings.contains(1044));
		connectOnBootCheck.setChecked(settings.contains(1008));
		mobileAutoConnectCheck.setChecked(settings.contains(1009));
		mobileAutoDisconnectCheck.setChecked(settings.contains(1010));
		mobileAutoPauseCheck.setChecked(settings.contains(1011));
		wimaxAutoConnectCheck.setChecked(settings.contains(1012));
		wimaxAutoDisconnectCheck.setChecked(settings.contains(1013));
		wimaxAutoPauseCheck.setChecked(settings.contains(1014));
		// Code 1000 means an SSID list is in use, and 1003 added to it picks the blacklist over
		// the whitelist. Without 1000, load checks neither box.
		if (settings.contains(1000)) {
			if (settings.contains(1003))
				wifiBlackListCheck.setChecked(true);
			else
				wifiWhiteListCheck.setChecked(true);
		}
		wifiAutoDisconnectCheck.setChecked(settings.contains(1001));
		wifiAutoPauseCheck.setChecked(settings.contains(1006));
		// Copied, so that edits made before save() leave the profile's own list untouched.
		ssidList = new ArrayList<>(settings.getWifiSsids());
		updateSsidLabels();
	}

	@Override
	public void setUserVisible(boolean visible) {
		userVisible = visible;
	}

	@Override
	public boolean validate() {
		boolean valid = true;
		if (wifiBlackListCheck.isChecked()) {
			// A blacklist needs at least one SSID.
			if (ssidList.isEmpty()) {
				MessageDialog.newInstance(
					getString(R.string.error_title),
					getString(R.string.error_select_ssid)
				).show(getFragmentManager(), "MDF");
				valid = false;
			}
		} else if (wifiWhiteListCheck.isChecked()) {
			// Any other profile returned for these networks is a clash; the profile being edited
			// is skipped by id. Only the first clash is reported, and the loop then stops.
			List<VpnProfile> list = VpnProfile.findProfilesForNetworks(getActivity(), ssidList);
			for (VpnProfile profile : list)
				if (!profile.getId().equals(settings.getId())) {
					// The other profile's networks are shown as the "any network" text when its
					// list is empty, otherwise joined with commas, for example "home,office".
					String ssidListString = getString(R.string.wifi_ssid_any);
					if (!profile.getWifiSsids().isEmpty()) {
						List<VpnProfile.WifiNetwork> set = profile.getWifiSsids();
						StringBuilder builder = new StringBuilder();
						builder.append(set.get(0).getSsidName());
						for (int i = 1; i < set.size(); i++)
							builder.append(",").append(set.get(i).getSsidName());
						ssidListString = builder.toString();
					}
					// The message depends on whether the other profile's list is negated.
					if (profile.isWifiSsidListNegated())
						MessageDialog.newInstance(
							getString(R.string.error_title),
							getString(R.string.error_duplicate_wifi_auto_connect_black_list,
								profile.getName(), ssidListString)
						).show(getFragmentManager(), "MDF");
					else
						MessageDialog.newInstance(
							getString(R.string.error_title),
							getString(R.string.error_duplicate_wifi_auto_connect,
								profile.getName(), ssidListString)
						).show(getFragmentManager(), "MDF");
					valid = false;
					break;
				}
		}
		return valid;
	}

	@Override
	public void save() {
		// Every code is removed first, so an unchecked box leaves no code behind from an earlier
		// save.
		settings.remove(1044);
		settings.remove(1008);
		settings.remove(1009);
		settings.remove(1010);
		settings.remove(1011);
		settings.remove(1012);
		settings.remove(1013);
		settings.remove(1014);
		settings.remove(1000);
		settings.remove(1001);
		settings.remove(1006);
		settings.remove(1003);
		if (disableAutoConnectCheck.isChecked())
			settings.clearValue(1044);
		if (connectOnBootCheck.isChecked())
			settings.clearValue(1008);
		if (mobileAutoConnectCheck.isChecked())
			settings.clearValue(1009);
		if (mobileAutoDisconnectCheck.isChecked())
			settings.clearValue(1010);
		if (mobileAutoPauseCheck.isChecked())
			settings.clearValue(1011);
		if (wimaxAutoConnectCheck.isChecked())
			settings.clearValue(1012);
		if (wimaxAutoDisconnectCheck.isChecked())
			settings.clearValue(1013);
		if (wimaxAutoPauseCheck.isChecked())
			settings.clearValue(1014);
		// The whitelist writes 1000 and the list, and the blacklist adds 1003, the same pairs that
		// load() reads back. With neither box checked, the list returned by getWifiSsids() is
		// cleared.
		if (wifiWhiteListCheck.isChecked()) {
			settings.clearValue(1000);
			settings.setWifiSsids(ssidList);
		} else if (wifiBlackListCheck.isChecked()) {
			settings.clearValue(1000);
			settings.clearValue(1003);
			settings.setWifiSsids(ssidList);
		} else {
			settings.getWifiSsids().clear();
		}
		if (wifiAutoDisconnectCheck.isChecked())
			settings.clearValue(1001);
		if (wifiAutoPauseCheck.isChecked())
			settings.clearValue(1006);
	}

	@Override
	public boolean isUserVisible() {
		return userVisible;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled edit keeps the current list; a missing "P01" extra gives an empty list.
		if (resultCode == Activity.RESULT_OK) {
			ssidList = (ArrayList<VpnProfile.WifiNetwork>) data.getSerializableExtra("P01");
			if (ssidList == null)
				ssidList = new ArrayList<>();
			updateSsidLabels();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.edit_auto_connect, container, false);
		disableAutoConnectCheck = (CheckBox) v.findViewById(R.id.disable_auto_connect);
		connectOnBootCheck = (CheckBox) v.findViewById(R.id.connect_on_boot);
		mobileAutoConnectCheck = (CheckBox) v.findViewById(R.id.mobile_auto_connect);
		mobileAutoDisconnectCheck = (CheckBox) v.findViewById(R.id.mobile_auto_disconnect);
		mobileAutoPauseCheck = (CheckBox) v.findViewById(R.id.mobile_auto_pause);
		wimaxAutoConnectCheck = (CheckBox) v.findViewById(R.id.wimax_auto_connect);
		wimaxAutoDisconnectCheck = (CheckBox) v.findViewById(R.id.wimax_auto_disconnect);
		wimaxAutoPauseCheck = (CheckBox) v.findViewById(R.id.wimax_auto_pause);
		wifiWhiteListCheck = (CheckBox) v.findViewById(R.id.wifi_auto_connect_white_list);
		wifiWhiteListSsidView = (TextView) v.findViewById(R.id.wifi_auto_connect_white_list_ssid);
		wifiBlackListCheck = (CheckBox) v.findViewById(R.id.wifi_auto_connect_black_list);
		wifiBlackListSsidView = (TextView) v.findViewById(R.id.wifi_auto_connect_black_list_ssid);
		wifiAutoDisconnectCheck = (CheckBox) v.findViewById(R.id.wifi_auto_disconnect);
		wifiAutoPauseCheck = (CheckBox) v.findViewById(R.id.wifi_auto_pause);
		// These listeners are attached before load() runs below, so each box that load() checks
		// also runs its listener.
		connectOnBootCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				VpnProfile profile = VpnProfile.findDefault(getActivity());
				// Only one profile may connect on boot. If another profile already does, the box
				// is unchecked again and the message names that profile.
				if (profile != null && !profile.getId().equals(settings.getId())) {
					connectOnBootCheck.setChecked(false);
					MessageDialog.newInstance(
						getString(R.string.error_title),
						getString(R.string.error_duplicate_connect_on_boot, profile.getName())
					).show(getFragmentManager(), "MDF");
				}
			}
		});
		mobileAutoConnectCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				VpnProfile profile = VpnProfile.findFirstMobileEnabled(getActivity());
				if (profile != null && !profile.getId().equals(settings.getId())) {
					mobileAutoConnectCheck.setChecked(false);
					MessageDialog.newInstance(
						getString(R.string.error_title),
						getString(R.string.error_duplicate_mobile_auto_connect, profile.getName())
					).show(getFragmentManager(), "MDF");
				}
			}
		});
		// Disconnect and pause exclude each other for mobile; the WiMAX and Wi-Fi pairs below
		// follow the same rule.
		mobileAutoDisconnectCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked)
				mobileAutoPauseCheck.setChecked(false);
		});
		mobileAutoPauseCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				mobileAutoDisconnectCheck.setChecked(false);
				// A pause already saved was warned about when it was set.
				if (!settings.contains(1011))
					MessageDialog.newInstance(
						getString(R.string.warning),
						getString(R.string.pause_warning)
					).show(getFragmentManager(), "MDF");
			}
		});
		wimaxAutoConnectCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				VpnProfile profile = VpnProfile.findFirstWimaxEnabled(getActivity());
				if (profile != null && !profile.getId().equals(settings.getId())) {
					wimaxAutoConnectCheck.setChecked(false);
					MessageDialog.newInstance(
						getString(R.string.error_title),
						getString(R.string.error_duplicate_wimax_auto_connect, profile.getName())
					).show(getFragmentManager(), "MDF");
				}
			}
		});
		wimaxAutoDisconnectCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked)
				wimaxAutoPauseCheck.setChecked(false);
		});
		wimaxAutoPauseCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				wimaxAutoDisconnectCheck.setChecked(false);
				// A pause already saved was warned about when it was set.
				if (!settings.contains(1014))
					MessageDialog.newInstance(
						getString(R.string.warning),
						getString(R.string.pause_warning)
					).show(getFragmentManager(), "MDF");
			}
		});
		// Checking one list type unchecks the other, and only the checked type's SSID label is
		// visible.
		wifiWhiteListCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				wifiWhiteListSsidView.setVisibility(View.VISIBLE);
				wifiBlackListCheck.setChecked(false);
			} else {
				wifiWhiteListSsidView.setVisibility(View.GONE);
			}
		});
		wifiWhiteListSsidView.setOnClickListener(v1 -> {
			Intent intent = new Intent(getActivity(), EditSSIDListActivity.class);
			// Sends the current list under "P01" and true under "P02" for the whitelist (the
			// blacklist sends false). Both lists use request code 0, and onActivityResult handles
			// either one the same way.
			intent.putExtra("P01", ssidList);
			intent.putExtra("P02", true);
			startActivityForResult(intent, 0);
		});
		wifiBlackListCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				wifiBlackListSsidView.setVisibility(View.VISIBLE);
				wifiWhiteListCheck.setChecked(false);
			} else {
				wifiBlackListSsidView.setVisibility(View.GONE);
			}
		});
		wifiBlackListSsidView.setOnClickListener(v1 -> {
			Intent intent = new Intent(getActivity(), EditSSIDListActivity.class);
			intent.putExtra("P01", ssidList);
			intent.putExtra("P02", false);
			startActivityForResult(intent, 0);
		});
		wifiAutoDisconnectCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked)
				wifiAutoPauseCheck.setChecked(false);
		});
		wifiAutoPauseCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if (isChecked) {
				wifiAutoDisconnectCheck.setChecked(false);
				// A pause already saved was warned about when it was set.
				if (!settings.contains(1006))
					MessageDialog.newInstance(
						getString(R.string.warning),
						getString(R.string.pause_warning)
					).show(getFragmentManager(), "MDF");
			}
		});
		// After recreation the retained fields are still set. Loading again here would overwrite
		// the user's unsaved checkbox changes; only the SSID labels, which keep no text of their
		// own, are filled again.
		if (settings == null) {
			// The host must be an EditActivity; the profile it returns is the one save() changes.
			settings = ((EditActivity) getActivity()).getProfile();
			load();
		} else
			updateSsidLabels();
		return v;
	}

}
