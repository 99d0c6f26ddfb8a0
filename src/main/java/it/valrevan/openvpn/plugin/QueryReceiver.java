package it.valrevan.openvpn.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import it.valrevan.openvpn.VpnClientService;
import it.valrevan.openvpn.VpnConnection.ConnectionState;
import it.valrevan.openvpn.VpnProfile;

/**
 * Answers the Locale host's QUERY_CONDITION: satisfied exactly when the bundle's profile is in
 * the bundle's state (0 connected, 1 disconnected, 2 connecting, 3 paused), as VpnClientService
 * reports it.
 */
public class QueryReceiver extends BroadcastReceiver
{
	static final String ACTION_QUERY_CONDITION = "com.twofortyfouram.locale.intent.action.QUERY_CONDITION";
	static final int RESULT_CONDITION_SATISFIED = 16;
	static final int RESULT_CONDITION_UNSATISFIED = 17;
	static final int RESULT_CONDITION_UNKNOWN = 18;

	/** The state index of R.array.condition_states that a profile's connection state falls in. */
	static int stateIndex(ConnectionState state)
	{
		// Any state not named here counts as connecting (2), so a ConnectionState value not listed
		// below lands in 2 unless it gets its own case.
		switch (state)
		{
			case CONNECTED:
				return 0;
			case DISCONNECTED:
			case DISCONNECTING:
				return 1;
			case PAUSED:
			case PAUSING:
				return 3;
			default:
				return 2;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (!ACTION_QUERY_CONDITION.equals(intent.getAction()))
			return;
		Bundle bundle = intent.getBundleExtra(EditConditionActivity.EXTRA_BUNDLE);
		// A missing bundle or a profile id that finds no profile answers UNKNOWN rather than
		// UNSATISFIED.
		VpnProfile profile = bundle == null ? null
				: VpnProfile.findById(context, bundle.getString(EditConditionActivity.KEY_PROFILE));
		if (profile == null)
		{
			setResultCode(RESULT_CONDITION_UNKNOWN);
			return;
		}
		// Only the active profile has a live state; every other profile counts as disconnected.
		ConnectionState state = VpnClientService.isActiveProfile(profile)
				? VpnClientService.getConnectionState() : ConnectionState.DISCONNECTED;
		// A bundle without a state reads as -1, which no index matches, so it is never satisfied.
		setResultCode(stateIndex(state) == bundle.getInt(EditConditionActivity.KEY_STATE, -1)
				? RESULT_CONDITION_SATISFIED : RESULT_CONDITION_UNSATISFIED);
	}
}
