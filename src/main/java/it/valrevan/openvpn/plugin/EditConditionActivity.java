package it.valrevan.openvpn.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import it.valrevan.openvpn.AppPrefs;
import it.valrevan.openvpn.R;
import it.valrevan.openvpn.VpnProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * Edit screen of the Locale/Tasker condition plugin: picks a profile and the state to match.
 * The host starts it with EDIT_CONDITION (and the saved bundle when editing); OK returns the
 * bundle (profile id, state index) and a blurb. QueryReceiver answers the host's queries.
 */
public class EditConditionActivity extends Activity
{
	/**
	 * Extra names the host app reads; they must stay as they are.
	 */
	static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
	static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
	/** Bundle keys: the profile id and the index of the state in R.array.condition_states. */
	static final String KEY_PROFILE = "P01";
	static final String KEY_STATE = "P02";

	private List<VpnProfile> profiles;
	private Spinner profileSpinner;
	private Spinner stateSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The theme must be set before super.onCreate for it to apply to the views.
		AppPrefs.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_condition);
		profileSpinner = findViewById(R.id.profile);
		stateSpinner = findViewById(R.id.state);
		// A list of our own, so spinner positions index it.
		profiles = new ArrayList<>(VpnProfile.loadAll(this));
		List<String> names = new ArrayList<>();
		for (VpnProfile p : profiles)
			names.add(p.getName());
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		profileSpinner.setAdapter(adapter);
		Bundle previous = getIntent().getBundleExtra(EXTRA_BUNDLE);
		// Only on first creation; after recreation the spinners restore their own state.
		if (savedInstanceState == null && previous != null)
		{
			// When the saved profile no longer exists, the first one stays selected.
			for (int i = 0; i < profiles.size(); i++)
				if (profiles.get(i).getId().equals(previous.getString(KEY_PROFILE)))
					profileSpinner.setSelection(i);
			// A missing state falls back to the first entry.
			stateSpinner.setSelection(previous.getInt(KEY_STATE, 0));
		}
		findViewById(R.id.ok).setOnClickListener(v -> {
			int position = profileSpinner.getSelectedItemPosition();
			// With no profile selected, finish without a result, which the host reads as
			// cancelled.
			if (position >= 0 && position < profiles.size())
			{
				Bundle bundle = new Bundle();
				bundle.putString(KEY_PROFILE, profiles.get(position).getId());
				bundle.putInt(KEY_STATE, stateSpinner.getSelectedItemPosition());
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_BUNDLE, bundle)
						.putExtra(EXTRA_BLURB, profiles.get(position).getName() + ": "
								+ stateSpinner.getSelectedItem()));
			}
			finish();
		});
		findViewById(R.id.cancel).setOnClickListener(v -> {
			setResult(RESULT_CANCELED);
			finish();
		});
	}
}
